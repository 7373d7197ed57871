/*
 * A modal, resizable JFace window that browses article families in a filterable tree on the left
 * and shows accessory and hardware lists in two tabs on the right. getInstance builds one shared
 * window lazily. Closing the window only hides it, and show reloads the tree input from
 * ResourceManagers and refreshes both panels before making the shell visible again. Selecting a
 * family or group in the tree makes it the input of both tab panels. The tree search box drives
 * ArticleFamilyFilter through the treeFilterText field, and a context menu opens
 * ArticleFamilyEditorWindow to edit or add families.
 */
package dressing.ui.stock;

import dressing.config.persistence.ResourceManagers;
import dressing.ui.editorWindows.ArticleFamilyEditorWindow;

import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;

import param.ArticleFamily;
import param.ArticleFamilyGroup;
import param.ParamFactory;

public class StockListWidow extends Window {

	/**
	 * Set once inside getInstance under the class lock and never cleared, so later calls get this
	 * same window whatever shell they pass.
	 */
	private static StockListWidow instance;

	private Shell shell;
	private TreeViewer treeViewer;
	private Text txtTreeSearch;
	private AccessoiresListPanel accessoiresListPanel;
	private QuincailleriesListPanel quincailleriesListPanel;

	/**
	 * Starts empty so the filter accepts every family; it is rewritten on each key release in the
	 * tree search box and read by ArticleFamilyFilter.matches.
	 */
	private String treeFilterText = "";
	
