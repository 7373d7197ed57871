package dressing.ui;

import dressing.config.ModulesPreferences;
import dressing.config.ReportingPreferences;
import dressing.config.persistence.ResourceManagers;
import dressing.model.ModelProvider;
import dressing.ui.engine3d.SceneTexture;
import dressing.ui.util.DoubleViewerComparator;
import dressing.ui.util.ImageLoaderCache;
import dressing.ui.util.ListEditorWindow;
import dressing.ui.util.StaticUiObjects;
import dressing.ui.util.StringViewerComparator;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

import param.Finition;
import param.Fournisseur_fabricant;
import param.MDFThickness;
import param.Material;
import param.MaterialTexture;
import param.Nature_panneaux;
import param.ParamFactory;

/**
 * Material list editor built on ListEditorWindow: one column per Material attribute, a search area
 * with a text box and five combo filters, and add, multiple-add, modify, delete and view actions.
 * Every filter change and every confirmed edit goes through scheduleViewerRefresh, so the table is
 * rebuilt by refresh on the UI thread 300 ms after the last request.
 */
public class MaterialListWindow extends ListEditorWindow {

	/**
	 * Combo filters read by matchesFilter. A combo narrows the list only when its first selected
	 * element has the type matchesFilter expects; an empty selection or an element of any other
	 * type lets every material through.
	 */
	private ElementComboSelect frsElementComboSelect;
	private ElementComboSelect finitionElementComboSelect;
	private NaturePanneauxComboSelect naturePanneauxComboSelect;
	private EppaisseurPanneauxComboSelect eppaisseurPanneauxComboSelect;
	private MaterialTextureComboSelect materialTextureComboSelect;
	/**
	 * Pending debounce timer, replaced on each scheduleViewerRefresh call so that a burst of
	 * requests within 300 ms leads to one refresh.
	 */
	private Timer refreshTimer;
	/**
	 * Last text read from the search box on key release, and used by matchesFilter. An empty or
	 * blank value turns the name test off.
	 */
	String filterText = "";
	private Text text;

	public MaterialListWindow(Shell parentShell) {
		super(parentShell);
		setTitle("Liste des matériaux");

		// The only extra action copies the selected material's name to the system clipboard as
		// plain text. It is enabled only when exactly one Material is selected and its name is
		// non-null and non-empty.
		setActions(Collections.singletonList(new ListEditorWindow.SelectionAction("Copier Nom") {

			@Override
			protected boolean isEnabled(IStructuredSelection selection) {

				if (selection.size() == 1 && selection.getFirstElement() instanceof Material) {
					String name = ((Material) selection.getFirstElement()).getName();
					if (name != null && !name.isEmpty()) {
						return true;
					}
				}

				return false;
			}

			@Override
			public void run() {
				IStructuredSelection selection = tableViewer.getStructuredSelection();

				// Re-checks the live selection at run time, so the cast and getName call below
				// only ever see a single Material with a name.
				if (!isEnabled(selection)) {
					return;
				}

				// Clipboard wraps a native resource, so it is disposed in the finally block even
				// when setContents throws.
				Clipboard clipboard = new Clipboard(tableViewer.getControl().getDisplay());
				try {
					clipboard.setContents(new Object[] { ((Material) selection.getFirstElement()).getName() },
							new Transfer[] { TextTransfer.getInstance() });
				} finally {
					clipboard.dispose();
				}

			}
		}));
	}

