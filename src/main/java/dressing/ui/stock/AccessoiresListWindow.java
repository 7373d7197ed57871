/*
 * Lets the user browse accessories by family: a filterable tree of article families sits in the
 * left quarter of a sash, and a searchable accessories table with buttons fills the right. Picking
 * a family or family group in the tree replaces the table's input. The tree search writes
 * treeFilterText, which ArticleFamilyFilter reads on every tree refresh; the table search hands
 * its text to AccessoiresTablePanel.setFilterText. Add, modify, view and delete open
 * AccessoireEditorWindow in create, edit or view mode. Delete unlinks accessories, then saves and
 * refreshes, as the list panel does.
 */
package dressing.ui.stock;

import dressing.config.persistence.ResourceManagers;
import dressing.ui.editorWindows.AccessoireEditorWindow;
import dressing.ui.util.ListEditorWindow;
import dressing.ui.util.TableViewerPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

import param.Accessoire;
import param.AccessoireGroup;
import param.Article;
import param.ArticleFamily;
import param.ArticleFamilyGroup;
import param.ParamFactory;
import param.QuincaillerieGroup;

public class AccessoiresListWindow extends ListEditorWindow {
	
    /**
     * Created in createTreePanel; createContents relies on it being set before it attaches the
     * selection listener.
     */
    private TreeViewer treeViewer;

    private Text txtTreeSearch;

    /**
     * Starts empty, so matches accepts every family until the user types in the tree search.
     */
    private String treeFilterText = "";

    public AccessoiresListWindow(Shell parentShell) {
        super(parentShell);

        setTitle("Liste des Accessoires");
    }

    @Override
    protected Control createContents(Composite parent) {
        parent.getShell().setText(getTitle());
        getShell().addShellListener(getShellListener());

        parent.setLayout(new FillLayout());

        SashForm row = new SashForm(parent, SWT.NONE);
        row.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

        // Built first so its scrolled composite becomes the sash's left child; setWeights below
        // needs exactly two children, the tree pane and the right panel.
        createTreePanel(row);

        Composite panel = new Composite(row, SWT.NONE);
        panel.setLayout(new GridLayout(1, false));

        searchArea = createSearchArea(panel, SWT.NONE);
        // createClientArea ignores the style passed here and stores the panel in tablePanel
        // itself.
        tablePanel = createClientArea(panel, SWT.MULTI | SWT.FULL_SELECTION);
        tablePanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        buttonAreaComposite = createButtonArea(panel);
        // Button row is pinned bottom-right with a 50 pixel height hint instead of stretching.
        GridData gd_buttonAreaComposite = new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 1, 1);
        gd_buttonAreaComposite.heightHint = 50;
        buttonAreaComposite.setLayoutData(gd_buttonAreaComposite);

        row.setWeights(new int[] { 25, 75 });

        // Attached only after createTreePanel, which is where treeViewer is assigned.
        treeViewer.addSelectionChangedListener(this::onTreeSelectionChanged);

        // Before any tree selection, the table shows every accessory in the accessory group.
        tablePanel.refresh(getInput());
        updateButtons();

