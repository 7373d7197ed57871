/*
 * Keeps the workbench's model service, part service and application in one static instance, so
 * code outside e4 injection can reach them. Until setServiceProvider is called, getServiceProvider
 * returns null, so callers depend on the setup order.
 */
package zaldalix.eclipse.service;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * Holds the e4 services of the window (given by GdxPart) for the code that e4 does not inject.
 */
public class EclipseServiceProvider {
	/**
	 * Static and unsynchronized; the last value set is the one every caller sees.
	 */
	private static EclipseServiceProvider serviceProvider;

	private final EModelService modelService;
	private final EPartService partService;
	private final MApplication application;

	public EclipseServiceProvider(EModelService modelService, EPartService partService, MApplication application) {
		this.modelService = modelService;
		this.partService = partService;
		this.application = application;
	}

	public static EclipseServiceProvider getServiceProvider() {
		return serviceProvider;
	}

	public static void setServiceProvider(EclipseServiceProvider serviceProvider) {
		EclipseServiceProvider.serviceProvider = serviceProvider;
	}

	public EModelService getModelService() {
		return modelService;
	}

	public EPartService getPartService() {
		return partService;
	}

	public MApplication getApplication() {
		return application;
	}
}