	@Override
	public void createColumns(final TableViewer tableViewer) {
		// Name column: the image comes from the material's scene texture, loaded at 150 by 150
		// through the shared ImageLoaderCache. A material without a scene texture shows text only.
		ColumnLabelProvider nameLabelProvider = new ColumnLabelProvider() {
			public Image getImage(Object element) {

				final Material mat = (Material) element;
				SceneTexture sceneTexture = ModelProvider.getMaterialSceneTexture(mat);
				if (sceneTexture != null) {
					return ImageLoaderCache.getInstance().loadImage(sceneTexture.getPath(), 150, 150);
				}

				return null;
			}

			@Override
			public Color getBackground(Object element) {
				Material art = (Material) element;
				// Materials whose group equals the system material group get a distinct
				// background. Every column repeats this test, so the whole row is tinted, not one
				// cell. A null group keeps the default colour.
				if (art.getGroup() != null && art.getGroup().equals(ResourceManagers.getIntance().getSystemMaterialGroup())) {
					return StaticUiObjects.SYSTEM_MATERIAL_LIST_BACKGROUND_COLOR;
				}

				return super.getBackground(element);
			}

			@Override
			public String getText(final Object element) {
				if ((element != null) && (element instanceof Material)) {
					return ((Material) element).getName();
				} else {
					return "";
				}
			}
		};
		// Sorted by StringViewerComparator built on the same label provider, so the sort works on
		// the displayed name text.
		createColumn(tableViewer, "Nom", true, null, SWT.LEFT, nameLabelProvider,
				new StringViewerComparator(nameLabelProvider));

		ColumnLabelProvider eppaisseurColumnLabelProvider = new ColumnLabelProvider() {

			@Override
			public String getText(final Object element) {
				if ((element != null) && (element instanceof Material)) {
					// Thickness is shown through String.valueOf on the getEpaisseur value, and the
					// column is sorted by a DoubleViewerComparator built on this provider.
					return String.valueOf(((Material) element).getEpaisseur());
				} else {
					return "";
				}
			}

			@Override
			public Color getBackground(Object element) {
				Material art = (Material) element;
				if (art.getGroup() != null && art.getGroup().equals(ResourceManagers.getIntance().getSystemMaterialGroup())) {
					return StaticUiObjects.SYSTEM_MATERIAL_LIST_BACKGROUND_COLOR;
				}

				return super.getBackground(element);
			}

		};
		createColumn(tableViewer, "Epaisseur", true, null, SWT.CENTER, eppaisseurColumnLabelProvider,
				new DoubleViewerComparator(eppaisseurColumnLabelProvider));

		// Cost column appears only when the ui.showCost preference is true. It defaults to true
		// when the key is unset. The choice is made once, when the columns are created.
		boolean isShowCost = ModulesPreferences.getInstance().getBoolean("ui.showCost", true);
		if (isShowCost) {

			ColumnLabelProvider priceColumnLabelProvider = new ColumnLabelProvider() {

				@Override
				public String getText(final Object element) {
					if ((element != null) && (element instanceof Material)) {
						return String.valueOf(((Material) element).getPrice());
					} else {
						return "";
					}
				}

				@Override
				public Color getBackground(Object element) {
					Material art = (Material) element;
					if (art.getGroup() != null && art.getGroup().equals(ResourceManagers.getIntance().getSystemMaterialGroup())) {
						return StaticUiObjects.SYSTEM_MATERIAL_LIST_BACKGROUND_COLOR;
					}

					return super.getBackground(element);
				}
			};

			createColumn(tableViewer, "Prix (DT/m²)", true, null, SWT.CENTER, priceColumnLabelProvider,
					new DoubleViewerComparator(priceColumnLabelProvider));
		}

		// Sale price column follows the same rule with the ui.showSalePrice key, also defaulting
		// to true.
		boolean isShowSalePrice = ModulesPreferences.getInstance().getBoolean("ui.showSalePrice", true);
		if (isShowSalePrice) {
			ColumnLabelProvider salePriceColumnLabelProvider = new ColumnLabelProvider() {

				@Override
				public String getText(final Object element) {
					if ((element != null) && (element instanceof Material)) {
						return String.valueOf(((Material) element).getSalePrice());
					} else {
						return "";
					}
				}

				@Override
				public Color getBackground(Object element) {
					Material art = (Material) element;
					if (art.getGroup() != null && art.getGroup().equals(ResourceManagers.getIntance().getSystemMaterialGroup())) {
						return StaticUiObjects.SYSTEM_MATERIAL_LIST_BACKGROUND_COLOR;
					}

					return super.getBackground(element);
				}

			};
			createColumn(tableViewer, "Prix de Vente (DT/m²)", true, null, SWT.CENTER, salePriceColumnLabelProvider,
					new DoubleViewerComparator(salePriceColumnLabelProvider));
		}

		ColumnLabelProvider senseFilColumnLabelProvider = new ColumnLabelProvider() {

			@Override
			public String getText(final Object element) {
				if ((element != null) && (element instanceof Material)) {
					// Grain direction shows as Oui or Non, so sorting this column orders those two
					// words as strings.
					return ((Material) element).isSensFil() ? "Oui" : "Non";
				} else {
					return "";
				}
			}

			@Override
			public Color getBackground(Object element) {
				Material art = (Material) element;
				if (art.getGroup() != null && art.getGroup().equals(ResourceManagers.getIntance().getSystemMaterialGroup())) {
					return StaticUiObjects.SYSTEM_MATERIAL_LIST_BACKGROUND_COLOR;
				}

				return super.getBackground(element);
			}
		};

		createColumn(tableViewer, "Sens du fil", true, null, SWT.LEFT, senseFilColumnLabelProvider,
				new StringViewerComparator(senseFilColumnLabelProvider));

		ColumnLabelProvider babricantColumnLabelProvider = new ColumnLabelProvider() {

			@Override
			public String getText(final Object element) {
				if ((element != null) && (element instanceof Material)) {
					// A material with no fabricant shows an empty cell instead of failing on the
					// null reference.
					return ((Material) element).getFabricant() != null ? ((Material) element).getFabricant().getName()
							: "";
				} else {
					return "";
				}
			}

			@Override
			public Color getBackground(Object element) {
				Material art = (Material) element;
				if (art.getGroup() != null && art.getGroup().equals(ResourceManagers.getIntance().getSystemMaterialGroup())) {
					return StaticUiObjects.SYSTEM_MATERIAL_LIST_BACKGROUND_COLOR;
				}

				return super.getBackground(element);
			}
		};

		createColumn(tableViewer, "Fabricant/Fournisseur", true, null, SWT.LEFT, babricantColumnLabelProvider,
				new StringViewerComparator(babricantColumnLabelProvider));

		ColumnLabelProvider finitionColumnLabelProvider = new ColumnLabelProvider() {
			@Override
			public Image getImage(Object element) {

				// Finition column shows text only, with no image.
				return null;
			}

			@Override
			public String getText(final Object element) {
				if ((element != null) && (element instanceof Material)) {
					return ((Material) element).getFinition() != null ? ((Material) element).getFinition().getName()
							: "";
				} else {
					return "";
				}
			}

			@Override
			public Color getBackground(Object element) {
				Material art = (Material) element;
				if (art.getGroup() != null && art.getGroup().equals(ResourceManagers.getIntance().getSystemMaterialGroup())) {
					return StaticUiObjects.SYSTEM_MATERIAL_LIST_BACKGROUND_COLOR;
				}

				return super.getBackground(element);
			}

		};
		createColumn(tableViewer, "Finition", true, null, SWT.LEFT, finitionColumnLabelProvider,
				new StringViewerComparator(finitionColumnLabelProvider));

		ColumnLabelProvider natureLabelProvider = new ColumnLabelProvider() {

			@Override
			public String getText(final Object element) {
				if ((element != null) && (element instanceof Material)) {
					return ((Material) element).getNature_type() != null
							? ((Material) element).getNature_type().getName()
							: "";
				} else {
					return "";
				}
			}

			@Override
			public Color getBackground(Object element) {
				Material art = (Material) element;
				if (art.getGroup() != null && art.getGroup().equals(ResourceManagers.getIntance().getSystemMaterialGroup())) {
					return StaticUiObjects.SYSTEM_MATERIAL_LIST_BACKGROUND_COLOR;
				}

				return super.getBackground(element);
			}

		};
		createColumn(tableViewer, "Nature/Type Panneaux", true, null, SWT.LEFT, natureLabelProvider,
				new StringViewerComparator(natureLabelProvider));

	}

