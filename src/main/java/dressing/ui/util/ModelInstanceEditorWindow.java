/*
 * Edits the real-world size and position of one WorldObject in a dialog. bind() copies the
 * object's dimension into the shared tmpSize vector, which the ScaleComponent edits. It also fills
 * three spinners with the position in millimetres, with Y measured from the object's bottom rather
 * than its centre. terminer() reverses these conversions, writes position and dimension back,
 * flags the object for refresh and delivers an OBJECT_CHANGED event.
 */
package dressing.ui.util;

import com.badlogic.gdx.math.Vector3;
import com.gardaria.zaldalix.ui.components.ScaleComponent;

import dressing.events.Event;
import dressing.events.EventDriver;

import melrorio.object3d.WorldObject;
import melrorio.scenes.SceneEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class ModelInstanceEditorWindow extends EditorWindow {

	/**
	 * Working copy of the dimension, handed to the ScaleComponent so both edit the same vector;
	 * the object only receives it in terminer.
	 */
	private Vector3 tmpSize = new Vector3();
	private WorldObject worldObject;
	Composite parentComposite;
	private Composite clientArea;
	private ScaleComponent scaleComponent;
	private Spinner spinnerX;
	private Spinner spinnerY;
	private Spinner spinnerZ;

	public ModelInstanceEditorWindow(Shell parentShell, WorldObject worldObject, int update) {
		super(parentShell,update);
		setTitle("Editeur Model 3D");
		// getName is called on worldObject just below, so it must be non-null here.
		this.worldObject = worldObject;
		if(worldObject.getName()!=null)
			setTitle("Editeur Model 3D : "+ worldObject.getName() );
	}

	@Override
	protected Composite createClientArea(Composite parent) {

		this.parentComposite = parent;

		this.clientArea = new Composite(parent, SWT.BORDER);
		clientArea.setLayout(new GridLayout(2, true));
		clientArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Group grpDimension = new Group(clientArea, SWT.SHADOW_ETCHED_IN);
		grpDimension.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpDimension.setBounds(0, 0, 150, 100);
		grpDimension.setText("Dimensions");
		grpDimension.setLayout(new GridLayout(1, false));

		scaleComponent = new ScaleComponent(grpDimension, tmpSize);
		scaleComponent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Group grpPosition = new Group(clientArea, SWT.SHADOW_ETCHED_IN);
		grpPosition.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpPosition.setText("Position");
		grpPosition.setLayout(new GridLayout(2, false));

		Label lblX = new Label(grpPosition, SWT.NONE);
		lblX.setText("X");
		spinnerX = new Spinner(grpPosition, SWT.BORDER);
		// The range of -10000 to 10000 is in millimetres, so each axis spans 10 units either side
		// of the origin once divided by 1000.
		spinnerX.setMaximum(10000);
		spinnerX.setMinimum(-10000);
		spinnerX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblY = new Label(grpPosition, SWT.NONE);
		lblY.setText("Y");
		spinnerY = new Spinner(grpPosition, SWT.BORDER);
		spinnerY.setMaximum(10000);
		spinnerY.setMinimum(-10000);
		spinnerY.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblZ = new Label(grpPosition, SWT.NONE);
		lblZ.setText("Z");
		spinnerZ = new Spinner(grpPosition, SWT.BORDER);
		spinnerZ.setMaximum(10000);
		spinnerZ.setMinimum(-10000);
		spinnerZ.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// bind fills the widgets created above, so it has to come after all of them.
		if(worldObject!=null)
			bind();

		parent.requestLayout();

		return clientArea;

	}

	@Override
	public boolean check() {
		return true;
	}

	@Override
	protected void cancel() {
	}

	@Override
	protected Point getInitialSize() {
		return new Point(500, 400);
	}

	@Override
	protected boolean isMaximized() {
		return false;
	}


	public WorldObject getWorldObject() {
		return worldObject;
	}

	/**
	 * Rebinds the widgets to the new object, so this must only be called after createClientArea
	 * has built them.
	 */
	public void setWorldObject(WorldObject worldObject) {
		this.worldObject = worldObject;
		bind();
	}

	private void bind() {
		tmpSize.set(worldObject.getRealWorldDimension().xyz());
		scaleComponent.bind();
		Vector3 position = worldObject.getRealWorldPosition().cpy();
		// Scaled by 1000 to millimetres for the spinners; a position of 1.2 shows as 1200.
		position.scl(1_000);
		spinnerX.setSelection(Math.round(position.x));
		// y is shown from the bottom of the object, in millimetres
		float y = position.y - tmpSize.y*500f;
		// With a centre at 1.2 and a height of 0.8, y is 1200 - 400 = 800, half the height in
		// millimetres below the centre.
		spinnerY.setSelection(Math.round(y));
		spinnerZ.setSelection(Math.round(position.z));
	}

	@Override
	public boolean terminer() {

		if(!super.terminer())
			return false;

		scaleComponent.apply();
		// Scaled by 0.001 to match the position below, which is converted from spinner millimetres
		// the same way.
		tmpSize.scl(0.001f);

		Vector3 newPosition = new Vector3(spinnerX.getSelection(),spinnerY.getSelection(),spinnerZ.getSelection()).scl(0.001f);

		//y are displayed from the bottom
		newPosition.y += tmpSize.y / 2f;

		// Continuing the example, spinner Y 800 with a height of 0.8 gives 0.8 + 0.4 = 1.2, back
		// at the centre.
		worldObject.setRealWorldPosition(newPosition);
		worldObject.setRealWorldDimension(tmpSize);

		// Position and dimension are written before the refresh flag and the event, so
		// OBJECT_CHANGED listeners see the new state.
		worldObject.setRequireRefrech(true);
		EventDriver.getDriver().deliverEvent(new Event(SceneEvent.OBJECT_CHANGED.name(), worldObject));
		finish();
		return true;
	}

}
