package dressing.ui.parts;

import dressing.ui.palette.PaletteComposite;
import dressing.ui.palette.PaletteProvider;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * La palette : les modeles des bibliotheques et des catalogues, que l'on glisse dans la vue.
 */
public class PalettePart {

	/** le bus d'evenements du programme, pour ceux qui ne sont pas injectes (ResourceManagers) */
	public static IEventBroker eventBroker;

	@Inject
	private ESelectionService selectionService;

	private PaletteComposite paletteComposite;

	@Inject
	public PalettePart() {
	}

	@PostConstruct
	public void createComposite(Composite parent, IEventBroker broker) {
		eventBroker = broker;
		parent.setLayout(new FillLayout());
		paletteComposite = new PaletteComposite(parent, SWT.NONE, broker, selectionService, PaletteProvider.getInstance());
	}

	@Focus
	public void setFocus() {
		if (paletteComposite != null && !paletteComposite.isDisposed())
			paletteComposite.setFocus();
	}

	@PreDestroy
	public void dispose() {
		PaletteProvider.getInstance().dispose();
	}
}
