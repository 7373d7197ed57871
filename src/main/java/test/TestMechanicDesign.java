/*
 * A dialog that moves design classes, families and design options between the included and
 * excluded lists of a paramManagerModel, then places each included option into the current
 * kitchen. createClientArea builds three expandable sections, each with an included list, an
 * excluded list and two arrow buttons. Each button passes the selection to the model and calls
 * update(), which reloads all six viewers from the model. terminer() runs
 * addSelectedDesignsToKitchen() and then closes the window, laying the created objects out in rows
 * across the kitchen's scene.
 */
package test;

import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.config.WorkspaceConfiguration;
import dressing.model.DesignObject3D;
import dressing.model.Kitchen;
import dressing.model.MechanicDesignCreator;
import dressing.model.MechanicDesignMaterialsHelper;
import dressing.ui.emf.MechanicdesignLibrary.ModelEMFContentProvider;
import dressing.ui.emf.MechanicdesignLibrary.ModelEMFLabelProvider;
import dressing.ui.palette.MechanicDesignFactory;
import dressing.ui.util.EditorWindow;
import dressing.ui.util.paramManagerModel;

import melrorio.object3d.WorldObject;
import melrorio.object3d.WorldObjectFactory;
import melrorio.scenes.Scene;

import java.io.File;
import java.util.Date;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

import param.DesignClasse;
import param.MechanicDesign;
import param.MechanicDesignGroup;
import param.Option;
import param.impl.MechanicPrivateParamImpl;
import param.impl.MechanicPublicParamImpl;
import param.impl.ParamFactoryImpl;

public class TestMechanicDesign extends EditorWindow{
	public Shell shell;
	/**
	 * Holds the contents of all six lists. The viewers only display its collections, and update()
	 * refills them after every change.
	 */
	paramManagerModel model=new paramManagerModel(false);
	private ListViewer lV_includedClasses;
	private Button removeClassButton;
	private ListViewer lv_ExcludedClasses;
	private Button addClassButton;
	private ListViewer lv_IncludedFamilies;
	private Button removefamilyButton;
	private ListViewer lv_ExcludedFamilies;
	private Button addfamilyButton;
	private ListViewer lv_IncludedDesigns;
	private Button removeDesignButton;
	private Button addDesignButton;
	private ListViewer lv_ExcludedDesigns;
	private List includedClasses;
	private List excludedClasses;
	private List includedFamilies;
	private List excludedFamilies;
	private List includedDesigns;
	private List excludedDesigns;
	private MechanicPrivateParamImpl privateParam = (MechanicPrivateParamImpl) ParamFactoryImpl.eINSTANCE
			.createMechanicPrivateParam();
	private MechanicPublicParamImpl publicParam = (MechanicPublicParamImpl) ParamFactoryImpl.eINSTANCE
			.createMechanicPublicParam();
	/**
	 * Injected in the constructor by OSGIUtilities, using the field name passed as a string;
	 * addSelectedDesignsToKitchen relies on it being set.
	 */
	private IProjectService projectService;
	public TestMechanicDesign(Shell parentShell) {
		super(parentShell,3);
		setTitle("Ajouter des élément de test");
		OSGIUtilities.getInstance().injetcService(this,"projectService");
	}
	
