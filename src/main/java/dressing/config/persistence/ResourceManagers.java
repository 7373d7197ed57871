/*
 * Loads, holds and saves the application's EMF configuration model: the Application root and its
 * AccessoireGroup, QuincaillerieGroup, AssemblyGroup, material, ChantGroup, Gestion, Preference
 * and Organisation parts, plus kitchen library files, catalogs and dynamic TypeDef files.
 * getIntance lazily creates one shared instance, whose constructor runs initLibrary. That method
 * calls transaction recovery, registers resource factories and load options on the editing
 * domain's resource set and on a second set for company and preference data, then calls
 * loadConfigResources. loadConfigResources loads each part in a fixed order, because every group
 * loader reads the Application first. Every save goes through TransactionPersistanceEmf and is
 * skipped unless it runs on an SWT UI thread, and folder watchers on the library directory prompt
 * the user to reload when a library file changes.
 */
package dressing.config.persistence;

import com.google.inject.Injector;

import dressing.config.WorkspaceConfiguration;
import dressing.io.FileSearch;
import dressing.model.ModelProvider;
import dressing.profiling.TimeProfiler;
import dressing.ui.parts.GdxPart;
import dressing.ui.parts.PalettePart;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.parsley.resource.ResourceLoader;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.frs.dressing.parameters.ui.UiInjectorProvider;

import param.AccessoireGroup;
import param.Application;
import param.ArticleFamilyGroup;
import param.AssemblyGroup;
import param.AssemblySystemGroup;
import param.CalculEnginePref;
import param.Catalog;
import param.ChantGroup;
import param.EngineStrategy;
import param.Gestion;
import param.Material;
import param.MaterialGroup;
import param.MaterialTypeGroup;
import param.ModelRoot;
import param.Organisation;
import param.ParamFactory;
import param.Preference;
import param.QuincaillerieGroup;
import param.TypeDef;
import param.Utilities;
import param.impl.ParamFactoryImpl;
import param.util.ParamResourceFactoryImpl;

public class ResourceManagers {

	/**
	 * Shared save options used by most saves. OPTION_SAVE_ONLY_IF_CHANGED with a memory buffer
	 * makes EMF compare the serialized bytes with the file and skip the write when they are equal.
	 * Dangling references are discarded instead of failing the save. The constructor fills the
	 * map, so it is empty until the first instance exists.
	 */
	public final static Map<Object, Object> saveOptions = new HashMap<Object, Object>();

	/**
	 * The editing domain's resource set, assigned in initLibrary. It holds the libraries,
	 * catalogs, application and most group resources, and saveLibraryResource saves it first.
	 */
	ResourceSet resSet = null;
	/**
	 * Library resources collected by loadLibraries and rebuilt on each call; initLibrary only
	 * proceeds while this list is empty.
	 */
	List<Resource> librariesresources = new ArrayList<Resource>();
	/**
	 * The main library resource at libraryUri; its first root becomes the current model root.
	 */
	Resource libraryresource = null;
	Resource appResource = null;

	/**
	 * Each of these holds the resource behind the matching group: either the group's own
	 * eResource, or the file loaded or created by its load method. The save methods write these
	 * resources.
	 */
	Resource configurationPreferenceResource = null;
	Resource companyResource = null;
	Resource accessoireResource = null;
	Resource quincailleriesResource = null;
	Resource articlesFamiliesResource = null;
	Resource assemblyGroupResource = null;
	Resource assemblySystemsGroupResource = null;
	Resource kitchenLibraryUtilitiesResource = null;
	Resource materialResource = null;
	Resource systemMaterialResource = null;
	Resource materialTypesResource = null;
	Resource chantsResource = null;

	private static ResourceManagers instance = null;
	/**
	 * Field initializers run in declaration order before the constructor body, so this URI and the
	 * injector-derived fields below are ready when the constructor calls initLibrary;
	 * editingDomain and resourceLoader need injector to be declared above them.
	 */
	private URI libraryUri = URI.createFileURI((WorkspaceConfiguration.getLibraryPath()));

	private Injector injector = UiInjectorProvider.getInjector();
	EditingDomain editingDomain = injector.getInstance(EditingDomain.class);
	ResourceLoader resourceLoader = injector.getInstance(ResourceLoader.class);

	/**
	 * Root of the main library, set by loadLibraries and gereParameters and mirrored on
	 * ModelProvider.
	 */
	private ModelRoot modelroot;
	/**
	 * The ModelRoot that is the first root of each library file; loadLibraries mirrors this list
	 * into the application's kitchen library list.
	 */
	private List<ModelRoot> modelroots = new ArrayList<ModelRoot>();

	/**
	 * Catalogs read from the catalogs folder; this class appends to it and never clears it.
	 */
	private List<Catalog> kitchenCatalogs = new ArrayList<Catalog>();

	private Application application;

	// TODO ces elements sont obligatoires a chargement des libraries , il faudra
	// realiser se controle
	private AccessoireGroup accessoireGroup = null;
	private QuincaillerieGroup quincailleriesGroup = null;
	private AssemblyGroup assemblyGroup = null;
	private AssemblySystemGroup assemblySystemGroup = null;
	private Utilities kitchenLibraryUtilities;
	private Preference preference;
	private Organisation company;
	/**
	 * materialgroup comes from the application or from the main library's ModelRoot, while
	 * systemMaterialgroup is read only from its own file and is never linked into the application.
	 */
	private MaterialGroup materialgroup;
	private MaterialGroup systemMaterialgroup;
	private MaterialTypeGroup materialTypes;
	private ChantGroup chants;
	private ArticleFamilyGroup artFamGroup;

	private Gestion gestion;
	private Resource gestionResource = null;

	/**
	 * Created in loadConfigResources from the loaded Application, before loadDynamicTypes
	 * registers each type on it.
	 */
	private DynamicTypeManager dynamicTypeManager;
	/**
	 * Dynamic TypeDefs keyed by trimmed key; loadDynamicTypes rebuilds it and getTypeByKey reads
	 * it.
	 */
	private final Map<String, TypeDef> typeCache = new HashMap<>();
	/**
	 * A second resource set with the same factories and load options as resSet. Company and
	 * preference files are loaded here, and saveLibraryResource saves it after resSet.
	 */
	private ResourceSet gestionResourceSet;
	/**
	 * Set once loadConfigResources completes, so initLibrary never runs its loading a second time.
	 */
	private boolean inited = false;

	/**
	 * One watch service per folder path string. The map is concurrent, so computeIfAbsent and
	 * removal during iteration can happen from different threads.
	 */
	private final Map<String, FolderWatchService> folderWatchers = new ConcurrentHashMap<>();

	/**
	 * The shared save options are written before initLibrary, because the loading path already
	 * saves the application and group files.
	 */
	public ResourceManagers() {
		TimeProfiler.getInstance().start("ResourceManagers initialisation");
		saveOptions.put(Resource.OPTION_SAVE_ONLY_IF_CHANGED, Resource.OPTION_SAVE_ONLY_IF_CHANGED_MEMORY_BUFFER);
		saveOptions.put(XMLResource.OPTION_PROCESS_DANGLING_HREF, XMLResource.OPTION_PROCESS_DANGLING_HREF_DISCARD);

		initLibrary();

		TimeProfiler.getInstance().stop("ResourceManagers initialisation");
	}

	/**
	 * return the intance of ResourceManagers
	 * 
	 * @return
	 */
	public static synchronized ResourceManagers getIntance() {
		// Synchronized, so concurrent first callers construct only one instance. The constructor
		// performs the whole initial load, so the first call is slow.
		if (instance == null) {
			instance = new ResourceManagers();
		}
		return instance;
	}

	/**
	 * Init library by load library ,ressourceSet. must be reinit after transaction
	 * recovering
	 * 
	 */

