/*
 * Scrolls the nearest enclosing ScrolledComposite when the mouse wheel turns over the grid or any
 * control inside it. The constructor finds that ancestor and registers the handler on the grid's
 * whole control tree as it stands at that moment; controls added later are not hooked.
 */
package dressing.ui.palette;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Fait defiler la zone de la palette quand la molette est utilisee au dessus d'une cellule :
 * les boutons des cellules gardent sinon l'evenement pour eux.
 */
public class ParentHandler implements Listener {

	private final ScrolledComposite scrolled;

	public ParentHandler(Composite grid) {
		Composite parent = grid;
		while (parent != null && !(parent instanceof ScrolledComposite))
			parent = parent.getParent();
		scrolled = (ScrolledComposite) parent;
		// With no scrolling ancestor, no listener is added, so handleEvent never sees a null
		// scrolled.
		if (scrolled != null)
			hook(grid);
	}

	private void hook(Control control) {
		control.addListener(SWT.MouseVerticalWheel, this);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				hook(child);
	}

	@Override
	public void handleEvent(Event event) {
		if (scrolled.isDisposed() || scrolled.getVerticalBar() == null)
			return;
		Point origin = scrolled.getOrigin();
		// One step is three scrollbar increments, or 30 pixels when the increment is not positive,
		// so an increment of 10 gives 30.
		int step = scrolled.getVerticalBar().getIncrement() * 3;
		if (step <= 0)
			step = 30;
		// Only the sign of the wheel count matters: a positive count moves up one step, a negative
		// one moves down, and the origin never goes below 0.
		int y = Math.max(0, origin.y - Integer.signum(event.count) * step);
		scrolled.setOrigin(origin.x, y);
		// Cancels default handling so that the control under the mouse does not also react to the
		// wheel.
		event.doit = false;
	}
}
