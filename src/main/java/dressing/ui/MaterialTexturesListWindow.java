/*
 * Shows the shared library's material textures in a table in a maximized editor window, with
 * columns for name (with thumbnail), code, description, manufacturer/supplier and finish. A search
 * strip holds a text box and two combos that together narrow the rows. Each key release or combo
 * change calls scheduleViewerRefresh, which restarts a 300 ms timer. When the timer fires, refresh
 * runs on the UI thread and applies matchesFilter to the full list. filterText and the combo
 * selections are read only when the filter runs, so no filter state is copied anywhere else.
 * Delete removes the selected textures from the shared list, saves the library and then schedules
 * the same refresh.
 */
package dressing.ui;

import dressing.config.WorkspaceConfiguration;
import dressing.config.persistence.ResourceManagers;
import dressing.model.ModelProvider;
import dressing.profiling.TimeProfiler;
import dressing.ui.engine3d.SceneTexture;
import dressing.ui.util.ImageLoaderCache;
import dressing.ui.util.ListEditorWindow;
import dressing.ui.util.StringViewerComparator;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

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
import org.eclipse.swt.SWT;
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
import param.MaterialTexture;

public class MaterialTexturesListWindow extends ListEditorWindow {
	private ElementComboSelect frsElementComboSelect;
	private ElementComboSelect finitionElementComboSelect;
	/**
	 * Holds the one pending debounce timer. Each call to scheduleViewerRefresh replaces it with a
	 * new timer.
	 */
	private Timer refreshTimer;
	/**
	 * Updated on every key release and read by matchesFilter. When it is blank the text test
	 * passes every texture.
	 */
	String filterText = "";
	private Text text;

	public MaterialTexturesListWindow(Shell parentShell) {
		super(parentShell);
		setTitle("Liste des textures de matériaux");
	}

	@Override
	public void createColumns(TableViewer tableViewer) {

		ColumnLabelProvider nameLabelProvider = new ColumnLabelProvider() {

			@Override
			public Image getImage(Object element) {
				MaterialTexture mat = (MaterialTexture) element;
				// The texture is looked up by the workspace textures folder plus the texture's
				// relative image path. If ModelProvider finds nothing, the row shows no image.
				SceneTexture sceneTexture = ModelProvider.getTexture(
						WorkspaceConfiguration.TEXTURES_FOLDER + File.separator + mat.getImage().getPath());
				if (sceneTexture != null) {
					// Thumbnails are requested at 150x150 through the shared image cache, so
					// redrawing the table does not reload the files.
					return ImageLoaderCache.getInstance().loadImage(sceneTexture.getPath(), 150, 150);
				}
				return null;
			}

			@Override
			public Color getBackground(Object element) {

				return super.getBackground(element);
			}

			@Override
			public String getText(Object element) {
				if (element != null && element instanceof MaterialTexture)
					return ((MaterialTexture) element).getName();
				else
					return "";
			}
		};

		// Each column sorts by the text its own label provider returns, so the sort order always
		// matches what is displayed.
		createColumn(tableViewer, "Nom", true, null, SWT.LEFT, nameLabelProvider,
				new StringViewerComparator(nameLabelProvider));

		ColumnLabelProvider codeLabelProvider = new ColumnLabelProvider() {

			@Override
			public Color getBackground(Object element) {

				return super.getBackground(element);
			}

			@Override
			public String getText(Object element) {
				if (element != null && element instanceof MaterialTexture)
					return ((MaterialTexture) element).getCode();
				else
					return "";
			}
		};
		createColumn(tableViewer, "Code", true, null, SWT.LEFT, codeLabelProvider,
				new StringViewerComparator(codeLabelProvider));

		ColumnLabelProvider descriptionLabelProvider = new ColumnLabelProvider() {

			@Override
			public Color getBackground(Object element) {

				return super.getBackground(element);
			}

			@Override
			public String getText(Object element) {
				if (element != null && element instanceof MaterialTexture)
					return ((MaterialTexture) element).getDescription();
				else
					return "";
			}
		};
		createColumn(tableViewer, "Description", true, null, SWT.LEFT, descriptionLabelProvider,
				new StringViewerComparator(descriptionLabelProvider));

		ColumnLabelProvider babricantColumnLabelProvider = new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				// A texture with no manufacturer shows an empty string, so display and sorting
				// never receive null.
				if (element != null && element instanceof MaterialTexture)
					return ((MaterialTexture) element).getFabricant() != null
							? ((MaterialTexture) element).getFabricant().getName()
							: "";
				else
					return "";
			}