	public void initLibrary() {
		// Both conditions must hold. Once inited is true, later calls return without reloading,
		// even if the library list has been emptied.
		if ((librariesresources == null || librariesresources.isEmpty()) && !inited) {

			// lib recovering process
			boolean roceverfailure = false;
			// recoverIfNeeded is called on the data folder before any file is read, so the loads
			// below see whatever state it leaves. A failure is only logged and loading continues.
			try { // FIXME en cas de roceveryFile introuvable
				TransactionPersistanceEmf trxEmf = new TransactionPersistanceEmf(
						Paths.get(WorkspaceConfiguration.getDataPath()));
				trxEmf.recoverIfNeeded();
			} catch (Exception e) {
				e.printStackTrace();
				roceverfailure = true;
				System.out.println("Recovering last lib transaction failed, some changes may  be discared");
			}
			// After a failed recovery, deleteVerrous is tried with a fresh transaction object. Its
			// result, or any exception it throws, only decides whether a severe message is
			// printed.
			if (roceverfailure) {
				// attemtp to delete verroue even on failure
				boolean verrousdeletsucces = false;
				try {
					TransactionPersistanceEmf trxEmf = new TransactionPersistanceEmf(
							Paths.get(WorkspaceConfiguration.getDataPath()));
					verrousdeletsucces = trxEmf.deleteVerrous();
				} catch (Exception e) {
					e.printStackTrace();
					verrousdeletsucces = false;
				}
				if (!verrousdeletsucces) {
					System.out.println("SEVERE Failed to delete verrous after recover failure");
				}
			}

			// One ParamResourceFactoryImpl instance is registered for twelve extensions, so
			// library, catalog, configuration, preference and type files all go through the same
			// factory whatever their suffix.
			ParamResourceFactoryImpl resourcefactory = new ParamResourceFactoryImpl();
			Map<String, Object> extensionToFactoryMap = new HashMap();
			resSet = editingDomain.getResourceSet();
			Resource.Factory.Registry ResourceFactoryRegistry = resSet.getResourceFactoryRegistry();
			extensionToFactoryMap.put("xmi", resourcefactory);
			extensionToFactoryMap.put("library", resourcefactory);
			extensionToFactoryMap.put("xml", resourcefactory);
			extensionToFactoryMap.put("catalog", resourcefactory);
			extensionToFactoryMap.put("org", resourcefactory);
			extensionToFactoryMap.put("app", resourcefactory);
			extensionToFactoryMap.put("config", resourcefactory);
			extensionToFactoryMap.put("params", resourcefactory);
			extensionToFactoryMap.put("pref", resourcefactory);
			extensionToFactoryMap.put("sdress", resourcefactory);
			extensionToFactoryMap.put("data", resourcefactory);
			extensionToFactoryMap.put("type", resourcefactory);

			// The same map is copied below into gestionResourceSet, so both sets accept the same
			// extensions.
			ResourceFactoryRegistry.getExtensionToFactoryMap().putAll(extensionToFactoryMap);

			((ResourceSetImpl) editingDomain.getResourceSet()).setURIResourceMap(new HashMap<>());
			// options optimisation
			Map<?, ?> options = editingDomain.getResourceSet().getLoadOptions();
			((Map<Object, Object>) options).put(XMLResource.OPTION_DEFER_IDREF_RESOLUTION, Boolean.TRUE);
			((Map<Object, Object>) options).put(XMLResource.OPTION_RECORD_UNKNOWN_FEATURE, Boolean.TRUE);
			((Map<Object, Object>) options).put(XMLResource.OPTION_DEFER_ATTACHMENT, Boolean.TRUE);
			((Map<Object, Object>) options).put(XMLResource.OPTION_PROCESS_DANGLING_HREF,
					XMLResource.OPTION_PROCESS_DANGLING_HREF_DISCARD);

			// A separate ResourceSetImpl for company and preference data. It gets the factory map
			// and the load options set just above: deferred IDREF resolution and attachment,
			// recorded unknown features, and discarded dangling hrefs. The editing domain set also
			// gets a fresh URI-to-resource map, which speeds up getResource lookups by URI.
			gestionResourceSet = new ResourceSetImpl();
			gestionResourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap()
					.putAll(extensionToFactoryMap);
			// putAll copies the option entries as they are now; later changes to either map are
			// not shared.
			gestionResourceSet.getLoadOptions().putAll((Map<Object, Object>) options);

			// inited is set only after loading returns. If loadConfigResources throws, a later
			// initLibrary call retries only when no library resource has been collected yet.
			loadConfigResources();
			inited = true;
		}

	}

	/**
	 * The Application is loaded first because the DynamicTypeManager and every group loader read
	 * it. Company and preferences come after the group loaders, then libraries and catalogs last.
	 * So on this first pass the application's library list is filled from the still-empty
	 * modelroots list, and it is reconciled only when loadLibraries runs.
	 */
	public void loadConfigResources() {

		TimeProfiler.getInstance().start("load data");
		loadApplicationConfig();
		// The manager must exist before loadDynamicTypes, which registers each loaded type with
		// it; init runs after all types are registered.
		dynamicTypeManager = new DynamicTypeManager(getApplication());
		loadDynamicTypes();
		dynamicTypeManager.init();

		// use loaded app for prefence company parametres , ...
		loadAccessoireData();
		loadQuincailleriesData();
		loadarticlesFamiliesData();
		loadAssembliesData();
		loadAssemblySystemsData();
		loadKitchenLibraryUtilitiesData();
		loadGestionData();
		loadMaterialsData();
		loadMaterialTypesData();
		loadChantsData();
		loadSystemMaterialsData();

		loadCompanyConfig();
		// to load preference calcul engine
		loadAppPreference();

		// true marks the initial pass, so resources already in the set are not unloaded and read
		// again.
		loadLibraries(true);
		loadKitchenCatalogs();

		TimeProfiler.getInstance().stop("load data");
	}

	/**
	 * Scans the kitchen libraries folder for ".library" files and collects each file's resource
	 * and first-root ModelRoot. It then loads the main library at libraryUri as the current model
	 * root and reconciles the application's kitchen library list with the collected roots. With
	 * isInit false, resources already loaded are unloaded and read from disk again, so outside
	 * edits are picked up; a file whose reload fails is left out.
	 */
	public void loadLibraries(boolean isInit) {
		TimeProfiler.getInstance().start("load libraries");
		String[] files = FileSearch.getFiles(WorkspaceConfiguration.getKitchenLibrariesPath(), true,
				new String[] { ".library" }, false);
		// Both lists are cleared before the scan, so afterwards they hold only files present now.
		getLibrariesresources().clear();
		getModelroots().clear();
		for (String filename : files) {
			File file = new File(filename);
			// A local URI for the scanned file. The field libraryUri, used further down for the
			// main library, is a separate value.
			URI libraryUri = URI.createFileURI(file.getAbsolutePath());
			Resource library = resourceLoader.getResource(editingDomain, libraryUri).getResource();
			// Only resources that are already loaded are refreshed here; any other resource is
			// kept as the resource loader returned it.
			if (library.isLoaded() && !isInit) {
				library.unload();
				try {
					library.load(resSet.getLoadOptions());
				} catch (IOException e) {
					e.printStackTrace();
					library = null;
				}
			}
			if (library != null) {
				getLibrariesresources().add(library);
				// Only the first object of the tree is examined, so a ModelRoot must be the first
				// root of each library file. The resource still counts as a library when that
				// object is not a ModelRoot. next() is called without hasNext(), so each library
				// resource must have content.
				TreeIterator<EObject> tree = library.getAllContents();
				EObject em = tree.next();
				if (em instanceof ModelRoot) {
					ModelRoot mr = (ModelRoot) em;
					getModelroots().add(mr);
				}
			}

		}

		TimeProfiler.getInstance().start("load library");

		// The main library is read through the same resource loader and editing domain. Its root
		// is set both here and on ModelProvider, so code reading ModelProvider sees the same
		// object.
		libraryresource = resourceLoader.getResource(editingDomain, libraryUri).getResource();
		TreeIterator<EObject> tree = libraryresource.getAllContents();
		EObject em = tree.next();
		if (em instanceof ModelRoot) {
			ModelRoot mr = (ModelRoot) em;
			setModelroot(mr);
			ModelProvider.setModelroot(mr);
		}

		TimeProfiler.getInstance().stop("load library");

		// update app library
		List<ModelRoot> current = getApplication().getKitchenLibraries();
		// current is the application's live list, so the edits below change the Application model
		// in place. Example: current [A, B] and updated [B, C] give [B] after the removal and [B,
		// C] after the add, keeping the existing order and appending new roots.
		List<ModelRoot> updated = getModelroots();

		// Remove entries no longer present
		current.removeIf(item -> !updated.contains(item));

		// Add new entries
		updated.forEach(item -> {
			if (!current.contains(item)) {
				current.add(item);
			}
		});

		TimeProfiler.getInstance().stop("load libraries");
	}

	/**
	 * Ensures at most one reload prompt at a time. It is claimed before the prompt is queued and
	 * cleared when the prompt finishes.
	 */
	private final AtomicBoolean reloadDialogOpen = new AtomicBoolean(false);
	/**
	 * Guards the reload itself, so two confirmed prompts cannot start overlapping reloads.
	 */
	private final AtomicBoolean reloading = new AtomicBoolean(false);

	/**
	 * Pauses every folder watcher, reloads the libraries, and sends "update_DataModel" with the
	 * current model root when PalettePart.eventBroker is set. The watchers are resumed in finally,
	 * so this also happens when loading throws.
	 */
	private void reloadLibrariesSafely(boolean isInit) {
		pauseAllFolderWatchers();
		try {
			loadLibraries(isInit);
			if (PalettePart.eventBroker != null) {
				PalettePart.eventBroker.send("update_DataModel", ModelProvider.getModelroot());
			}

		} finally {
			resumeAllFolderWatchers();
		}
	}