	public StockListWidow(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.MAX | SWT.RESIZE | SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.MULTI | SWT.APPLICATION_MODAL );
		// With blocking on, open() runs its own event loop and returns only after the window
		// closes.
		setBlockOnOpen(true);
	}

	/**
	 * The first call constructs the window, creates its widgets, constrains it to the display and
	 * maximizes it without opening it. Because create() has already run, the shell and panels that
	 * show() and hide() use exist from then on.
	 */
	public static StockListWidow getInstance(Shell shell) {
		synchronized (StockListWidow.class) {
			if (instance == null) {
				instance = new StockListWidow(shell);
				instance.create();
				instance.constrainShellSize();
				instance.setBlockOnOpen(true);
				instance.getShell().setMaximized(true);
			}
			return instance;
		}
	}
	


    @Override
    public void create() {
        super.create();
        this.getShell().setImage(ResourceManager.getPluginImage("Dressing", "icons/icon-zaldalix32.jpg"));
    }

    @Override
    protected boolean canHandleShellCloseEvent() {
    	// Returning true lets the close button reach handleShellCloseEvent instead of being
    	// ignored.
    	return true;
    }
    
    @Override
    protected void handleShellCloseEvent() {
    	// Hiding instead of closing keeps the shell, tree and panels alive, so the next show() can
    	// reuse them.
    	setReturnCode(CANCEL);
    	hide();
    }

	 @Override
	protected Point getInitialSize() {
		 // Used only as a starting size, since getInstance maximizes the shell right after
		 // creation.
		 return new Point(1200, 720);
	}
	 
	@Override
	protected Control createContents(Composite parent) {
		// Root de l'éditeur
		this.shell=parent.getShell();
		shell.setText("Articles");
		shell.addShellListener(this.getShellListener());
		
		parent.setLayout(new FillLayout());
		SashForm sash = new SashForm(parent, SWT.NONE);
		sash.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
        // ---------------------------------------------------------
        // Panel de gauche
        // ---------------------------------------------------------
		createTreePanel(sash);
		//Panel de droite
		createTabPanel(sash);
		
		// The weights split the sash width about 21% / 79% (130 of 627 for the tree). The
		// selection listener is bound only after both panels exist, because onTreeSelectionChanged
		// dereferences both panel fields.
		sash.setWeights(new int[]{130,497});
		// Binding
		treeViewer.addSelectionChangedListener(this::onTreeSelectionChanged);
		return sash;			
	}

    /**
     * Builds a scrollable column that holds the search box above a bordered holder for the tree
     * viewer, then wires filtering, double-click expansion, column packing and the context menu.
     */
    private void createTreePanel(Composite parent) {
		ScrolledComposite scroll = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		scroll.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		
		Composite inner = new Composite(scroll, SWT.NONE);
		inner.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		inner.setLayout(new GridLayout(1, true));

		txtTreeSearch = new Text(inner, SWT.BORDER);
		txtTreeSearch.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		txtTreeSearch.setMessage("Rechercher");

	
		// Ajouter le listener juste ici
		txtTreeSearch.addKeyListener(new KeyAdapter() {
		    @Override
		    public void keyReleased(KeyEvent e) {
		        // Each key release copies the whole text, and refresh() re-runs
		        // ArticleFamilyFilter over every element.
		        treeFilterText = txtTreeSearch.getText();
		        treeViewer.refresh();
		    }
		});
		
		Composite treeHolder = new Composite(inner, SWT.BORDER);
		treeHolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		treeHolder.setLayout(new TreeColumnLayout());
		
		treeViewer = new TreeViewer(treeHolder, SWT.NONE);
		treeViewer.setLabelProvider(new ArticleFamilyLabelProvider());
		treeViewer.setContentProvider(new ArticleFamilyContentProvider());
		treeViewer.addFilter(new ArticleFamilyFilter());
		// The input is the live family list from the application model, and show() replaces it
		// each time the window reappears.
		treeViewer.setInput(getArticleFamilies());

		// Doubleclick sur le noeud
		treeViewer.addDoubleClickListener(event -> {
		    Object node = ((IStructuredSelection) event.getSelection()).getFirstElement();
		    // Double-click toggles the first selected node between expanded and collapsed.
		    treeViewer.setExpandedState(node,!treeViewer.getExpandedState(node));
		});

		// column's resize on expand
		Tree tree = treeViewer.getTree();
		tree.addListener(SWT.Expand, e -> {
			TreeItem item = (TreeItem) e.item;
			// Packing is deferred until the expand event has finished, so the column widths take
			// the newly shown child rows into account.
			Display.getCurrent().asyncExec(()->{
				for (TreeColumn col: item.getParent().getColumns()) {
					col.pack();
				}		
			});
		});

        // -----------------------------------------------------------------------
        // Context Menu code
		// -----------------------------------------------------------------------
		attachTreeContextMenu();

		scroll.setContent(inner);
		// The minimum scroll size is computed once here and is not recomputed when the tree grows.
		scroll.setMinSize(inner.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}
	
	/**
	 * Lays out a two-column grid: a label and search box on the first row, then a tab folder
	 * spanning both columns. Each panel starts with the full accessory or hardware list from
	 * ResourceManagers.
	 */
	private void createTabPanel(Composite parent) {
		Composite right = new Composite(parent, SWT.NONE);
		right.setLayout(new GridLayout(2,false));
        
		new Label(right,SWT.NONE).setText("Rechercher");
		
		Text searchText = new Text(right, SWT.BORDER);
		searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		searchText.setMessage("Rechercher");
		searchText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// The same text goes to both panels, so switching tabs keeps the filter in force.
				String text = searchText.getText();
				accessoiresListPanel.setFilterText(text);
				quincailleriesListPanel.setFilterText(text);
			}
		});
		
		TabFolder tabFolder = new TabFolder(right, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,2,1));

		TabItem tabAccessoires = new TabItem(tabFolder, SWT.NONE);
		tabAccessoires.setText("Accessoires");
		accessoiresListPanel = new AccessoiresListPanel(tabFolder);
		tabAccessoires.setControl(accessoiresListPanel);
		accessoiresListPanel.setInput(ResourceManagers.getIntance().getAccessoireGroup().getAccessoires());

		TabItem tabQuincaillerie = new TabItem(tabFolder, SWT.NONE);
		tabQuincaillerie.setText("Quincaillerie");
		quincailleriesListPanel = new QuincailleriesListPanel(tabFolder);
		tabQuincaillerie.setControl(quincailleriesListPanel);
		quincailleriesListPanel.setInput(ResourceManagers.getIntance().getQuincailleriesGroup().getQuincailleries());
		
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only two tabs exist, so any tab other than Accessoires refreshes the hardware
				// panel.
				if (e.item==tabAccessoires) {
						accessoiresListPanel.refresh();
				}else {
					quincailleriesListPanel.refresh();
				}
			}
		});
	}

	private void onTreeSelectionChanged(SelectionChangedEvent event) {
		IStructuredSelection sel = event.getStructuredSelection();
		// An empty selection or an element of any other type leaves both panels on their current
		// input, and only the first element of the selection is used.
		if (sel != null && !sel.isEmpty()) {
			Object obj = sel.getFirstElement();
			if (obj instanceof ArticleFamily || obj instanceof ArticleFamilyGroup) {
				accessoiresListPanel.setInput(obj);
				quincailleriesListPanel.setInput(obj);
			}
		}
	}
    
    /**
     * Attache un menu contextuel pour l'arbre des familles d'articles.
     */
    private void attachTreeContextMenu() {
        MenuManager menuMgr = new MenuManager();
        Menu menu = menuMgr.createContextMenu(treeViewer.getControl());

        menuMgr.add(new Action("Modifier") {
            @Override
            public void run() {
                // Only an ArticleFamily opens the editor, and the tree is refreshed only when the
                // dialog returns OK.
                Object obj = getTreeSelection();
                if (obj instanceof ArticleFamily) {
                    ArticleFamilyEditorWindow w = new ArticleFamilyEditorWindow(shell, 3, (ArticleFamily) obj);
                    w.create();
                    if (w.open() == Window.OK) {
                        treeViewer.refresh();
                    }
                }
            }
        });

        menuMgr.add(new Action("Ajouter une famille") {
            @Override
            public void run() {
                // With a family selected, the new family copies its name and code and gets it as
                // parent; for example, under a selected "Vis" the new family also starts named
                // "Vis". Without one, the name is set to an empty string and no parent is set.
                ArticleFamily family = ParamFactory.eINSTANCE.createArticleFamily();
                Object sel = getTreeSelection();
                if (sel instanceof ArticleFamily) {
                    family.setName(((ArticleFamily) sel).getName());
                    family.setCode(((ArticleFamily) sel).getCode());
                    family.setParentFamily((ArticleFamily) sel);
                } else {
                    family.setName("");
                }
                ArticleFamilyEditorWindow w = new ArticleFamilyEditorWindow(shell, 1, family);
                w.create();
                if (w.open() == Window.OK) {
                    treeViewer.refresh();
                } else {
                    // On cancel, the parent link is cleared and the new family is removed from the
                    // selected family's children, so the cancelled family does not stay attached
                    // to it.
                    family.setParentFamily(null);
                    if (sel instanceof ArticleFamily) {
                        ((ArticleFamily) sel).getFamilies().remove(family);
                    }
                }
            }
        });

        treeViewer.getControl().setMenu(menu);
    }

    /**
     * Retourne l'objet sélectionné dans le treeViewer, ou null si aucune sélection.
     */
    private Object getTreeSelection() {
        IStructuredSelection sel = treeViewer.getStructuredSelection();
        // Returns the first element only, or null when nothing is selected.
        return (sel != null) ? sel.getFirstElement() : null;
    }

    /**
     * This must follow getInstance, which created the shell. The tree input is fetched again
     * because the application's family list may have changed since the window was last shown.
     */
    public synchronized void show() {
		if (!shell.isDisposed()) {
			treeViewer.setInput(getArticleFamilies());
			treeViewer.refresh();
			accessoiresListPanel.refresh();
			quincailleriesListPanel.refresh();
			shell.setVisible(true);
			shell.setActive();
		}
	}
	
	public synchronized void hide() {
		if (!shell.isDisposed()) 
			shell.setVisible(false);
	}


	/*
	 * Wrappers pour accéder aux objets dans l'application
	 */
	private EList<ArticleFamily> getArticleFamilies() {
		// Returns the model's own list rather than a snapshot, so edits to it show up after a
		// refresh.
		return ResourceManagers.getIntance().getApplication().getArticleFamilies().getFamilles();
	}
	
	/*
	 * 
	 * ArticleFamilyContentProvider
	 * 
	 */
	class ArticleFamilyContentProvider implements ITreeContentProvider {
		@Override
		public boolean hasChildren(Object e)	 {
			if (e instanceof ArticleFamilyGroup) {
				return !(((ArticleFamilyGroup) e).getFamilles().isEmpty());
			}
			if (e instanceof ArticleFamily){
				return !(((ArticleFamily) e).getFamilies().isEmpty());
			}
			return false;
		} 
		
		@Override
		public Object getParent(Object e){
			// Only families have a parent, and parentFamily is returned for them; for groups and
			// lists this returns null.
			return (e instanceof ArticleFamily)? ((ArticleFamily) e).getParentFamily() : null;
		}
			 
		@Override
		public Object[] getElements(Object input) {
			// A raw EList is accepted as the root input; groups and families supply their own
			// child lists, and anything else yields an empty array.
			if (input instanceof EList<?>) {
				return ((EList<?>) input).toArray();
			} else if (input instanceof ArticleFamilyGroup) {
				return ((ArticleFamilyGroup) input).getFamilles().toArray();
			} else if (input instanceof ArticleFamily) {
				return ((ArticleFamily) input).getFamilies().toArray();
			}
			return new Object[0];
		}
		
		@Override
		public Object[] getChildren(Object e) {
			// Children use the same type dispatch as root elements.
			return getElements(e);
		}
	}

	/*
	 * 
	 * ArticleFamilyLabelProvider
	 * 
	 */
	class ArticleFamilyLabelProvider extends LabelProvider{
		@Override
		public String getText(Object e) {
			// Any element that is not an ArticleFamily gets an empty label.
			return (e instanceof ArticleFamily)?((ArticleFamily) e).getName():"";

		}
		@Override
		public Image getImage(Object e) {
	      	// No icons are shown in the tree.
	      	return null;
		}
	}
	
	
	/********************************************************
	 * ArticleFamilyFilter
	 *********************************************/
	class ArticleFamilyFilter extends ViewerFilter {
		public boolean select(Viewer viewer, Object parent, Object element) {
			// Elements that are not ArticleFamily are always hidden, whatever the search text.
			return ((element instanceof ArticleFamily)  && matches((ArticleFamily) element));
		}
		
		
		/**
		 * Matching is a case-insensitive substring test on name or code that also succeeds when
		 * any descendant matches. For example, with text "vis" a family "Quincaillerie" whose
		 * child is "Vis bois" stays visible so the child can be reached. Each child is tested on
		 * its own, so children of a matching parent are hidden unless they match too.
		 */
		private boolean matches(ArticleFamily f){
			if (f == null) return false;
			if (treeFilterText.isEmpty())  return true;  // si vide, accepte tout
			// Filtre par nom ou code, ou par un descendant qui correspond
			String upper = treeFilterText.toUpperCase();
			boolean hit = (f.getName() != null && f.getName().toUpperCase().contains(upper))
					   || (f.getCode() != null && f.getCode().toUpperCase().contains(upper));
			for (ArticleFamily child : f.getFamilies()) {
				// Once hit is true, the || short-circuit skips the recursive call for the
				// remaining children.
				hit = hit || matches(child);
			}
			return hit;
		}
	}
	
}
