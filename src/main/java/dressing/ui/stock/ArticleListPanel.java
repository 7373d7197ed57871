/*
 * An abstract panel that places a subclass-supplied article table above a right-aligned bar of
 * four buttons (view, add, modify, delete) and turns each press into a call to an overridable
 * hook. The constructor builds the table first, then the bar, then the listeners, because the
 * listeners read the table's selection and need the buttons to exist. View, add and modify act on
 * the first selected Article, while delete gathers every selected Article. setInput, refresh and
 * setFilterText pass straight through to the table panel.
 */
package dressing.ui.stock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;

import param.Article;

public abstract class ArticleListPanel extends Composite {

    /**
     * Assigned once, from createTablePanel inside this constructor, before any subclass field
     * initializers have run, so an implementation of that hook must not rely on subclass fields.
     */
    protected final ArticleTablePanel tablePanel;

    private Button btnView;
    private Button btnAdd;
    private Button btnModify;
    private Button btnDelete;
    
 // Hooks for subclasses
    protected abstract ArticleTablePanel createTablePanel(Composite parent);
    protected abstract void onView(Article selected);
    /**
     * Receives the first selected article as a template, or null when no Article is selected, so
     * implementations must handle both cases.
     */
    protected abstract void onAdd(Article template);
    protected abstract void onModify(Article selected);
    /**
     * Called only with a non-empty list, because the delete listener skips the call when nothing
     * is selected.
     */
    protected void onDelete(List<Article> selected) {
        // default no-op
    }
    /**
     * EcoreUtil.copy deep-copies the article with its contained objects, and the fresh random
     * model id keeps the copy from sharing the template's identity; a null template returns null.
     */
    protected Article prepareNewArticle(Article template) {
        if (template == null) return null;
        
        Article copy = EcoreUtil.copy(template);
        copy.setModelId(UUID.randomUUID());
        return copy;
    }
    protected void cleanUpCancelledArticle(Article article) {
        // default no-op
    }

    public ArticleListPanel(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(new GridLayout(1, false));

        // Table panel (generic)
        tablePanel = createTablePanel(this);
        tablePanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Bottom button bar
        createButtonBar();

        hookButtonListeners();
    }

    public void setInput(Object input) {
        tablePanel.setInput(input);
    }

    public void refresh() {
        tablePanel.refresh();
    }
    
    public void setFilterText(String text) {
        tablePanel.setFilterText(text);
    }

    private void createButtonBar() {
        Composite bar = new Composite(this, SWT.NONE);
        bar.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false));

        // Four equal-width columns, one per button, with no vertical margin and no horizontal gap,
        // so the buttons sit flush against each other.
        GridLayout gl = new GridLayout(4, true);
        gl.marginHeight = 0;
        gl.horizontalSpacing = 0;
        bar.setLayout(gl);

        // Replaces the layout data set just above and adds a 50-pixel height hint that matches the
        // height hint of each button.
        GridData buttonAreaData = new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 1, 1);
        buttonAreaData.heightHint = 50;
        bar.setLayoutData(buttonAreaData);

        btnView = createBarButton(bar, "Voir", "icons/icons8-eye-16.png");
        btnAdd = createBarButton(bar, "Ajouter", "icons/ajout.png");
        btnModify = createBarButton(bar, "Modifier", "icons/icons8-edit-16.png");
        btnDelete = createBarButton(bar, "Supprimer", "icons/suppressionn.png");
    }

    private Button createBarButton(Composite bar, String label, String iconPath) {
        Button btn = new Button(bar, SWT.NONE);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
        gd.heightHint = 50;
        btn.setLayoutData(gd);
        btn.setText(label);
        btn.setGrayed(true);
        // The icon is loaded from the "Dressing" plugin using a path relative to that plugin.
        btn.setImage(ResourceManager.getPluginImage("Dressing", iconPath));
        btn.setBackground(SWTResourceManager.getColor(26));
        btn.setFont(SWTResourceManager.getFont("Times New Roman (Titres CS)", 12, SWT.BOLD));
        return btn;
    }
    
    private void hookButtonListeners() {
        btnView.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Presses made with no Article selected are ignored.
                Article sel = getSingleSelection();
                if (sel != null) onView(sel);
            }
        });
        
        btnAdd.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onAdd(getSingleSelection()); // selection is template (may be null)
            }
        });
        btnModify.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Article sel = getSingleSelection();
                if (sel != null) onModify(sel);
            }
        });
        btnDelete.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                List<Article> sel = getMultiSelection();
                if (!sel.isEmpty()) onDelete(sel);
            }
        });
    }
    
    /**
     * Only the first selected element counts, so a multi-row selection acts on the first row; an
     * empty selection or a non-Article element gives null.
     */
    private Article getSingleSelection() {
        IStructuredSelection sel = tablePanel.getStructuredSelection();
        Object first = sel.getFirstElement();
        return (first instanceof Article) ? (Article) first : null;
    }

    /**
     * Keeps selection order and drops non-Article elements; the result may be empty but is never
     * null.
     */
    private List<Article> getMultiSelection() {
        IStructuredSelection sel = tablePanel.getStructuredSelection();
        List<Article> result = new ArrayList<Article>();
        for (Object obj : sel.toArray()) {
            if (obj instanceof Article) {
                result.add((Article) obj);
            }
        }
        return result;
    }
    
    
    
}
