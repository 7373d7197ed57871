/*
 * Edits a DesignInstance of the catalog: its name, public flag and chosen option, plus the values
 * of that option's injected parameters. The parameter area is rebuilt by showParams whenever the
 * option combo changes, and dirtyParams only ever holds rows of the current option. terminer
 * writes the name and flag, stores the chosen option, copies each changed row into the option's
 * matching parameter, then saves the resources and posts a refresh.
 */
package dressing.ui;

import dressing.config.persistence.ResourceManagers;
import dressing.model.ModelProvider;
import dressing.ui.util.EditorWindow;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

import param.DesignInstance;
import param.MechanicDesign;
import param.MechanicPublicParam;
import param.Option;

/**
 * Editeur d'une instance de module du catalogue : nom, visibilité, option choisie et valeurs des
 * paramètres de cette option. L'instance est enregistrée dans son catalogue.
 */
public class MechaincDesignInstanceEditorWindow extends EditorWindow {

	/**
	 * Changed directly by terminer only.
	 */
	private final DesignInstance instance;
	private IEventBroker eventBroker;
	private Composite composite;
	/**
	 * Child panel that showParams empties and refills for each option.
	 */
	private Composite paramsComposite;
	/**
	 * Kept as a field because showParams must update the scroll range after each rebuild.
	 */
	private ScrolledComposite container;
	private Text txtName;
	private Button btnPublic;
	private ComboViewer cvOption;
	/**
	 * Cleared in showParams, since its rows are disposed along with the old option's widgets.
	 */
	private final Map<MechanicPublicParam, PublicParamEditorComposite> dirtyParams = new LinkedHashMap<>();

	public MechaincDesignInstanceEditorWindow(Shell parentShell, DesignInstance instance) {
		// The base window is always opened in update mode 3 here.
		super(parentShell, 3);
		this.instance = instance;
		setTitle("Editeur d'instance : " + (instance.getName() != null ? instance.getName() : ""));
	}

	public void setEventBroker(IEventBroker eventBroker) {
		this.eventBroker = eventBroker;
	}

