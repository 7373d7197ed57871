/*
 * Builds an accordion of settings panels for one kitchen element: one expandable item per facade
 * piece of its design object, plus a profile item when the element has a profile. Expanding an
 * item collapses the others and sizes the open one to its content, and facade panels report
 * changes so the open item is resized again. applySetting pushes every panel's edits into the
 * element and copies the edited profile back. It then rewrites the matching design parameters,
 * updates the design object and announces the change through the event driver.
 */
package dressing.ui.caisson;

import dressing.events.Event;
import dressing.events.EventDriver;
import dressing.model.DesignObject3D;
import dressing.model.ModelProvider;
import dressing.model.Piece2D;
import dressing.model.Space3DFree;

import melrorio.object3d.DoorHandle;
import melrorio.object3d.GolaProfile;
import melrorio.object3d.KitchenElement;
import melrorio.object3d.Profile;
import melrorio.scenes.SceneEvent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;

import param.MechanicPublicParam;
import param.TypeDef;
import param.TypeDefElement;

import utils.EmfUtils;

public class ListFacadesSettingCmp extends Composite {
	private KitchenElement element;
	private List<FacadeConfigComposite> facadeSettings;
	/**
	 * Stays null when the element has no profile; applySetting checks for that before writing a
	 * profile back to the element.
	 */
	private FacadeHandleConfigurer profileConfigurer;
	private ExpandBar expandBar;

	public ListFacadesSettingCmp(Composite parent, KitchenElement element) {
		super(parent, SWT.NONE);
		this.element = element;
		createControl();
	}
	
	private void createControl() {
		this.setLayout(new FillLayout());
		expandBar = new ExpandBar(this, SWT.V_SCROLL);
		
		expandBar.addExpandListener(new ExpandListener() {

			@Override
			public void itemExpanded(ExpandEvent e) {
				// collapse the other items and fit the expanded one to its content
				for(ExpandItem it : expandBar.getItems()) {
					if(it!=e.item) {
						it.setExpanded(false);
						it.setHeight(0);
					}
				}
				ExpandItem itemSelected = (ExpandItem) (Object)e.item;
				// -1 is SWT.DEFAULT for both width and height, so the item is given its control's
				// preferred height.
				itemSelected.setHeight(itemSelected.getControl().computeSize(-1, -1).y);
				
			}

			@Override
			public void itemCollapsed(ExpandEvent e) {
				ExpandItem itemSelected = (ExpandItem) (Object)e.item;
				itemSelected.setHeight(0);
			}
			
		});
		createFacadeTab(expandBar);
	}

	/**
	 * Compute the height of the expand bar based on the height of the opened item
	 */
	public void computeExpandBarHeight() {
		for(ExpandItem it : expandBar.getItems()) {
			if(it.getExpanded()) {
				it.setHeight(it.getControl().computeSize(-1, -1).y);	
			}
		}
		// layout(true, true) flushes cached sizes and lays out all descendants, so the new item
		// height is reflected in the whole panel.
		this.layout(true,true);
	}

	private void createFacadeTab(ExpandBar expandBar) {
		// Only pieces whose type reports isFacade get an item, in the order of the design object's
		// piece list; with none, only the profile item is shown, if there is one.
		List<Piece2D> facades = element.getDesignObject().getListPieces().stream().filter(piece -> piece.getPiecetype().isFacade()).toList();
		facadeSettings = new ArrayList<FacadeConfigComposite>();
		for(Piece2D facade: facades) {
			ExpandItem item = new ExpandItem(expandBar, SWT.NONE);
			item.setText(facade.getName());
			Composite composite = new Composite(expandBar, SWT.NONE);
			composite.setLayout(new GridLayout(1, false));
			FacadeConfigComposite facadeConfigComposite = new FacadeConfigComposite(composite, facade,element);
			facadeConfigComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			// adjust the size of the item to the size of the composite
			item.setControl(composite);
			item.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
			// update height of expandbar when composite changed
			facadeConfigComposite.registerPropertyChnageListener(e->{
				computeExpandBarHeight();
			});
			facadeSettings.add(facadeConfigComposite);
		}
		// profile section
		if(element.getProfile()!=null) {
			// this item is created only if the element has a profile
			ExpandItem item = new ExpandItem(expandBar, SWT.NONE);
			item.setText("Profilée");
			Composite composite = new Composite(expandBar, SWT.NONE);
			composite.setLayout(new GridLayout(1, false));
			profileConfigurer = new FacadeHandleConfigurer(composite, 
					element.getProfile());
			profileConfigurer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			item.setControl(composite);
			item.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		}
		
		this.layout(true,true);
	}
	
	/**
	 * Order matters here: facade panels update first, then the profile is replaced, and only then
	 * does updateEmf run, since it reads element.getProfile() to choose which parameters to set.
	 */
	public void applySetting() {
		for(FacadeConfigComposite setting:facadeSettings) {
			setting.update();
		}
		if(profileConfigurer!=null) {
			Profile profile = (Profile)profileConfigurer.getTmpDoorHandle().cpy();
			profile.setMaterial(profileConfigurer.getMtl());
			element.setProfile(profile);

		}
		// Any exception from the parameter update, the design update or event delivery is printed
		// and swallowed; a failure before deliverEvent means no OBJECT_CHANGED event is sent.
		try {
			updateEmf();
			((Space3DFree)element.getDesignObject()).update();
			this.element.setRequireRefrech(true);
			EventDriver.getDriver().deliverEvent(
					new Event(SceneEvent.OBJECT_CHANGED.name(),element));
			} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	/**
	 * With a profile, both cavity parameters are set to the typedef element named "true" when the
	 * profile is a GolaProfile and "false" otherwise, and the method returns without touching door
	 * direction.
	 */
	private void updateEmf() {
		// with a profile set the cavity params, otherwise set the door direction from the handle
		DesignObject3D  design = element.getDesignObject();
		if(element.getProfile()!=null) {
			String[] keys = new String[] {"sansPoignee_CavityLeft", "sansPoignee_CavityRight"};	
			boolean value = element.getProfile() instanceof GolaProfile;
				for(String s : keys) {
					MechanicPublicParam param;
					// Each key has its own try, so a failure on the left cavity still lets the
					// right one be set; a parameter the definition lacks is skipped.
					try {
						param = design.getMechanicDesignDefinition().getPublicParam(s);
						if(param != null) {
								TypeDefElement element = param.getTypedef().getElement(String.valueOf(value));
								param.setTypedefelement(element);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
			return ;
				
		}
		// Without a profile, the first PORTE_DIRECTION typedef of the model root's category
		// supplies the RIGHT and LEFT choices.
		List<TypeDef> directions = ModelProvider.getModelroot().getCategorie().getTypedef().stream().filter(type-> type.getKey().equals("PORTE_DIRECTION")).toList();
		TypeDefElement right =directions.get(0).getElement("RIGHT") ;
		TypeDefElement left = directions.get(0).getElement("LEFT");
		MechanicPublicParam paramPorteDirection=null;
		try {
			paramPorteDirection = EmfUtils.getElementPorteDirection(design);
			paramPorteDirection.getTypedefelement();
			//update direction
			for(DoorHandle dr : element.getDoorHandles().values()) {
				int[] position = dr.getRelativePosition();
				if(position[0]==-1) {
					paramPorteDirection.setTypedefelement(left);
					break;
				}
				paramPorteDirection.setTypedefelement(right);
				break;
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

}
