/*
 * Builds a dialog that edits one Option: its name, label and accessory article, its injected
 * mechanic public parameters and, when the option's group has a parent design, that group's name
 * and article instance. createClientArea lays out a two-column scrolled grid, then calls
 * addControl to give the combo viewers their providers and input, and initDataBindings to tie the
 * name, label and article fields to the option. The parameter editors share the dirtyParams map,
 * which updateParamValues reads. terminer, once the base class's terminer returns true, writes
 * those values into the option and saves the library resource.
 */
package dressing.ui.editorWindows;

import dressing.config.persistence.ResourceManagers;
import dressing.ui.PublicParamEditorComposite;
import dressing.ui.editorWindows.providers.ArticleInstanceContentProvider;
import dressing.ui.util.EditorWindow;
import dressing.ui.util.ImageLoaderCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.typed.BeanProperties;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.databinding.viewers.typed.ViewerProperties;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

import param.Accessoire;
import param.Article;
import param.ArticleFamily;
import param.ArticleInstance;
import param.MechanicPublicParam;
import param.Option;
import param.OptionGroup;

public class DesignOptionParamEditorWindow extends EditorWindow {

	private ScrolledComposite container;
	private Composite root;
	private Text txtName;
	private Option option;
	private Label lblLabel;
	private Text txtLabel;
	private Composite composite;

	/**
	 * Handed to every PublicParamEditorComposite and never filled by this class itself.
	 * updateParamValues walks its entries and applies each editor's values to the option.
	 */
	private Map<MechanicPublicParam, PublicParamEditorComposite> dirtyParams = new HashMap<MechanicPublicParam, PublicParamEditorComposite>();
	/**
	 * Holds one editor per injected parameter, keyed by the parameter, and is filled in
	 * createClientArea.
	 */
	private Map<MechanicPublicParam, PublicParamEditorComposite> ParamsCompositeMap = new HashMap<MechanicPublicParam, PublicParamEditorComposite>();
	private Label lblAccessoire;
	private Combo comboArticle;
	private ComboViewer comboViewerArticle;
	/**
	 * Stays null unless the option's group has a parent design, so addControl tests it before use.
	 */
	private ComboViewer groupArticleInstance;
	private Combo comboArticleInstance;

	/**
	 * The option must not be null, because the title is built from its name right here.
	 */
	public DesignOptionParamEditorWindow(Shell parentShell, int update, Option option) {
		super(parentShell, update);
		this.option = option;
		this.setTitle("Editeur d'Option Elément : " + option.getName());
	}

	@Override
	protected Composite createClientArea(Composite parent) {
		parent.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		root = new Composite(parent, SWT.NONE);
		root.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		root.setLayout(new GridLayout(1, false));

		// Expands both ways and scrolls only vertically; its content and minimum size are set
		// after every row is built.
		container = new ScrolledComposite(root, SWT.V_SCROLL);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		container.setExpandHorizontal(true);
		container.setExpandVertical(true);

		composite = new Composite(container, SWT.NONE);
		composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// Each row is a label in the left column and its field in the right column.
		composite.setLayout(new GridLayout(2, false));

		Label lblNom = new Label(composite, SWT.NONE);
		lblNom.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblNom.setText("Désignation");

		txtName = new Text(composite, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		lblLabel = new Label(composite, SWT.NONE);
		lblLabel.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblLabel.setText("Label");
		lblLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

		txtLabel = new Text(composite, SWT.BORDER);
		txtLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		lblAccessoire = new Label(composite, SWT.NONE);
		lblAccessoire.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblAccessoire.setText("Accessoire");

		comboViewerArticle = new ComboViewer(composite, SWT.READ_ONLY);
		comboArticle = comboViewerArticle.getCombo();
		comboArticle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Iterates over a copy of the option's injected parameter list rather than the live list.
		List<MechanicPublicParam> params = new ArrayList<>();
		params.addAll(option.getInjectedPublicParam().getMechanicpublicparam());
		for (MechanicPublicParam param : params) {
			// Take the user label and name from the parent design's matching parameter
			if (option.getGroup() != null && option.getGroup().getParentDesign() != null) {
				// Any exception from the design lookup or the two setters is printed and the loop
				// goes on. The editor is then built with the parameter's own label and name.
				// Successful copies change the option's parameters in place, before any save.
				try {
					MechanicPublicParam designparam = option.getGroup().getParentDesign().getPublicParam(param.getKey());
					param.setUserlabel(designparam.getUserlabel());
					param.setName(designparam.getName());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The editor gets the shared dirtyParams map, which is how its edits reach
			// updateParamValues.
			PublicParamEditorComposite paramEditor = new PublicParamEditorComposite(composite, SWT.NONE, param, dirtyParams, true, false);
			ParamsCompositeMap.put(param, paramEditor);
		}

		OptionGroup group = option.getGroup();
		// The group row and the group instance combo exist only when the group has a parent
		// design; addControl repeats this test.
		if (option != null && group != null && group.getParentDesign() != null) {
			Label lblGroup = new Label(composite, SWT.NONE);
			lblGroup.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
			lblGroup.setText("Groupe");

			Composite groupRowComposite = new Composite(composite, SWT.NONE);
			groupRowComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
			GridLayout groupRowLayout = new GridLayout(2, false);
			groupRowLayout.marginWidth = 0;
			groupRowLayout.marginHeight = 0;
			groupRowComposite.setLayout(groupRowLayout);
			groupRowComposite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));

			Label lblGroupName = new Label(groupRowComposite, SWT.NONE);
			lblGroupName.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
			lblGroupName.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
			lblGroupName.setText(group != null && group.getName() != null ? group.getName() : "");

			Button btnEditGroup = new Button(groupRowComposite, SWT.READ_ONLY);
			btnEditGroup.setText("Modifier");
			btnEditGroup.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			btnEditGroup.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					OptionGroup grp = option.getGroup();
					if (grp != null) {
						// After open() returns, the label is reset from the group's current name
						// and the row is re-laid out, so a longer name still fits.
						DesignOptionParamGroupEditorWindow editor = new DesignOptionParamGroupEditorWindow(shell, 3, grp);
						editor.open();
						lblGroupName.setText(grp.getName() != null ? grp.getName() : "");
						groupRowComposite.layout(true, true);
					}
				}
			});

