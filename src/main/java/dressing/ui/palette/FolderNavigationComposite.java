/*
 * Shows the chain of palette groups from the root down to the current one as flat buttons
 * separated by ">" labels, rebuilt on each setCurrentGroup() call. Clicking an ancestor's button
 * passes that group to the registered listeners. The bar does not change its own state on a click;
 * a new path appears only when setCurrentGroup() is called.
 */
package dressing.ui.palette;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Fil d'Ariane de la palette : un bouton par dossier parent du dossier affiche.
 */
public class FolderNavigationComposite extends Composite {

	private final List<Consumer<PaletteGroup>> listeners = new ArrayList<>();
	private PaletteGroup currentGroup;

	public FolderNavigationComposite(Composite parent, int style, PaletteGroup group) {
		super(parent, style);
		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		layout.wrap = true;
		layout.center = true;
		layout.marginTop = layout.marginBottom = 0;
		layout.spacing = 2;
		setLayout(layout);
		setCurrentGroup(group);
	}

	public void addPaletteGroupSelectionListener(Consumer<PaletteGroup> listener) {
		listeners.add(listener);
	}

	public PaletteGroup getCurrentGroup() {
		return currentGroup;
	}

	public void setCurrentGroup(PaletteGroup group) {
		currentGroup = group;
		for (Control c : getChildren())
			c.dispose();
		LinkedList<PaletteGroup> path = new LinkedList<>();
		// Walks up the parent links and prepends each group, so the root comes first: for current
		// group B under A, the bar reads root > A > B.
		for (PaletteGroup g = group; g != null; g = g.getParent())
			path.addFirst(g);
		for (PaletteGroup g : path) {
			if (g != path.getFirst())
				new Label(this, SWT.NONE).setText(">");
			Button btn = new Button(this, SWT.FLAT);
			btn.setText(g.getName() == null ? "" : g.getName());
			// The current group's button is disabled, so only ancestors can be clicked.
			btn.setEnabled(g != group);
			btn.addListener(SWT.Selection, e -> {
				// Iterates over a copy so that a listener can register other listeners during
				// notification without a ConcurrentModificationException.
				for (Consumer<PaletteGroup> l : new ArrayList<>(listeners))
					l.accept(g);
			});
		}
		layout(true);
		// Laying out the parent lets a longer or shorter path change the bar's height when it
		// wraps.
		if (getParent() != null)
			getParent().layout(true);
	}

	@Override
	public void dispose() {
		listeners.clear();
		super.dispose();
	}
}