	@Override
	protected Composite createSearchArea(Composite parent, int style) {
		// Search strip is held to 60 pixels high. Its horizontal FillLayout gives the text group
		// and each of the five combo groups an equal share of the width.
		searchArea = new Composite(parent, SWT.BORDER);
		searchArea.setLayout(new FillLayout(SWT.HORIZONTAL));
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		gd_composite_1.heightHint = 60;
		searchArea.setLayoutData(gd_composite_1);

		Group grpsearch = new Group(searchArea, SWT.NONE);
		grpsearch.setText("Rechercher");
		GridLayout searchlayaout = new GridLayout(1, false);
		searchlayaout.verticalSpacing = 0;
		searchlayaout.marginHeight = 2;
		searchlayaout.marginWidth = 2;
		grpsearch.setLayout(searchlayaout);

		text = new Text(grpsearch, SWT.BORDER);
		GridData txtdata = new GridData(SWT.FILL, SWT.TOP, true, false);
		txtdata.heightHint = 21;
		text.setLayoutData(txtdata);
		// Filtering reacts on key release, when the Text already holds the typed character.
		// keyPressed does nothing.
		text.addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {
				// Each key release overwrites filterText and restarts the debounce. Typing "chene
				// 18" quickly therefore causes one refresh, 300 ms after the last key.
				filterText = text.getText();
				scheduleViewerRefresh();
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});

