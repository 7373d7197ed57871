/*
 * Shows a tree of PaletteGroup objects from a PaletteProvider as a scrollable grid of image cells.
 * Users can move through folders with a back stack, an up button and a breadcrumb bar, and can
 * narrow the cells with a text search, tag toggles and a floating attribute-filter shell.
 * refresh() rebuilds the tree on the UI thread and renders its root. renderGroup() replaces the
 * grid, rebuilds the tag bar and ends in applySearchFilter(), which hides every cell that fails
 * the active filters. Previews run on one daemon thread and post a PREVIEW_MODEL event. Resizes
 * are merged into a single deferred reflow, and "update_DataModel" events trigger refresh().
 */
package dressing.ui.palette;

import com.badlogic.gdx.math.Vector3;
import com.gardaria.zaldalix.dressing.provider.PreviewModelProvider;

import dressing.config.ReportingPreferences;
import dressing.config.WorkspaceConfiguration;
import dressing.config.persistence.ResourceManagers;
import dressing.handlers.catalog.CreateCatalogEditorWindow;
import dressing.model.MechanicDesignCreator;
import dressing.ui.ExportModuleWindow;
import dressing.ui.MechaincDesignEditorWindow;
import dressing.ui.MechaincDesignInstanceEditorWindow;
import dressing.ui.util.ImageLoaderCache;

import melrorio.object3d.ModelInfo;
import melrorio.object3d.ModeledObject;
import melrorio.object3d.WorldObject;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.stream.XMLStreamException;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;
import org.osgi.service.event.EventHandler;

import param.Catalog;
import param.DesignClasse;
import param.DesignInstance;
import param.MechanicDesign;
import param.MechanicDesignGroup;
import param.ParamFamily;
import param.TypeDef;
import param.TypeDefElement;

/**
 * Subclasses Composite directly; checkSubclass() is overridden at the end of the class so SWT
 * accepts the subclass.
 */
public class PaletteComposite extends Composite
{

	// =====================================================
	//
	// CONSTANTS
	//
	// =====================================================

	public static final int ITEM_SIZE = 200; // pixels
	/**
	 * Edge length of the badge painted over each cell, and the size at which DESIGN_ICON and
	 * FOLDER_ICON are loaded.
	 */
	public static final int ICON_SIZE = 32; // pixels
	/**
	 * Hover images are loaded at this size without caching, and each is disposed together with the
	 * button it belongs to.
	 */
	public static final int TOOLTIP_IMAGE_SIZE = 720; // pixels

	/**
	 * Used as the gap between cells and as the grid margin, and as the spacing of clientArea.
	 */
	private static final int CELL_SPACING = 5;

	// =====================================================
	//
	// FIELDS
	//
	// =====================================================
	// Images
	public Image FOLDER_ICON;
	/**
	 * Painted as an overlay on every item cell; FOLDER_ICON is painted on every group cell, design
	 * groups included.
	 */
	public Image DESIGN_ICON;
	// fleche retour
	private Image ARROW_LEFT;
	private Image ARROW_UP;
	/**
	 * Used by the filter-shell footer; kept as fields because createFilterFooter() can run again
	 * when the filter UI is rebuilt.
	 */
	private Image CLOSE_ICON, HIDE_ICON;
	// UI Components
	private Button btnBack, btnUp;
	/**
	 * Breadcrumb bar; choosing a group in it calls renderGroup(), which pushes the current group
	 * onto the back stack.
	 */
	private FolderNavigationComposite navigationBar;
	/**
	 * scrolledComposite holds clientArea, and clientArea holds exactly one grid, which is
	 * recreated for every rendered group.
	 */
	private ScrolledComposite scrolledComposite;
	private Composite clientArea;
	private Composite grid;

	// Resize handling to proactively reflow on size changes
	private boolean reflowScheduled = false;

	// Model / state
	private PaletteGroup parentGroup;
	
	/**
	 * Back-navigation history, used as a stack through push/pop with the most recently left group
	 * at the head. It is emptied on each refresh().
	 */
	private final ConcurrentLinkedDeque<PaletteGroup> previousGroups = new ConcurrentLinkedDeque<>();

	/**
	 * Source of the whole tree; createPaletteProject() is called again on every refresh().
	 */
	private PaletteProvider paletteProvider;
	protected final IEventBroker eventBroker;
	protected final ESelectionService selectionService;
	private Composite buttonBar;
	protected ImageToolTipManager toolTipManager;

	// Search
	private Text searchText;
	/**
	 * Trimmed, upper-cased search text. matchesText() splits it on whitespace and checks the
	 * tokens one by one.
	 */
	private String currentSearchQuery = "";

	// Tags
	private final Set<String> selectedTags = new HashSet<>();
	/**
	 * Holds one toggle button per tag found among the current group's direct items. Tag selections
	 * are cleared on every render.
	 */
	private Composite tagBar;

	/**
	 * Popup created once in the constructor and then only shown or hidden. It is a child of the
	 * top-level shell, so dispose() has to release it explicitly.
	 */
	private Shell filterShell;

	/**
	 * Maps an upper-cased TypeDef key to the upper-cased element keys that are checked. Each set
	 * is created once by computeIfAbsent and then cleared in place, so the checkbox listeners that
	 * captured it keep working on the live set.
	 */
	private final Map<String, Set<String>> selectedAttributes = new HashMap<>();

	private Button filterButton; // le bouton en lui-même

	private Composite filterContent;

	/**
	 * Set when the filter button gains focus. Clicking the button moves focus away from the popup,
	 * and the Deactivate event that follows must not hide the popup before toggleFilterShell()
	 * decides what to do. The flag is reset asynchronously after the toggle.
	 */
	private boolean ignoreNextShellDeactivate = false;

	// ------------------------------------------------------------
// single-threaded preview executor
// ------------------------------------------------------------

	private final ExecutorService previewExecutor = Executors.newSingleThreadExecutor(r ->
	{
		// Daemon thread, so the pending preview work never keeps the JVM alive; its priority is
		// one step above normal. A single thread means previews run one at a time, in the order
		// they were requested.
		Thread t = new Thread(r);
		t.setDaemon(true);

		t.setPriority(Thread.NORM_PRIORITY + 1);

		return t;
	});

	// Parameter families copied from a design, pasted into another one
	private ParamFamily Copiedfamily;

