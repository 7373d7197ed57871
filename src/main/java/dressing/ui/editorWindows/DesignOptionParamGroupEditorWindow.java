/*
 * Dialog that edits one OptionGroup of a mechanic design: its name, primary and secondary flags,
 * linked article instance and currently selected option. createClientArea builds the widgets, then
 * addControl fills the two combos and wires their listeners, then initDataBindings ties the text
 * field, checkboxes and option combo to the group's bean properties, so edits reach the group as
 * they are made. The group's option list is edited in a separate OptionParamsListWindow.
 * verifyOpionsParamsAccessoires scans the parent design's primary and secondary groups to align
 * accessory heights and create depth-specific sub-accessory copies. terminer saves the shared
 * library resource before closing.
 */
package dressing.ui.editorWindows;

import dressing.config.persistence.ResourceManagers;
import dressing.ui.OptionParamsListWindow;
import dressing.ui.util.EditorWindow;

import java.util.List;
import java.util.UUID;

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
import org.eclipse.swt.graphics.Point;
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
import param.ArticleInstance;
import param.MechanicDesign;
import param.MechanicPublicParam;
import param.Option;
import param.OptionGroup;

public class DesignOptionParamGroupEditorWindow extends EditorWindow {
	
	/**
	 * Scrolling wrapper around composite; its minimum size is set from the content so a vertical
	 * scrollbar appears when the window is smaller than the form.
	 */
	private ScrolledComposite container;
	private Composite root;
	private Composite composite;
	
	/**
	 * The group being edited; the bindings and listeners write straight into it rather than into a
	 * working copy.
	 */
	private OptionGroup optionGroup;
	private Text txtName;
	private Button chkPrimaryOption;
	private Button chkSecondaryOption;
	private ComboViewer comboViewerArticleInstance;
	private Combo comboArticleInstance;
	private ComboViewer comboViewerSelectedOption;
	private Combo comboSelectedOption;
	/**
	 * Shows the group's option count; it is set once at build time and refreshed after the
	 * management window is used.
	 */
	private Label lblOptionsCount;

	public DesignOptionParamGroupEditorWindow(Shell parentShell, int updateMode, OptionGroup optionParamGroup) {
		super(parentShell, updateMode);
		this.optionGroup = optionParamGroup;
		setTitle("Editeur de Groupe d'Options : " + optionParamGroup.getName());
	}
	
