/*
 * Editor dialog for an accessoire that adds accessoire-only controls to the article editor: a
 * profile checkbox, height and depth fields, a parent-accessoire chooser and a table of
 * sub-accessoires with add, edit and remove buttons. createSpecificFields builds these widgets and
 * must run before initSpecificBindings, which binds the table and the two numeric fields to the
 * accessoire. The checkbox and the parent combo are not bound, so saveArticle copies them into the
 * model and then writes the global accessoire group. The sub-accessoire buttons open nested
 * editors of this same class, or a chooser window, and change the accessoire's subAccessoires list
 * directly.
 */
package dressing.ui.editorWindows;

import dressing.config.persistence.ResourceManagers;
import dressing.model.MechanicDesignCreator;
import dressing.ui.DoubleTextFieldFactory;
import dressing.ui.editorWindows.providers.ArticleInstanceContentProvider;
import dressing.ui.stock.AccessoiresListWindow;
import dressing.ui.util.DoubleToStringConvertor;
import dressing.ui.util.NumericConvertor;
import dressing.ui.util.TableViewerPanel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.beans.typed.BeanProperties;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import param.Accessoire;
import param.Article;
import param.ArticleFamily;
import param.BaseObject;

/**
 * Editor window for Accessoire objects.
 * Extends the functionality of ArticleEditorWindow.
 * Adds specific fields for Accessoires (profile, hight, depth)
 * and management of sub-accessoires.
 */
public class AccessoireEditorWindow extends ArticleEditorWindow {

	// Additional widgets
	private Button btnProfile;
	private Text txtHight;
	private Text txtDepth;
	private ComboViewer comboViewerParentAccessoire;
	private TableViewerPanel subAccessoiresPanel;
	private Button btnAjouterNouveau;
	private Button btnAjouterExistant;
	private Button btnModifierSub;
	private Button btnSupprimerSub;

	/**
	 * The same object handed to the base editor, kept with its Accessoire type so that profile,
	 * height, depth and sub-accessoire members can be reached without casting.
	 */
	private final Accessoire accessoire;

	/**
	 * Constructor.
	 * @param parentShell The parent shell
	 * @param update Update mode
	 * @param accessoire The Accessoire to edit
	 */
	public AccessoireEditorWindow(Shell parentShell, int update, Accessoire accessoire) {
		super(parentShell, update, accessoire);
		this.accessoire = accessoire;
	}

	@Override
	protected String getWindowTitle() {
		return "Accessoire";
	}

