/*
 * Adds accessory height, depth and parent-name columns to the inherited article table and supplies
 * a content provider that turns several input shapes into a flat row list. A family is walked
 * recursively, so accessories of nested subfamilies appear together. A family group gathers each
 * of its families the same way. Accessory groups and ELists are shown as they are, without
 * recursion. Each new column sorts with a comparator built from that column's own label provider.
 */
package dressing.ui.stock;

import dressing.ui.stock.providers.ArticleColumnLabelProvider;
import dressing.ui.util.DoubleViewerComparator;
import dressing.ui.util.StringViewerComparator;

import java.util.ArrayList;

import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import param.Accessoire;
import param.AccessoireGroup;
import param.ArticleFamily;
import param.ArticleFamilyGroup;
import param.BaseObject;

/**
 * Table panel for displaying a flat list of accessories.
 */
public class AccessoiresTablePanel extends ArticleTablePanel {
	public AccessoiresTablePanel(Composite parent, int style) {
		super(parent, style);
	}
	
	@Override
	protected IContentProvider createContentProvider() {
		return new AccessoireContentProvider();
	}
	
	@Override
	protected void createColumns() {
		// Base columns are created first, so the accessory columns are appended after them.
		super.createColumns();
		
		ColumnLabelProvider heighLabelProvider = new ArticleColumnLabelProvider() {
			@Override
			public String getText(Object e) {
				// Rows that are not Accessoire get an empty cell instead of failing the cast.
				return e instanceof Accessoire ? String.valueOf(((Accessoire) e).getHight()) : "";
			}
		};
		createColumn(tableViewer, "Hauteur", true, null, SWT.NONE, heighLabelProvider, new DoubleViewerComparator(heighLabelProvider));
		
		ColumnLabelProvider DepthLabelProvider = new ArticleColumnLabelProvider() {
			@Override
			public String getText(Object e) {
				return e instanceof Accessoire ? String.valueOf(((Accessoire) e).getDepth()) : "";
			}
		};
		createColumn(tableViewer, "Profondeur", true, null, SWT.NONE, DepthLabelProvider, new DoubleViewerComparator(DepthLabelProvider));

		ColumnLabelProvider parentAccessoireLabelProvider = new ArticleColumnLabelProvider() {
			
			@Override
			public String getText(Object element) {
				// Accessories without a parent show an empty cell rather than throwing on the null
				// parent.
				return element instanceof Accessoire && ((Accessoire) element).getParentAccessoire() != null ? ((Accessoire) element).getParentAccessoire().getName() : "";
			}
		};
		createColumn(tableViewer, "Accessoire Parent", true, null, SWT.NONE, parentAccessoireLabelProvider, new StringViewerComparator(parentAccessoireLabelProvider));

	}
	
	static class AccessoireContentProvider implements IStructuredContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {
		    ArrayList<BaseObject> articles = new ArrayList<>();

		    if (inputElement instanceof ArticleFamily) {
		        collect((ArticleFamily) inputElement, articles);
		    } else if (inputElement instanceof ArticleFamilyGroup) {
		        for (ArticleFamily f : ((ArticleFamilyGroup) inputElement).getFamilles()) {
		            collect(f, articles);
		        }
		    } else if (inputElement instanceof AccessoireGroup) {
		        // Only the group's direct accessories are returned; nothing is gathered from
		        // families here.
		        return ((AccessoireGroup) inputElement).getAccessoires().toArray();
		    } else if (inputElement instanceof EList) {
		        return ((EList<?>) inputElement).toArray();
		    }

		    return articles.toArray();
		}

		/**
		 * Depth-first: the family's own accessories are appended before those of its subfamilies.
		 * Null families, accessory lists and subfamily lists are skipped.
		 */
		private void collect(ArticleFamily family, ArrayList<BaseObject> out) {
		    if (family == null) return;
		    if (family.getAccessoires() != null) {
		        out.addAll(family.getAccessoires());
		    }
		    if (family.getFamilies() != null) {
		        for (ArticleFamily f : family.getFamilies()) {
		            collect(f, out);
		        }
		    }
		}
	}
}
