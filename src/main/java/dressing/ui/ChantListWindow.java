/*
 * Lists the library's chants in a table with name and thickness columns, narrowed by a word filter
 * typed in a search box, and opens the nested editor to add, modify or view a chant. Add, modify
 * and delete change the chant list held by ResourceManagers, save it, and refresh the table;
 * viewing saves nothing. The editor validates in check and writes the name and thickness onto the
 * chant only in terminer, so a cancelled edit leaves the chant unchanged.
 */
package dressing.ui;

import dressing.config.persistence.ResourceManagers;
import dressing.ui.util.DoubleViewerComparator;
import dressing.ui.util.EditorWindow;
import dressing.ui.util.ListEditorWindow;
import dressing.ui.util.StringViewerComparator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import param.Chant;
import param.ParamFactory;

/**
 * Liste des chants de la bibliothèque : ajout, modification, consultation et suppression.
 */
public class ChantListWindow extends ListEditorWindow {

	/**
	 * Written by the search box listener and read by the table filter; a blank value shows every
	 * chant.
	 */
	private String filterText = "";
	private Text text;

	public ChantListWindow(Shell parentShell) {
		super(parentShell);
		setTitle("Liste des chants");
	}

	@Override
	protected void createColumns(TableViewer tableViewer) {
		ColumnLabelProvider nameLabelProvider = new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return element instanceof Chant ? ((Chant) element).getName() : "";
			}
		};
		createColumn(tableViewer, "Nom", true, null, SWT.LEFT, nameLabelProvider, new StringViewerComparator(nameLabelProvider));

		ColumnLabelProvider epLabelProvider = new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return element instanceof Chant ? String.valueOf(((Chant) element).getEpaisseur()) : "";
			}
		};
		createColumn(tableViewer, "Epaisseur", true, null, SWT.CENTER, epLabelProvider, new DoubleViewerComparator(epLabelProvider));
	}

	@Override
	protected Composite createSearchArea(Composite parent, int style) {
		searchArea = new Composite(parent, SWT.BORDER);
		searchArea.setLayout(new FillLayout(SWT.HORIZONTAL));
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		gd.heightHint = 60;
		searchArea.setLayoutData(gd);

		Group grpsearch = new Group(searchArea, SWT.NONE);
		grpsearch.setText("Rechercher");
		grpsearch.setLayout(new GridLayout(1, false));
		text = new Text(grpsearch, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Each change of the text stores the filter and refreshes the viewer, so the filter runs
		// again at once.
		text.addModifyListener(e -> {
			filterText = text.getText();
			tableViewer.refresh();
		});
		return searchArea;
	}

	@Override
	protected ViewerFilter createListFilter() {
		return new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (!(element instanceof Chant) || filterText == null || filterText.trim().isEmpty())
					return true;
				String name = ((Chant) element).getName();
				// Once a filter is typed, a chant without a name never matches.
				if (name == null)
					return false;
				String upper = name.toUpperCase();
				// Every whitespace-separated word must appear in the name, ignoring case: "22
				// blanc" matches "Blanc mat 22" but "22 noir" does not.
				for (String t : filterText.toUpperCase().trim().split("\\s+")) {
					if (!upper.contains(t))
						return false;
				}
				return true;
			}
		};
	}

	@Override
	protected List<Object> getInput() {
		// The table gets a copy of the library list, not the list itself.
		return new ArrayList<>(ResourceManagers.getIntance().getChants().getChant());
	}

	/** adds a new edge to the library and saves the edges */
	public void addChant(Chant chant) {
		List<Chant> chants = ResourceManagers.getIntance().getChants().getChant();
		// contains uses equals, so the same chant is not added twice; the chants are saved either
		// way.
		if (!chants.contains(chant))
			chants.add(chant);
		ResourceManagers.getIntance().saveChants();
	}

	/** removes the edges from the library and saves the edges */
	public void removeChants(List<Chant> toRemove) {
		ResourceManagers.getIntance().getChants().getChant().removeAll(toRemove);
		ResourceManagers.getIntance().saveChants();
	}

	private Chant getSelectedChant() {
		IStructuredSelection selection = tableViewer.getStructuredSelection();
		// Only the first selected element is used, and null is returned when it is not a Chant.
		return selection != null && selection.getFirstElement() instanceof Chant ? (Chant) selection.getFirstElement() : null;
	}

	@Override
	protected void add() {
		// The new chant takes the selected chant's thickness, or 0.0 with no selection, and joins
		// the library only if the editor ends with OK.
		Chant chant = ParamFactory.eINSTANCE.createChant();
		Chant selected = getSelectedChant();
		chant.setName("");
		chant.setEpaisseur(selected != null ? selected.getEpaisseur() : 0.0);
		ChantEditorWindow editor = new ChantEditorWindow(getShell(), chant, 1);
		if (editor.open() == Window.OK) {
			addChant(chant);
			refresh();
		}
	}

	@Override
	protected void modify() {
		Chant chant = getSelectedChant();
		if (chant != null) {
			// The chant is edited in place, so the library sees the new values and only needs to
			// be saved.
			ChantEditorWindow editor = new ChantEditorWindow(getShell(), chant, 3);
			if (editor.open() == Window.OK) {
				ResourceManagers.getIntance().saveChants();
				refresh();
			}
		}
	}

	@Override
	protected void view() {
		Chant chant = getSelectedChant();
		if (chant != null) {
			// The dialog result is ignored because view mode changes nothing.
			new ChantEditorWindow(getShell(), chant, 4).open();
		}
	}

	@Override
	protected void delete() {
		IStructuredSelection selection = tableViewer.getStructuredSelection();
		if (selection == null || selection.isEmpty())
			return;
		if (MessageDialog.openConfirm(getShell(), "Confirmation de supression", "Voulez vous supprimer les chants sélectionnés")) {
			List<Chant> toRemove = new ArrayList<>();
			// Elements that are not Chant are left out of the removal.
			for (Object obj : selection.toList()) {
				if (obj instanceof Chant)
					toRemove.add((Chant) obj);
			}
			removeChants(toRemove);
			refresh();
		}
	}

	/**
	 * Editeur d'un chant : nom et épaisseur. Mode 1 : ajout, 3 : modification, 4 : consultation.
	 */
	static class ChantEditorWindow extends EditorWindow {
		private final Chant chant;
		/**
		 * 1 adds, 3 modifies and 4 only views; only 1 and 4 change how the window behaves.
		 */
		private final int mode;
		private Text txtName;
		private Text txtEpaisseur;

		ChantEditorWindow(Shell parentShell, Chant chant, int update) {
			super(parentShell, update);
			this.chant = chant;
			this.mode = update;
			setTitle(update == 1 ? "Ajouter un chant" : "Chant : " + chant.getName());
		}

		@Override
		protected Composite createClientArea(Composite parent) {
			Composite root = new Composite(parent, SWT.NONE);
			root.setLayout(new GridLayout(2, false));
			root.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			new Label(root, SWT.NONE).setText("Nom");
			txtName = new Text(root, SWT.BORDER);
			txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			txtName.setText(chant.getName() != null ? chant.getName() : "");
			new Label(root, SWT.NONE).setText("Epaisseur (mm)");
			txtEpaisseur = new Text(root, SWT.BORDER);
			txtEpaisseur.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			txtEpaisseur.setText(String.valueOf(chant.getEpaisseur()));
			// In view mode every label and text field is disabled.
			if (mode == 4) {
				for (Control c : root.getChildren())
					c.setEnabled(false);
			}
			parent.requestLayout();
			return root;
		}

		@Override
		public boolean check() {
			// The error state is reset on each call, so an error already corrected does not
			// remain.
			errorExist = false;
			errorMessage = "";
			if (mode == 4)
				return true;
			if (txtName.getText().trim().isEmpty()) {
				errorExist = true;
				errorMessage = "Le nom est obligatoire";
				return false;
			}
			try {
				// A comma is read as the decimal point, so "1,5" parses as 1.5; values of 0 or
				// below are rejected.
				if (Double.parseDouble(txtEpaisseur.getText().trim().replace(',', '.')) <= 0) {
					errorExist = true;
					errorMessage = "L'épaisseur doit être supérieure à 0";
				}
			} catch (NumberFormatException e) {
				errorExist = true;
				errorMessage = "L'épaisseur doit être un nombre";
			}
			return !errorExist;
		}

		@Override
		public boolean terminer() {
			// Nothing is written unless the inherited step succeeds.
			if (!super.terminer())
				return false;
			if (mode != 4) {
				chant.setName(txtName.getText().trim());
				// This uses the same comma handling as check, so a value that passed check parses
				// here the same way.
				chant.setEpaisseur(Double.parseDouble(txtEpaisseur.getText().trim().replace(',', '.')));
			}
			finish();
			return true;
		}

		/**
		 * Nothing needs undoing, because the chant is changed only in terminer.
		 */
		@Override
		protected void cancel() {
		}

		@Override
		protected boolean isMaximized() {
			return false;
		}

		@Override
		protected Point getInitialSize() {
			return new Point(500, 200);
		}
	}
}