	@Override
	protected Composite createClientArea(Composite parent) {
		// Outer composite with a size hint. The expand bar inside it holds three sections in this
		// order: classes, families, designs.
		Composite composite_1 = new Composite(parent, SWT.FILL);
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_composite_1.widthHint = 685;
		gd_composite_1.heightHint = 410;
		composite_1.setLayoutData(gd_composite_1);
		composite_1.setLayout(new GridLayout(1, false));
		
		ExpandBar expandBar = new ExpandBar(composite_1, SWT.NONE);
		GridData gd_expandBar = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_expandBar.heightHint = 308;
		expandBar.setLayoutData(gd_expandBar);
		
		ExpandItem xpndtmClass = new ExpandItem(expandBar, SWT.NONE);
		xpndtmClass.setText("Class");
		
		// Only the class section sits in a ScrolledComposite. Its minimum size is computed once
		// the content is complete, so scrollbars appear when the 100-pixel item is smaller than
		// the content.
		ScrolledComposite scrolledComposite = new ScrolledComposite(expandBar, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		xpndtmClass.setControl(scrolledComposite);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		xpndtmClass.setHeight(100);
			
			Composite composite_3 = new Composite(scrolledComposite, SWT.NONE);
			// Three columns: the included list, a middle column with the remove and add buttons,
			// and the excluded list. Both lists span two rows, so the two buttons stack in rows
			// one and two of the middle column.
			composite_3.setLayout(new GridLayout(3, false));
			
			lV_includedClasses = new ListViewer(composite_3, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
			includedClasses = lV_includedClasses.getList();
			includedClasses.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
			lV_includedClasses.setLabelProvider(ModelEMFLabelProvider.getInstance());
			lV_includedClasses.setContentProvider(ArrayContentProvider.getInstance());
			
			 removeClassButton = new Button(composite_3, SWT.NONE);
			removeClassButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					IStructuredSelection selection = (IStructuredSelection) lV_includedClasses.getStructuredSelection();
					// An empty selection does nothing. Only the type of the first selected element
					// is checked, and the whole selection is passed to the model.
					if (selection.size()>=1) {
						java.util.List select = selection.toList();
						if (select!=null && select.get(0) instanceof DesignClasse) {
							model.removeClasses(select);
							update();
						}
					}
				}
			});
			removeClassButton.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false, 1, 1));
			// The forward arrow moves items from the included list on the left to the excluded
			// list on the right. The add buttons use the backward arrow for the opposite move.
			removeClassButton.setImage(SWTResourceManager.getImage(WorkspaceConfiguration.ICONS + File.separator + "forward_nav.png"));
			
			lv_ExcludedClasses = new ListViewer(composite_3, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
			excludedClasses = lv_ExcludedClasses.getList();
			excludedClasses.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
			lv_ExcludedClasses.setLabelProvider(ModelEMFLabelProvider.getInstance());
			lv_ExcludedClasses.setContentProvider(ArrayContentProvider.getInstance());			
			addClassButton = new Button(composite_3, SWT.NONE);
			addClassButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					IStructuredSelection selection = (IStructuredSelection) lv_ExcludedClasses.getStructuredSelection();
					if (selection.size()>=1) {
						java.util.List select = selection.toList();
						if (select!=null && select.get(0) instanceof DesignClasse) {
							model.addClasses(select);
							update();
						}
					}
				}
			});
			addClassButton.setImage(SWTResourceManager.getImage(WorkspaceConfiguration.ICONS + File.separator + "backward_nav.png"));
			addClassButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		scrolledComposite.setContent(composite_3);
		// Must run after composite_3 is fully populated, otherwise the computed minimum size
		// leaves out its lists and buttons.
		scrolledComposite.setMinSize(composite_3.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		ExpandItem xpndtmFamille = new ExpandItem(expandBar, SWT.NONE);
		xpndtmFamille.setText("family");
		
			Composite composite_3_1 = new Composite(expandBar, SWT.NONE);
			xpndtmFamille.setControl(composite_3_1);
			// The family and design sections sit directly in the expand bar with no scroller.
			// Their item heights are 200 and 500.
			xpndtmFamille.setHeight(200);
			composite_3_1.setLayout(new GridLayout(3, false));
			
			lv_IncludedFamilies = new ListViewer(composite_3_1, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
			includedFamilies = lv_IncludedFamilies.getList();
			GridData gd_includedFamilies = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
			gd_includedFamilies.heightHint = 54;
			includedFamilies.setLayoutData(gd_includedFamilies);
			lv_IncludedFamilies.setLabelProvider(ModelEMFLabelProvider.getInstance());
			lv_IncludedFamilies.setContentProvider(ArrayContentProvider.getInstance());
			
			 removefamilyButton = new Button(composite_3_1, SWT.NONE);
			 removefamilyButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					IStructuredSelection selection = (IStructuredSelection) lv_IncludedFamilies.getStructuredSelection();
					if (selection.size()>=1) {
						java.util.List select = selection.toList();
						if (select!=null && select.get(0) instanceof MechanicDesignGroup) {
							model.removeFamilies(select);
							update();
						}
					}
				}
			});
			removefamilyButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
			removefamilyButton.setImage(SWTResourceManager.getImage(WorkspaceConfiguration.ICONS + File.separator + "forward_nav.png"));
			
			lv_ExcludedFamilies = new ListViewer(composite_3_1, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
			excludedFamilies = lv_ExcludedFamilies.getList();
			GridData gd_excludedFamilies = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
			gd_excludedFamilies.heightHint = 54;
			excludedFamilies.setLayoutData(gd_excludedFamilies);
			lv_ExcludedFamilies.setLabelProvider(ModelEMFLabelProvider.getInstance());
			lv_ExcludedFamilies.setContentProvider(ArrayContentProvider.getInstance());
			
			 addfamilyButton = new Button(composite_3_1, SWT.NONE);
			 addfamilyButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					IStructuredSelection selection = (IStructuredSelection) lv_ExcludedFamilies.getStructuredSelection();
					if (selection.size()>=1) {
						java.util.List select = selection.toList();
						if (select!=null && select.get(0) instanceof MechanicDesignGroup) {
							model.addFamilies(select);
							update();
						}
					}
				}
			});
			addfamilyButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
			addfamilyButton.setImage(SWTResourceManager.getImage(WorkspaceConfiguration.ICONS + File.separator + "backward_nav.png"));
		
		ExpandItem xpndtmDesigns = new ExpandItem(expandBar, SWT.NONE);
		xpndtmDesigns.setText("designs");
			
			Composite composite_3_1_1 = new Composite(expandBar, SWT.NONE);
			xpndtmDesigns.setControl(composite_3_1_1);
			xpndtmDesigns.setHeight(500);
			composite_3_1_1.setLayout(new GridLayout(3, false));
			
			lv_IncludedDesigns = new ListViewer(composite_3_1_1, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
			includedDesigns = lv_IncludedDesigns.getList();
			includedDesigns.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
			lv_IncludedDesigns.setLabelProvider(ModelEMFLabelProvider.getInstance());
			// Unlike the class and family lists, both design lists use ModelEMFContentProvider
			// rather than ArrayContentProvider to turn the model's design options into list
			// elements.
			lv_IncludedDesigns.setContentProvider(ModelEMFContentProvider.getInstance());
			
			 removeDesignButton = new Button(composite_3_1_1, SWT.NONE);
			 removeDesignButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					IStructuredSelection selection = (IStructuredSelection) lv_IncludedDesigns.getStructuredSelection();
					if (selection.size()>=1) {
						java.util.List select = selection.toList();
						// A selection whose first element is a MechanicDesign goes to
						// removeDesigns, and one starting with an Option goes to
						// removeDesignsOptions. Any other first element is ignored.
						if (select!=null && select.get(0) instanceof MechanicDesign) {
							model.removeDesigns(select);
							update();
						}else if (select!=null && select.get(0) instanceof Option) {
							model.removeDesignsOptions(select);
							update();
						}
					}
				}
			});
			removeDesignButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
			removeDesignButton.setImage(SWTResourceManager.getImage(WorkspaceConfiguration.ICONS + File.separator + "forward_nav.png"));
			
			lv_ExcludedDesigns = new ListViewer(composite_3_1_1, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
			excludedDesigns = lv_ExcludedDesigns.getList();
			GridData gd_excludedDesigns = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
			gd_excludedDesigns.heightHint = 58;
			excludedDesigns.setLayoutData(gd_excludedDesigns);
			lv_ExcludedDesigns.setLabelProvider(ModelEMFLabelProvider.getInstance());
			lv_ExcludedDesigns.setContentProvider(ModelEMFContentProvider.getInstance());
			
			 addDesignButton = new Button(composite_3_1_1, SWT.NONE);
			 addDesignButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					IStructuredSelection selection = (IStructuredSelection) lv_ExcludedDesigns.getStructuredSelection();
					if (selection.size()>=1) {
						java.util.List select = selection.toList();
						// Same dispatch as the remove button, here to addDesigns or
						// addDesignsOptions.
						if (select!=null && select.get(0) instanceof MechanicDesign) {
							model.addDesigns(select);
							update();
						}else if (select!=null && select.get(0) instanceof Option) {
							model.addDesignsOptions(select);
							update();
						}
					}
				}
			});
			addDesignButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
			addDesignButton.setImage(SWTResourceManager.getImage(WorkspaceConfiguration.ICONS + File.separator + "backward_nav.png"));
		
		// The initial fill has to come after every viewer exists, because update() sets the input
		// on all six.
		update();
		return composite_1;
	}
	
	/**
	 * Replaces the input of every viewer instead of just one, because a move changes both the
	 * source list and the target list.
	 */
	public void update() {
		lV_includedClasses.setInput(model.getIncludedclasses());
		
		lv_IncludedFamilies.setInput(model.getIncludedfamily());
		
		lv_IncludedDesigns.setInput(model.getIncludeddesignOptions());
		
		lv_ExcludedClasses.setInput(model.getExcludedclasses());
		
		lv_ExcludedFamilies.setInput(model.getExcludedfamily());
		
		lv_ExcludedDesigns.setInput(model.getExcludeddesignOptions());
	}

	@Override
	public boolean terminer() {
		// Objects are added before finish() closes the window. Failures for single options are
		// caught inside the loop, so this still returns true.
		addSelectedDesignsToKitchen();
		finish();
		return true;
	}
	
	public void addSelectedDesignsToKitchen() {
		// start is the running length of the current row along z, and xtart is that row's x
		// coordinate. Each new row sits one unit further along x.
		float start=0, xtart=4;
		// Prints epoch milliseconds to stderr here and after each placed object, giving a timing
		// trace of the loop.
		System.err.println(new Date().getTime());
		for (Option option:model.getIncludeddesignOptions()) {
			// Each option has its own try, so a failure is printed and the loop goes on with the
			// next option.
			try {
				// The option is copied through MechanicDesignFactory and named after its label
				// before anything touches the kitchen.
				MechanicDesign design = MechanicDesignFactory.createCopy(option);
				design.setName(option.getLabel());
				Kitchen kitchen=null;
				// With no current kitchen, nothing is added for this option and the copy is
				// dropped.
				if(projectService.getCurrentKitchen().isPresent()) {
					kitchen = (Kitchen) projectService.getCurrentKitchen().get();
					// Materials are taken from the kitchen before constructObject, so the 3D
					// object is built from the updated design.
					MechanicDesignMaterialsHelper.updateMaterialFromKitchen(kitchen, design);
					DesignObject3D designObject = MechanicDesignCreator.getInstance().constructObject(design);
					kitchen.addElement(designObject);
					WorldObject object = WorldObjectFactory.getFactory().createObjectFromDefinition(designObject);
					// The offsets below lay each object's x dimension along z and its z dimension
					// along x.
					object.setRotation(-90);
					// z is shifted, not set, to the centre of the object's slot in the row.
					// Example: widths 2 then 3 give start 2 and a shift of 1, then start 5 and a
					// shift of 3.5, so the slots are 0 to 2 and 2 to 5.
					start=start+ object.getRealWorldDimension().x;
					object.getRealWorldPosition().z+=start-object.getRealWorldDimension().x/2;
					// x is set outright, so the object's z dimension is centred on the row's x
					// coordinate.
					object.getRealWorldPosition().x=( xtart-object.getRealWorldDimension().z/2);
					Scene scene = kitchen.getScene();
					scene.addActor(object, false);
					// wrap to a new row once the scene width is exceeded
					if (start>scene.getPreferences().getWORLD_WIDTH()) {
						// The object that crossed the width keeps its place. Only the next one
						// starts from 0 in the row one unit further along x.
						start=0;xtart=xtart+1f;
					}
					System.err.println(new Date().getTime());
					// The scene is updated after each object rather than once after the loop.
					scene.update();	
				}
				

				
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
		
	}
	

	
	@Override
	public boolean check() {
		return false;
	}

	@Override
	protected void cancel() {
	}

}