			@Override
			public Color getBackground(Object element) {

				return super.getBackground(element);
			}
		};
		createColumn(tableViewer, "Fabricant/Fournisseur", true, null, SWT.LEFT, babricantColumnLabelProvider,
				new StringViewerComparator(babricantColumnLabelProvider));

		ColumnLabelProvider finitionColumnLabelProvider = new ColumnLabelProvider() {

			@Override
			public Image getImage(Object element) {
				return null;
			}

			@Override
			public String getText(Object element) {
				if (element != null && element instanceof MaterialTexture)
					return ((MaterialTexture) element).getFinition() != null
							? ((MaterialTexture) element).getFinition().getName()
							: "";
				else
					return "";
			}

			@Override
			public Color getBackground(Object element) {

				return super.getBackground(element);
			}
		};
		createColumn(tableViewer, "Finition", true, null, SWT.LEFT, finitionColumnLabelProvider,
				new StringViewerComparator(finitionColumnLabelProvider));
	}

	@Override
	protected Composite createSearchArea(Composite parent, int style) {
		searchArea = new Composite(parent, SWT.BORDER);
		searchArea.setLayout(new FillLayout(SWT.HORIZONTAL));
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		// The search strip has a fixed 60-pixel height; the three groups share its width through
		// the horizontal FillLayout.
		gd_composite_1.heightHint = 60;
		searchArea.setLayoutData(gd_composite_1);

		// le search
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
		text.addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {
				// keyReleased is used because by then the Text widget already contains the typed
				// character, so filterText matches what the user sees.
				filterText = text.getText();
				scheduleViewerRefresh();
			}

			@Override
			public void keyPressed(KeyEvent e) {

			}
		});

		// la liste des fabricants / fournisseurs
		Group grpFabricant = new Group(searchArea, SWT.NONE);
		grpFabricant.setText("Fabricant/Fournisseur");
		grpFabricant.setLayout(new FillLayout(SWT.HORIZONTAL));

		frsElementComboSelect = new FournisseurComboSelect(grpFabricant, SWT.NONE);
		ComboViewer comboViewer = frsElementComboSelect.getComboViewer();
		// The handler only schedules a refresh; matchesFilter reads the combo selection itself
		// when it runs.
		comboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				scheduleViewerRefresh();
			}
		});

		// la liste des finitions
		Group grpFinition = new Group(searchArea, SWT.NONE);
		grpFinition.setText("Finition");
		grpFinition.setLayout(new FillLayout(SWT.HORIZONTAL));

		finitionElementComboSelect = new FinitionsComboSelect(grpFinition, SWT.NONE);
		comboViewer = finitionElementComboSelect.getComboViewer();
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
		return new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (element instanceof MaterialTexture)
					return matchesFilter((MaterialTexture) element);
				// Elements that are not MaterialTexture are never hidden.
				return true;
			}
		};
	}

	private boolean matchesFilter(MaterialTexture mat) {
		// text filter
		boolean isContainTxtFilter = false;
		// The text test applies only when both the filter and the texture name are non-blank. A
		// texture with a blank name therefore passes any text filter.
		if (filterText != null && !filterText.trim().isEmpty() && mat.getName() != null
				&& !mat.getName().trim().isEmpty()) {
			isContainTxtFilter = true;

			// Every whitespace-separated token must occur somewhere in the upper-cased name, in
			// any order. For example, "oak light" becomes the tokens OAK and LIGHT, which both
			// occur in "LIGHT OAK MATT". A leading space produces an empty first token, which
			// every name contains, so it changes nothing.
			String[] tokens = filterText.toUpperCase().split("\\s+");
			String upper = mat.getName().toUpperCase();
			for (String t : tokens) {
				if (!upper.contains(t)) {
					isContainTxtFilter = false;
					break;
				}
			}

		} else {
			isContainTxtFilter = true;
		}

		// Frs filter
		Object frsobject = frsElementComboSelect.getComboViewer().getStructuredSelection().getFirstElement();
		// The supplier test passes when the combo selection is null or is not a
		// Fournisseur_fabricant, as with the no-selection entry. Otherwise the texture's fabricant
		// must be equal to the selection, so a texture with no fabricant is hidden.
		boolean isFrs = (frsobject == null) || !(frsobject instanceof Fournisseur_fabricant)
				|| frsobject.equals(mat.getFabricant());

		// Finition
		Object finitionObject = finitionElementComboSelect.getComboViewer().getStructuredSelection().getFirstElement();
		// Same rule as the supplier test, applied to the finish combo and the texture's finition.
		boolean isFinition = (finitionObject == null) || !(finitionObject instanceof Finition)
				|| finitionObject.equals(mat.getFinition());

		if (isContainTxtFilter && isFrs && isFinition)
			return true;
		else
			return false;
	}

	@Override
	protected void add() {
		// Rien a faire ici
	}

	@Override
	protected void modify() {
		// Rien a faire ici
	}

	@Override
	protected void delete() {
		// Nothing is removed unless the user confirms.
		boolean ret = MessageDialog.openConfirm(getShell(), "Confirmation de supression",
				"Voulez vous supprimer les composant sélectionner");
		if (ret) {
			IStructuredSelection selection = tableViewer.getStructuredSelection();
			if (selection != null && !selection.isEmpty()) {

				List selections = selection.toList();
				for (Object obj : selections) {
					if (obj != null && obj instanceof MaterialTexture) {
						MaterialTexture mat = (MaterialTexture) obj;
						// Each selected texture is removed from the library list; entries of any
						// other type are skipped.
						ResourceManagers.getIntance().getGestion().getMaterialTextures().getTextures().remove(mat);
					}
				}
				// The library is saved once, after all removals, and the table then refreshes
				// through the debounce timer instead of immediately.
				ResourceManagers.getIntance().saveLibraryResource();
				scheduleViewerRefresh();
			}
		}
	}

	@Override
	protected void view() {
		// Rien a faire ici
	}

	@Override
	public void refresh() {
		// remember the currently selected material if possible
		MaterialTexture selectedMaterial = null;
		// Only the first selected texture is remembered, so a multi-row selection comes back as at
		// most one row.
		IStructuredSelection selection = tableViewer.getStructuredSelection();
		if (selection != null && selection.getFirstElement() != null
				&& selection.getFirstElement() instanceof MaterialTexture) {
			selectedMaterial = (MaterialTexture) selection.getFirstElement();
		}

		// clear selection before reloading the filtered list
		tableViewer.setSelection(StructuredSelection.EMPTY);
		// Filtering always starts from the full library list, so rows hidden by an earlier filter
		// can reappear.
		List<MaterialTexture> allMaterials = getInput();
		TimeProfiler.getInstance().start("table material filteing");
		// The filter pass is timed by the profiler under its own label.
		List<MaterialTexture> filteredList = allMaterials.stream().filter(this::matchesFilter)
				.collect(Collectors.toList());
		TimeProfiler.getInstance().stop("table material filteing");
		Table table = tableViewer.getTable();
		// Redraw is switched off while the table is cleared and reloaded; the finally block
		// switches it back on even if the reload throws.
		table.setRedraw(false);
		try {
			table.clearAll();
			tableViewer.setInput(filteredList);
			// The item count is set to the filtered size so that the table holds exactly one row
			// per element of the new input.
			tableViewer.setItemCount(filteredList.size());
			// The earlier selection is restored only if that texture passed the new filter;
			// otherwise the table stays unselected.
			if (selectedMaterial != null && filteredList.contains(selectedMaterial)) {
				// restore previous selection
				tableViewer.setSelection(new StructuredSelection(selectedMaterial));
			}
		} finally {
			table.setRedraw(true);
		}
	}

	private void scheduleViewerRefresh() {

		// Cancelling the pending timer means a burst of events produces one refresh, 300 ms after
		// the last event. For example, typing five characters 100 ms apart triggers a single
		// refresh.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
		}
		// A new Timer is created each time because a cancelled java.util.Timer cannot schedule
		// further tasks.
		refreshTimer = new Timer("Materials textures list viewer refresh timer");
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The task runs on the timer's own thread, so refresh is posted to the SWT UI
				// thread. The disposal check skips the refresh if the window closed before the
				// task ran.
				Display.getDefault().asyncExec(() -> {
					if (!tableViewer.getTable().isDisposed())
						refresh();
				});
				// Cancelling from inside the task ends the timer's thread after its single run.
				refreshTimer.cancel();
				refreshTimer.purge();
			}
		}, 300);
	}

	@Override
	public List getInput() {
		// Returns the library's texture list directly through the same call chain that delete
		// removes from.
		return ResourceManagers.getIntance().getGestion().getMaterialTextures().getTextures();
	}

	@Override
	protected boolean isMaximized() {
		// The window always opens maximized.
		return true;
	}

}