	// =====================================================
	//
	// CONSTRUCTOR
	//
	// =====================================================

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param style
	 */
	public PaletteComposite(Composite parent, int style, IEventBroker eventBroker,
			ESelectionService selectionService, PaletteProvider paletteProvider)
	{
		// The icons are loaded before the header is built because the nav buttons and the filter
		// footer use them. refresh() comes last because renderGroup() needs btnBack, navigationBar
		// and scrolledComposite to exist.
		super(parent, style);

		this.eventBroker = eventBroker;
		this.selectionService = selectionService;
		this.paletteProvider = paletteProvider;

		// The arrows come through ResourceManager. DESIGN_ICON and FOLDER_ICON go through
		// getimage(), scaled to ICON_SIZE and cached; getimage() returns null when the file is
		// missing.
		ARROW_LEFT = ResourceManager.getImage(WorkspaceConfiguration.ICONS + File.separator + "icons8-left-24.png");
		ARROW_UP = ResourceManager.getImage(WorkspaceConfiguration.ICONS + File.separator + "icons8-up-24.png");

		DESIGN_ICON = getimage(WorkspaceConfiguration.getIconsPath() + File.separator + "cube-64.png",
				ICON_SIZE, ICON_SIZE, true);

		FOLDER_ICON = getimage(WorkspaceConfiguration.getIconsPath() + File.separator + "icons8-folder-100.png",
				ICON_SIZE, ICON_SIZE, true);

		CLOSE_ICON = ResourceManager.getImage(WorkspaceConfiguration.ICONS + File.separator + "cancel_22X22.png");
		HIDE_ICON = ResourceManager.getImage(WorkspaceConfiguration.ICONS + File.separator + "hide24.png");

		toolTipManager = ImageToolTipManager.createImageToolTipManager(getDisplay());

		// Layout
		setLayout(new GridLayout(1, true));
		// button controls

		createHeaderBar();

		// Built after the header, so the single-column GridLayout places the header row above the
		// grid area.
		createScrolledArea();

		// Resize listener hook
		hookResizeRefresh(parent);
		// Event subscription
		hookModelRefresh();

		// Initial content
		refresh();
	}

	// =====================================================
	//
	// PUBLIC API
	//
	// =====================================================

	/**
	 * Rebuilds palette UI from provider.
	 */
	public void refresh()
	{
		// Deferred with asyncExec on the default display, so it may be called from any thread and
		// also from the constructor. The isDisposed check covers the widget being closed before
		// the runnable runs.
		Display.getDefault().asyncExec(() ->
		{
			if (isDisposed())
				return;

			// 🔥 Reconstruction dépendante
			parentGroup = paletteProvider.createPaletteProject();
			// parentGroup is set to the new root before renderGroup() runs, so group ==
			// parentGroup and nothing is pushed; the back history starts empty for the new tree.
			previousGroups.clear();
			renderGroup(parentGroup);

			// 🔥 Nettoyage propre du champ texte
			if (searchText != null && !searchText.isDisposed())
			{
				// If the field held text, this fires the modify listener, which resets
				// currentSearchQuery and applies the filters again.
				searchText.setText("");
			}
		});
	}

	// =====================================================
	//
	// UI CONSTRUCTION
	//
	// =====================================================

	private void createScrolledArea()
	{
		// Only a vertical scrollbar. Horizontal expansion makes the content follow the viewport
		// width, and the height comes from the setMinSize calls made after each layout.
		scrolledComposite = new ScrolledComposite(this, SWT.BORDER | SWT.V_SCROLL);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		clientArea = new Composite(scrolledComposite, SWT.NONE);

		GridLayout gl = new GridLayout(1, false);
		gl.horizontalSpacing = CELL_SPACING;
		gl.verticalSpacing = CELL_SPACING;
		gl.marginWidth = 0;
		gl.marginHeight = 0;

		clientArea.setLayout(gl);

		scrolledComposite.setContent(clientArea);
	}

	// =====================================================
	// HEADER BAR
	// =====================================================

	private void createHeaderBar()
	{
		buttonBar = new Composite(this, SWT.NONE);

		GridLayout headerLayout = new GridLayout(1, false);
		headerLayout.marginHeight = 2;
		headerLayout.marginWidth = 2;
		headerLayout.verticalSpacing = 2;
		buttonBar.setLayout(headerLayout);
		buttonBar.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

		// ===== ROW 1 : SEARCH + TAGS =====
		createSearchRow(buttonBar);

		// ===== ROW 2 : NAVIGATION =====
		createNavigationRow(buttonBar);
	}

	// =====================================================
	// SEARCH ROW
	// =====================================================

	private void createSearchRow(Composite parent)
	{

		// ===============================
// ROOT VERTICAL CONTAINER
// ===============================
		Composite searchRow = new Composite(parent, SWT.NONE);

		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 4;

		searchRow.setLayout(gl);
		searchRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// ===============================
// 1️⃣ PREMIÈRE LIGNE (RECHERCHE + BOUTON FILTRE)
// ===============================
		Composite textRow = new Composite(searchRow, SWT.NONE);

		// Three columns: the label, the search field (which takes the extra width), and the filter
		// toggle.
		GridLayout textLayout = new GridLayout(3, false);
		textLayout.marginHeight = 0;
		textLayout.marginWidth = 0;

		textRow.setLayout(textLayout);
		textRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label lbl = new Label(textRow, SWT.NONE);
		lbl.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		lbl.setText("Recherche :");

		searchText = new Text(textRow, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL);
		searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		searchText.setMessage("Nom ou mot-clé");
		// Escape clears the search field
		searchText.addListener(SWT.Traverse, e ->
		{
			// Escape only empties the field; doit=false stops the key from also being handled as a
			// traversal.
			if (e.detail == SWT.TRAVERSE_ESCAPE)
			{
				searchText.setText("");
				e.doit = false;
			}
		});
		searchText.addModifyListener(e ->
		{
			// For example, "  tall door " becomes "TALL DOOR". Every change applies all filters
			// again immediately.
			currentSearchQuery = searchText.getText().trim().toUpperCase();
			applySearchFilter();
		});

		filterButton = new Button(textRow, SWT.TOGGLE);
		filterButton.setText("Filtres ▾");
		// Runs before the Selection event, so the Deactivate that the popup receives from this
		// click is ignored.
		filterButton.addListener(SWT.FocusIn, e -> ignoreNextShellDeactivate = true);
		filterButton.addListener(SWT.Selection, e -> toggleFilterShell(filterButton));

		// ===============================
// 2️⃣ SECONDE LIGNE → TAGS
// ===============================
		tagBar = new Composite(searchRow, SWT.NONE);

		RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
		rowLayout.marginLeft = 0;
		rowLayout.marginTop = 0;
		rowLayout.spacing = 6;

		tagBar.setLayout(rowLayout);
		tagBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The popup can only be built once filterButton exists, because it is anchored below that
		// button.
		createFilterShell(filterButton);

	}