	@Override
	protected Composite createClientArea(Composite parent) {
		parent.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		root = new Composite(parent, SWT.NONE);
		root.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		root.setLayout(new GridLayout(1, false));

		container = new ScrolledComposite(root, SWT.V_SCROLL);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		container.setExpandHorizontal(true);
		container.setExpandVertical(true);

		// Two-column grid: each row is a label followed by its editor widget.
		composite = new Composite(container, SWT.NONE);
		composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		composite.setLayout(new GridLayout(2, false));

		Label lblNom = new Label(composite, SWT.NONE);
		lblNom.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblNom.setText("Désignation");

		txtName = new Text(composite, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblPrimaryOption = new Label(composite, SWT.NONE);
		lblPrimaryOption.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblPrimaryOption.setText("Option primaire");

		chkPrimaryOption = new Button(composite, SWT.CHECK);
		chkPrimaryOption.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		chkPrimaryOption.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		Label lblSecondaryOption = new Label(composite, SWT.NONE);
		lblSecondaryOption.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblSecondaryOption.setText("Option secondaire");

		chkSecondaryOption = new Button(composite, SWT.CHECK);
		chkSecondaryOption.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		chkSecondaryOption.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		Label lblArticleInstance = new Label(composite, SWT.NONE);
		lblArticleInstance.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblArticleInstance.setText("Instance d'article");

		comboViewerArticleInstance = new ComboViewer(composite, SWT.READ_ONLY);
		comboArticleInstance = comboViewerArticleInstance.getCombo();
		comboArticleInstance.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblSelectedOption = new Label(composite, SWT.NONE);
		lblSelectedOption.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblSelectedOption.setText("Option sélectionnée");

		comboViewerSelectedOption = new ComboViewer(composite, SWT.READ_ONLY);
		comboSelectedOption = comboViewerSelectedOption.getCombo();
		comboSelectedOption.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblOptions = new Label(composite, SWT.NONE);
		lblOptions.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblOptions.setText("Options");

		Composite optionsComposite = new Composite(composite, SWT.NONE);
		optionsComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout optionsLayout = new GridLayout(2, false);
		optionsLayout.marginWidth = 0;
		optionsLayout.marginHeight = 0;
		optionsComposite.setLayout(optionsLayout);
		optionsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		lblOptionsCount = new Label(optionsComposite, SWT.NONE);
		lblOptionsCount.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblOptionsCount.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Shows, for example, "3 option(s)" for a group holding three options.
		lblOptionsCount.setText(optionGroup.getOptions().size() + " option(s)");

		Button btnGererOptions = new Button(optionsComposite, SWT.PUSH);
		btnGererOptions.setText("Gérer");
		btnGererOptions.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		btnGererOptions.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The list window edits optionGroup directly, so when open() returns the label,
				// the combo input and its selection are rebuilt from the group to show any added
				// or removed options.
				OptionParamsListWindow listWindow = new OptionParamsListWindow(shell, optionGroup);
				listWindow.create();
				listWindow.open();
				
				lblOptionsCount.setText(optionGroup.getOptions().size() + " option(s)");
				comboViewerSelectedOption.setInput(optionGroup.getOptions());
				comboViewerSelectedOption.refresh();
				// Restores the combo selection only when the group still has a selected option;
				// otherwise the combo is left empty.
				if (optionGroup.getSelectedOption() != null)
					comboViewerSelectedOption.setSelection(new StructuredSelection(optionGroup.getSelectedOption()), true);
			}
		});
		
		Button btnVerifyAccesoires = new Button(optionsComposite, SWT.PUSH);
		btnVerifyAccesoires.setText("Verifier Accessoires");
		btnVerifyAccesoires.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		btnVerifyAccesoires.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				verifyOpionsParamsAccessoires();
			}
		});
		
		container.setContent(composite);
		// The minimum size is computed after all rows exist; computing it earlier would give a
		// smaller size and the scrollbar would not cover the lower rows.
		container.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		shell.redraw();
		parent.requestLayout();
		
		// addControl must run before initDataBindings because the selected-option binding observes
		// a viewer that needs its content provider and input already set.
		addControl();
		initDataBindings();
		return root;
	}
	
	private void addControl() {
		comboViewerArticleInstance.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof ArticleInstance) return ((ArticleInstance) element).getName();
				return super.getText(element);
			}
		});
		comboViewerArticleInstance.setContentProvider(ArrayContentProvider.getInstance());
		// Uses the accessories of the parent design when there is one, otherwise every accessory
		// of the library-wide accessory group.
		if (optionGroup.getParentDesign() != null && optionGroup.getParentDesign().getAccessoires() != null)
			comboViewerArticleInstance.setInput(optionGroup.getParentDesign().getAccessoires().getAccessoires());
		else
			comboViewerArticleInstance.setInput(ResourceManagers.getIntance().getAccessoireGroup().getAccessoires());
		// The initial selection is applied before the listener below is attached, so restoring it
		// does not call setArticleInstance again.
		if (optionGroup.getArticleInstance() != null)
			comboViewerArticleInstance.setSelection(new StructuredSelection(optionGroup.getArticleInstance()), true);
		comboViewerArticleInstance.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// With a read-only combo the first element is the single chosen ArticleInstance;
				// an empty selection gives null, which clears the group's link.
				ArticleInstance selected = (ArticleInstance) comboViewerArticleInstance.getStructuredSelection().getFirstElement();
				optionGroup.setArticleInstance(selected);
			}
		});
		
		comboViewerSelectedOption.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof Option) return ((Option) element).getName();
				return super.getText(element);
			}
		});
		comboViewerSelectedOption.setContentProvider(ArrayContentProvider.getInstance());
		// The input is the group's own option list, so the combo offers only options belonging to
		// this group.
		comboViewerSelectedOption.setInput(optionGroup.getOptions());
		if (optionGroup.getSelectedOption() != null)
			comboViewerSelectedOption.setSelection(new StructuredSelection(optionGroup.getSelectedOption()), true);
		// This listener and the selectedOption binding in initDataBindings both write the same
		// property on the group when the combo changes.
		comboViewerSelectedOption.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				Option selected = (Option) comboViewerSelectedOption.getStructuredSelection().getFirstElement();
				optionGroup.setSelectedOption(selected);			
			}
		});
	}
	
	/**
	 * The null update strategies mean each binding uses the default strategies of
	 * DataBindingContext in both directions between widget and model.
	 */
	protected DataBindingContext initDataBindings() {
		DataBindingContext bindingContext = new DataBindingContext();
		
		//Name
		IObservableValue observeTxtName = WidgetProperties.text(new int[] { SWT.Modify, SWT.FocusOut }).observe(txtName);
		// Text changes are pushed into the group's "name" property on every modification and on
		// focus loss.
		IObservableValue observeName = BeanProperties.value("name").observe(optionGroup);
		bindingContext.bindValue(observeTxtName, observeName, null, null);
		
		//Primary Option
		IObservableValue observeChkPrimary = WidgetProperties.buttonSelection().observe(chkPrimaryOption);
		IObservableValue observePrimary = BeanProperties.value("primaryOption").observe(optionGroup);
		bindingContext.bindValue(observeChkPrimary, observePrimary, null, null);
		
		//Secondary Option
		IObservableValue observeChkSecondary = WidgetProperties.buttonSelection().observe(chkSecondaryOption);
		IObservableValue observeSecondary = BeanProperties.value("secondaryOption").observe(optionGroup);
		bindingContext.bindValue(observeChkSecondary, observeSecondary, null, null);
		
		//Selected Option
		IObservableValue observeSelectedOption = ViewerProperties.singleSelection().observe(comboViewerSelectedOption);
		IObservableValue observeGroupSelectedOption = BeanProperties.value("selectedOption").observe(optionGroup);
		bindingContext.bindValue(observeSelectedOption, observeGroupSelectedOption, null, null);
		
		return bindingContext;
	}
	
	@Override
	public boolean terminer() {
		// When the base class refuses to finish, nothing is saved and the dialog stays open.
		if(!super.terminer()) return false;
		// Saves the whole library resource, which persists the edits already written into
		// optionGroup by the bindings.
		ResourceManagers.getIntance().saveLibraryResource();
		finish();
		return true;
	}
	
	@Override
	public boolean check() {
		// Error state is reset on each call so a corrected name clears an earlier message.
		errorExist = false;
		errorMessage="";
		// A name of only spaces trims to an empty string and is rejected like a blank one.
		String name = txtName.getText().trim();
		if( (name == null) || (name.isEmpty()) ){
			errorExist = true;
			errorMessage="Le nom est obligatoire";
		}
		return !errorExist;
	}
	
	@Override
	protected void cancel() {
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
	
	public OptionGroup getOptionGroup() {
		return optionGroup;
	}

	@Override
	protected Point getInitialSize() {
		// Opens at 720 by 600 pixels.
		return new Point(720, 600);
	}

	@Override
	protected boolean isMaximized() {
		return false;
	}
	
	public void verifyOpionsParamsAccessoires() {
		// Without a parent design there are no primary or secondary groups to compare, so nothing
		// is checked.
		MechanicDesign design = optionGroup.getParentDesign();
		if (design == null) return ;

		OptionGroup primaryOptionGroup = null;
		OptionGroup secondaryOptionGroup = null;
		
		// If several groups carry a flag, the last one in the list wins; a group flagged both
		// primary and secondary is taken only as primary because of the else-if.
		for (OptionGroup group : design.getOptionsParams()) {
			if (group.isPrimaryOption())
				primaryOptionGroup = group;
			else if (group.isSecondaryOption())
				secondaryOptionGroup = group;
		}
		
		// Both groups must exist and be linked to an article instance; otherwise the method
		// returns without changing anything.
		if (primaryOptionGroup == null || primaryOptionGroup.getArticleInstance() == null) return;
		if (secondaryOptionGroup == null || secondaryOptionGroup.getArticleInstance() == null) return;
		boolean libraryDirty = false;
		
		// Each primary option whose article is an Accessoire is handled in two steps: its height
		// is synced from the "profile.h" parameter, then one sub-accessory per secondary depth is
		// ensured.
		for (Option primaryOption : primaryOptionGroup.getOptions()) {
			if (!(primaryOption.getArticle() instanceof Accessoire)) continue;
			Accessoire primaryAccessoire = (Accessoire) primaryOption.getArticle();
			if (primaryOption.getInjectedPublicParam() != null) {
				MechanicPublicParam profileHight = primaryOption.getInjectedPublicParam().getParam("profile.h");
				if (profileHight != null && profileHight.getDefaultvalue() != null) {
					try {
						double hight = Double.valueOf(profileHight.getDefaultvalue());
						// The 1.0E-9 tolerance avoids marking the library dirty when the stored
						// height already equals the parsed value up to rounding noise.
						if (Math.abs(primaryAccessoire.getHight() - hight) > 1.0E-9) {
							primaryAccessoire.setHight(hight);
							libraryDirty = true;
						}
					} catch (NumberFormatException ex) {
						ex.printStackTrace();
					}
				}
			}
			
			// New copies are added to this same list, so a later secondary option with the same
			// depth finds and reuses the copy made earlier in this loop.
			List<Accessoire> secondaryAccessoires = primaryAccessoire.getSubAccessoires();
			for (Option secondaryOption : secondaryOptionGroup.getOptions()) {
				if (secondaryOption.getInjectedPublicParam() == null) continue;
				
				MechanicPublicParam profileDepth = secondaryOption.getInjectedPublicParam().getParam("profile.p");
				if (profileDepth != null && profileDepth.getDefaultvalue() != null) {
					try {
						double depth = Double.valueOf(profileDepth.getDefaultvalue());
						Accessoire secondaryAccessoire = getClosestAccessoireToDepth(secondaryAccessoires, depth);
						
						// A close match within 0.1 is reused: for depth 50, a sub-accessory at
						// 49.95 differs by 0.05 and is kept, while one at 49.8 differs by 0.2 and
						// a new copy is made.
						if (secondaryAccessoire == null || Math.abs(secondaryAccessoire.getDepth() - depth) >= 0.1) {
							// The copy starts from the primary accessory and then receives its own
							// name, code, model id and depth, so it does not share identity with
							// the primary one.
							secondaryAccessoire = (Accessoire) EcoreUtil.copy(primaryAccessoire);
							// For a primary named "X" and depth 50 the name becomes "X (P.50.0)",
							// since the double is appended with its decimal part.
							secondaryAccessoire.setName(primaryAccessoire.getName() + " (P." + depth + ")");
							secondaryAccessoire.setCode(primaryAccessoire.getCode() + " (P." + depth + ")");
							secondaryAccessoire.setParentFamily(primaryAccessoire.getParentFamily());
							secondaryAccessoire.setModelId(UUID.randomUUID());
							secondaryAccessoire.setDepth(depth);
							secondaryAccessoire.setParentAccessoire(primaryAccessoire);
							secondaryAccessoires.add(secondaryAccessoire);
							// Besides linking the copy to its primary accessory, it is also added
							// to the library-wide accessory group so that it is saved with the
							// library.
							ResourceManagers.getIntance().getAccessoireGroup().getAccessoires().add(secondaryAccessoire);
							libraryDirty = true;
						}
						
					} catch (NumberFormatException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		
		// The library is saved once, and only if some height changed or some sub-accessory was
		// created.
		if (libraryDirty) ResourceManagers.getIntance().saveLibraryResource();
	}
	
	/**
	 * Returns the accessory whose depth is nearest to the target, ignoring depths of zero or less;
	 * it returns null when the list is empty or no depth is positive.
	 */
	public Accessoire getClosestAccessoireToDepth(List<Accessoire> secondaryAccessoires, double depth) {
		Accessoire closestAccessoire = null;
		double closestDepth = 0;
		
		for (Accessoire access : secondaryAccessoires) {
			if (access.getDepth() <= 0) continue;
			
			if (closestAccessoire == null) {
				closestAccessoire = access;
				closestDepth = access.getDepth();
			} else if (Math.abs(access.getDepth() - depth) < Math.abs(closestDepth - depth)) {
				closestAccessoire = access;
				closestDepth = access.getDepth();
			}
		}
		
		return closestAccessoire;
	}
}
