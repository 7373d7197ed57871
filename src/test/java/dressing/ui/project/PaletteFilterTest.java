/*
 * Loads the shipped library from a copy of the workspace and builds PaletteComposite in a plain
 * shell. The test drives the palette's filter buttons by sending selection events and runs the
 * display's event loop in between. The first test ticks RIGHT, clears the filters and ticks RIGHT
 * again, then expects the filter toggle to count one active filter. The second records event
 * broker subscriptions through a proxy and expects none to remain after the palette is disposed
 * and its shell is resized.
 */
package dressing.ui.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.gardaria.zaldalix.workers.IWorkerDispatcher;

import dressing.config.persistence.ResourceManagers;
import dressing.ui.palette.DesignPreviewGenerator;
import dressing.ui.palette.PaletteComposite;
import dressing.ui.palette.PaletteProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The palette's attribute filters (door type, opening, handle, gola) of the shipped library's types, and what the
 * palette stops listening to when it is disposed.
 */
class PaletteFilterTest {

	/**
	 * Depth-first search for a Button with exactly the given text; returns null if there is none.
	 */
	private static Button button(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			Button found = child instanceof Button b && text.equals(b.getText()) ? b
					: child instanceof Composite c ? button(c, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** a service that does nothing */
	@SuppressWarnings("unchecked")
	private static <T> T idle(Class<T> type) {
		// The proxy returns false from methods that return boolean and null from all others.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
	}

	@BeforeAll
	static void library() throws Exception {
		// The workspace copy has to be in place before initLibrary loads the library from it.
		NewProjectTest.useWorkspaceCopy();
		ResourceManagers.getIntance().initLibrary();
		// The preview generator's dispatcher is replaced by one that does nothing, so no preview
		// work is scheduled.
		NewProjectTest.set(DesignPreviewGenerator.getInstance(), "workerDispatcher", idle(IWorkerDispatcher.class));
	}

	@Test
	void anAttributeTickedAgainAfterTheFiltersAreClearedIsCounted() {
		Shell shell = new Shell(Display.getDefault());
		try {
			new PaletteComposite(shell, SWT.NONE, idle(IEventBroker.class), null, PaletteProvider.getInstance());
			// the palette shows its items once the display runs
			while (shell.getDisplay().readAndDispatch())
				;
			// The filter buttons are looked up in the first child shell of the test shell, not in
			// the palette itself.
			Button right = button(shell.getShells()[0], "RIGHT");
			// The buttons are pressed in the order RIGHT, Effacer les filtres, RIGHT. Each one is
			// selected only if it is RIGHT before its selection event is sent, so RIGHT ends up
			// ticked after the clear.
			for (Button button : new Button[] { right, button(shell.getShells()[0], "Effacer les filtres"), right }) {
				button.setSelection(button == right);
				button.notifyListeners(SWT.Selection, new Event());
			}
			// The count in the label is 1, so the second tick of RIGHT was counted after the
			// clear.
			assertNotNull(button(shell, "Filtres (1)▾"));
		} finally {
			shell.dispose();
		}
	}

	@Test
	void aDisposedPaletteNoLongerListensToItsShellNorToTheModel() {
		List<Object> handlers = new ArrayList<>();
		IEventBroker broker = (IEventBroker) Proxy.newProxyInstance(IEventBroker.class.getClassLoader(),
				new Class<?>[] { IEventBroker.class }, (proxy, method, args) -> switch (method.getName()) {
				// The handler is the last argument of subscribe, so it is recorded from there.
				case "subscribe" -> handlers.add(args[args.length - 1]);
				// unsubscribe receives the handler as its first argument and removes it from the
				// list.
				case "unsubscribe" -> handlers.remove(args[0]);
				default -> method.getReturnType() == boolean.class ? false : null;
				});
		Shell shell = new Shell(Display.getDefault());
		try {
			new PaletteComposite(shell, SWT.NONE, broker, null, PaletteProvider.getInstance()).dispose();
			// Resizing the shell after the palette is disposed fires shell events, which a
			// listener the palette left on its parent would still receive.
			shell.setSize(500, 400);
			while (shell.getDisplay().readAndDispatch())
				;
			// Every handler subscribed during construction was unsubscribed by dispose.
			assertEquals(List.of(), handlers);
		} finally {
			shell.dispose();
		}
	}
}