	private void createFilterShell(Control anchor)
	{
		// A child of the anchor's top-level shell, with no trim. It stays on top and does not take
		// focus.
		filterShell = new Shell(anchor.getShell(), SWT.NO_TRIM | SWT.ON_TOP | SWT.NO_FOCUS);

		filterShell.setLayout(new FillLayout());
// Do NOT force visible here
		filterShell.setVisible(false);
		filterContent = new Composite(filterShell, SWT.NONE);

		filterContent.setLayout(new GridLayout(1, false));

// 🟢 Attribute checkboxes
		buildAttributeGroups(filterContent);
// 🟠 Footer
		createFilterFooter(filterContent);

		// The shell is packed to fit its content first; positionShellBelow() then caps the height
		// and moves it back onto the screen.
		filterShell.pack();

		positionShellBelow(anchor, filterShell);

		// Any loss of activation hides the popup and un-presses the toggle, except the one flagged
		// by the filter button's FocusIn.
		filterShell.addListener(SWT.Deactivate, e ->
		{
			if (ignoreNextShellDeactivate)
				return;

			filterShell.setVisible(false);

			if (!filterButton.isDisposed())
				filterButton.setSelection(false);
		});
	}

	// =====================================================================
	// TOGGLE SHELL (OPEN / CLOSE)
	// =====================================================================
	private void toggleFilterShell(Control anchor)
	{
		// No-op if the popup was never built or is already gone.
		if (filterShell == null || filterShell.isDisposed())
		{
			return;
		}

		// The new state is the inverse of the popup's current visibility, whatever the toggle
		// button shows.
		boolean show = !filterShell.isVisible();

		if (show)
		{
// reposition below the anchor before showing
			positionShellBelow(anchor, filterShell);

			filterShell.setVisible(true);

		} else
		{
			filterShell.setVisible(false);
		}

// This avoids immediate re-triggering of Deactivate
		Display.getCurrent().asyncExec(() -> ignoreNextShellDeactivate = false);
	}

	// =====================================================================
	// ATTRIBUTE FILTER AREA
	// =====================================================================

	private void createFilterFooter(Composite parent)
	{
		Composite footer = new Composite(parent, SWT.NONE);
		footer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		footer.setLayout(new GridLayout(2, false));

// 🔥 Clear filters
		Button clear = new Button(footer, SWT.PUSH | SWT.WRAP);
		clear.setText("Effacer les filtres");
		clear.setImage(this.CLOSE_ICON);

		clear.addListener(SWT.Selection, e ->
		{
			// The sets are emptied rather than removed, because every checkbox listener captured
			// its own set.
			selectedAttributes.values().forEach(Set::clear);

// 🔥 UNCHECK ALL CHECKBOXES IN UI
			resetAttributeCheckboxes(filterContent);

			applySearchFilter();
			updateFilterBadge();
		});

// 🔥 Close button (close shell, not delete UI)
		Button close = new Button(footer, SWT.PUSH);

		close.setText("Masquer les filtres");
		close.setImage(this.HIDE_ICON);

		// Only hides the popup; the filter selection stays active.
		close.addListener(SWT.Selection, e -> filterShell.setVisible(false));
	}

	// =====================================================================
// Reset checkbox UI state
// =====================================================================

	private void resetAttributeCheckboxes(Composite root)
	{
		// Walks the whole subtree depth-first and unchecks every SWT.CHECK button. Push and toggle
		// buttons are left as they are.
		for (Control c : root.getChildren())
		{

			if (c instanceof Button)
			{
				Button b = (Button) c;

				if ((b.getStyle() & SWT.CHECK) != 0)
				{
					b.setSelection(false);
				}
			}

// Recursively process subcontainers
			if (c instanceof Composite)
			{
				resetAttributeCheckboxes((Composite) c);
			}
		}
	}

	// =====================================================================
	// Totally rebuild UI to apply new DB filters
	// =====================================================================
	private void rebuildFilterUI()
	{
// Remove all existing UI components
		for (Control c : filterContent.getChildren())
		{
			// Rebuilds the filter UI from scratch. The new check boxes get their checked state
			// back from selectedAttributes, because createAttributeGroup() reuses the existing
			// sets.
			c.dispose();
		}

// Recreate UI components with fresh DB data
		buildAttributeGroups(filterContent);
		createFilterFooter(filterContent);

// Layout refresh
		filterContent.layout(true, true);
	}

	/**
	 * Shows how many attribute values are active. For example, two door types and one handle type
	 * give "Filtres (3)▾".
	 */
	private void updateFilterBadge()
	{
		if (filterButton == null || filterButton.isDisposed())
		{
			return;
		}

		int count = getSelectedFilterCount();

		if (count == 0)
		{
			filterButton.setText("Filtres ▾");
		} else
		{
			filterButton.setText("Filtres (" + count + ")▾");
		}

		// The parent is laid out again because the button label changes width.
		filterButton.getParent().layout();
	}

	private int getSelectedFilterCount()
	{
		// Counts only attribute check boxes; selected tags and the search text are not included.
		return selectedAttributes.values().stream().mapToInt(Set::size).sum();
	}

	private void positionShellBelow(Control anchor, Shell shell)
	{
		// The height is capped at 420 pixels, then the position is clamped so the right and bottom
		// edges stay inside the monitor's client area. For example, an anchor at x=1800 with a
		// 400-wide shell on a monitor 1920 wide gives x = min(1800, 1520) = 1520.
		Point size = shell.getSize();
		size.y = Math.min(size.y, 420);
		filterShell.setSize(size);

		Point anchorLoc = anchor.toDisplay(0, anchor.getSize().y);

		// Uses the monitor of the anchor's shell; the primary monitor is only a fallback when
		// there is no shell.
		Composite parent = anchor.getShell();

		Monitor monitor = anchor.getDisplay().getPrimaryMonitor();

		if (parent != null)
		{
			monitor = parent.getMonitor();
		}

		Rectangle bounds = monitor.getClientArea();

		int x = Math.min(anchorLoc.x, bounds.x + bounds.width - size.x);
		int y = Math.min(anchorLoc.y, bounds.y + bounds.height - size.y);

		shell.setLocation(x, y);
	}

	/**
	 * Four TypeDefs are looked up by fixed keys and shown side by side, one column per group in a
	 * four-column grid.
	 */
	private void buildAttributeGroups(Composite parent)
	{

		TypeDef portType = ResourceManagers.getIntance().getTypeByKey("PORT_TYPE");
		TypeDef portDIRECTION = ResourceManagers.getIntance().getTypeByKey("PORTE_DIRECTION");
		TypeDef POIGNEEType = ResourceManagers.getIntance().getTypeByKey("POIGNEE_TYPE");
		TypeDef golaType = ResourceManagers.getIntance().getTypeByKey("gola_Type");

		Composite content = new Composite(parent, SWT.NONE);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		content.setLayout(new GridLayout(4, false)); // one column per attribute group

		createAttributeGroup(content, portType);
		createAttributeGroup(content, portDIRECTION);
		createAttributeGroup(content, POIGNEEType);
		createAttributeGroup(content, golaType);
	}