	/**
	 * Does the initial load with isInit true, then registers a listener on the libraries folder.
	 * Only modification events are acted on; creation and deletion events are ignored.
	 */
	public void initLibraryWatching() {
		// Load once at startup
		reloadLibrariesSafely(true);

		watchFolder(WorkspaceConfiguration.getKitchenLibrariesPath(), new FolderChangeListener() {
			@Override
			public void fileCreated(Path file) {
			}

			@Override
			public void fileModified(Path file) {
				onLibraryFileChanged(file);
			}

			@Override
			public void fileDeleted(Path file) {
			}

			// Keeps only ".library" paths and claims the dialog flag atomically, so a burst of
			// events for the same save yields a single prompt.
			private void onLibraryFileChanged(Path file) {
				// Expected extension guard (avoid double-pop if you watch a whole folder)
				if (!file.toString().endsWith(".library"))
					return;

				// Only show the dialog if not already open
				if (!reloadDialogOpen.compareAndSet(false, true))
					return;

				// SWT dialogs must be opened on the UI thread, so the prompt is queued with
				// asyncExec on the default display.
				Display display = Display.getDefault();
				display.asyncExec(() -> {
					try {
						// GdxPart.parentShell is the dialog parent when it is set; otherwise a new
						// Shell on the default display is created.
						Shell shell = GdxPart.parentShell;

						if (shell == null) {
							shell = new Shell(display);
						}

						boolean reload = MessageDialog.openConfirm(shell, "Bibliothèque modifiée",
								"La bibliothèque a été modifiée par un autre programme.\n\n"
										+ "Voulez-vous la recharger maintenant ?");

						// The reload runs on the UI thread inside this callback, with a wait
						// cursor shown while it lasts, and is done with isInit false so loaded
						// libraries are read from disk again.
						if (reload && reloading.compareAndSet(false, true)) {
							shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
							reloadLibrariesSafely(false); // clear/replace existing data
							shell.setCursor(null);
						}
					} finally {
						// Both flags are cleared whether the user confirmed, declined or the
						// reload threw, so later file changes can prompt again.
						reloadDialogOpen.set(false);
						reloading.set(false);
					}
				});
			}
		});

	}

	/**
	 * Resolves every proxy in the main resource set, which loads referenced resources as needed,
	 * then saves the modified resources through saveLibraryResource.
	 */
	@Deprecated
	public void resolveDependency() {
		EcoreUtil.resolveAll(getResSet());
		saveLibraryResource();

	}

	/**
	 * Loads APP_CONFIG into resSet. The first Application root found has its kitchen library list
	 * replaced by the current modelroots; it then becomes the application and is saved. When the
	 * file is missing or empty, getDefaultApplication supplies one, which is placed in the
	 * resource and saved. Returns the found application, or null on the default path and when no
	 * root is an Application; callers use getApplication().
	 */
	public Application loadApplicationConfig() {

		File file = new File(WorkspaceConfiguration.APP_CONFIG);
		URI uri = URI.createFileURI(file.getAbsolutePath());
		// When the file is missing a fresh resource is requested, and loading it yields an empty
		// resource, which leads to the default branch below.
		appResource = loadResource(uri, !file.exists());
		if (appResource.getContents() != null && !appResource.getContents().isEmpty()) {
			Application app = null;
			for (Object obj : appResource.getContents()) {
				if (obj instanceof Application) {
					app = (Application) obj;
					// Update model library location to runtime location
					app.getKitchenLibraries().clear();
					app.getKitchenLibraries().addAll(getModelroots());

					setApplication(app);
					saveApplication();
					return (Application) obj;
				}
			}

		} else {

			// The lines below need a non-null result. getDefaultApplication returns null only when
			// its template's first root is not an Application.
			Application app = getDefaultApplication();

			appResource.getContents().clear();
			appResource.getContents().add(app);

			// Update model library location to runtime location
			app.getKitchenLibraries().addAll(getModelroots());

			setApplication(app);
			saveApplication();

		}

		return null;
	}

	/**
	 * When the application already references a resolved Organisation, that organisation's
	 * resource is reused. Otherwise COMPANY_CONFIG is loaded into gestionResourceSet, and its
	 * first Organisation becomes the company and is linked into the application. For an empty
	 * file, the application's organisation, or a new one when there is none, is stored in the file
	 * and both files are saved. Returns the organisation only when it was loaded or created here,
	 * otherwise null.
	 */
	public Organisation loadCompanyConfig() {
		company = getApplication().getOrganisation();
		if (company == null || company.eIsProxy()) {
			File file = new File(WorkspaceConfiguration.COMPANY_CONFIG);
			URI uri = URI.createFileURI(file.getAbsolutePath());
			companyResource = loadResource(uri, !file.exists(), gestionResourceSet);
			if (companyResource.getContents() != null && !companyResource.getContents().isEmpty()) {
				Organisation app = null;
				for (Object obj : companyResource.getContents()) {
					if (obj instanceof Organisation) {
						app = (Organisation) obj;

						setCompany(app);
						getApplication().setOrganisation(app);
						saveApplication();
						return (Organisation) obj;
					}
				}
			} else {
				// This local shadows the field; the field is updated through setCompany below.
				Organisation company = getApplication().getOrganisation();
				if (company == null) {
					company = ParamFactory.eINSTANCE.createOrganisation();
				}
				companyResource.getContents().clear();
				companyResource.getContents().add(company);
				setCompany(company);
				saveCompanyConfig();
				saveApplication();
				return company;
			}
		} else {
			companyResource = company.eResource();
		}
		return null;
	}

	public void setCompany(Organisation company) {
		this.company = company;
	}

	/**
	 * Same pattern as loadCompanyConfig, for Preference, with APP_PREFERENCE and
	 * gestionResourceSet. In the empty-file branch the preference is written by
	 * saveResource(EObject, path) to getConfigurationPreferencePath(). That call looks up a
	 * resource of resSet at that path, not configurationPreferenceResource.
	 */
	public Preference loadAppPreference() {
		preference = getApplication().getPreferences();
		if (preference == null || preference.eIsProxy()) {
			File file = new File(WorkspaceConfiguration.APP_PREFERENCE);
			URI uri = URI.createFileURI(file.getAbsolutePath());
			configurationPreferenceResource = loadResource(uri, !file.exists(), gestionResourceSet);
			if (configurationPreferenceResource.getContents() != null
					&& !configurationPreferenceResource.getContents().isEmpty()) {
				Preference pref = null;
				for (Object obj : configurationPreferenceResource.getContents()) {
					if (obj instanceof Preference) {
						pref = (Preference) obj;
						setPreference(pref);
						getApplication().setPreferences(pref);
						saveApplication();
						return (Preference) obj;
					}
				}
			} else {
				preference = getApplication().getPreferences();
				if (preference == null) {
					preference = ParamFactory.eINSTANCE.createPreference();
				}
				configurationPreferenceResource.getContents().clear();
				configurationPreferenceResource.getContents().add(preference);
				getApplication().setPreferences(preference);
				saveResource(preference, WorkspaceConfiguration.getConfigurationPreferencePath());
				saveApplication();
				return preference;
			}
		} else {
			configurationPreferenceResource = preference.eResource();
		}
		return null;
	}

	/**
	 * Writes the current preference, loaded on demand through getPreference, to the configuration
	 * preference path.
	 */
	public void saveAppPreference() {
		if (!isSaveConditionAccepted()) {
			return;
		}
		saveResource(getPreference(), WorkspaceConfiguration.getConfigurationPreferencePath());
	}

	public void saveCompanyConfig() {
		if (!isSaveConditionAccepted()) {
			return;
		}
		saveResource(getCompany(), WorkspaceConfiguration.COMPANY_CONFIG);
	}

	public void setPreference(Preference preference) {
		this.preference = preference;
	}

	/**
	 * Lazily resolves the preference: the application's value when set, otherwise
	 * loadAppPreference. That call returns null when the preference file has roots but none is a
	 * Preference.
	 */
	public Preference getPreference() {
		if (preference == null) {
			if (getApplication().getPreferences() != null) {
				preference = getApplication().getPreferences();
			} else {
				preference = loadAppPreference();
			}
		}
		return preference;
	}

	/**
	 * On first access without engine preferences, an empty CalculEnginePref is attached in memory
	 * only; a later preference save writes it.
	 */
	public CalculEnginePref getCalculEnginePrefs() {
		if (getPreference().getCalculEnginePrefs() == null) {
			this.getPreference().setCalculEnginePrefs(ParamFactory.eINSTANCE.createCalculEnginePref());
		}
		return getPreference().getCalculEnginePrefs();
	}

	/**
	 * Reads the collision strategy from the engine preferences, which the call above creates on
	 * demand.
	 */
	public EngineStrategy getPieceCollistionStrategy() {
		return getCalculEnginePrefs().getPieceCollusion();
	}

	/**
	 * Three cases. If the application references a resolved AccessoireGroup, its resource is
	 * adopted. Otherwise the accessories file is loaded, and its first root, if an
	 * AccessoireGroup, is linked into the application, which is saved. For an empty or missing
	 * file, the group read from the application, or a new one when that is null, is stored and
	 * both files are saved. If the first root is another type, the field keeps what the
	 * application held: null or an unresolved proxy.
	 */
	public void loadAccessoireData() {
		accessoireGroup = getApplication().getAccesoires();
		if (accessoireGroup != null && !accessoireGroup.eIsProxy()) {
			accessoireResource = accessoireGroup.eResource();
		} else {
			File file = new File(WorkspaceConfiguration.getAccessoiresPath());
			URI uri = URI.createFileURI(file.getAbsolutePath());
			accessoireResource = loadResource(uri, !file.exists());
			if (accessoireResource.getContents() != null && !accessoireResource.getContents().isEmpty()) {
				// Only the first root is examined; later roots in the file are ignored.
				Object firstObject = accessoireResource.getContents().get(0);
				if (firstObject instanceof AccessoireGroup) {
					AccessoireGroup accessoireGroup = (AccessoireGroup) firstObject;
					getApplication().setAccesoires(accessoireGroup);
					saveApplication();
					this.accessoireGroup = accessoireGroup;
				}
			} else {
				if (accessoireGroup == null) {
					accessoireGroup = ParamFactory.eINSTANCE.createAccessoireGroup();
				}
				accessoireResource.getContents().clear();
				accessoireResource.getContents().add(accessoireGroup);
				getApplication().setAccesoires(accessoireGroup);
				saveResource(accessoireResource);
				saveApplication();
			}
		}
	}