	@Override
	protected void createSpecificFields() {
		// === Section Profile ===
		btnProfile = new Button(root, SWT.CHECK);
		btnProfile.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 3, 1));
		btnProfile.setText("Article Type Profile");
		// Set once from the model and not data-bound, so toggling it only reaches the accessoire
		// when saveArticle runs.
		btnProfile.setSelection(accessoire.isProfile());

		// === Row: Hight ===
		new Label(root, SWT.NONE).setText("Hauteur");
		// Left empty here; its text comes from the binding set up in initSpecificBindings.
		txtHight = DoubleTextFieldFactory.createDoubleTextField(root, SWT.BORDER);
		txtHight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// === Row: Depth ===
		new Label(root, SWT.NONE).setText("Profondeur");
		txtDepth = DoubleTextFieldFactory.createDoubleTextField(root, SWT.BORDER);
		txtDepth.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// === Row: Parent Accessoire ===
		new Label(root, SWT.NONE).setText("Accessoire Parent");
		comboViewerParentAccessoire = new ComboViewer(root, SWT.READ_ONLY);
		Combo comboParent = comboViewerParentAccessoire.getCombo();
		comboParent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		comboViewerParentAccessoire.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// The candidate list is typed as BaseObject, so entries that are not Accessoire
				// fall back to the default label.
				return element instanceof Accessoire ? ((Accessoire) element).getName() : super.getText(element);
			}
		});
		// Used only for its collectArticles helper, and shared with the family listener below so
		// both candidate lists are built the same way.
		final ArticleInstanceContentProvider articleInstanceContentProvider = new ArticleInstanceContentProvider(true);
		comboViewerParentAccessoire.setContentProvider(ArrayContentProvider.getInstance());
		if (accessoire.getParentFamily() != null) {
			List<BaseObject> allAccessoires = new ArrayList<>();
			Set<BaseObject> seen = new HashSet<>();
			articleInstanceContentProvider.collectArticles(accessoire.getParentFamily(), allAccessoires, seen);
			// The edited accessoire is removed from the candidates so it cannot be chosen as its
			// own parent.
			allAccessoires.remove(accessoire);
			comboViewerParentAccessoire.setInput(allAccessoires);
		}
		else {
			// No parent family: show all existing accessoires
			List<Accessoire> allAccessoires = new ArrayList<>(ResourceManagers.getIntance().getAccessoireGroup().getAccessoires());
			// Exclure cette instance
			allAccessoires.remove(accessoire);
			comboViewerParentAccessoire.setInput(allAccessoires);
		}
		// Rebuilds the parent candidates whenever the base editor's family combo changes. setInput
		// replaces the combo's items, so the previous choice is read first and re-applied
		// afterwards. A selection that is not an ArticleFamily leaves the list unchanged.
		comboViewerParentFamily.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				Object selection = comboViewerParentFamily.getStructuredSelection().getFirstElement();
				if (selection instanceof ArticleFamily) {
					Object current = comboViewerParentAccessoire.getStructuredSelection().getFirstElement();
					List<BaseObject> allAccessoires = new ArrayList<>();
					Set<BaseObject> seen = new HashSet<>();
					articleInstanceContentProvider.collectArticles((ArticleFamily) selection, allAccessoires, seen);
					allAccessoires.remove(accessoire);
					comboViewerParentAccessoire.setInput(allAccessoires);
					if (current instanceof Accessoire) {
						comboViewerParentAccessoire.setSelection(new StructuredSelection(current));
					}
				}
			}
		});
		// Preselected only after an input was set above, because a viewer selection refers to
		// elements of its input.
		if (accessoire.getParentAccessoire() != null) {
			comboViewerParentAccessoire.setSelection(new StructuredSelection(accessoire.getParentAccessoire()));
		}

		// === Section Sub-Accessoires ===
		createSubAccessoiresSection();
	}

	/**
	 * Creates the section for managing sub-accessoires.
	 */
	private void createSubAccessoiresSection() {
		Label lblSubAccessoires = new Label(root, SWT.NONE);
		// The root grid has three columns: this label spans four rows in the first column, the
		// table four rows in the second, and the four buttons below stack one per row in the
		// third.
		lblSubAccessoires.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 4));
		lblSubAccessoires.setText("Sous-Accessoires");

		subAccessoiresPanel = new TableViewerPanel(root, SWT.FULL_SELECTION);
		// The input is a plain list, not an observable content provider, so every handler that
		// changes subAccessoires calls refresh itself.
		subAccessoiresPanel.getTableViewer().setContentProvider(ArrayContentProvider.getInstance());

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 4);
		gd.widthHint = 444;
		subAccessoiresPanel.setLayoutData(gd);

		TableViewerPanel.createColumn(subAccessoiresPanel.getTableViewer(), "Nom", true, null, 0,
				new ColumnLabelProvider() {
					@Override
					public String getText(Object element) {
						return element instanceof Accessoire ? ((Accessoire) element).getName() : "";
					}
				}, null);

		TableViewerPanel.createColumn(subAccessoiresPanel.getTableViewer(), "Code", false, null, 0,
				new ColumnLabelProvider() {
					@Override
					public String getText(Object element) {
						return element instanceof Accessoire ? ((Accessoire) element).getCode() : "";
					}
				}, null);

		btnAjouterNouveau = new Button(root, SWT.NONE);
		btnAjouterNouveau.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnAjouterNouveau.setText("Ajouter Nouveau");

		btnAjouterExistant = new Button(root, SWT.NONE);
		btnAjouterExistant.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnAjouterExistant.setText("Ajouter Existant");

		btnModifierSub = new Button(root, SWT.NONE);
		btnModifierSub.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnModifierSub.setText("Modifier");

		btnSupprimerSub = new Button(root, SWT.NONE);
		btnSupprimerSub.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnSupprimerSub.setText("Supprimer");

		addSubAccessoiresListeners();
	}

	/**
	 * Adds listeners for sub-accessoires buttons.
	 */
	private void addSubAccessoiresListeners() {
		btnAjouterNouveau.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onAjouterNouveauSubAccessoire();
			}
		});

		btnAjouterExistant.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onAjouterExistantSubAccessoire();
			}
		});

		btnModifierSub.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onModifierSubAccessoire();
			}
		});

		btnSupprimerSub.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onSupprimerSubAccessoire();
			}
		});
	}

	/**
	 * Creates a new sub-accessoire as a copy of the current one and opens
	 * an editor for it; it is added only if the editor is confirmed.
	 */
	private void onAjouterNouveauSubAccessoire() {
		Accessoire newSub = EcoreUtil.copy(accessoire);
		// The copy starts with the current accessoire's values, but its children are cleared so
		// the new entry does not inherit sub-accessoires.
		newSub.getSubAccessoires().clear();
		newSub.setParentAccessoire(accessoire);
		// Takes the family currently selected in the combo rather than the saved one, so an
		// unsaved family change carries over to the new child.
		newSub.setParentFamily((ArticleFamily) comboViewerParentFamily.getStructuredSelection().getFirstElement());
		AccessoireEditorWindow window = new AccessoireEditorWindow(getShell(), MechanicDesignCreator.update, newSub);
		if (window.open() == Window.OK) {
			// The new accessoire joins the list only on OK; it becomes part of the global group
			// later, in this window's saveArticle.
			accessoire.getSubAccessoires().add(newSub);
			subAccessoiresPanel.refresh();
		}
		else {
			// On cancel the links set above are undone; the remove is a no-op because the copy was
			// never added.
			newSub.setParentAccessoire(null);
			accessoire.getSubAccessoires().remove(newSub);
			newSub.setParentFamily(null);
		}
	}

	/**
	 * Opens AccessoiresListWindow in select mode to allow adding
	 * an existing Accessoire as sub-accessoire.
	 * Defaults to the family of the current article if set.
	 */
	private void onAjouterExistantSubAccessoire() {
		AccessoiresListWindow chooser = new AccessoiresListWindow(getShell());
		// The window is created before it opens so its select mode and starting family can be set
		// first.
		chooser.create();
		chooser.setSelect(true);
		if (accessoire.getParentFamily() != null) {
			chooser.selectFamily(accessoire.getParentFamily());
		}
		if (chooser.open() == Window.OK) {
			Accessoire selected = (Accessoire) chooser.getSelection();
			// A null result (nothing chosen) and an accessoire already in the list are both
			// ignored, which keeps the list free of duplicates.
			if (selected != null && !accessoire.getSubAccessoires().contains(selected)) {
				accessoire.getSubAccessoires().add(selected);
				subAccessoiresPanel.refresh();
			}
		}
	}

	/**
	 * Opens an AccessoireEditorWindow for the selected sub-accessoire.
	 */
	private void onModifierSubAccessoire() {
		// With no table selection the first element is null and nothing happens.
		Accessoire selected = (Accessoire) subAccessoiresPanel.getStructuredSelection().getFirstElement();
		if (selected != null) {
			// The nested editor changes the selected object in place; refreshing on OK updates its
			// name and code columns.
			AccessoireEditorWindow window = new AccessoireEditorWindow(getShell(), MechanicDesignCreator.update, selected);
			if (window.open() == Window.OK) {
				subAccessoiresPanel.refresh();
			}
		}
	}

	/**
	 * Removes the selected sub-accessoire after confirmation.
	 */
	private void onSupprimerSubAccessoire() {
		Accessoire selected = (Accessoire) subAccessoiresPanel.getStructuredSelection().getFirstElement();
		if (selected != null) {
			boolean confirm = MessageDialog.openConfirm(getShell(), "Supprimer Sous-Accessoire",
					"Voulez-vous supprimer le sous-accessoire \"" + selected.getName() + "\" ?");
			if (confirm) {
				// Removes the link only; the object stays in the global accessoire group.
				accessoire.getSubAccessoires().remove(selected);
				subAccessoiresPanel.refresh();
			}
		}
	}

	@Override
	protected void initSpecificBindings(DataBindingContext bindingContext) {
		// The table shows the accessoire's own subAccessoires list through this observable, so
		// changes made by the button handlers are visible after a refresh.
		IObservableList<Accessoire> subAccessoiresObserveList = BeanProperties.<Accessoire, Accessoire> list("subAccessoires").observe(accessoire);
		subAccessoiresPanel.getTableViewer().setInput(subAccessoiresObserveList);

		// Hight binding with converter
		IObservableValue observeHight = WidgetProperties.text(new int[] { SWT.Modify, SWT.FocusOut }).observe(txtHight);
		IObservableValue hightValue = BeanProperties.value("hight").observe(accessoire);
		// The first strategy converts widget text on its way into "hight"; the second converts the
		// model value back to text for the field.
		UpdateValueStrategy toHight = new UpdateValueStrategy();
		toHight.setConverter(new DoubleToStringConvertor());
		UpdateValueStrategy fromHight = new UpdateValueStrategy();
		fromHight.setConverter(new NumericConvertor());
		bindingContext.bindValue(observeHight, hightValue, toHight, fromHight);

		// Depth binding with converter
		IObservableValue observeDepth = WidgetProperties.text(new int[] { SWT.Modify, SWT.FocusOut }).observe(txtDepth);
		IObservableValue depthValue = BeanProperties.value("depth").observe(accessoire);
		UpdateValueStrategy toDepth = new UpdateValueStrategy();
		toDepth.setConverter(new DoubleToStringConvertor());
		UpdateValueStrategy fromDepth = new UpdateValueStrategy();
		fromDepth.setConverter(new NumericConvertor());
		bindingContext.bindValue(observeDepth, depthValue, toDepth, fromDepth);
	}

	@Override
	protected void saveArticle() {
		// Family, profile and parent accessoire are taken from the widgets here because they are
		// not bound; height and depth are already in the model through their bindings.
		accessoire.setParentFamily((ArticleFamily) comboViewerParentFamily.getStructuredSelection().getFirstElement());
		accessoire.setProfile(btnProfile.getSelection());
		accessoire.setParentAccessoire((Accessoire) comboViewerParentAccessoire.getStructuredSelection().getFirstElement());
		List<Accessoire> globalList = ResourceManagers.getIntance().getAccessoireGroup().getAccessoires();
		// Sub-accessoires created with "Ajouter Nouveau" exist only in this list until now; adding
		// missing ones to the global group lets saveAccessoireGroup persist them, while the
		// contains check skips ones already registered.
		for (Accessoire sub : accessoire.getSubAccessoires()) {
			if (!globalList.contains(sub)) {
				globalList.add(sub);
			}
		}
		// In update mode 1 the edited accessoire itself is also appended to the group list.
		if (getUpdateMode() == 1) {
			globalList.add(accessoire);
		}
		// Saves only after every change to the group list is done.
		ResourceManagers.getIntance().saveAccessoireGroup();
	}

	@Override
	protected void cancelSpecificFields() {
		// Does nothing before the widgets exist or when the base class's articleOrigin is not an
		// Accessoire.
		if (btnProfile != null && articleOrigin instanceof Accessoire) {
			Accessoire origin = (Accessoire) articleOrigin;
			btnProfile.setSelection(origin.isProfile());
			// The origin value is written as text, for example 12.5 becomes "12.5", and the Modify
			// binding then pushes it back into the model.
			txtHight.setText(String.valueOf(origin.getHight()));
			txtDepth.setText(String.valueOf(origin.getDepth()));
			Accessoire originParent = origin.getParentAccessoire();
			if (originParent != null) {
				comboViewerParentAccessoire.setSelection(new StructuredSelection(originParent));
			}
			else {
				// An origin with no parent clears the combo instead of leaving the current choice
				// in place.
				comboViewerParentAccessoire.setSelection(StructuredSelection.EMPTY);
			}
		}
	}

	@Override
	protected ArticleFamily getParentFamily(Article a) {
		// Non-Accessoire articles have no family here, so null is returned.
		if (a instanceof Accessoire) {
			return ((Accessoire) a).getParentFamily();
		}
		return null;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(1200, 1080);
	}

}
