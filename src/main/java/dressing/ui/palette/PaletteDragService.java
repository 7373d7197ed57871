/*
 * Makes an SWT control a drag source for palette items: attach registers a listener that allows a
 * drag only while the project service reports a current kitchen, then publishes the item both
 * through the shared DnDHelper.transferedObject field and as a one-element array in the event. The
 * project service is fetched lazily through OSGi injection on first use.
 */
package dressing.ui.palette;

import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.ui.engine3d.DnDHelper;

import javax.inject.Inject;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Control;

public final class PaletteDragService {
	
	/**
	 * Service privatif
	 */
	private PaletteDragService() {}
	
	public static void attach(Control control, Object data) {
		
		int operations = DND.DROP_MOVE | DND.DROP_COPY;
		DragSource source = new DragSource(control, operations);
		// Only the palette item transfer type is offered, so drop targets must accept that type to
		// receive anything.
		source.setTransfer(new Transfer[]{PaletteItemTransferType.getInstance()});
		// to disable the default drag effect (a box shaped by the size of the transferred element)
		source.setDragSourceEffect(null);
		
		source.addDragListener(new DragSourceAdapter() {
			
			@Override
			public void dragStart(DragSourceEvent event) {
				// Il faut d'abord au minimum qu'un projet soit en marche
				event.doit = PaletteDragService.getProjectService().getCurrentKitchen().isPresent();

			}
			
			@Override
			public void dragSetData(DragSourceEvent event) {
				PaletteItem item = null;
				// When data is not a PaletteItem, item stays null and a one-element array holding
				// null is transferred.
				if (data instanceof PaletteItem)
				{
					item = (PaletteItem)data;
				}
				
				DnDHelper.transferedObject = item;
				PaletteItem[] pi = new PaletteItem[] {item};
				event.data = pi;
			}
		});
	}
	
	@Inject
	private static IProjectService projectService;
	
	public static IProjectService getProjectService() {
		// The field name is passed as a string to the injector, so it must match the static
		// field's name.
		if (projectService == null)
			OSGIUtilities.getInstance().injetcService(PaletteDragService.class, "projectService");
		return projectService;
	}
}