        return row;
    }

    @Override
    protected TableViewerPanel createClientArea(Composite parent, int tableStyle) {
        AccessoiresTablePanel accTablePanel = new AccessoiresTablePanel(parent,
                SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
        // Stored in the inherited fields so refresh, selection lookups and updateButtons all work
        // on this accessories table.
        this.tablePanel = accTablePanel;
        this.tableViewer = accTablePanel.getTableViewer();

        tableViewer.addSelectionChangedListener(event -> updateButtons());
        // An open event such as a double-click finishes the window with the first selected article
        // in select mode; otherwise it views that article.
        tableViewer.addOpenListener(event -> {
            if (isSelect()) {
            	Article selection = getSingleSelection();
                if (selection != null) {
                    setSelection(selection);
                    finish();
                }
            } else {
                view();
            }
        });

        return accTablePanel;
    }

    /**
     * No columns are added here and no list filter is returned; text filtering of the table goes
     * through AccessoiresTablePanel.setFilterText from the search box.
     */
    @Override
    protected void createColumns(TableViewer tableViewer) {
    }

    @Override
    protected ViewerFilter createListFilter() {
        return null;
    }

    @Override
    protected Composite createSearchArea(Composite parent, int style) {
        Composite searchComposite = new Composite(parent, SWT.NONE);
        searchComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        
        GridLayout gl = new GridLayout(2, false);
        gl.marginHeight = 4;
		searchComposite.setLayout(gl);

        new Label(searchComposite, SWT.NONE).setText("Rechercher :");
        Text searchText = new Text(searchComposite, SWT.BORDER);
        searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        searchText.setMessage("Rechercher par nom ou code…");
        // The filter is reapplied on every key release, so the table follows each keystroke
        // without an explicit search action.
        searchText.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                ((AccessoiresTablePanel) tablePanel).setFilterText(searchText.getText());
            }
        });
        return searchComposite;
    }

    @Override
    public List<Object> getInput() {
        // The raw cast hands back the group's accessories EList itself as a List of Object.
        return (List) ResourceManagers.getIntance().getAccessoireGroup().getAccessoires();
    }

    @Override
    protected void add() {
    	// The current table selection, if any, is the template; with nothing selected
    	// prepareNewArticle builds a blank accessory.
    	Article template = getSingleSelection();

        Article article = prepareNewArticle(template);
        if (article == null) return;

        // 1 = create mode
        int ret = new AccessoireEditorWindow(
                getShell(), 1, (Accessoire) article
        ).open();

        if (ret == Window.OK) {
            refresh();
        } else {
            cleanUpCancelledArticle(article);
        }
    }

    @Override
    protected void modify() {
        // With several rows selected, only the first accessory is edited; view uses the same rule.
        Accessoire selected = getSingleAccessoireSelection();
        if (selected == null) return;

        // 3 = edit mode
        int ret = new AccessoireEditorWindow(getShell(), 3, selected).open();
        if (ret == Window.OK) {
            refresh();
        }
    }

    @Override
    protected void view() {
        Accessoire selected = getSingleAccessoireSelection();
        if (selected == null) return;
        // 4 = view mode
        new AccessoireEditorWindow(getShell(), 4, selected).open();
    }

    @Override
    protected void delete() {
        // Non-Article elements are dropped; an empty selection gives an empty list and delete
        // returns.
        List<Article> selected = getMultiArticleSelection();
        if (selected.isEmpty()) return;

        boolean confirmed = ArticleService.openDeleteArticlesConfirmDialog(
                selected, "l'accessoire", "Accessoires", getShell());
        if (!confirmed) return;

        ResourceManagers rm = ResourceManagers.getIntance();
        AccessoireGroup group = rm.getAccessoireGroup();
        QuincaillerieGroup qGrp = rm.getQuincailleriesGroup();

        for (Article art : selected) {
            if (!(art instanceof Accessoire)) continue;

            ArticleFamily family = ((Accessoire) art).getParentFamily();
            // As in the list panel, an accessory without a family is left untouched, image and
            // group entry included.
            if (family == null) continue;

            ArticleService.deleteImageIfUnused(art, group, qGrp);

            family.getAccessoires().remove(art);
            group.getAccessoires().remove(art);
        }

        // The accessory group, the application and the library resource are each saved once after
        // all removals.
        rm.saveAccessoireGroup();
        rm.saveApplication();
        rm.saveLibraryResource();

        refresh();
    }

    /**
     * If the selected row is an Accessoire, its copy keeps that accessory's family and gets a new
     * random model id. Any other selection, or none, yields an accessory with an empty name and a
     * fresh id.
     */
    private Article prepareNewArticle(Article template) {
        if (template instanceof Accessoire accTemplate) {
            Accessoire newAccessoire = EcoreUtil.copy(accTemplate);
            newAccessoire.setParentFamily(accTemplate.getParentFamily());
            newAccessoire.setModelId(UUID.randomUUID());
            return newAccessoire;
        }
        Accessoire newAccessoire = ParamFactory.eINSTANCE.createAccessoire();
        newAccessoire.setName("");
        newAccessoire.setModelId(UUID.randomUUID());
        return newAccessoire;
    }

    /**
     * Only copied drafts carry a family, so only those need this reset when the editor is
     * cancelled.
     */
    private void cleanUpCancelledArticle(Article article) {
        if (article instanceof Accessoire) {
            ((Accessoire) article).setParentFamily(null);
        }
    }

    private void createTreePanel(Composite parent) {
    	// The tree panel scrolls inside this composite; its minimum size is computed once below
    	// from the panel's preferred size at creation.
    	ScrolledComposite sc = new ScrolledComposite(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        sc.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        sc.setExpandHorizontal(true);
        sc.setExpandVertical(true);
    	
        Composite treePanel = new Composite(sc, SWT.NONE);
        treePanel.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        treePanel.setLayout(new GridLayout(1, true));

        // Search field
        txtTreeSearch = new Text(treePanel, SWT.BORDER);
        txtTreeSearch.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        txtTreeSearch.setMessage("Rechercher famille…");
        txtTreeSearch.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // The field is updated before refresh because ArticleFamilyFilter reads it while
                // the viewer refilters.
                treeFilterText = txtTreeSearch.getText();
                treeViewer.refresh();
            }
        });

        // Tree
        Composite treeComposite = new Composite(treePanel, SWT.BORDER);
        treeComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        treeComposite.setLayout(new TreeColumnLayout());
        treeViewer = new TreeViewer(treeComposite, SWT.NONE);
        treeViewer.setLabelProvider(new ArticleFamilyLabelProvider());
        treeViewer.setContentProvider(new ArticleFamilyContentProvider());
        // The filter accepts only ArticleFamily elements; the input below is an EList of families,
        // which the content provider turns into root elements.
        treeViewer.addFilter(new ArticleFamilyFilter());
        treeViewer.setInput(getArticleFamilies());
        // Double-click toggles expansion of the first selected element rather than opening
        // anything.
        treeViewer.addDoubleClickListener(event -> {
            IStructuredSelection selection = (IStructuredSelection) event.getSelection();
            Object selected = selection.getFirstElement();
            treeViewer.setExpandedState(selected, !treeViewer.getExpandedState(selected));
        });

        Tree tree = treeViewer.getTree();
        // Column packing is posted with asyncExec so it runs after the expand event has been
        // handled and the newly shown child items exist.
        tree.addListener(SWT.Expand, e -> {
            final TreeItem item = (TreeItem) e.item;
            Display.getCurrent().asyncExec(() -> {
                TreeColumn[] columns = item.getParent().getColumns();
                for (TreeColumn col : columns) {
                    col.pack();
                }
            });
        });
        
        sc.setContent(treePanel);
        sc.setMinSize(treePanel.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    private void onTreeSelectionChanged(SelectionChangedEvent event) {
        IStructuredSelection sel = event.getStructuredSelection();
        // An empty selection, such as one cleared by selectFamily(null), leaves the table input
        // alone; selectFamily sets the input itself for that case.
        if (sel == null || sel.isEmpty()) return;

        Object obj = sel.getFirstElement();
        // Any other element type leaves the table showing its previous input.
        if (obj instanceof ArticleFamily || obj instanceof ArticleFamilyGroup) {
            tablePanel.setInput(obj);
            tablePanel.refresh();
        }
    }

    private EList<ArticleFamily> getArticleFamilies() {
        return ResourceManagers.getIntance().getApplication().getArticleFamilies().getFamilles();
    }

    private Accessoire getSingleAccessoireSelection() {
        IStructuredSelection sel = tablePanel.getStructuredSelection();
        // A missing selection is treated as none, so callers get null instead of an exception.
        Object first = (sel != null) ? sel.getFirstElement() : null;
        return (first instanceof Accessoire) ? (Accessoire) first : null;
    }

    private Article getSingleSelection() {
        IStructuredSelection sel = tablePanel.getStructuredSelection();
        Object first = (sel != null) ? sel.getFirstElement() : null;
        return (first instanceof Article) ? (Article) first : null;
    }

    private List<Article> getMultiArticleSelection() {
        IStructuredSelection sel = tablePanel.getStructuredSelection();
        ArrayList<Article> result = new ArrayList<>();
        if (sel == null) return result;
        for (Object obj : sel.toArray()) {
            if (obj instanceof Article) result.add((Article) obj);
        }
        return result;
    }

    @Override
    protected Point getInitialSize() {
        // 1280 by 720 pixels is the size the window starts from; isMaximized below also reports
        // true.
        return new Point(1280, 720);
    }

    @Override
    protected boolean isMaximized() {
        return true;
    }

    /**
     * Programmatically selects a family in the tree and scrolls it into view,
     * then shows its accessories in the table. Passing null clears the tree
     * selection and shows all accessories.
     */
    public void selectFamily(ArticleFamily family) {
        if (family == null) {
            // Clear tree selection + show all accessoires
            treeViewer.setSelection(StructuredSelection.EMPTY, true);
            tablePanel.setInput(getInput());
            tablePanel.refresh();
            return;
        }
        // Programmatic selection of the requested family
        treeViewer.setSelection(new StructuredSelection(family), true);
        tablePanel.setInput(family);
        tablePanel.refresh();
    }

    // -------------------------------------------------------------------------
    // Tree providers and filter
    // -------------------------------------------------------------------------
    class ArticleFamilyContentProvider implements ITreeContentProvider {

        /**
         * Supplies the family hierarchy: a group's children are its familles and a family's
         * children are its subfamilies, so one provider serves any level as input.
         */
        @Override
        public boolean hasChildren(Object element) {
            if (element instanceof ArticleFamilyGroup) {
                // A group counts as expandable only when it has at least one family.
                return !((ArticleFamilyGroup) element).getFamilles().isEmpty();
            }
            if (element instanceof ArticleFamily) {
                return !((ArticleFamily) element).getFamilies().isEmpty();
            }
            return false;
        }

        @Override
        public Object getParent(Object element) {
            // Only families report a parent; a top-level family whose parent is null and any other
            // element have none, which ends upward reveal walks.
            return (element instanceof ArticleFamily) ? ((ArticleFamily) element).getParentFamily() : null;
        }

        @Override
        public Object[] getElements(Object inputElement) {
            if (inputElement instanceof EList) {
                return ((EList<?>) inputElement).toArray();
            }
            if (inputElement instanceof ArticleFamilyGroup) {
                return ((ArticleFamilyGroup) inputElement).getFamilles().toArray();
            }
            if (inputElement instanceof ArticleFamily) {
                return ((ArticleFamily) inputElement).getFamilies().toArray();
            }
            return new Object[0];
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            // Delegates to getElements, so a family with two subfamilies returns exactly those two
            // as children.
            return getElements(parentElement);
        }
    }

    class ArticleFamilyLabelProvider extends LabelProvider {
        @Override
        public String getText(Object element) {
            // Elements that are not families get an empty label.
            return (element instanceof ArticleFamily) ? ((ArticleFamily) element).getName() : "";
        }

        @Override
        public Image getImage(Object element) {
            return null;
        }
    }

    class ArticleFamilyFilter extends ViewerFilter {
        @Override
        public boolean select(Viewer viewer, Object parentElement, Object element) {
            // Applied at every tree level, so each child must match on its own or through its
            // descendants; a matching parent does not keep non-matching children visible.
            if (element instanceof ArticleFamily && matches((ArticleFamily) element)) return true;
            return false;
        }

        /**
         * Case-insensitive substring match on name or code, recursing into subfamilies so an
         * ancestor stays visible when any descendant matches. For example, typing "vis" keeps a
         * family named "Visserie" and every family above it.
         */
        private boolean matches(ArticleFamily f) {
            if (f == null) return false;
            if (treeFilterText.isEmpty()) return true;
            String upper = treeFilterText.toUpperCase();
            boolean hit = (f.getName() != null && f.getName().toUpperCase().contains(upper))
                    || (f.getCode() != null && f.getCode().toUpperCase().contains(upper));
            for (ArticleFamily child : f.getFamilies()) {
                // Short-circuit OR stops descending once any match is found, so remaining subtrees
                // are not searched.
                hit = hit || matches(child);
            }
            return hit;
        }
    }

}