	/**
	 * Same three-case pattern as loadAccessoireData, for ArticleFamilyGroup and the file at
	 * getARTICLE_FAMILIES().
	 */
	public void loadarticlesFamiliesData() {
		artFamGroup = getApplication().getArticleFamilies();
		if (artFamGroup != null && !artFamGroup.eIsProxy()) {
			articlesFamiliesResource = artFamGroup.eResource();
		} else {

			File file = new File(WorkspaceConfiguration.getARTICLE_FAMILIES());
			URI uri = URI.createFileURI(file.getAbsolutePath());
			articlesFamiliesResource = loadResource(uri, !file.exists());
			if (articlesFamiliesResource.getContents() != null && !articlesFamiliesResource.getContents().isEmpty()) {
				Object firstObject = articlesFamiliesResource.getContents().get(0);
				if (firstObject instanceof ArticleFamilyGroup) {
					ArticleFamilyGroup artFamGroup = (ArticleFamilyGroup) firstObject;
					getApplication().setArticleFamilies(artFamGroup);
					saveApplication();
					this.artFamGroup = artFamGroup;
				}
			} else {
				if (artFamGroup == null) {
					artFamGroup = ParamFactory.eINSTANCE.createArticleFamilyGroup();
				}
				articlesFamiliesResource.getContents().clear();
				articlesFamiliesResource.getContents().add(artFamGroup);
				getApplication().setArticleFamilies(artFamGroup);
				saveResource(articlesFamiliesResource);
				saveApplication();
			}

		}
	}

	/**
	 * Lazy getter. It loads again while the field is null, including when the file's first root
	 * had another type, so each such call retries the load.
	 */
	public AccessoireGroup getAccessoireGroup() {
		if (accessoireGroup == null) {
			loadAccessoireData();
		}
		return accessoireGroup;
	}

	/**
	 * Same three-case pattern as loadAccessoireData, for QuincaillerieGroup.
	 */
	public void loadQuincailleriesData() {
		quincailleriesGroup = getApplication().getQuincailleries();
		if (quincailleriesGroup != null && !quincailleriesGroup.eIsProxy()) {
			quincailleriesResource = quincailleriesGroup.eResource();
		} else {
			File file = new File(WorkspaceConfiguration.getQuincailleriesPath());
			URI uri = URI.createFileURI(file.getAbsolutePath());
			quincailleriesResource = loadResource(uri, !file.exists());
			if (quincailleriesResource.getContents() != null && !quincailleriesResource.getContents().isEmpty()) {
				Object firstObject = quincailleriesResource.getContents().get(0);
				if (firstObject instanceof QuincaillerieGroup) {
					QuincaillerieGroup quincailleriesGroup = (QuincaillerieGroup) firstObject;
					getApplication().setQuincailleries(quincailleriesGroup);
					saveApplication();
					this.quincailleriesGroup = quincailleriesGroup;
				}
			} else {
				if (quincailleriesGroup == null) {
					quincailleriesGroup = ParamFactory.eINSTANCE.createQuincaillerieGroup();
				}
				quincailleriesResource.getContents().clear();
				quincailleriesResource.getContents().add(quincailleriesGroup);
				getApplication().setQuincailleries(quincailleriesGroup);
				saveResource(quincailleriesResource);
				saveApplication();
			}
		}
	}

	public QuincaillerieGroup getQuincailleriesGroup() {
		if (quincailleriesGroup == null) {
			loadQuincailleriesData();
		}
		return quincailleriesGroup;
	}

	/**
	 * Same three-case pattern as loadAccessoireData, for AssemblyGroup.
	 */
	public void loadAssembliesData() {
		assemblyGroup = getApplication().getAssemblies();
		if (assemblyGroup != null && !assemblyGroup.eIsProxy()) {
			assemblyGroupResource = assemblyGroup.eResource();
		} else {
			File file = new File(WorkspaceConfiguration.getAssembliesPath());
			URI uri = URI.createFileURI(file.getAbsolutePath());
			assemblyGroupResource = loadResource(uri, !file.exists());
			if (assemblyGroupResource.getContents() != null && !assemblyGroupResource.getContents().isEmpty()) {
				Object firstObject = assemblyGroupResource.getContents().get(0);
				if (firstObject instanceof AssemblyGroup) {
					AssemblyGroup assemblyGroup = (AssemblyGroup) firstObject;
					getApplication().setAssemblies(assemblyGroup);
					saveApplication();
					this.assemblyGroup = assemblyGroup;
				}
			} else {
				if (assemblyGroup == null) {
					assemblyGroup = ParamFactory.eINSTANCE.createAssemblyGroup();
				}
				assemblyGroupResource.getContents().clear();
				assemblyGroupResource.getContents().add(assemblyGroup);
				getApplication().setAssemblies(assemblyGroup);
				saveResource(assemblyGroupResource);
				saveApplication();
			}
		}
	}

	public AssemblyGroup getAssembliesGroup() {
		if (assemblyGroup == null) {
			loadAssembliesData();
		}
		return assemblyGroup;
	}

	/**
	 * Same three-case pattern as loadAccessoireData, for AssemblySystemGroup.
	 */
	public void loadAssemblySystemsData() {
		assemblySystemGroup = getApplication().getAssemblySystems();
		if (assemblySystemGroup != null && !assemblySystemGroup.eIsProxy()) {
			assemblySystemsGroupResource = assemblySystemGroup.eResource();
		} else {
			File file = new File(WorkspaceConfiguration.getAssemblySystemsPath());
			URI uri = URI.createFileURI(file.getAbsolutePath());
			assemblySystemsGroupResource = loadResource(uri, !file.exists());
			if (assemblySystemsGroupResource.getContents() != null
					&& !assemblySystemsGroupResource.getContents().isEmpty()) {
				Object firstObject = assemblySystemsGroupResource.getContents().get(0);
				if (firstObject instanceof AssemblySystemGroup) {
					AssemblySystemGroup assemblySystemGroup = (AssemblySystemGroup) firstObject;
					getApplication().setAssemblySystems(assemblySystemGroup);
					saveApplication();
					this.assemblySystemGroup = assemblySystemGroup;
				}
			} else {
				if (assemblySystemGroup == null) {
					assemblySystemGroup = ParamFactory.eINSTANCE.createAssemblySystemGroup();
				}
				assemblySystemsGroupResource.getContents().clear();
				assemblySystemsGroupResource.getContents().add(assemblySystemGroup);
				getApplication().setAssemblySystems(assemblySystemGroup);
				saveResource(assemblySystemsGroupResource);
				saveApplication();
			}
		}
	}

	public AssemblySystemGroup getAssemblySystemGroup() {
		if (assemblySystemGroup == null) {
			loadAssemblySystemsData();
		}
		return assemblySystemGroup;
	}

	/**
	 * Same pattern, except that the field is assigned straight from the file's first root before
	 * it is linked into the application.
	 */
	public void loadKitchenLibraryUtilitiesData() {
		kitchenLibraryUtilities = getApplication().getUtilities();
		if (kitchenLibraryUtilities != null && !kitchenLibraryUtilities.eIsProxy()) {
			kitchenLibraryUtilitiesResource = kitchenLibraryUtilities.eResource();
		} else {
			File file = new File(WorkspaceConfiguration.getKitchenLibraryUtilitiesPath());
			URI uri = URI.createFileURI(file.getAbsolutePath());
			kitchenLibraryUtilitiesResource = loadResource(uri, !file.exists());
			if (kitchenLibraryUtilitiesResource.getContents() != null
					&& !kitchenLibraryUtilitiesResource.getContents().isEmpty()) {
				Object firstObject = kitchenLibraryUtilitiesResource.getContents().get(0);
				if (firstObject instanceof Utilities) {
					kitchenLibraryUtilities = (Utilities) firstObject;
					getApplication().setUtilities(kitchenLibraryUtilities);
					saveApplication();
				}
			} else {
				if (kitchenLibraryUtilities == null) {
					kitchenLibraryUtilities = ParamFactory.eINSTANCE.createUtilities();
				}
				kitchenLibraryUtilitiesResource.getContents().clear();
				kitchenLibraryUtilitiesResource.getContents().add(kitchenLibraryUtilities);
				getApplication().setUtilities(kitchenLibraryUtilities);
				saveResource(kitchenLibraryUtilitiesResource);
				saveApplication();
			}
		}
	}

	public Utilities getKitchenLibraryUtilities() {
		if (kitchenLibraryUtilities == null) {
			loadKitchenLibraryUtilitiesData();
		}
		return kitchenLibraryUtilities;
	}