	@Override
	protected Composite createClientArea(Composite parent) {
		Composite root = new Composite(parent, SWT.NONE);
		root.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		root.setLayout(new GridLayout(1, false));
		container = new ScrolledComposite(root, SWT.V_SCROLL);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		container.setExpandHorizontal(true);
		container.setExpandVertical(true);
		composite = new Composite(container, SWT.NONE);
		composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		composite.setLayout(new GridLayout(2, false));

		label("Nom");
		txtName = new Text(composite, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtName.setText(instance.getName() != null ? instance.getName() : "");

		label("Public");
		btnPublic = new Button(composite, SWT.CHECK);
		btnPublic.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		btnPublic.setSelection(instance.isPublic());

		label("Module");
		// The module name is shown as a plain label and cannot be changed.
		label(instance.getDesign() != null ? instance.getDesign().getName() : "");

		// The option combo exists only when the instance has options; otherwise cvOption stays
		// null, no parameters are shown, and terminer leaves the options alone.
		if (instance.getOptions() != null && !instance.getOptions().getOptions().isEmpty()) {
			label("Option");
			cvOption = new ComboViewer(composite, SWT.READ_ONLY);
			cvOption.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			cvOption.setContentProvider(ArrayContentProvider.getInstance());
			cvOption.setLabelProvider(new LabelProvider() {
				@Override
				public String getText(Object element) {
					if (element instanceof Option) {
						Option o = (Option) element;
						return o.getLabel() != null && !o.getLabel().isEmpty() ? o.getLabel() : o.getName();
					}
					return super.getText(element);
				}
			});
			cvOption.setInput(instance.getOptions().getOptions());
			// The initial selection is applied before the listener is added; the first parameter
			// build is done by the explicit showParams call below.
			if (instance.getOptions().getSelectedOption() != null)
				cvOption.setSelection(new StructuredSelection(instance.getOptions().getSelectedOption()));
			cvOption.addSelectionChangedListener(e -> showParams());
		}

		paramsComposite = new Composite(composite, SWT.NONE);
		paramsComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// Spans both columns of the grid, so the parameter rows sit under the fields above.
		paramsComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		paramsComposite.setLayout(new GridLayout(2, false));
		// Must run after paramsComposite and container exist, because it lays out the panel and
		// sets the scroll range.
		showParams();

		container.setContent(composite);
		parent.requestLayout();
		return root;
	}

	private Label label(String text) {
		Label label = new Label(composite, SWT.NONE);
		label.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		label.setText(text);
		return label;
	}

	/**
	 * Returns null when there is no combo or nothing is selected.
	 */
	private Option getSelectedOption() {
		if (cvOption == null)
			return null;
		Object sel = cvOption.getStructuredSelection().getFirstElement();
		return sel instanceof Option ? (Option) sel : null;
	}

	/** shows the parameters of the chosen option, with the labels of the design's parameters */
	private void showParams() {
		// Old rows are disposed, and the map is cleared so terminer never reads a disposed row.
		for (Control c : paramsComposite.getChildren())
			c.dispose();
		dirtyParams.clear();
		Option option = getSelectedOption();
		MechanicDesign design = instance.getDesign();
		if (option != null && option.getInjectedPublicParam() != null) {
			for (MechanicPublicParam param : option.getInjectedPublicParam().getMechanicpublicparam()) {
				if (design != null) {
					try {
						// The option's parameter takes the user label and name of the design
						// parameter with the same key. This changes the option's own objects,
						// which are saved with the instance.
						MechanicPublicParam designParam = design.getPublicParam(param.getKey());
						if (designParam != null) {
							param.setUserlabel(designParam.getUserlabel());
							param.setName(designParam.getName());
						}
					} catch (Exception e) {
						// A failed lookup is printed only, and the row is still built with the
						// parameter's own labels.
						e.printStackTrace();
					}
				}
				// Editable rows without the key.
				new PublicParamEditorComposite(paramsComposite, SWT.NONE, param, dirtyParams, true, false);
			}
		}
		composite.layout(true, true);
		// Layout runs first, so the computed size includes the new rows; for example, an option
		// with no injected parameters shrinks the scroll range back.
		container.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	@Override
	public boolean check() {
		errorExist = false;
		errorMessage = "";
		// A name of only spaces counts as empty.
		if (txtName.getText().trim().isEmpty()) {
			errorExist = true;
			errorMessage = "Le nom est obligatoire";
		}
		return !errorExist;
	}

	@Override
	public boolean terminer() {
		if (!super.terminer())
			return false;
		instance.setName(txtName.getText().trim());
		instance.setPublic(btnPublic.getSelection());
		Option option = getSelectedOption();
		// With no option selected, the instance keeps its options unchanged and no parameter
		// values are written.
		if (option != null) {
			instance.getOptions().setSelectedOption(option);
			for (Map.Entry<MechanicPublicParam, PublicParamEditorComposite> e : dirtyParams.entrySet()) {
				// The row's key is looked up again in the chosen option. When that option has no
				// parameter with this key, a copy of the edited parameter is added to it first,
				// then receives the value.
				MechanicPublicParam target = option.getInjectedPublicParam().getParam(e.getKey().getKey());
				if (target == null) {
					target = EcoreUtil.copy(e.getKey());
					option.getInjectedPublicParam().getMechanicpublicparam().add(target);
				}
				e.getValue().updateValues(target);
			}
		}
		// Saves the instance's resource when it has one; the library resource is saved and the
		// refresh is posted in every case.
		if (instance.eResource() != null)
			ResourceManagers.getIntance().saveResource(instance.eResource());
		ResourceManagers.getIntance().saveLibraryResource();
		if (eventBroker != null)
			eventBroker.post("update_DataModel", ModelProvider.getModelroot());
		finish();
		return true;
	}

	@Override
	protected void cancel() {
	}

	@Override
	protected Point getInitialSize() {
		// Fixed starting size in pixels, width 800 and height 700.
		return new Point(800, 700);
	}
}