	private void createAttributeGroup(Composite parent, TypeDef attribute)
	{
		// Keys are upper-cased here and for every element, so matchesAttributes() looks up item
		// attributes under upper-cased keys.
		String attributeKey = attribute.getKey().toUpperCase();

		// Reuses the set that already exists for this key, so a rebuilt group keeps its selection
		// and shares the set with the older listeners.
		Set<String> selected = selectedAttributes.computeIfAbsent(attributeKey, k -> new HashSet<>());

		Group group = new Group(parent, SWT.NONE);
		group.setText(attribute.getName());
		group.setLayout(new GridLayout(1, false));

		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		group.setLayoutData(gd);

		group.setFont(SWTResourceManager.getFont("Times New Roman (Titres CS)", 12, SWT.BOLD));

		for (TypeDefElement element : attribute.getTypedefelement())
		{
			String elementKey = element.getKey().toUpperCase();
			Button chk = new Button(group, SWT.CHECK);
			chk.setText(element.getName());
			// Restores the checked state from the shared set when the group is rebuilt.
			chk.setSelection(selected.contains(elementKey));
			chk.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
			// Adds or removes the element key in the set, then applies all filters again at once.
			chk.addListener(SWT.Selection, e ->
			{
				if (chk.getSelection())
					selected.add(elementKey);
				else
					selected.remove(elementKey);

				applySearchFilter();
			});
		}
	}

	// =====================================================
	// NAVIGATION ROW
	// =====================================================

	private void createNavigationRow(Composite parent)
	{
		// Three columns: back, up, and the breadcrumb bar, which takes the remaining width.
		Composite navRow = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(3, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.horizontalSpacing = 4;
		navRow.setLayout(gl);
		navRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnBack = createNavButton(navRow, ARROW_LEFT, this::navigateBack);
		btnUp = createNavButton(navRow, ARROW_UP, this::navigateUp);
		navigationBar = new FolderNavigationComposite(navRow, SWT.NONE, null);
		navigationBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Choosing a group in the breadcrumb renders it just like navigating into it.
		navigationBar.addPaletteGroupSelectionListener(this::renderGroup);
	}

	// =====================================================
	//
	// FILTERING
	//
	// =====================================================

	private void applySearchFilter()
	{
		// Does nothing until a group has been rendered.
		if (grid == null || grid.isDisposed())
			return;

		for (Control control : grid.getChildren())
		{
			if (!(control instanceof PaletteCellComposite))
				continue;

			PaletteCellComposite cell = (PaletteCellComposite) control;
			PaletteItem item = cell.getItem();
			String name = item != null ? item.getName() : null;
			boolean visible = false;

			// A folder is tested against the search text only, so tag and attribute filters never
			// hide it.
			if (item instanceof PaletteGroup)
			{
				// For folders, we only check if the name matches
				visible = matchesText(name);
			} else
			{
				// For items, we check if they satisfy ALL modes
				boolean textMatch = matchesText(name);
				boolean tagMatch = matchesTags(item);
				boolean attributesMatch = matchesAttributes(item);
				
				// A non-folder cell stays visible only if it passes the text, tag and attribute
				// checks together.
				visible = textMatch && tagMatch && attributesMatch;
			}

			control.setVisible(visible);

			Object ld = control.getLayoutData();
			if (ld instanceof GridData)
			{
				GridData gd = (GridData) ld;
				// A hidden cell is also excluded from the layout, so the visible cells close up
				// without gaps. A cell without GridData is only hidden.
				gd.exclude = !visible;
			}
		}

		grid.layout(true, true);

		// The minimum size is recomputed so the scroll height matches the rows still visible. This
		// is skipped while the viewport has no width yet.
		int availableWidth = scrolledComposite.getClientArea().width;
		if (availableWidth > 0)
		{
			Point size = clientArea.computeSize(availableWidth, SWT.DEFAULT, true);
			scrolledComposite.setMinSize(size);
		}

		
		updateFilterBadge();
	}

	private boolean matchesText(String name)
	{
		// An empty query matches every cell, nameless ones included. Otherwise each
		// whitespace-separated token must appear in the upper-cased name: "TALL DOOR" matches
		// "Door unit tall" but not "Door unit low". Because the query is trimmed, the split gives
		// no empty leading token.
		if (currentSearchQuery == null || currentSearchQuery.isEmpty())
			return true;

		if (name == null || name.isEmpty())
			return false;

		String upper = name.toUpperCase();

		for (String token : currentSearchQuery.split("\\s+"))
		{
			if (!upper.contains(token))
				return false;
		}

		return true;
	}

	private boolean matchesAttributes(PaletteItem item)
	{
		
		// True only before the filter shell has built its groups; after that the map holds one set
		// per group, possibly empty.
		if (this.selectedAttributes.isEmpty())
		{
			return true;
		}

		Map<String, Set<String>> itemAttrs = item.getAttributes();

		// An item without attributes passes every attribute filter.
		if (itemAttrs == null || itemAttrs.isEmpty())
		{
			return true;
		}

		// Groups combine with AND and values inside a group with OR. With door types {A,B} and
		// handle {H} checked, an item with door A and handle H passes, one with door C fails, and
		// one with no handle entry fails.
		for (Map.Entry<String, Set<String>> entry : selectedAttributes.entrySet())
		{

			Set<String> selectedValues = entry.getValue();

			if (selectedValues.isEmpty())
				continue;

			Set<String> itemValues = itemAttrs.get(entry.getKey());

			if (itemValues == null || Collections.disjoint(itemValues, selectedValues))
			{
				return false;
			}
		}
		return true;
	}

	private boolean matchesTags(PaletteItem item)
	{
		// Every selected tag must be present. An item with no tags fails as soon as any tag is
		// selected.
		if (selectedTags.isEmpty())
			return true;

		if (item == null || item.getTags() == null)
			return false;

		// AND logic:
		// item must contain ALL selected tags
		return item.getTags().containsAll(selectedTags);
	}

	// =====================================================
	//
	// NAVIGATION
	//
	// =====================================================

	private Button createNavButton(Composite parent, Image icon, Runnable action)
	{
		// Wraps the given Runnable in a Selection listener. The button is top-aligned in its grid
		// cell.
		Button btn = new Button(parent, SWT.PUSH);
		GridData gd = new GridData();
		gd.verticalAlignment = SWT.TOP;
		btn.setLayoutData(gd);
		btn.setImage(icon);
		btn.setSize(24, 24);
		btn.addListener(SWT.Selection, e -> action.run());

		return btn;
	}

	private void navigateBack()
	{
		if (previousGroups.isEmpty())
		{
			return;
		}

		// Example: the stack is [A] and B is shown. pop gives A; renderGroup(A) pushes B, giving
		// [B]; the second pop removes B again. The stack becomes [], so Back steps back through
		// the history instead of switching between two groups.
		PaletteGroup previous = previousGroups.pop();

		if (previous != null)
		{
			renderGroup(previous);
			// drop the entry pushed by renderGroup for the group we just left
			previousGroups.pop();
			btnBack.setEnabled(!previousGroups.isEmpty());
		}
	}

	private void navigateUp()
	{
		// Goes to the parent of the shown group. Because the group changes, renderGroup() records
		// the current one in the back history.
		if (parentGroup != null && parentGroup.getParent() != null)
		{
			renderGroup(parentGroup.getParent());
		}
	}

	// =====================================================
	//
	// GROUP RENDERING (STABLE GRID)
	//
	// =====================================================

	private void renderGroup(PaletteGroup group)
	{
		// A null group leaves the current view unchanged.
		if (group == null)
		{
			return;
		}

		// Disposing the old grid also releases its cells, their listeners and the uncached tooltip
		// images.
		disposeGrid();

		// A group is recorded only when it changes, so re-rendering the same group, as refresh()
		// does, leaves the history as it is.
		if (group != parentGroup)
		{
			previousGroups.push(parentGroup);
		}
		btnBack.setEnabled(!previousGroups.isEmpty());
		parentGroup = group;
		btnUp.setEnabled(parentGroup.getParent() != null);

		navigationBar.setCurrentGroup(group);

		grid = new Composite(clientArea, SWT.NONE);
		grid.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		// The scrollbar width and both borders are subtracted. With a client width of 800, a
		// 17-pixel bar and a border of 1, this gives 781, and 781/185 gives 4 columns.
		int availableWidth = scrolledComposite.getClientArea().width - scrolledComposite.getVerticalBar().getSize().x
				- scrolledComposite.getBorderWidth() * 2;

		int columns = computeColumnCount(availableWidth);

		// Equal-width columns, so all cells line up on one grid.
		GridLayout gl = new GridLayout(columns, true);
		gl.horizontalSpacing = CELL_SPACING;
		gl.verticalSpacing = CELL_SPACING;
		gl.marginWidth = CELL_SPACING;
		gl.marginHeight = CELL_SPACING;
		grid.setLayout(gl);

		// Items are added before subgroups, so folders always come after items in the grid.
		for (PaletteItem item : group.getItems())
		{
			createItemCell(grid, item);
		}

		for (PaletteGroup subgroup : group.getPalettegroupes())
		{
			createGroupCell(grid, subgroup);
		}

		// Rebuilt after the cells exist. It also clears selectedTags, so the applySearchFilter()
		// at the end only applies the text and attribute filters.
		updateTagBar(group);

		new ParentHandler(grid);
		// Asks the parent to lay out again, since the content height has changed.
		getParent().requestLayout();

		// Scrolls the new group back to the top before the filters run.
		refreshScrollToTop();

		applySearchFilter();
	}

	private void updateTagBar(PaletteGroup group)
	{
		if (tagBar == null || tagBar.isDisposed())
			return;

		// The old toggles are disposed before the new ones are made, so no stale tag stays on the
		// bar.
		for (Control c : tagBar.getChildren())
			c.dispose();

		// 🔥 Collect unique tags
		Set<String> tags = new TreeSet<>();

		// Only the group's direct items contribute tags. The TreeSet removes duplicates and sorts
		// the buttons alphabetically.
		for (PaletteItem item : group.getItems())
		{
			if (item.getTags() != null)
				tags.addAll(item.getTags());
		}

		// 🔥 Clear previous selection
		selectedTags.clear();

		// 🔥 Create toggle buttons
		for (String tag : tags)
		{
			// New toggles start unpressed, which matches selectedTags being empty.
			createTagToggle(tagBar, tag);
		}

		tagBar.layout(true, true);
	}

	private void createTagToggle(Composite parent, String tag)
	{
		Button btn = new Button(parent, SWT.TOGGLE);
		btn.setText(tag);
		btn.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.NORMAL));