	/**
	 * Adds a middle case to the usual pattern. When the application has no resolved material group
	 * but the main library's ModelRoot has one, that group and its resource are used and the
	 * application is left untouched. That case cannot apply before loadLibraries has set the model
	 * root, as in the constructor's first pass. In the empty-file branch the application link is
	 * set before the group is added to the resource.
	 */
	public void loadMaterialsData() {
		materialgroup = getApplication().getMaterialgroup();
		if (materialgroup != null && !materialgroup.eIsProxy()) {
			materialResource = materialgroup.eResource();
		} else if (getModelroot() != null && getModelroot().getMaterialgroup() != null) {
			materialgroup = getModelroot().getMaterialgroup();
			materialResource = materialgroup.eResource();
		} else {
			File file = new File(WorkspaceConfiguration.getMaterialsPath());
			URI uri = URI.createFileURI(file.getAbsolutePath());
			materialResource = loadResource(uri, !file.exists());
			if (materialResource.getContents() != null && !materialResource.getContents().isEmpty()) {
				Object firstObject = materialResource.getContents().get(0);
				if (firstObject instanceof MaterialGroup) {
					MaterialGroup materialGroup = (MaterialGroup) firstObject;
					getApplication().setMaterialgroup(materialGroup);
					saveApplication();
					this.materialgroup = materialGroup;
				}
			} else {
				if (materialgroup == null) {
					materialgroup = ParamFactory.eINSTANCE.createMaterialGroup();
				}
				getApplication().setMaterialgroup(materialgroup);
				materialResource.getContents().clear();
				materialResource.getContents().add(materialgroup);
				saveResource(materialResource);
				saveApplication();
			}
		}
	}

	public MaterialGroup getMaterialGroup() {
		if (materialgroup == null) {
			loadMaterialsData();
		}
		return materialgroup;
	}

