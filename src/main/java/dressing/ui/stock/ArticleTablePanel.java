/*
 * An abstract table of stock articles that adds sortable columns and a case-insensitive
 * name-or-code search filter on top of TableViewerPanel, leaving the content provider to
 * subclasses. The constructor creates the columns and then registers the filter, both on the
 * inherited tableViewer. setFilterText stores the text and refreshes the viewer, which re-runs the
 * filter over every element. Cost and sale-price columns appear only when their preferences are
 * true, and both default to true.
 */
package dressing.ui.stock;

import dressing.config.ModulesPreferences;
import dressing.ui.stock.providers.ArticleCodeLabelProvider;
import dressing.ui.stock.providers.ArticleNameColumnLabelProvider;
import dressing.ui.stock.providers.ArticlePriceLabelProvider;
import dressing.ui.stock.providers.ArticleSalePriceLabelProvider;
import dressing.ui.stock.providers.StockArticleFamilyLabelProvider;
import dressing.ui.util.DoubleViewerComparator;
import dressing.ui.util.StringViewerComparator;
import dressing.ui.util.TableViewerPanel;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import param.Accessoire;
import param.Quincaillerie;

public abstract class ArticleTablePanel extends TableViewerPanel {

    /**
     * Never null: setFilterText maps null to "", which the filter treats as showing every row.
     */
    private String filterText = "";

    public ArticleTablePanel(Composite parent, int style) {
        super(parent, style);
        createColumns();
        addSearchFilter();
    }

    @Override
    protected abstract IContentProvider createContentProvider();

    protected void createColumns() {
        // The preferences are read once, at construction, so a change only affects panels created
        // afterwards.
        boolean showCost = ModulesPreferences.getInstance().getBoolean("ui.showCost", true);
        boolean showSalePrice = ModulesPreferences.getInstance().getBoolean("ui.showSalePrice", true);

        // Name column + Sorting
        ArticleNameColumnLabelProvider articleNameColumnLabelProvider = new ArticleNameColumnLabelProvider();
		// Each column pairs a label provider with a comparator built on a provider of the same
		// type, so sorting follows the displayed value, as text here and as numbers for the price
		// columns.
		createColumn(tableViewer, "Nom", true, null, SWT.NONE, 
        		articleNameColumnLabelProvider, new StringViewerComparator(articleNameColumnLabelProvider)); 
        // Code + Sorting
        ArticleCodeLabelProvider articleCodeLabelProvider = new ArticleCodeLabelProvider();
		createColumn(tableViewer, "Code", true, null, SWT.NONE, 
        		articleCodeLabelProvider, new StringViewerComparator(articleCodeLabelProvider)); 
        // Prix article + Sorting
        if (showCost) {
            ArticlePriceLabelProvider articlePriceLabelProvider = new ArticlePriceLabelProvider();
            // (char)0x00B2 is the superscript two, so the header reads as a price per square
            // metre.
            createColumn(tableViewer, "Prix (DT/m"+(char)0x00B2+")", true, null, SWT.NONE, 
            		articlePriceLabelProvider, new DoubleViewerComparator(articlePriceLabelProvider));
        }    
        if (showSalePrice) {
            // Sale Price column + Sorting
            ArticleSalePriceLabelProvider articleSalePriceLabelProvider = new ArticleSalePriceLabelProvider();
            createColumn(tableViewer, "Prix de Vente (DT/m"+(char)0x00B2+")", true, null, SWT.NONE, 
            		articleSalePriceLabelProvider, new DoubleViewerComparator(articleSalePriceLabelProvider));
        }
        
        // Famille + Sorting
        StockArticleFamilyLabelProvider stockArticleFamilyLabelProvider = new StockArticleFamilyLabelProvider();
		createColumn(tableViewer, "Famille", true, null, SWT.NONE, 
        		new StockArticleFamilyLabelProvider(), new StringViewerComparator(stockArticleFamilyLabelProvider));      
    }

	public void setFilterText(String text) {
		this.filterText = text == null ? "" : text;
		// The refresh is needed because the filter reads filterText only when the viewer
		// re-evaluates its elements.
		tableViewer.refresh();
	}
	
    private void addSearchFilter() {
        tableViewer.addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                if (filterText.isEmpty()) {
                    return true;
                }
                
                String name = getArticleName(element);
                String code = getArticleCode(element);

                // Both sides are upper-cased, so the filter "vis" matches a name "VIS 4x30" or a
                // code "ab-vis"; elements that are neither Accessoire nor Quincaillerie have a
                // null name and code and are hidden whenever the filter is not empty.
                String upperFilter = filterText.toUpperCase();
                if ((name != null && name.toUpperCase().contains(upperFilter))
                        || (code != null && code.toUpperCase().contains(upperFilter))) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Accessoire and Quincaillerie are tested separately, so another article type yields null here
     * and never matches a search.
     */
    private static String getArticleName(Object element) {
        if (element instanceof Accessoire) {
            return ((Accessoire) element).getName();
        }
        if (element instanceof Quincaillerie) {
            return ((Quincaillerie) element).getName();
        }
        return null;
    }

    private static String getArticleCode(Object element) {
        if (element instanceof Accessoire) {
            return ((Accessoire) element).getCode();
        }
        if (element instanceof Quincaillerie) {
            return ((Quincaillerie) element).getCode();
        }
        return null;
    }
    
}