		btn.addListener(SWT.Selection, e ->
		{
			// Adds or removes the tag, then filters again right away.
			if (btn.getSelection())
			{
				selectedTags.add(tag);
			} else
			{
				selectedTags.remove(tag);
			}

			applySearchFilter();
		});
	}

	private int computeColumnCount(int availableWidth)
	{
		// Each column takes ITEM_SIZE - 15 = 185 pixels. For example, 600 pixels give 3 columns
		// and 100 give max(1, 0) = 1; a width of zero or less also gives 1.
		if (availableWidth <= 0)
			return 1;

		int columnWidth = ITEM_SIZE - 15;

		return Math.max(1, availableWidth / columnWidth);
	}

	private void disposeGrid()
	{
		// The field is nulled so the guards elsewhere treat the view as empty until a new grid
		// exists.
		if (grid != null && !grid.isDisposed())
		{
			grid.dispose();
			grid = null;
		}
	}

	private void refreshScrollToTop()
	{
		if (scrolledComposite == null || scrolledComposite.isDisposed())
		{
			return;
		}

		if (grid == null || grid.isDisposed())
		{
			return;
		}

		// Packs the grid before measuring, so the cell sizes are current.
		grid.pack(true);

		int availableWidth = scrolledComposite.getClientArea().width
				- scrolledComposite.getVerticalBar().getSize().x - scrolledComposite.getBorderWidth() * 2;

		if (availableWidth <= 0)
		{
			// While the width is unknown, SWT.DEFAULT lets clientArea report its natural width.
			availableWidth = SWT.DEFAULT;
		}

		Point gridSize = clientArea.computeSize(availableWidth, SWT.DEFAULT, true);

		scrolledComposite.setMinSize(gridSize);

		// Each newly rendered group starts scrolled to the top.
		scrolledComposite.setOrigin(0, 0);

		scrolledComposite.layout(true, true);
		this.layout();

	}

	// =====================================================
	//
	// CELLS
	//
	// =====================================================
	private void createItemCell(Composite parent, PaletteItem item)
	{
		// An item cell gets an image and a hover tooltip only when the item has an image path. It
		// always gets the design badge, the selection hooks, drag support and the item context
		// menu.
		PaletteCellComposite cell = new PaletteCellComposite(parent, ITEM_SIZE, item, true);

		Button btn = cell.getButton();
		Button btnIcon = cell.getIconButton();

		if (item.getImage() != null)
		{
			Image img = getimage(item, ITEM_SIZE, ITEM_SIZE, true);
			cell.setImage(img);
			attachToolTip(btnIcon, item);
		}

		cell.addOverlayPainter(DESIGN_ICON, ITEM_SIZE, ICON_SIZE);

		hookSelection(btn, item.getData());
		PaletteDragService.attach(btn, item);
		this.addMenuToItem(item, btn);
		// The preview is queued on the single preview thread, so its model and file work stays off
		// the UI thread.
		cell.getPreviewButton().addListener(SWT.MouseDown, e ->
		{
			previewExecutor.submit(() ->
			{
				previewModel(item);
			});

		});

	}

	private void createGroupCell(Composite parent, PaletteGroup group)
	{
		// A group whose data is a MechanicDesign behaves like an item: it gets a tooltip, a
		// preview button and the item context menu, but still has the folder badge and opens on
		// double-click.
		boolean isDesign = group.getData() instanceof MechanicDesign;
		PaletteCellComposite cell = new PaletteCellComposite(parent, ITEM_SIZE, group, isDesign);

		Button btn = cell.getButton();
		Button btnIcon = cell.getIconButton();
		if (group.getImage() != null)
		{
			Image img = getimage(group, ITEM_SIZE, ITEM_SIZE, true);
			cell.setImage(img);

			if (isDesign)
			{
				attachToolTip(btnIcon, group);

				cell.getPreviewButton().addListener(SWT.MouseDown, e ->
				{
					previewExecutor.submit(() ->
					{
						previewModel(group);
					});

				});

			}

		}

		cell.addOverlayPainter(FOLDER_ICON, ITEM_SIZE, ICON_SIZE);

		// navigation au double click
		btn.addListener(SWT.MouseDoubleClick, e ->
		{

			// A double-click opens the group and also selects its data, even when hookSelection()
			// added no listener because the data is null.
			renderGroup(group);
			selectionService.setSelection(group.getData());
		});

		hookSelection(btn, group.getData());

		if (isDesign)
		{
			addMenuToItem(group, btn);
		} else
		{
			addMenuToItemGroup(group, btn);
		}
	}

	// =====================================================
	//
	// SELECTION HANDLING
	//
	// =====================================================

	protected void hookSelection(Button button, Object selectionData)
	{
		// Null data registers no listener, so clicking such a cell leaves the current selection as
		// it is.
		if (selectionData == null)
		{
			return;
		}

		button.addListener(SWT.MouseDown, e -> selectionService.setSelection(selectionData));
		button.addListener(SWT.MouseDoubleClick, e -> selectionService.setSelection(selectionData));
	}

	protected void attachToolTip(Button button, PaletteItem item)
	{
		// Loaded when the listener is attached, at tooltip size and without caching, so every cell
		// holds its own full-size image until the button is disposed. The image may be null when
		// the file is missing.
		Image image = getimage(item, TOOLTIP_IMAGE_SIZE, TOOLTIP_IMAGE_SIZE, false);

		button.addListener(SWT.MouseHover, e -> toolTipManager.show(button, image, item.getName()));

		button.addListener(SWT.MouseExit, e -> toolTipManager.hide());
		button.addListener(SWT.MouseDown, e -> toolTipManager.hide());

		// The tooltip image is not cached, so it is released with the button
		button.addListener(SWT.Dispose, e ->
		{
			toolTipManager.hide();

			if (image != null && !image.isDisposed())
			{
				image.dispose();
			}
		});
	}

	// =====================================================
	// Context Menu to add item
	// =====================================================
	public void addMenuToItem(PaletteItem item, Control control)
	{

		// The menu is rebuilt each time it opens, because setRemoveAllWhenShown is set below; the
		// entries reflect the item's current flags.
		MenuManager menuMgr = new MenuManager();
		Menu menu = menuMgr.createContextMenu(control);

		menuMgr.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				// For a MechanicDesign: edit if modifiable, delete if deletable, always export,
				// and copy/paste of the parameter tree when the "user.dev" preference is true.
				if (item.getData() != null && item.getData() instanceof MechanicDesign)
				{
					if (item.isModifiable())
					{
						manager.add(new Action("Modifier")
						{
							public void run()
							{
								MechanicDesign design = (MechanicDesign) item.getData();
								MechaincDesignEditorWindow mechanicDesignWindow = new MechaincDesignEditorWindow(
										control.getShell(), design, true, null, null, null, null, true,
										MechanicDesignCreator.update);
								mechanicDesignWindow.setEventBroker(eventBroker);
								mechanicDesignWindow.create();
								mechanicDesignWindow.open();
							}
						});
					}
					if (item.isDeletable())
					{
						manager.add(new Action("Supprimer")
						{
							public void run()
							{
								boolean ret = MessageDialog.openConfirm(control.getShell(),
										"Confirmation de supression", "Voulez vous supprimer les composant sélectionner");
								if (ret)
								{
									MechanicDesign design = (MechanicDesign) item.getData();
									Object container = item.getParent();
									// The parent is assumed to be a PaletteGroup. Deletion only
									// happens when that group's data is a MechanicDesignGroup;
									// after removal the library is saved and the palette rebuilt.
									if (((PaletteGroup) container).getData() instanceof MechanicDesignGroup)
									{
										((MechanicDesignGroup) ((PaletteGroup) container).getData()).getMechanicdesign()
												.remove(design);
										ResourceManagers.getIntance().saveLibraryResource();
										refresh();
									}

								}

							}
						});
					}

					manager.add(new Action("Exporter module")
					{
						public void run()
						{
							try
							{
								MechanicDesign design = (MechanicDesign) item.getData();
								ExportModuleWindow mechanicDesignWindow = new ExportModuleWindow(control.getShell(),
										eventBroker, design, item.isExportcopy());
								mechanicDesignWindow.create();
								mechanicDesignWindow.open();
							} catch (Exception e)
							{
								MessageDialog.openError(clientArea.getShell(), "Erreur lors du duplication du model",
										"Erreur lors du duplication du model" + item.getName());
							}
						}
					});

					// Read each time the menu opens, so changing the preference takes effect
					// without a restart.
					boolean isdev = ReportingPreferences.getInstance().getProperty("user.dev", false);
					if (isdev)
					{
						manager.add(new Action("Copier Paramètres arbre")
						{
							public void run()
							{
								try
								{

									MechanicDesign design = (MechanicDesign) item.getData();

									// Holds the source design's ParamFamily in Copiedfamily; it
									// becomes null if the design has no public parameter group.
									if (design != null && design.getPublicparamgroup() != null
											&& design.getPublicparamgroup().getParametersFamilies() != null)
										Copiedfamily = design.getPublicparamgroup().getParametersFamilies();
									else
										Copiedfamily = null;
								} catch (Exception e)
								{
									MessageDialog.openError(clientArea.getShell(), "Erreur lors du duplication du model",
											"Erreur lors du duplication du model" + item.getName());
								}
							}
						});
						manager.add(new Action("Coller Paramètres arbre")
						{
							public void run()
							{
								try
								{

									MechanicDesign design = (MechanicDesign) item.getData();

									if (design != null && design.getPublicparamgroup() != null
											&& Copiedfamily != null)
									{
										// After pasting, Copiedfamily points to the target
										// design's families, so the next paste copies from the
										// target.
										PublicParamFamilyManager.pastePublicParamFamily(design.getPublicparamgroup(),
												Copiedfamily);
										Copiedfamily = design.getPublicparamgroup().getParametersFamilies();
									}
								} catch (Exception e)
								{
									MessageDialog.openError(clientArea.getShell(), "Erreur lors du duplication du model",
											"Erreur lors du duplication du model" + item.getName());
								}
							}
						});

					}
				} else if (item.getData() != null && item.getData() instanceof DesignInstance)
				{

					// For a DesignInstance, both export actions act on the referenced design. The
					// first passes the item's export-copy flag; the second always passes true.
					manager.add(new Action("Exporter module")
					{
						public void run()
						{
							try
							{
								DesignInstance designInstance = (DesignInstance) item.getData();
								MechanicDesign design = designInstance.getDesign();
								ExportModuleWindow mechanicDesignWindow = new ExportModuleWindow(control.getShell(),
										eventBroker, design, item.isExportcopy());
								mechanicDesignWindow.create();
								mechanicDesignWindow.open();
							} catch (Exception e)
							{
								MessageDialog.openError(control.getShell(), "Erreur lors du duplication du model",
										"Erreur lors du duplication du model" + item.getName());
							}
						}
					});
					manager.add(new Action("Exporter module en copie")
					{
						public void run()
						{
							try
							{
								DesignInstance designInstance = (DesignInstance) item.getData();
								MechanicDesign design = designInstance.getDesign();
								ExportModuleWindow mechanicDesignWindow = new ExportModuleWindow(control.getShell(),
										eventBroker, design, true);
								mechanicDesignWindow.create();
								mechanicDesignWindow.open();
							} catch (Exception e)
							{
								MessageDialog.openError(control.getShell(), "Erreur lors du duplication du model",
										"Erreur lors du duplication du model" + item.getName());
							}
						}
					});
					if (item.isModifiable())
					{
						manager.add(new Action("Modifier")
						{
							public void run()
							{
								DesignInstance designInstance = (DesignInstance) item.getData();

								MechaincDesignInstanceEditorWindow mechanicDesignWindow = new MechaincDesignInstanceEditorWindow(
										control.getShell(), designInstance);
								mechanicDesignWindow.setEventBroker(eventBroker);
								mechanicDesignWindow.create();
								mechanicDesignWindow.open();
							}
						});
					}
					if (item.isDeletable())
					{
						manager.add(new Action("Supprimer")
						{
							public void run()
							{
								boolean ret = MessageDialog.openConfirm(control.getShell(),
										"Confirmation de supression", "Voulez vous supprimer les composant sélectionner");
								if (ret)
								{
									DesignInstance designInstance = (DesignInstance) item.getData();
									MechanicDesign design = designInstance.getDesign();
									Object container = item.getParent();
									if (container != null)
									{
										if (((PaletteGroup) container).getData() instanceof MechanicDesignGroup)
										{
											((MechanicDesignGroup) ((PaletteGroup) container).getData())
													.getDesignsintances().remove(designInstance);
											// Saves the resource that owns the MechanicDesignGroup
											// the instance was removed from.
											ResourceManagers.getIntance().saveResource(
													((MechanicDesignGroup) ((PaletteGroup) container).getData())
															.eResource());

											if (designInstance.isModelChangeable())
											{
												Resource designResource = design.eResource();

												// The file path is taken before the resource is
												// deleted. An IOException from resource deletion is
												// only printed, and the file delete is still
												// attempted.
												File designfile = new File(designResource.getURI().path());
												try
												{
													designResource.delete(Collections.EMPTY_MAP);
												} catch (IOException e)
												{
													e.printStackTrace();
												}

												designfile.delete();
											}

											refresh();
										}
									}
								}
							}
						});
					}
				}
			}
		});
		// Entries are cleared before each opening, so menuAboutToShow builds them fresh every
		// time.
		menuMgr.setRemoveAllWhenShown(true);
		control.setMenu(menu);
	}

	/**
	 * For a Catalog: add a group or edit the catalog. For a modifiable MechanicDesignGroup: edit
	 * it together with its owning Catalog or DesignClasse. The palette is rebuilt only when the
	 * editor closes with OK.
	 */
	public void addMenuToItemGroup(PaletteGroup group, Control control)
	{

		MenuManager menuMgr = new MenuManager();
		Menu menu = menuMgr.createContextMenu(control);

		menuMgr.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				if (group.getData() instanceof Catalog)
				{
					manager.add(new Action("Ajouter un Group")
					{
						public void run()
						{
							Catalog cat = null;

							if (group.getData() instanceof Catalog)
							{
								cat = (Catalog) group.getData();
							}

							CreateCatalogEditorWindow catalogEditor = new CreateCatalogEditorWindow(getShell(), cat, 1,
									false, null, null);
							catalogEditor.setEventBroker(eventBroker);
							catalogEditor.create();

							int returntype = catalogEditor.open();

							if (returntype == Window.OK)
							{
								refresh();
							}
						}
					});
					manager.add(new Action("Modifier")
					{
						public void run()
						{
							Catalog cat = null;

							if (group.getData() instanceof Catalog)
							{
								cat = (Catalog) group.getData();
							}

							CreateCatalogEditorWindow catalogEditor = new CreateCatalogEditorWindow(getShell(), cat, 3,
									true, null, null);
							catalogEditor.setEventBroker(eventBroker);
							catalogEditor.create();

							int returntype = catalogEditor.open();

							if (returntype == Window.OK)
							{
								refresh();
							}
						}
					});

				} else if (group.getData() instanceof MechanicDesignGroup && group.isModifiable())
				{
					manager.add(new Action("Modifier")
					{
						public void run()
						{
							Catalog cat = null;
							DesignClasse classe = null;
							if (group.getData() instanceof MechanicDesignGroup)
							{
								// The owner decides which argument is filled; if it is neither a
								// Catalog nor a DesignClasse, both stay null.
								if (((MechanicDesignGroup) group.getData()).eContainer() instanceof Catalog)
								{
									cat = (Catalog) ((MechanicDesignGroup) group.getData()).eContainer();
								} else if (((MechanicDesignGroup) group.getData())
										.eContainer() instanceof DesignClasse)
								{
									classe = (DesignClasse) ((MechanicDesignGroup) group.getData()).eContainer();
								}
							}

							CreateCatalogEditorWindow catalogEditor = new CreateCatalogEditorWindow(getShell(), cat, 3,
									false, (MechanicDesignGroup) group.getData(), classe);
							catalogEditor.setEventBroker(eventBroker);
							catalogEditor.create();

							int returntype = catalogEditor.open();

							if (returntype == Window.OK)
							{
								refresh();
							}
						}
					});
				}

			}

		});
		menuMgr.setRemoveAllWhenShown(true);
		control.setMenu(menu);
	}

	// =====================================================
	//
	// IMAGE HELPER
	//
	// =====================================================

	public static Image getimage(PaletteItem item, int width, int height, boolean cache)
	{
		// A null item gives no image. For ModeledObject data with a non-empty path,
		// isResizedSameFolder is true unless the path lies inside the icons folder; every other
		// item uses the plain path overload.
		if (item == null)
		{
			return null;
		}

		if (item.getData() != null && item.getData() instanceof ModeledObject && item.getImage() != null
				&& !item.getImage().isEmpty())
		{
			return getimage(item.getImage(), width, height, cache,
					!item.getImage().contains(WorkspaceConfiguration.getIconsPath()));
		} else
		{
			String path = item.getImage();
			return getimage(path, width, height, cache);
		}
	}

	/**
	 * Same as the five-argument overload with isResizedSameFolder set to false.
	 */
	public static Image getimage(String path, int width, int height, boolean cache)
	{

		return getimage(path, width, height, cache, false);

	}

	public static Image getimage(String path, int width, int height, boolean cache, boolean isResizedSameFolder)
	{

		// Only existing files are loaded; a null path or a missing file gives null, so callers
		// must accept a null image.
		if (path != null)
		{
			File image = new File(path);
			if (image.exists())
			{
				return ImageLoaderCache.getInstance().loadImage(path, width, height, cache, isResizedSameFolder);
			}

			else
				return null;
		} else
		{
			return null;
		}
	}

	// =====================================================
	//
	// UTILITIES
	//
	// =====================================================

	public static Color getSystemColor(final int colorIndex)
	{
		// Must be called on the UI thread, because Display.getCurrent() is null on any other
		// thread.
		return Display.getCurrent().getSystemColor(colorIndex);
	}

	private void hookResizeRefresh(Composite parent)
	{
		// One listener is registered on both this composite and its shell, and it is removed from
		// the shell when this composite is disposed.
		ControlAdapter listener = new ControlAdapter()
		{
			@Override
			public void controlResized(ControlEvent e)
			{

				scheduleReflow();
			}
		};

		// Listen on this composite
		addControlListener(listener);

		// Also listen on top-level shell for more aggressive updates
		Shell shell = getShell();
		if (shell != null && !shell.isDisposed())
		{
			shell.addControlListener(listener);
			addListener(SWT.Dispose, e -> shell.removeControlListener(listener));
		}
	}

	private void scheduleReflow()
	{
		// Merges a burst of resize events into one asyncExec; later events are dropped while a
		// reflow is pending.
		if (reflowScheduled)
		{
			return;
		}
		reflowScheduled = true;
		Display display = getDisplay();
		if (display == null || display.isDisposed())
		{
			return;
		}
		display.asyncExec(() ->
		{
			if (isDisposed())
			{
				return;
			}
			// Redraw is turned off during the reflow so the column change is not painted halfway.
			scrolledComposite.setRedraw(false);
			performReflow();
			scrolledComposite.setRedraw(true);
			// The flag is cleared only after the reflow has run, so the next resize can schedule a
			// new one.
			reflowScheduled = false;
		});
	}

	private void performReflow()
	{
		if (scrolledComposite == null || scrolledComposite.isDisposed())
		{
			return;
		}
		if (clientArea == null || clientArea.isDisposed())
		{
			return;
		}
		if (grid == null || grid.isDisposed())
		{
			return; // no rendered group yet
		}

		// Uses the full client width, without subtracting the scrollbar or borders as
		// renderGroup() does.
		int availableWidth = scrolledComposite.getClientArea().width;
		if (availableWidth <= 0)
		{
			return;
		}

		int columns = computeColumnCount(availableWidth);
		GridLayout layout = (GridLayout) grid.getLayout();
		Control[] children = grid.getChildren();

		// The grid is laid out again only when the column count changes, but the minimum size is
		// updated after every resize.
		if (layout.numColumns != columns)
		{
			layout.numColumns = columns;
			grid.layout(true);
		}

		// Update min size so scrollbars behave.
		Point size = clientArea.computeSize(availableWidth, SWT.DEFAULT, true);
		scrolledComposite.setMinSize(size);
	}

	protected void hookModelRefresh()
	{

		// The handler hands work to the UI thread, and refresh() defers once more. Exceptions are
		// printed so one failed rebuild does not break later events.
		EventHandler handler = new EventHandler()
		{
			@Override
			public void handleEvent(org.osgi.service.event.Event event)
			{

				Display.getDefault().asyncExec(() ->
				{
					try
					{
						refresh();
					} catch (Exception ex)
					{
						ex.printStackTrace();
					}
				});
			}
		};
		eventBroker.subscribe("update_DataModel", handler);
		addListener(SWT.Dispose, e -> eventBroker.unsubscribe(handler));
	}

	/**
	 * Runs on the preview thread. A MechanicDesign is sent with the provider's path map and
	 * has_addons=true. A WorldObject with a "path_to_LP" property is sent as value, size and
	 * has_addons=false. Anything else, or a failed lookup, leaves the map empty and nothing is
	 * posted.
	 */
	public void previewModel(PaletteItem paletteItem)
	{
		Object selection = paletteItem.getData();

		if (selection == null)
		{
			return;
		}

		// The copy replaces the original only when createCopy returns non-null.
		MechanicDesign designCopy = MechanicDesignFactory.createCopy(selection);
		if (designCopy != null)
			selection = designCopy;

		Map<String, Object> eventData = new HashMap<>();

		// Handle both MechanicDesign and WorldObject
		if (selection instanceof MechanicDesign)
		{
			MechanicDesign design = (MechanicDesign) selection;
			try
			{
				// Exceptions are printed and eventData stays empty, so no preview event is sent.
				Map property = PreviewModelProvider.getProvider().getOrCreatePreviewPath(design);

				property.put("has_addons", true);
				eventData.putAll(property);

			} catch (IOException | XMLStreamException e)
			{
				e.printStackTrace();
			}

		} else if (selection instanceof WorldObject)
		{

			WorldObject worldObject = (WorldObject) selection;

			ModelInfo info = worldObject.getModel().getInfo();

			String path = (String) info.getProperties().get("path_to_LP");
			if (path != null)
			{

				eventData.put("value", path);

				// The real-world dimensions are sent as a three-element float array in x, y, z
				// order.
				Vector3 dims = worldObject.getRealWorldDimension().xyz();

				float[] size = new float[]
				{ dims.x, dims.y, dims.z };

				eventData.put("size", size);
				eventData.put("has_addons", false);
			}
		}

		if (!eventData.isEmpty())
		{
				eventBroker.post("PREVIEW_MODEL", eventData);
		}
	}

	@Override
	public void dispose()
	{

		// The popup belongs to the top-level shell, not to this composite, so it has to be
		// disposed before the composite itself.
		if (filterShell != null && !filterShell.isDisposed())
		{
			filterShell.dispose();
		}

		super.dispose();
		navigationBar.dispose();
		scrolledComposite.dispose();
	}

	@Override
	protected void checkSubclass() 
	{
		// Disable the check that prevents subclassing of SWT components
	}

}
