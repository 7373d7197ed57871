/*
 * Dialog that applies one set of choices to several kitchen elements at once. createClientArea
 * builds three material combos and a facade combo, each starting on the unchanged marker, and
 * terminer reads them and passes the picks to apply. For each target, apply sets only the picked
 * materials, recomputes the design, sets facade visibility if asked, and then flags a refresh and
 * delivers OBJECT_CHANGED for each changed element. check refuses an empty target list.
 */
package dressing.ui.Control;

import dressing.config.persistence.ResourceManagers;
import dressing.events.EventDriver;
import dressing.model.Kitchen;
import dressing.ui.util.EditorWindow;

import melrorio.object3d.KitchenElement;
import melrorio.scenes.SceneEvent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import param.Material;
import param.MechanicDesign;

/**
 * Modifie ensemble les éléments de cuisine sélectionnés : matériaux du caisson, de la façade et du
 * fond, et visibilité des façades. Les éléments sont recalculés dans la scène.
 */
public class MultiObjectActionWidow extends EditorWindow {

	/**
	 * Marker put first in every combo and preselected; material maps it to null, and apply treats
	 * null or this string as leave as is.
	 */
	private static final String UNCHANGED = "(inchangé)";
	private static final String SHOW = "Afficher";
	private static final String HIDE = "Cacher";

	private final Kitchen kitchen;
	private List<KitchenElement> targets = new ArrayList<>();
	private Label lblCount;
	private ComboViewer cvPrincipal;
	private ComboViewer cvFacade;
	private ComboViewer cvSecond;
	private ComboViewer cvFacades;

	public MultiObjectActionWidow(Shell parentShell, Kitchen kitchen) {
		super(parentShell, 3);
		this.kitchen = kitchen;
	}

	public void setTargets(List<KitchenElement> targets) {
		// May be called before or after the client area exists; the count label is only updated
		// once it is created and not disposed.
		this.targets = targets;
		if (lblCount != null && !lblCount.isDisposed())
			lblCount.setText(targets.size() + " élément(s) sélectionné(s)");
	}

	@Override
	protected Composite createClientArea(Composite parent) {
		Composite root = new Composite(parent, SWT.NONE);
		root.setLayout(new GridLayout(2, false));
		root.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		lblCount = new Label(root, SWT.NONE);
		lblCount.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lblCount.setText(targets.size() + " élément(s) sélectionné(s)");

		List<Object> materials = new ArrayList<>();
		materials.add(UNCHANGED);
		// the kitchen's materials first
		for (Material m : new Material[] { kitchen.getPrimaryMaterial(), kitchen.getFaceMaterial(), kitchen.getBackMaterial() })
			if (m != null && !materials.contains(m))
				materials.add(m);
		// After the marker and the kitchen's own non-null materials, library materials not already
		// listed are appended, so each appears once.
		for (Material m : ResourceManagers.getIntance().getMaterials())
			if (!materials.contains(m))
				materials.add(m);
		// The same list backs all three material combos.
		cvPrincipal = combo(root, "Matériau caisson", materials);
		cvFacade = combo(root, "Matériau façade", materials);
		cvSecond = combo(root, "Matériau fond", materials);
		cvFacades = combo(root, "Façades", List.of(UNCHANGED, SHOW, HIDE));
		parent.requestLayout();
		return root;
	}

	private static ComboViewer combo(Composite parent, String label, List<?> input) {
		new Label(parent, SWT.NONE).setText(label);
		ComboViewer viewer = new ComboViewer(parent, SWT.READ_ONLY);
		viewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// Materials show their name; the string markers use the default text.
				return element instanceof Material ? ((Material) element).getName() : super.getText(element);
			}
		});
		viewer.setInput(input);
		// Each combo starts on the marker, so nothing changes unless the user picks a value.
		viewer.setSelection(new StructuredSelection(UNCHANGED));
		return viewer;
	}

	private static Material material(ComboViewer viewer) {
		Object sel = viewer.getStructuredSelection().getFirstElement();
		// Null for the marker string or an empty selection.
		return sel instanceof Material ? (Material) sel : null;
	}

	@Override
	public boolean check() {
		errorExist = false;
		errorMessage = "";
		// The only rule checked: at least one element must be targeted.
		if (targets.isEmpty()) {
			errorExist = true;
			errorMessage = "Aucun élément sélectionné";
		}
		return !errorExist;
	}

	@Override
	public boolean terminer() {
		// Nothing is applied when the base class refuses to finish.
		if (!super.terminer())
			return false;
		apply(material(cvPrincipal), material(cvFacade), material(cvSecond),
				(String) cvFacades.getStructuredSelection().getFirstElement());
		finish();
		return true;
	}

	private void apply(Material principal, Material facade, Material second, String facades) {
		for (KitchenElement element : targets) {
			MechanicDesign design = element.getMechanicDesign();
			boolean changed = false;
			// Materials are touched only when the element has a mechanic design and at least one
			// material was picked; a failing recompute is printed, and the element still counts as
			// changed.
			if (design != null && (principal != null || facade != null || second != null)) {
				if (principal != null)
					design.setPrincipalmaterial(principal);
				if (facade != null)
					design.setFacadeMaterial(facade);
				if (second != null)
					design.setSecondmaterial(second);
				try {
					element.getDesignObject().update(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				changed = true;
			}
			// Facade visibility does not depend on the design check above; the marker leaves it
			// alone.
			if (SHOW.equals(facades) || HIDE.equals(facades)) {
				element.getDesignObject().setFacadeVisible(SHOW.equals(facades));
				changed = true;
			}
			if (changed) {
				// Only elements actually modified are flagged and announced to listeners.
				element.setRequireRefrech(true);
				EventDriver.getDriver().deliverEvent(SceneEvent.OBJECT_CHANGED, element);
			}
		}
	}

	@Override
	protected void cancel() {
	}

	@Override
	protected Point getInitialSize() {
		return new Point(600, 320);
	}
}