			Label lblGroupArticleInstance = new Label(composite, SWT.NONE);
			lblGroupArticleInstance.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
			lblGroupArticleInstance.setText("Accessoire instance du group");

			groupArticleInstance = new ComboViewer(composite, SWT.READ_ONLY);
			comboArticleInstance = groupArticleInstance.getCombo();
			comboArticleInstance.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		}

		container.setContent(composite);
		// The minimum size is the grid's preferred size, measured once here; a shorter window
		// shows the vertical scrollbar.
		container.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		shell.redraw();
		parent.requestLayout();
		// addControl gives the article viewer its providers and input before initDataBindings
		// binds its selection. This lets the option's current article be matched among the loaded
		// elements.
		addControl();
		initDataBindings();

		return root;
	}

	/**
	 * For each dirty parameter, looks up the option's own parameter with the same key. If there is
	 * none, a deep EcoreUtil copy of the parameter is added first. For example, an edited key
	 * missing from the option gains a copy, and the editor then writes its values into that copy.
	 */
	public void updateParamValues() {
		for (MechanicPublicParam designParam : dirtyParams.keySet()) {
			MechanicPublicParam optionParam = option.getInjectedPublicParam().getParam(designParam.getKey());
			if (optionParam == null) {
				optionParam = (MechanicPublicParam) EcoreUtil.copy(designParam);
				option.getInjectedPublicParam().getMechanicpublicparam().add(optionParam);
			}
			dirtyParams.get(designParam).updateValues(optionParam);
		}
	}

	public void addControl() {
		comboViewerArticle.setLabelProvider(new LabelProvider() {
			@Override
			public Image getImage(Object element) {
				// Only an Accessoire with a non-empty image path gets an icon, loaded through the
				// shared cache at 100 by 100. Every other element shows text only.
				if (element != null && (element instanceof Accessoire)) {
					Accessoire art = (Accessoire) element;
					if (art.getImage() != null && art.getImage().getPath() != null && !art.getImage().getPath().isEmpty()) {
						return ImageLoaderCache.getInstance().loadImage(art.getImage().getPath(), 100, 100);
					}
				}
				return null;
			}

			@Override
			public String getText(Object element) {
				// Articles show their name; anything else falls back to LabelProvider's default
				// text.
				if (element instanceof Article) {
					return ((Article) element).getName();
				}
				return super.getText(element);
			}
		});
		comboViewerArticle.setContentProvider(new ArticleInstanceContentProvider(true));
		updateAccesoireInput();

		// Repeats the createClientArea test and also skips a disposed combo.
		if (option != null && option.getGroup() != null && option.getGroup().getParentDesign() != null && groupArticleInstance != null && !groupArticleInstance.getControl().isDisposed()) {
			groupArticleInstance.setLabelProvider(new LabelProvider() {
				@Override
				public String getText(Object element) {
					if (element instanceof ArticleInstance) {
						return ((ArticleInstance) element).getName();
					}
					return super.getText(element);
				}
			});
			groupArticleInstance.setContentProvider(ArrayContentProvider.getInstance());
			// Lists the accessory instances of the group's parent design.
			groupArticleInstance.setInput(option.getGroup().getParentDesign().getAccessoires().getAccessoires());
			groupArticleInstance.addSelectionChangedListener(new ISelectionChangedListener() {

				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					// The choice is written straight onto the group. An empty selection gives null
					// as the first element, which clears the group's instance. The empty cancel()
					// in this class does not undo it.
					ArticleInstance selecetedInstance = (ArticleInstance) groupArticleInstance.getStructuredSelection().getFirstElement();
					option.getGroup().setArticleInstance(selecetedInstance);
				}

			});
			if (option.getGroup().getArticleInstance() != null) {
				// The second argument reveals the item. The selection event sets the same instance
				// back on the group through the listener above.
				groupArticleInstance.setSelection(new StructuredSelection(option.getGroup().getArticleInstance()), true);
			}
		}
	}

	/**
	 * Uses the fixed family of the group's article instance when all three links exist; otherwise
	 * lists the accessories of the global accessory group. It is called only from addControl, so
	 * picking another group instance does not reload this list.
	 */
	public void updateAccesoireInput() {
		ArticleFamily articleFamily = null;
		if (option.getGroup() != null && option.getGroup().getArticleInstance() != null && option.getGroup().getArticleInstance().getFixedFamily() != null) {
			articleFamily = option.getGroup().getArticleInstance().getFixedFamily();
			comboViewerArticle.setInput(articleFamily);
		}
		if (articleFamily == null) {
			comboViewerArticle.setInput(ResourceManagers.getIntance().getAccessoireGroup().getAccessoires());
		}

	}

	@Override
	public boolean terminer() {
		// If the base class refuses, nothing is written or saved.
		if (!super.terminer())
			return false;

		// Parameter values must reach the option before the save, or the saved resource would lack
		// them.
		updateParamValues();
		ResourceManagers.getIntance().saveLibraryResource();

		finish();
		return true;
	}

	@Override
	public boolean check() {
		errorExist = false;
		errorMessage = "";
		// A name of only spaces trims to "" and sets the error, just as an empty field does.
		String name = txtName.getText().trim();
		if (name == null || name.isEmpty()) {
			errorExist = true;
			errorMessage = "Le nom est obligatoire";
		}
		return !errorExist;
	}

	public ScrolledComposite getContainer() {
		return container;
	}

	public void setContainer(ScrolledComposite container) {
		this.container = container;
	}

	public Composite getRoot() {
		return root;
	}

	public void setRoot(Composite root) {
		this.root = root;
	}

	/**
	 * Does nothing, so values already pushed into the option by the bindings, the parameter name
	 * copies and the group selection stay on the model.
	 */
	@Override
	protected void cancel() {
	}

	protected DataBindingContext initDataBindings() {
		DataBindingContext bindingContext = new DataBindingContext();
		// Listens to Modify as well as FocusOut, so each keystroke pushes the text into the
		// option's "name" property.
		IObservableValue observeTextTxtNameObserveWidget = WidgetProperties.text(new int[] { SWT.Modify, SWT.FocusOut }).observe(txtName);
		IObservableValue nameAccessoireObserveValue = BeanProperties.value("name").observe(option);
		bindingContext.bindValue(observeTextTxtNameObserveWidget, nameAccessoireObserveValue, null, null);
		IObservableValue observeTexttxtLabelObserveWidget = WidgetProperties.text(new int[] { SWT.Modify, SWT.FocusOut }).observe(txtLabel);
		IObservableValue labelAccessoireObserveValue = BeanProperties.value("label").observe(option);
		bindingContext.bindValue(observeTexttxtLabelObserveWidget, labelAccessoireObserveValue, null, null);
		// Binds the article combo's single selection to the option's "article" property, both
		// ways, with default update strategies.
		IObservableValue observeSingleSelectionComboViewerArticle = ViewerProperties.singleSelection().observe(comboViewerArticle);
		IObservableValue optionAccessoireOptionObserveValue = BeanProperties.value("article").observe(option);
		bindingContext.bindValue(observeSingleSelectionComboViewerArticle, optionAccessoireOptionObserveValue, null, null);

		return bindingContext;
	}

}
