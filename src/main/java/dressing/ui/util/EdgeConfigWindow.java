/*
 * Shows the side and wall values as whole millimetres and, on OK, converts them back to metres and
 * applies them in order: side length, wall height and thickness, the shape's derived properties,
 * then an OBJECT_CHANGED event. The side list or compound shape may be handed over before open(),
 * and setEdges takes precedence over setCompoundShape.
 */
package dressing.ui.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

import com.badlogic.gdx.math.Vector2;

import dressing.events.Event;
import dressing.events.EventDriver;
import dressing.mathutils.Edge;
import geometry.CompoundShape;
import melrorio.object3d.Wall;
import melrorio.scenes.SceneEvent;

/**
 * Sets the length of one side of a drawn shape (in mm; the shape is in metres). The end of the side
 * moves along it and the sides that follow move with it, so they keep their lengths and directions;
 * for a wall, its height and thickness are set too.
 */
public class EdgeConfigWindow extends Dialog {

	private Edge edge;
	private final Wall wall;
	/**
	 * Sides searched for those after this one; when null the compound shape's sides are used, and
	 * failing both only this side's end moves.
	 */
	private List<Edge> edges;
	private CompoundShape compoundShape;
	private Spinner spnLength;
	private Spinner spnHeight;
	private Spinner spnThickness;

	public EdgeConfigWindow(Shell parentShell, Edge edge, Wall wall) {
		super(parentShell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setBlockOnOpen(true);
		this.edge = edge;
		this.wall = wall;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(wall != null ? "Mur" : "Côté");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		spnLength = spinner(area, "Longueur (mm)", edge.getLength());
		if (wall != null) {
			spnHeight = spinner(area, "Hauteur (mm)", wall.getHeight());
			spnThickness = spinner(area, "Epaisseur (mm)", wall.getThickness());
		}
		return area;
	}

	/**
	 * Rounds metres to millimetres, e.g. 2.3456 m shows 2346; the range 1 to 100000 keeps a value
	 * above zero and at most 100 m.
	 */
	private static Spinner spinner(Composite parent, String label, float metres) {
		new Label(parent, SWT.NONE).setText(label);
		Spinner spinner = new Spinner(parent, SWT.BORDER);
		spinner.setMinimum(1);
		spinner.setMaximum(100000);
		spinner.setSelection(Math.round(metres * 1000));
		spinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return spinner;
	}

	@Override
	protected void okPressed() {
		setLength(spnLength.getSelection() / 1000f);
		if (wall != null) {
			wall.setHeight(spnHeight.getSelection() / 1000f);
			wall.setThickness(spnThickness.getSelection() / 1000f);
		}
		// Runs after the vertices moved, so the derived properties follow the new geometry.
		if (compoundShape != null) {
			compoundShape.calculateProperties();
		}
		if (wall != null) {
			wall.setRequireRefrech(true);
			EventDriver.getDriver().deliverEvent(new Event(SceneEvent.OBJECT_CHANGED.name(), wall));
		}
		super.okPressed();
	}

	/** Moves the end of the side, and the vertices of the sides after it, along the side. */
	private void setLength(float length) {
		float current = edge.getLength();
		// A zero-length side gives no direction to move along, and an unchanged length needs no
		// move.
		if (current <= 0 || Math.abs(current - length) < 1e-6f) {
			return;
		}
		// Signed offset along the side: going from 2.0 m to 2.5 m moves the end 0.5 m forward,
		// while shortening pulls it back.
		Vector2 delta = edge.getDirector().nor().scl(length - current);
		List<Edge> all = edges != null ? edges
				: compoundShape != null ? compoundShape.getEdges() : Collections.singletonList(edge);
		int index = all.indexOf(edge);
		// Vertices are tracked by identity, so a vertex object shared by two sides shifts only
		// once.
		Set<Vector2> moved = Collections.newSetFromMap(new IdentityHashMap<>());
		List<Vector2> toMove = new ArrayList<>();
		toMove.add(edge.getV1());
		// The outline's first vertex stays put even when the last side ends on it; if the side is
		// not in the list, index is -1 and only its own end moves.
		Vector2 start = all.isEmpty() ? null : all.get(0).getV0();
		for (int i = index + 1; index >= 0 && i < all.size(); i++) {
			Vector2 v = all.get(i).getV1();
			if (v != start) {
				toMove.add(v);
			}
		}
		for (Vector2 v : toMove) {
			if (moved.add(v)) {
				v.add(delta);
			}
		}
	}

	public void setEdge(Edge edge) {
		this.edge = edge;
	}

	public void setEdges(List<Edge> edges) {
		this.edges = edges;
	}

	public void setCompoundShape(CompoundShape compoundShape) {
		this.compoundShape = compoundShape;
	}
}