		Group grptexture = new Group(searchArea, SWT.NONE);
		grptexture.setText("Textures des matériaux");
		FillLayout grptexturelayaout = new FillLayout(SWT.HORIZONTAL);
		grptexture.setLayout(grptexturelayaout);

		materialTextureComboSelect = new MaterialTextureComboSelect(grptexture, SWT.NONE);
		ComboViewer comboViewer = materialTextureComboSelect.getComboViewer();
		// Any selection change in a combo triggers the same debounced refresh as typing does.
		comboViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				scheduleViewerRefresh();

			}
		});

		Group grpFabricant = new Group(searchArea, SWT.NONE);
		grpFabricant.setText("Fabricant/Fournisseur");
		FillLayout comboLayout = new FillLayout(SWT.HORIZONTAL);
		grpFabricant.setLayout(comboLayout);

		frsElementComboSelect = new FournisseurComboSelect(grpFabricant, SWT.NONE);
		// The local comboViewer variable is reused for each combo in turn. Each listener is
		// attached to the viewer fetched just before it.
		comboViewer = frsElementComboSelect.getComboViewer();
		comboViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				scheduleViewerRefresh();

			}
		});

		Group grpFinition = new Group(searchArea, SWT.NONE);
		grpFinition.setText("Finition");
		FillLayout comboLayout2 = new FillLayout(SWT.HORIZONTAL);
		grpFinition.setLayout(comboLayout2);

		finitionElementComboSelect = new FinitionsComboSelect(grpFinition, SWT.NONE);
		comboViewer = finitionElementComboSelect.getComboViewer();
		comboViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				scheduleViewerRefresh();

			}
		});

		Group grpNature = new Group(searchArea, SWT.NONE);
		grpNature.setText("Nature/Type Panneaux");
		FillLayout comboLayout3 = new FillLayout(SWT.HORIZONTAL);
		grpNature.setLayout(comboLayout3);

		naturePanneauxComboSelect = new NaturePanneauxComboSelect(grpNature, SWT.NONE);
		comboViewer = naturePanneauxComboSelect.getComboViewer();
		comboViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				scheduleViewerRefresh();

			}
		});

		Group grpEppaisseur = new Group(searchArea, SWT.NONE);
		grpEppaisseur.setText("Éppaisseur Panneaux");
		FillLayout comboLayout4 = new FillLayout(SWT.HORIZONTAL);
		grpEppaisseur.setLayout(comboLayout4);

		eppaisseurPanneauxComboSelect = new EppaisseurPanneauxComboSelect(grpEppaisseur, SWT.NONE);
		comboViewer = eppaisseurPanneauxComboSelect.getComboViewer();
		comboViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				scheduleViewerRefresh();

			}
		});

		return searchArea;
	}

	@Override
	public ViewerFilter createListFilter() {
		// Non-Material elements always pass this viewer filter. Materials are tested by
		// matchesFilter.
		return new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (element instanceof Material) {
					return matchesFilter((Material) element);
				}
				return true;
			}
		};
	}

	/**
	 * Returns true only when the name test and all five combo tests pass together. Each combo test
	 * is an OR: no selection, a selection of another type, or equality with the material's own
	 * value.
	 */
	private boolean matchesFilter(Material mat) {
		boolean isContainTxtFilter = false;
		// When the filter text is blank, or the material's name is null or blank, the name test
		// passes. A material with no name is therefore kept whatever is typed.
		if (filterText != null && !filterText.trim().isEmpty() && mat.getName() != null
				&& !mat.getName().trim().isEmpty()) {

			isContainTxtFilter = true;
			// The upper-cased text is split on runs of whitespace, and every token must occur
			// somewhere in the upper-cased name, in any order. Example: "chene 18" matches
			// "PANNEAU 18 CHENE" but not "CHENE CLAIR". A leading space gives an empty first
			// token, which every name contains, so it changes nothing.
			String[] tokens = filterText.toUpperCase().split("\\s+");
			String upper = mat.getName().toUpperCase();

			for (String t : tokens) {
				if (!upper.contains(t)) {
					isContainTxtFilter = false;
					break;
				}
			}
		} else {
			// si filterText ou le nom est vide
			isContainTxtFilter = true;
		}

		Object frsobject = frsElementComboSelect.getComboViewer().getStructuredSelection().getFirstElement();
		// With a Fournisseur_fabricant selected, a material whose fabricant is null fails this
		// test, because equals on the selection returns false for null.
		boolean isFrs = (frsobject == null || (!(frsobject instanceof Fournisseur_fabricant))
				|| frsobject.equals(mat.getFabricant()));

		Object finitionObject = finitionElementComboSelect.getComboViewer().getStructuredSelection().getFirstElement();
		boolean isFinition = (finitionObject == null || (!(finitionObject instanceof Finition))
				|| finitionObject.equals(mat.getFinition()));

		Object nature = naturePanneauxComboSelect.getComboViewer().getStructuredSelection().getFirstElement();
		boolean isNature = (nature == null || (!(nature instanceof Nature_panneaux)) || nature.equals(mat.getNature_type()));

		Object ep = eppaisseurPanneauxComboSelect.getComboViewer().getStructuredSelection().getFirstElement();
		// Thickness filter compares getThickness with getEpaisseur using ==, so only exactly equal
		// values match. A selected 18.0 keeps materials of 18.0 thickness and nothing else.
		boolean isEp = (ep == null || (!(ep instanceof MDFThickness)) || ((MDFThickness) ep).getThickness() == mat.getEpaisseur());

		Object texture = materialTextureComboSelect.getComboViewer().getStructuredSelection().getFirstElement();
		boolean isTexture = (texture == null || (!(texture instanceof MaterialTexture))
				|| texture.equals(mat.getMaterialTexture()));

		if (isContainTxtFilter && isFrs && isFinition && isNature && isEp && isTexture) {
			return true;
		}

		return false;
	}

	@Override
	protected Composite createButtonArea(Composite parent) {
		// Reuses the superclass button area, re-lays it out as five columns with no horizontal
		// spacing, then appends the Ajouter Multiple button that calls addMultiple.
		Composite buttonArea = super.createButtonArea(parent);
		GridLayout layout = new GridLayout(5, false);
		layout.horizontalSpacing = 0;
		buttonArea.setLayout(layout);

		createActionButton(buttonArea, "Ajouter Multiple", "icons/ajout.png", 60, this::addMultiple);

		return buttonArea;
	}

	/**
	 * Seeds the multiple-add window with a copy of the first selected Material. With no such
	 * selection it uses a new material with an empty name and a thickness of 0.0. EcoreUtil.copy
	 * gives a separate object, so the listed material is not edited through the template.
	 */
	private void addMultiple() {
		Material mat = null;
		IStructuredSelection selection = tableViewer.getStructuredSelection();
		if (selection != null && selection.getFirstElement() instanceof Material) {
			mat = (Material) selection.getFirstElement();
			mat = EcoreUtil.copy(mat);
		} else {
			mat = ParamFactory.eINSTANCE.createMaterial();
			mat.setName("");
			mat.setEpaisseur(0.0);
		}
		// Passes 1, the same value add passes to MaterialEditorWindow. The list is refreshed only
		// when the window closes with OK.
		MaterialMultipleAddWindow window = new MaterialMultipleAddWindow(getShell(), mat, 1);
		window.create();
		int choice = window.open();
		if (choice == Window.OK) {
			scheduleViewerRefresh();
		}
	}

	@Override
	protected void add() {
		Material mat = null;
		IStructuredSelection selection = tableViewer.getStructuredSelection();
		// Same seeding as addMultiple: a copy of the selected material, so adding starts from its
		// values, or else a blank material.
		if (selection != null && selection.getFirstElement() != null
				&& selection.getFirstElement() instanceof Material) {
			mat = (Material) selection.getFirstElement();
			mat = EcoreUtil.copy(mat);
		} else {
			mat = ParamFactory.eINSTANCE.createMaterial();
			mat.setName("");
			mat.setEpaisseur(0.0);
		}

		// Refreshes only when the editor closes with OK. Cancelling leaves the list as it was.
		MaterialEditorWindow materialEditorWindow = new MaterialEditorWindow(getShell(), mat, 1);
		materialEditorWindow.create();
		int ret = materialEditorWindow.open();
		if (ret == Window.OK) {
			scheduleViewerRefresh();
		}
	}

	@Override
	protected void modify() {
		IStructuredSelection selection = tableViewer.getStructuredSelection();
		if (selection != null && selection.getFirstElement() != null
				&& selection.getFirstElement() instanceof Material) {
			Material mat = (Material) selection.getFirstElement();
			// Unlike add, the selected material itself is handed to the editor, not a copy, with
			// value 3.
			MaterialEditorWindow mechanicDesignWindow = new MaterialEditorWindow(getShell(), mat, 3);
			mechanicDesignWindow.create();
			int ret = mechanicDesignWindow.open();
			if (ret == Window.OK) {
				// On OK, getMaterialSceneTexture is called with false for the edited material
				// before the list is refreshed.
				ModelProvider.getMaterialSceneTexture(mat, false);
				scheduleViewerRefresh();
			}
		}
	}

	@Override
	protected void delete() {
		// Nothing is removed unless the user confirms. Cancel leaves both the model and the saved
		// library unchanged.
		boolean ret = MessageDialog.openConfirm(getShell(), "Confirmation de supression",
				"Voulez vous supprimer les composant sélectionner");
		if (ret) {
			IStructuredSelection selection = tableViewer.getStructuredSelection();
			if (selection != null && !selection.isEmpty()) {
				List selections = selection.toList();
				for (Object obj : selections) {
					if (obj != null && obj instanceof Material) {
						Material mat = (Material) obj;
						// Each selected Material is removed from its group's material list, and
						// its texture reference is then set to null. Entries that are null or not
						// Material are skipped.
						mat.getGroup().getMaterial().remove(mat);
						mat.setMaterialTexture(null);
					}

				}
				// The library resource is saved once, after all removals, rather than once per
				// material.
				ResourceManagers.getIntance().saveLibraryResource();
				scheduleViewerRefresh();
			}
		}

	}

	@Override
	protected void view() {
		IStructuredSelection selection = tableViewer.getStructuredSelection();
		if (selection != null && selection.getFirstElement() != null
				&& selection.getFirstElement() instanceof Material) {
			// Opens the selected material with value 4, and refreshes after the window closes
			// whatever it returns.
			MaterialEditorWindow mechanicDesignWindow = new MaterialEditorWindow(getShell(),
					(Material) selection.getFirstElement(), 4);
			mechanicDesignWindow.create();
			mechanicDesignWindow.open();
			scheduleViewerRefresh();

		}
	}

	/**
	 * Refresh the table viewer
	 */
	@Override
	public void refresh() {
		// Remembers the first selected material, clears the selection, and reloads the viewer with
		// only the matching materials. The remembered material is selected again if it is still in
		// the filtered list.
		Material selectedMaterial = null;
		IStructuredSelection selection = tableViewer.getStructuredSelection();
		if (selection != null && selection.getFirstElement() != null
				&& selection.getFirstElement() instanceof Material) {
			selectedMaterial = (Material) selection.getFirstElement();
		}

		// Clear the current selection
		tableViewer.setSelection(StructuredSelection.EMPTY);

		List<Material> allMaterials = getInput();
		// The full list from getInput is filtered here with matchesFilter, so the viewer input
		// itself holds only the matching materials.
		List<Material> filteredList = allMaterials.stream()
				.filter(this::matchesFilter)
				.collect(Collectors.toList());


		Table table = tableViewer.getTable();

		// Redraw is off while the table is cleared and refilled, and the finally block turns it
		// back on even if setting the input throws.
		table.setRedraw(false);
		try {
			table.clearAll();

			tableViewer.setInput(filteredList);
			// Item count is set to the size of the filtered list.
			tableViewer.setItemCount(filteredList.size());

			// The remembered material is restored only when it still passes the filters. Otherwise
			// the table is left with no selection.
			if (selectedMaterial != null && filteredList.contains(selectedMaterial)) {
				tableViewer.setSelection(new StructuredSelection(selectedMaterial));
			}
		} finally {
			table.setRedraw(true);
		}
	}

	/**
	 * Debounce: cancels any pending timer, then starts a new one that fires once after 300 ms. The
	 * task hands refresh to the display thread through asyncExec, because SWT widgets may only be
	 * touched there. It skips the refresh when the table has already been disposed.
	 */
	private void scheduleViewerRefresh() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
		}
		refreshTimer = new Timer("Materials list viewer refresh timer");
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Display.getDefault().asyncExec(() -> {
					if (!tableViewer.getTable().isDisposed()) {
						refresh();
					}
				});
				refreshTimer.cancel();
				refreshTimer.purge();
			}
		}, 300L);

	}

	@Override
	protected boolean isMaximized() {
		// The list window opens maximized.
		return true;
	}

	@Override
	public List getInput() {
		// Input is the full material list from ResourceManagers. Filtering happens later, in
		// refresh and in the viewer filter.
		return ResourceManagers.getIntance().getMaterials();
	}

	@Override
	protected void updateButtons() {
		super.updateButtons();

		// The user.dev property defaults to false. Only non-dev users get the extra delete
		// restriction below.
		boolean isdev = ReportingPreferences.getInstance().getProperty("user.dev", false);

		IStructuredSelection selection = tableViewer.getStructuredSelection();
		// For non-dev users, delete is disabled when any selected material belongs to the system
		// material group. The loop stops at the first such material. Otherwise the button state
		// set by super.updateButtons is kept.
		for (Object sel : selection.toList()) {
			Material art = (Material) sel;
			if (!isdev && art.getGroup().equals(ResourceManagers.getIntance().getSystemMaterialGroup())) {
				btnDelete.setEnabled(false);
				break;
			}
		}

	}
}