	/**
	 * Builds a new list of system materials then regular materials and sorts it by name with
	 * String.compareTo, which is case-sensitive. Example: system [Oak] and regular [Ash, Birch]
	 * give [Ash, Birch, Oak]. Both groups are loaded on demand, and the result is a separate list,
	 * so adding to it changes neither group.
	 */
	public List<Material> getMaterials() {
		List<Material> materials = new ArrayList<Material>();
		materials.addAll(getSystemMaterialGroup().getMaterial());
		materials.addAll(getMaterialGroup().getMaterial());
//		Sort by name
		materials.sort(new Comparator<Material>() {
			@Override
			public int compare(Material o1, Material o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		return materials;
	}

	/**
	 * Unlike loadMaterialsData, this always reads the system materials file and never reads or
	 * updates the Application. An empty or missing file gets a MaterialGroup, which is saved to
	 * it. If the first root is not a MaterialGroup, systemMaterialgroup is left as it was.
	 */
	public void loadSystemMaterialsData() {
			File file = new File(WorkspaceConfiguration.getSystemMaterialsPath());
			URI uri = URI.createFileURI(file.getAbsolutePath());
			systemMaterialResource = loadResource(uri, !file.exists());
			if (systemMaterialResource.getContents() != null && !systemMaterialResource.getContents().isEmpty()) {
				Object firstObject = systemMaterialResource.getContents().get(0);
				if (firstObject instanceof MaterialGroup) {
					MaterialGroup materialGroup = (MaterialGroup) firstObject;
					systemMaterialgroup = materialGroup;
				}
			} else {
				if (systemMaterialgroup == null) {
					systemMaterialgroup = ParamFactory.eINSTANCE.createMaterialGroup();
				}
				systemMaterialResource.getContents().clear();
				systemMaterialResource.getContents().add(systemMaterialgroup);
				saveResource(systemMaterialResource);
			}
	}

	public MaterialGroup getSystemMaterialGroup() {
		if (systemMaterialgroup == null) {
			loadSystemMaterialsData();
		}
		return systemMaterialgroup;
	}

	public void loadMaterialTypesData() {
		materialTypes = getApplication().getMaterialType();
		if (materialTypes != null && !materialTypes.eIsProxy()) {
			materialTypesResource = materialTypes.eResource();
		} else {
			File file = new File(WorkspaceConfiguration.getMaterialsTypesPath());
			URI uri = URI.createFileURI(file.getAbsolutePath());
			materialTypesResource = loadResource(uri, !file.exists());
			if (materialTypesResource.getContents() != null && !materialTypesResource.getContents().isEmpty()) {
				Object firstObject = materialTypesResource.getContents().get(0);
				if (firstObject instanceof MaterialTypeGroup) {
					MaterialTypeGroup materialGroup = (MaterialTypeGroup) firstObject;
					getApplication().setMaterialType(materialGroup);
					saveApplication();
					this.materialTypes = materialGroup;
				}
			} else {
				if (materialTypes == null) {
					materialTypes = ParamFactory.eINSTANCE.createMaterialTypeGroup();
				}
				materialTypesResource.getContents().clear();
				materialTypesResource.getContents().add(materialTypes);
				getApplication().setMaterialType(materialTypes);
				saveResource(materialTypesResource);
				saveApplication();
			}
		}
	}

	public MaterialTypeGroup getMaterialTypesGroup() {
		if (materialTypes == null) {
			loadMaterialTypesData();
		}
		return materialTypes;
	}

	/**
	 * Loads the Gestion data on first access; stays null when the file's first root is another
	 * type.
	 */
	public Gestion getGestion() {
		if (gestion == null) {
			loadGestionData();
		}
		return gestion;
	}

	/**
	 * Same three-case pattern as loadAccessoireData. The resource is loaded into resSet, not
	 * gestionResourceSet, and is kept in gestionResource, which saveGestion writes.
	 */
	public void loadGestionData() {
		gestion = getApplication().getGestion();
		if (gestion != null && !gestion.eIsProxy()) {
			gestionResource = gestion.eResource();
		} else {
			File file = new File(WorkspaceConfiguration.getGestionsPath());
			URI uri = URI.createFileURI(file.getAbsolutePath());
			gestionResource = loadResource(uri, !file.exists());
			if (gestionResource.getContents() != null && !gestionResource.getContents().isEmpty()) {
				Object firstObject = gestionResource.getContents().get(0);
				if (firstObject instanceof Gestion) {
					Gestion gestion = (Gestion) firstObject;
					getApplication().setGestion(gestion);
					saveApplication();
					this.gestion = gestion;
				}
			} else {
				if (gestion == null) {
					gestion = ParamFactory.eINSTANCE.createGestion();
				}
				gestionResource.getContents().clear();
				gestionResource.getContents().add(gestion);
				getApplication().setGestion(gestion);
				saveResource(gestionResource);
				saveApplication();
			}
		}
	}

	public void saveGestion() {
		if (!isSaveConditionAccepted()) {
			return;
		}
		saveResource(gestionResource);
	}

	/**
	 * In the empty-file branch the group is read again from the application, and a new one is
	 * created only when that is null. Every branch sets chants except a file whose first root is
	 * another type.
	 */
	public void loadChantsData() {
		chants = getApplication().getChantgroup();

		if (chants != null && !chants.eIsProxy()) {
			chantsResource = chants.eResource();
		} else {
			File file = new File(WorkspaceConfiguration.getChantsPath());

			URI uri = URI.createFileURI(file.getAbsolutePath());
			chantsResource = loadResource(uri, !file.exists());
			if (chantsResource.getContents() != null && !chantsResource.getContents().isEmpty()) {
				Object firstObject = chantsResource.getContents().get(0);
				if (firstObject instanceof ChantGroup) {
					ChantGroup chantGroup = (ChantGroup) firstObject;
					getApplication().setChantgroup(chantGroup);
					saveApplication();
					this.chants = chantGroup;
				}
			} else {
				ChantGroup chantGroup = getApplication().getChantgroup();
				if (chantGroup == null) {
					chantGroup = ParamFactory.eINSTANCE.createChantGroup();
				}
				chantsResource.getContents().clear();
				chantsResource.getContents().add(chantGroup);
				getApplication().setChantgroup(chantGroup);
				saveResource(chantsResource);
				saveApplication();
				this.chants = chantGroup;
			}
		}
	}

	public ChantGroup getChants() {
		if (chants == null) {
			loadChantsData();
		}
		return chants;
	}

	/**
	 * Builds an Organisation with a random id, both dates set to now, placeholder names, and empty
	 * client, site, user and user status groups. It is not attached to any resource.
	 */
	public Organisation getDefaultOrganisation() {
		Organisation org = ParamFactory.eINSTANCE.createOrganisation();
		org.setCreationDate(new Date());
		org.setModificationDate(new Date());

		org.setId(UUID.randomUUID());
		org.setName("ACME");
		org.setRaisonSocial("Acme Corporation");
		org.setClients(ParamFactory.eINSTANCE.createClientGroup());
		org.setSites(ParamFactory.eINSTANCE.createSiteGroup());
		org.setUsers(ParamFactory.eINSTANCE.createUserGroup());
		org.setUserStatus(ParamFactory.eINSTANCE.createUserStatusGroup());
		return org;
	}

	/**
	 * Reads an app.config template under the ProgramData environment folder into resSet. With no
	 * template content, it builds an Application with new empty groups, a default organisation and
	 * a preference; material types are copied only when an application is already set. With a
	 * template whose first root is an Application, it takes that template's groups, preferences,
	 * organisation, chant group and material types, with new parameter groups. Returns null when
	 * the template's first root is another type.
	 */
	public Application getDefaultApplication() {

		File file = new File(System.getenv("ProgramData") + File.separator + "superDressing" + File.separator + "Data"
				+ File.separator + "app.config");
		URI uri = URI.createFileURI(file.getAbsolutePath());
		Resource appResource = loadResource(uri, !file.exists());
		// appResource here is a local variable, separate from the field of the same name.
		if (appResource == null || appResource.getContents() == null || appResource.getContents().size() <= 0) {
			Application app = ParamFactory.eINSTANCE.createApplication();
			app.setAccesoires(ParamFactory.eINSTANCE.createAccessoireGroup());
			app.setQuincailleries(ParamFactory.eINSTANCE.createQuincaillerieGroup());
			app.setArticleFamilies(ParamFactory.eINSTANCE.createArticleFamilyGroup());
			app.setMaterialgroup(ParamFactory.eINSTANCE.createMaterialGroup());
			app.setParametersgroups(ParamFactory.eINSTANCE.createParametersGroups());
			app.setPreferences(ParamFactory.eINSTANCE.createPreference());
			app.setOrganisation(getDefaultOrganisation());
			app.setChantgroup(ParamFactory.eINSTANCE.createChantGroup());
			// no application is set yet on first start; material types are created later
			if (application != null) {
				app.setMaterialType(application.getMaterialType());
			}
			return app;
		} else {
			if (appResource.getContents().get(0) instanceof Application) {
				Application application = (Application) appResource.getContents().get(0);
				Application app = ParamFactory.eINSTANCE.createApplication();
				app.setAccesoires(application.getAccesoires());
				app.setQuincailleries(application.getQuincailleries());
				app.setArticleFamilies(application.getArticleFamilies());
				app.setMaterialgroup(application.getMaterialgroup());
				app.setParametersgroups(ParamFactory.eINSTANCE.createParametersGroups());
				app.setPreferences(application.getPreferences());
				app.setOrganisation(application.getOrganisation());
				app.setChantgroup(application.getChantgroup());
				app.setMaterialType(application.getMaterialType());
				return app;
			} else {
				return null;
			}
		}

	}

	/**
	 * Looks up or creates the resource at APP_CONFIG in resSet, makes the current application its
	 * only root, and writes it in a transaction on the data folder. The UI thread check comes
	 * first, so Display.getCurrent() is non-null in the catch, where errors are logged and shown
	 * in a dialog.
	 */
	public void saveApplication() {
		if (!isSaveConditionAccepted()) {
			return;
		}
		File file = new File(WorkspaceConfiguration.APP_CONFIG);
		URI uri = URI.createFileURI(file.getAbsolutePath());
		Resource ress = getResource(uri);
		ress.getContents().clear();
		ress.getContents().add(getApplication());

		try {
			TransactionPersistanceEmf emftrx = new TransactionPersistanceEmf(
					Paths.get(WorkspaceConfiguration.getDataPath()));
			emftrx.add(ress, saveOptions);
			emftrx.save();
		} catch (Exception e) {
			e.printStackTrace();
			Shell shell = Display.getCurrent().getActiveShell();
			MessageDialog.openError(shell, "Erreur de sauveguarde bibliothèque", e.getMessage());
		}

	}

	/**
	 * Adds the first Catalog root of each ".catalog" file under the catalogs folder; files without
	 * one are skipped. The list is appended to, not cleared first.
	 */
	public void loadKitchenCatalogs() {
		String[] files = FileSearch.getFiles(WorkspaceConfiguration.getKitchenCatalogsPath(), true,
				new String[] { ".catalog" }, false);

		for (String filename : files) {
			File file = new File(filename);
			Catalog cat = loadCatalog(file.getAbsolutePath(), false);
			if (cat != null) {
				kitchenCatalogs.add(cat);
			}

		}
	}

	/**
	 * A fresh resource is requested when the file is missing; it loads as empty, so the result is
	 * null. Otherwise returns the first Catalog root found, or null when there is none.
	 */
	public Catalog loadCatalog(String path, boolean isCreate) {
		File file = new File(path);
		URI uri = URI.createFileURI(file.getAbsolutePath());
		Resource ress = loadResource(uri, !file.exists());
		if (!ress.getContents().isEmpty()) {
			for (Object obj : ress.getContents()) {
				if (obj instanceof Catalog) {
					return (Catalog) obj;
				}
			}

		}
		return null;
	}

	/**
	 * Each catalog is saved separately, each in its own transaction.
	 */
	public void saveCatalogs() {
		if (!isSaveConditionAccepted()) {
			return;
		}
		for (Catalog cat : getKitchenCatalogs()) {
			saveCatalog(cat);

		}
	}

	/**
	 * Gives the catalog an id when it has none and stamps its modification date, then saves the
	 * resource it already belongs to. A catalog not yet in a resource gets a file in the catalogs
	 * folder named from its name, owner and id; for example name "Base" and owner "ACME" give
	 * "Base(ACME)_<id>.catalog".
	 */
	public void saveCatalog(Catalog catalog) {
		if (!isSaveConditionAccepted()) {
			return;
		}
		if (catalog.getId() == null) {
			catalog.setId(UUID.randomUUID());

		}
		catalog.setModificationDate(new Date());
		if (catalog.eResource() != null) {
			saveResource(catalog.eResource());
		} else {
			File file = new File(WorkspaceConfiguration.getKitchenCatalogsPath() + File.separator + catalog.getName()
					+ "(" + catalog.getOwner() + ")" + "_" + String.valueOf(catalog.getId()) + ".catalog");
			saveCatalog(catalog, file.getAbsolutePath());

		}

	}

	/**
	 * 
	 * @param catalog
	 * @param path
	 */
	public void saveCatalog(Catalog catalog, String path) {
		// Puts the catalog into the resource at path and saves it. A root belongs to only one
		// resource at a time, so adding it here detaches it from oldResource, which is captured
		// first. A local options map with the same two entries as the shared one is used.
		if (!isSaveConditionAccepted()) {
			return;
		}
		Map<Object, Object> saveOptions = new HashMap<Object, Object>();
		saveOptions.put(Resource.OPTION_SAVE_ONLY_IF_CHANGED, Resource.OPTION_SAVE_ONLY_IF_CHANGED_MEMORY_BUFFER);
		saveOptions.put(XMLResource.OPTION_PROCESS_DANGLING_HREF, XMLResource.OPTION_PROCESS_DANGLING_HREF_DISCARD);
		File file = new File(path);
		URI uri = URI.createFileURI(file.getAbsolutePath());
		Resource ress = null;
		Resource oldResource = catalog.eResource();
		ress = getResource(uri);
		ress.getContents().clear();
		ress.getContents().add(catalog); // TODO use addallLoaded with cloning

		try {
			TransactionPersistanceEmf emftrx = new TransactionPersistanceEmf(
					Paths.get(WorkspaceConfiguration.getDataPath()));
			emftrx.add(ress, saveOptions);
			emftrx.save();
		} catch (Exception e) {
			e.printStackTrace();
			Shell shell = Display.getCurrent().getActiveShell();
			MessageDialog.openError(shell, "Erreur de sauveguarde bibliothèque", e.getMessage());
			return;
		}
		// delete migrated ressource
		if (oldResource != null && !oldResource.getURI().path().contentEquals(uri.path())) {
			// Reached only after a successful save to a different path; a failed save returned
			// above, so the old file is kept then. The old resource is deleted through EMF and its
			// file is then removed directly. Matching URI paths skip this block.
			URI oldUri = oldResource.getURI();
			File oldfile = new File(oldUri.path());
			try {
				oldResource.delete(Collections.EMPTY_MAP);
			} catch (IOException e) {
				e.printStackTrace();
			}
			oldfile.delete();
		}
	}

	/**
	 * quick method to save no catalog element
	 * 
	 * @param dressings
	 * @param path
	 */
	public void saveResource(EObject dressings, String path) {
		// Replaces the contents of the resSet resource at path with the given object, or with each
		// of its elements when the object is also a Collection, then writes it through
		// saveResource(Resource).
		if (!isSaveConditionAccepted()) {
			return;
		}
		File file = new File(path);
		URI uri = URI.createFileURI(file.getAbsolutePath());
		Resource ress = null;
		ress = getResource(uri);
		ress.getContents().clear();
		if (dressings instanceof Collection) {
			ress.getContents().addAll((Collection) dressings);
		} else {
			ress.getContents().add(dressings);
		}
		saveResource(ress);
	}

	/**
	 * Writes one resource in its own transaction on the data folder with the shared options. A
	 * failure is logged and shown in an error dialog, not thrown, so callers cannot tell whether
	 * the write happened.
	 */
	public void saveResource(Resource resource) {
		if (!isSaveConditionAccepted()) {
			return;
		}
		try {

			TransactionPersistanceEmf emfTrx = new TransactionPersistanceEmf(
					Paths.get(WorkspaceConfiguration.getDataPath()));

			emfTrx.add(resource, saveOptions);
			emfTrx.save();

		} catch (Exception e) {
			e.printStackTrace();
			Shell shell = Display.getCurrent().getActiveShell();
			MessageDialog.openError(shell, "Erreur de sauveguarde bibliothèque", e.getMessage());

		}

	}

	/**
	 * Lists the names, not full paths, of regular files directly inside path that end with one of
	 * the extensions; a missing folder gives an empty array. Matching is case-sensitive, so
	 * ".LIBRARY" does not match ".library".
	 */
	public String[] getfiles(String path, boolean isfile, final String[] extensions, boolean acceptSubFile) {
		String[] files = new String[0];

		File configFolder = new File(path);
		if (configFolder.exists()) {
			files = configFolder.list(new FilenameFilter() {

				@Override
				public boolean accept(File current, String name) {

					if (!new File(current, name).isFile()) {
						return false;
					}

					for (String ext : extensions) {
						if (name.endsWith(ext)) {
							return true;
						}
					}
					return false;
				}
			});
		}

		return files;
	}

	/**
	 * Returns the resource already registered for uri without loading it, or creates an empty one;
	 * nothing is read from disk here.
	 */
	public Resource getResource(URI uri) {
		Resource ress = resSet.getResource(uri, false);
		if (ress == null) {
			ress = resSet.createResource(uri);
		}
		return ress;

	}

	/**
	 * Same as the three-argument form, using the main resource set.
	 */
	public Resource loadResource(URI uri, boolean isCreate) {
		return loadResource(uri, isCreate, resSet);
	}

	/**
	 * Load a resource from a given URI. Tries a normal load, and if it fails,
	 * retries with relaxed settings to ensure an in-memory model is still
	 * available even if the file is not perfectly consistent.
	 */
	public Resource loadResource(URI uri, boolean isCreate, ResourceSet resSet) {
		Resource resource = null;
		try {
			// Step 1: Try loading normally
			if (isCreate) {
				// With isCreate a new resource is always created, even when the set already holds
				// one for this URI; otherwise the registered one is reused.
				resource = resSet.createResource(uri);
			} else {
				resource = resSet.getResource(uri, false);
				if (resource == null) {
					resource = resSet.createResource(uri);
				}
			}

			Map<?, ?> baseOptions = resSet.getLoadOptions();
			// Loading a resource that is already loaded does nothing in EMF, so a reused resource
			// keeps its in-memory state. A missing file makes this throw, and the retry below then
			// leaves an empty resource, which callers treat as a new file.
			resource.load(baseOptions);

		} catch (Exception primaryEx) {
			System.err.println("[EMF] Load failed for: " + uri);
			primaryEx.printStackTrace();

			try {
				// Step 2: Retry with relaxed, resilient options
				System.err.println("[EMF] Attempting relaxed load (discarding unresolved references)...");
				// The retry uses its own options map instead of the set's load options, and also
				// reads through a file buffer.
				resource.unload();

				Map<Object, Object> relaxedOptions = new HashMap<>();

				// Allow forward references - they'll be resolved later if targets exist
				relaxedOptions.put(XMLResource.OPTION_DEFER_IDREF_RESOLUTION, Boolean.TRUE);
				relaxedOptions.put(XMLResource.OPTION_DEFER_ATTACHMENT, Boolean.TRUE);
				relaxedOptions.put(XMLResource.OPTION_USE_FILE_BUFFER, Boolean.TRUE);

				// Important combo:
				// RECORD_UNKNOWN_FEATURE -> keep values we don't recognize or can't resolve
				// PROCESS_DANGLING_HREF=DISCARD -> ignore missing references
				relaxedOptions.put(XMLResource.OPTION_RECORD_UNKNOWN_FEATURE, Boolean.TRUE);
				relaxedOptions.put(XMLResource.OPTION_PROCESS_DANGLING_HREF,
						XMLResource.OPTION_PROCESS_DANGLING_HREF_DISCARD);

				resource.load(relaxedOptions);

				System.err.println("[EMF] Relaxed load successful for: " + uri);

			} catch (IOException secondaryEx) {
				// Only IOException from the retry is handled here; other exception types from it
				// reach the caller.
				System.err.println("[EMF] Relaxed load failed for: " + uri);
				secondaryEx.printStackTrace();
				// an empty resource is taken for a new file: it must not be saved over an existing one
				if (resSet.getURIConverter().exists(uri, null))
					throw new UncheckedIOException(secondaryEx);
			}
		}

		return resource;
	}

	/**
	 * 
	 * @return List<Resource> return a list of all library loaded
	 * 
	 */
	public List<Resource> getLibrariesresources() {
		return librariesresources;

	}

	/**
	 * Replacing this list also changes what initLibrary's empty-list guard checks.
	 */
	public void setLibrariesresources(List<Resource> librariesresources) {
		this.librariesresources = librariesresources;
	}

	/**
	 * 
	 * @return Injector the Injector use to get the editing domain ,result loader....
	 */
	public Injector getInjector() {
		return injector;
	}

	public void setInjector(Injector injector) {
		this.injector = injector;
	}

	/**
	 * 
	 * @return EditingDomain
	 */
	public EditingDomain getEditingDomain() {
		return editingDomain;
	}

	public void setEditingDomain(EditingDomain editingDomain) {
		this.editingDomain = editingDomain;
	}

	/**
	 * 
	 * @return ResourceLoader
	 */
	public ResourceLoader getResourceLoader() {
		return resourceLoader;
	}

	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	public ResourceSet getResSet() {
		return resSet;
	}

	public void setResSet(ResourceSet resSet) {
		this.resSet = resSet;
	}

	/**
	 * TODO corrige if
	 * 
	 * @return List<Catalog>
	 */
	public List<Catalog> getKitchenCatalogs() {
		// When no catalog is loaded, scans the catalogs folder. If there is still none, it creates
		// a default catalog with a random id, names its file as saveCatalog does, saves it and
		// adds it. Off the UI thread the save is skipped, but the catalog is still added in
		// memory.
		if (kitchenCatalogs == null || kitchenCatalogs.isEmpty()) {
			loadKitchenCatalogs();
			if (kitchenCatalogs.isEmpty()) {
				Catalog cat = ParamFactoryImpl.eINSTANCE.createCatalog();
				cat.setName("Catalog cuisine spécifique");
				cat.setId(UUID.randomUUID());
				cat.setOwner("ACME");
				cat.setCreationDate(new Date());
				cat.setModificationDate(new Date());
				File file = new File(WorkspaceConfiguration.getKitchenCatalogsPath() + File.separator + cat.getName()
						+ "(" + cat.getOwner() + ")" + "_" + String.valueOf(cat.getId()) + ".catalog");
				URI uri = URI.createFileURI(file.getAbsolutePath());
				Resource res = getIntance().getResSet().createResource(uri);
				res.getContents().clear();
				res.getContents().add(cat);
				saveResource(res);
				kitchenCatalogs.add(cat);

			}
		}
		return kitchenCatalogs;
	}

	public Organisation getCompany() {
		return company;
	}

	public Application getApplication() {
		return application;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	public Resource getAccessoireResource() {
		return accessoireResource;
	}

	public URI getLibraryUri() {
		return libraryUri;
	}

	/**
	 * main save resource thread must be display thread (gui thread) save loaded
	 * resources in all resources that's have been modified
	 */
	public void saveLibraryResource() {

		// Pauses the folder watchers, then saves modified resources of the main set and of
		// gestionResourceSet, each in its own try so a failure in the first does not stop the
		// second, then resumes the watchers.
		if (!isSaveConditionAccepted()) {
			return;
		}

		pauseAllFolderWatchers();
		try {
			saveResourceSet(getResSet());
		} catch (Exception e3) {
			e3.printStackTrace();
			Shell shell = Display.getCurrent().getActiveShell();
			MessageDialog.openError(shell, "Erreur de sauveaguarde bibliothèque", e3.getMessage());
		}

		try {
			saveResourceSet(getGestionResourceSet());
		} catch (Exception e) {
			e.printStackTrace();
			Shell shell = Display.getCurrent().getActiveShell();
			MessageDialog.openError(shell, "Erreur de sauveaguarde bibliothèque", e.getMessage());
		}

		resumeAllFolderWatchers();

	}

	/**
	 * 
	 * @param resSet
	 * @throws IOException
	 */
	private void saveResourceSet(ResourceSet resSet) throws IOException {
		// Collects modified resources, skipping any whose file path contains a "projects"
		// directory segment, and writes them all in one transaction on the data folder; nothing is
		// written when none is modified. filePath is non-null only when at least one resource was
		// collected.
		if (!isSaveConditionAccepted()) {
			return;
		}

		List<Resource> srcList = new ArrayList<Resource>();
		Path filePath = null;
		for (Resource r : resSet.getResources()) {
			if (r.isModified()) {
				if (r.getURI().toFileString().contains(File.separator + "projects" + File.separator)) {
					System.out.println("Igonore saving: " + r.getURI());
					continue;
				}
				srcList.add(r);
				filePath = Paths.get(r.getURI().toFileString());

				System.out.println("Resource Planned to save: " + r.getURI());
			}
		}

		if (filePath != null && !srcList.isEmpty()) {
			TransactionPersistanceEmf emftrx = new TransactionPersistanceEmf(
					Paths.get(WorkspaceConfiguration.getDataPath()));
			for (Resource ress : srcList) {
				emftrx.add(ress, saveOptions);
			}
			emftrx.save();
		}
	}

	/**
	 * Loads the accessories data first when its resource is not known yet, then saves that
	 * resource.
	 */
	public void saveAccessoireGroup() {
		if (!isSaveConditionAccepted()) {
			return;
		}
		if (accessoireResource == null) {
			loadAccessoireData();

		}
		saveResource(accessoireResource);

	}

	public void saveQuincaillerieGroup() {
		if (!isSaveConditionAccepted()) {
			return;
		}
		if (quincailleriesResource == null) {
			loadQuincailleriesData();

		}
		saveResource(quincailleriesResource);
	}

	public void saveMaterials() {
		if (!isSaveConditionAccepted()) {
			return;
		}
		if (materialResource == null) {
			loadMaterialsData();
		}
		saveResource(materialResource);
	}

	/**
	 * Looks the id up first as an EMF object id in the regular, then the system, materials
	 * resource, and then scans both groups by modelId. In the scan the last match wins and system
	 * materials come second, so a modelId present in both returns the system material. Returns
	 * null when nothing matches. Both resources must already be set, as they are after initial
	 * loading.
	 */
	public Material getMaterial(UUID id) {
		Material element = null;
		Object mat = materialResource.getEObject(id.toString());
		if (mat != null && mat instanceof Material) {
			return (Material) mat;
		}
		
		mat = systemMaterialResource.getEObject(id.toString());
		if (mat != null && mat instanceof Material) {
			return (Material) mat;
		}
		
		
		List<Material> materials = getIntance().getMaterialGroup().getMaterial();
		List<Material> systemMaterials = getIntance().getSystemMaterialGroup().getMaterial();
		for (Material elem : materials) {
			if (elem.getModelId().equals(id)) {
				element = elem;
			}
		}
		for (Material elem : systemMaterials) {
			if (elem.getModelId().equals(id)) {
				element = elem;
			}
		}

		return element;
	}

	/**
	 * Has no thread check of its own; saveResource makes it.
	 */
	public void saveMaterialTypes() {

		saveResource(materialTypesResource);
	}

	public void saveChants() {
		if (!isSaveConditionAccepted()) {
			return;
		}
		saveResource(chantsResource);
	}

	public ModelRoot getModelroot() {
		return modelroot;
	}

	public void setModelroot(ModelRoot modelroot) {
		this.modelroot = modelroot;
	}

	public List<ModelRoot> getModelroots() {
		return modelroots;
	}

	public void setModelroots(List<ModelRoot> modelroots) {
		this.modelroots = modelroots;
	}

	public Resource getAppResource() {
		return appResource;
	}

	/**
	 * Searches each library's category TypeDefs in library order with an exact key match and
	 * returns the first hit. Otherwise it falls back to the dynamic type cache, whose keys are
	 * trimmed, so a key with surrounding spaces cannot match a cached dynamic type.
	 */
	public TypeDef getTypeDef(String key) {
		List<ModelRoot> roots = getModelroots();
		for (ModelRoot root : roots) {
			EList<TypeDef> types = root.getCategorie().getTypedef();
			for (TypeDef type : types) {
				if (type.getKey().contentEquals(key)) {
					return type;
				}
			}
		}
		return getTypeByKey(key);
	}

	/**
	 * Rebuilds modelroots from the library resources already collected, without reading files, and
	 * resets the current model root from the main library resource, also on ModelProvider.
	 * libraryresource must already have been set by loadLibraries.
	 */
	public void gereParameters() {

		getModelroots().clear();
		for (Resource root : getLibrariesresources()) {
			TreeIterator<EObject> tree = root.getAllContents();
			EObject em = tree.next();
			if (em instanceof ModelRoot) {
				ModelRoot mr = (ModelRoot) em;
				getModelroots().add(mr);
			}
		}

		TreeIterator<EObject> tree = libraryresource.getAllContents();
		EObject em = tree.next();
		if (em instanceof ModelRoot) {
			ModelRoot mr = (ModelRoot) em;
			setModelroot(mr);
			ModelProvider.setModelroot(mr);
		}

	}

	public DynamicTypeManager getDynamicTypeManager() {
		return dynamicTypeManager;
	}

	/**
	 * Creates the application's DynamicTypes container when it is missing, then clears its type
	 * list and the cache. For each ".type" file under the dynamic types folder it adds the TypeDef
	 * to the application, registers it with the manager and caches it. Files that cannot be read
	 * are reported and skipped. dynamicTypeManager must be non-null, as loadConfigResources
	 * ensures.
	 */
	public synchronized void loadDynamicTypes() {
		TimeProfiler.getInstance().start("load types dynamiques");

		String basePath = WorkspaceConfiguration.getDynamicTypesPath();
		String[] files = FileSearch.getFiles(basePath, true, new String[] { ".type" }, false);

		if (getApplication().getTypes() == null) {
			getApplication().setTypes(ParamFactory.eINSTANCE.createDynamicTypes());
		}
		getApplication().getTypes().getTypes().clear();
		typeCache.clear();

		for (String filename : files) {
			File file = new File(filename);
			TypeDef type = loadDynamicType(file.getAbsolutePath(), true);

			if (type != null) {
				getApplication().getTypes().getTypes().add(type);
				dynamicTypeManager.addTypeChangeListener(type);
				cacheType(type);
			} else {
				System.err.println("\u26a0\ufe0f  Impossible de charger le type depuis : " + filename);
			}
		}

		TimeProfiler.getInstance().stop("load types dynamiques");
		System.out.println("\u2705 " + typeCache.size() + " types dynamiques chargés et mis en cache.");

	}

	/**
	 * Returns null for a missing file, an empty resource, or a first root that is not a TypeDef.
	 * With isCreate true, as loadDynamicTypes passes, each call creates a new resource in resSet
	 * for the file.
	 */
	public TypeDef loadDynamicType(String path, boolean isCreate) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}

		URI uri = URI.createFileURI(file.getAbsolutePath());
		Resource resource = loadResource(uri, isCreate);

		if (resource == null || resource.getContents().isEmpty()) {
			return null;
		}

		if (!resource.getContents().isEmpty() && resource.getContents().get(0) instanceof TypeDef) {
			return (TypeDef) resource.getContents().get(0);
		}

		return null;
	}

	/**
	 * Ajoute un TypeDef au cache interne.
	 */
	private void cacheType(TypeDef type) {
		// Keys are trimmed before storing, and a later type with the same trimmed key replaces the
		// earlier one; for example "Cab " then "Cab" leaves only the second. A null or blank key
		// is not cached, but the type stays in the application's list.
		if (type != null && type.getKey() != null && !type.getKey().trim().isEmpty()) {
			typeCache.put(type.getKey().trim(), type);
		} else {
			System.err.println("\u26a0\ufe0f  TypeDef ignoré car nom invalide ou vide.");
		}
	}

	public TypeDef getTypeByKey(String key) {
		return typeCache.get(key);
	}

	/**
	 * A read-only view of the live map, so it reflects later reloads.
	 */
	public Map<String, TypeDef> getCachedTypes() {
		return Collections.unmodifiableMap(typeCache);
	}

	public Resource getGestionResource() {
		return gestionResource;
	}

	public ResourceSet getGestionResourceSet() {
		return gestionResourceSet;
	}

	/**
	 * Starts watching a folder, sharing one watch service per folder path.
	 */
	public FolderWatchService watchFolder(String folderPath, FolderChangeListener listener) {
		// computeIfAbsent creates and initializes at most one watcher per path string; later calls
		// only add the listener. Paths are compared as strings, so two spellings of the same
		// folder get two watchers.
		FolderWatchService watcher = folderWatchers.computeIfAbsent(folderPath, path -> {
			FolderWatchService w = new FolderWatchService(path);
			w.init();
			return w;
		});

		watcher.addListener(listener);
		return watcher;
	}

	/**
	 * Unregisters a listener from the folder's watch service.
	 */
	public void unwatchFolder(String folderPath, FolderChangeListener listener) {
		FolderWatchService watcher = folderWatchers.get(folderPath);
		if (watcher != null) {
			watcher.removeListener(listener);
		}
	}

	/**
	 * Stops and removes all watched folders.
	 */
	public void stopAllFolderWatchers() {
		// Removing entries while iterating the key set is allowed here because ConcurrentHashMap
		// iterators are weakly consistent.
		folderWatchers.keySet().forEach(this::stopWatchingFolder);

	}

	/**
	 * The watcher is removed from the map before it is stopped, so a later watchFolder call for
	 * this path creates a new one.
	 */
	public void stopWatchingFolder(String folderPath) {
		FolderWatchService watcher = folderWatchers.remove(folderPath);
		if (watcher != null) {
			watcher.stop();
		}
	}

	public void pauseAllFolderWatchers() {
		folderWatchers.values().forEach(FolderWatchService::pause);
	}

	public void resumeAllFolderWatchers() {
		folderWatchers.values().forEach(FolderWatchService::resume);
	}

	/**
	 * Display.getCurrent() is non-null only on a thread that owns an SWT display. Every save path
	 * therefore returns without writing when called from any other thread, after printing a stack
	 * trace; this includes the saves made during the constructor's initial load.
	 */
	private boolean isSaveConditionAccepted() {
		if (Display.getCurrent() == null) {
			System.err.println("Save Aborted must be run on SWT thread");
			Thread.dumpStack();
			return false;
		}
		return true;
	}

}
