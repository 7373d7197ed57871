/*
 * Builds the palette tree of groups and items from model-root design classes, kitchen catalogs and
 * 3D modeled objects, and keeps its 3D branch current. A single shared instance holds the current
 * palette root and the reusable 3D group. createPaletteProject fills the palette and then calls
 * updateModels3DPalette, which adds to that palette, so the palette must already exist when the 3D
 * branch is refreshed. Any group or item left without a valid preview image gets a default icon
 * and is queued to DesignPreviewGenerator, which createPaletteProject starts once the whole tree
 * is built. After construction, data-model update events rebuild only the 3D branch, on the SWT UI
 * thread.
 */
package dressing.ui.palette;

import com.gardaria.zaldalix.types.ObjectCategory;

import dressing.config.ReportingPreferences;
import dressing.config.WorkspaceConfiguration;
import dressing.config.persistence.ResourceManagers;
import dressing.events.Event;
import dressing.events.EventDriver;
import dressing.events.EventHandler;
import dressing.model.ModelProvider;
import dressing.profiling.TimeProfiler;
import dressing.ui.util.ImageLoaderCache;

import melrorio.object3d.ModeledObject;
import melrorio.scenes.SceneEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.widgets.Display;

import param.Catalog;
import param.DesignClassGroup;
import param.DesignClasse;
import param.DesignInstance;
import param.MechanicDesign;
import param.MechanicDesignGroup;
import param.MechanicPublicParam;
import param.ModelRoot;
import param.Option;

public class PaletteProvider implements EventHandler{
	
	/**
	 * Current palette root; createPaletteProject clears the old one and replaces it on each
	 * rebuild.
	 */
	protected PaletteProject palette;
	private static PaletteProvider instance;
	
	public static final String DEFAULT_MODEL_ICON="cube-64.png";
	public static final String DEFAULT_FOLDER_ICON="icons8-folder-100.png";
	
	/**
	 * Passed unchanged for model-root families and negated for catalog families, which selects
	 * locked versus user-editable flags downstream.
	 */
	public static final boolean isLibrary = true;
	
	/**
	 * Kept across rebuilds, so updateModels3DPalette clears and re-adds the same group object
	 * instead of creating a second one.
	 */
	private PaletteGroup model3dGroup;
	
	/**
	 * Synchronizing on the class object means concurrent first calls still create exactly one
	 * instance.
	 */
	public static PaletteProvider getInstance() {
		synchronized (PaletteProvider.class) {
			if (instance == null) {
				instance = new PaletteProvider();
			}
			return instance;
		}
	}
	
	/**
	 * Subscribes to UPDATE_DATAMODEL, so handle is invoked for those events from then on.
	 */
	protected PaletteProvider(){
		
		EventDriver.getDriver().registerSubscription(SceneEvent.UPDATE_DATAMODEL.name(), this);
		
	}

	/**
	 * Builds the tree on first call only; later calls return that same tree until
	 * createPaletteProject runs again.
	 */
	public PaletteProject getPaletteRoot() {
		if(palette==null)
			palette = createPaletteProject(); 
		return palette;
	}

	/**
	 * Steps run in a fixed order: library classes, then catalogs, then the 3D branch, then the
	 * preview generator starts, so it sees every item queued during the build. Elapsed
	 * milliseconds go to stderr.
	 */
	public PaletteProject createPaletteProject() {
		
		long debut = new Date().getTime();
		if( palette!=null)
			palette.clear();
		palette = new PaletteProject();
		
		List<ModelRoot> libraries = new ArrayList<>();
		
		List<ModelRoot> roots = ResourceManagers.getIntance().getModelroots();
		libraries.addAll(roots);
		
		for(ModelRoot root : libraries){
			DesignClassGroup classes = root.getClasses();
			// Roots with no design classes add no group at all.
			if(classes==null || classes.getDesignClasse()==null || classes.getDesignClasse().size()<=0)
				continue;
			
			for(DesignClasse classe : classes.getDesignClasse()){
				
				// The root name is appended in parentheses, so a class of the same name from two
				// roots yields two distinguishable groups.
				PaletteGroup grp2 = new PaletteGroup(classe.getName()+" ("+root.getName()+")");
				grp2.setData(classe);
				grp2.setModifiable(false);
				grp2.setDeletable(false);
				
				if(classe.getCategorie() != null && classe.getCategorie().size() > 0){
					for(MechanicDesignGroup famille : classe.getCategorie()){
						// Library families must be public to appear; catalog families below skip
						// that check.
						if(famille==null || famille.getMechanicdesign()==null || !famille.isPublic())
							continue;
						createDesignFamilyPaletteGroup(grp2, famille, isLibrary);
					}
				}
				
				// The group's data is a DesignClasse, so an invalid preview gives the folder icon
				// but queues nothing for regeneration.
				fixPaletteGroupPreviewPath(grp2, classe.getPerviewPath());
				
				palette.addPaletteGroup(grp2);
			}
		}
		
		for(Catalog cat : ResourceManagers.getIntance().getKitchenCatalogs()){
			
			// Catalog groups are labelled with their owner and, unlike library groups, are
			// editable and deletable.
			PaletteGroup grp2 = new PaletteGroup(cat.getName()+" ("+cat.getOwner()+")");
			grp2.setData(cat);
			grp2.setModifiable(true);
			grp2.setDeletable(true);
			
			if(cat.getCategorie() != null && cat.getCategorie().size() > 0){
				for(MechanicDesignGroup famille : cat.getCategorie()){
					if(famille==null || famille.getMechanicdesign()==null)
						continue;
					createDesignFamilyPaletteGroup(grp2, famille, !isLibrary);
				}
			}
			
			fixPaletteGroupPreviewPath(grp2, cat.getPerviewPath());
			
			palette.addPaletteGroup(grp2);
			
			
		}
		
		updateModels3DPalette();
		
		//lancement de la mise a jour des images des objets
		DesignPreviewGenerator.getInstance().start();
		
		
		System.err.println("end palette \t"+(new Date().getTime()-debut));
		
		return palette;
	}
	
	/**
	 * Objects listed under an ObjectCategory go into that category's subgroup; the rest are placed
	 * directly under the 3D group. For example, with objects A, B, C where only A is in category
	 * X, A lands under X and B and C sit at the top of the 3D group.
	 */
	public void updateModels3DPalette(){
		if(model3dGroup != null){
			model3dGroup.clear();
			// Re-adding matters after createPaletteProject has made a new palette, since the kept
			// group would otherwise be missing from it.
			palette.addPaletteGroup(model3dGroup);
		} else {
			model3dGroup = new PaletteGroup("Modèles 3D");
			model3dGroup.setData("Model3D");
			model3dGroup.setModifiable(false);
			model3dGroup.setDeletable(false);
			model3dGroup.setImage(WorkspaceConfiguration.getIconsPath()+File.separator+DEFAULT_FOLDER_ICON);
			palette.addPaletteGroup(model3dGroup);
		}
		
		List<ModeledObject> designObjects = new ArrayList<ModeledObject>();
		
		// Copied into a local list so the removeAll below shrinks only this list, leaving the
		// provider's collection as it was.
		designObjects.addAll(ModelProvider.getDesignObjects());
		
		List<String> model3DCategories = ModelProvider.getDesignObjectsCategories();
		model3DCategories.remove("Model3D");
		
		// A subgroup is created for every category value, even one with no objects.
		for(ObjectCategory category : ObjectCategory.values()){
			PaletteGroup catGrp = new PaletteGroup(category.displayName());
			catGrp.setData(category);
			catGrp.setModifiable(false);
			catGrp.setDeletable(false);
			List<ModeledObject> categorieDesigns = ModelProvider.getDesignObjectsByCategory(category.name());
			for(ModeledObject object : categorieDesigns){
				createObject3DPaletteItem(catGrp, object);
			}
			designObjects.removeAll(categorieDesigns);
			catGrp.setImage(WorkspaceConfiguration.getIconsPath()+File.separator+DEFAULT_FOLDER_ICON);
			model3dGroup.addPaletteGroup(catGrp);
		}
		
		for(ModeledObject object : designObjects) {
			object.getModel().getInfo().getCategory();
			createObject3DPaletteItem(model3dGroup, object);
		}
		
		
	}

	/**
	 * The preview comes from the "preview" property, then "front-texture" when that is absent or
	 * empty; if the result is not a valid image path the cube icon is used. Unlike
	 * fixItemPreviewPath, nothing is queued for regeneration here.
	 */
	public void createObject3DPaletteItem(PaletteGroup parentGroup, ModeledObject object3d){
		
		PaletteItem item = new PaletteItem(object3d.getName());
		item.setData(object3d);
		parentGroup.addPaletteItem(item);
		item.setModifiable(false);
		item.setDeletable(false);
		item.setExportcopy(false);
		
		String preview = object3d.getProperties().getProperty("preview");
		if(preview == null || preview.isEmpty()){
			preview = object3d.getProperties().getProperty("front-texture");
		}
		
		if(preview!=null && ImageLoaderCache.isValidImagePath(preview)){
			item.setImage(preview);
		}else{
			item.setImage(WorkspaceConfiguration.getIconsPath()+File.separator+DEFAULT_MODEL_ICON);
		}
		
		
	}
	
	/**
	 * Public designs that have options become subgroups holding one item per option; designs
	 * without options become plain items. Instances are appended after designs. Library entries
	 * are editable only when the "user.dev" preference is true, while catalog entries follow each
	 * design's own changeable and deleteable flags.
	 */
	public void createDesignFamilyPaletteGroup(PaletteGroup parentGroup, MechanicDesignGroup famille, boolean isLibrary ){
		
		boolean isdev = ReportingPreferences.getInstance().getProperty("user.dev", false);
		
		PaletteGroup group = new PaletteGroup(famille.getName());
		group.setData(famille);
		group.setModifiable(isLibrary?false:true);
		group.setDeletable(isLibrary?false:true);
		
		for(MechanicDesign design : famille.getMechanicdesign()){
			if(design==null || !design.isPublic())
				continue;
			if(design.getOptions() != null && !design.getOptions().getOptions().isEmpty()){
				PaletteGroup designGroup = new PaletteGroup(design.getName());
				designGroup.setData(design);
				designGroup.setModifiable(isLibrary?isdev:design.isChangeable());
				designGroup.setDeletable(isLibrary?isdev:design.isDeleteable());
				fixPaletteGroupPreviewPath(designGroup,design.getPreviewImagePath());
				group.addPaletteGroup(designGroup);
				for(Option o : design.getOptions().getOptions()){
					createDesignOptionPaletteItem( designGroup, o, isLibrary);
				}
				
			}
			else
				createDesignPaletteItem(group, design, isLibrary);
		}
		
		
		for(DesignInstance design : famille.getDesignsintances()){
			if(design==null || !design.isPublic())
				continue;
			createDesignInstancePaletteItem(group, design, isLibrary);
		}
		
		//On rajoute l'image du groupe
		createDesignGroupImage(famille, group);
		parentGroup.addPaletteGroup(group);
		
		
	}
	
/**
 * Export copy is always enabled for plain design items, whether they come from a library or a
 * catalog.
 */
public void createDesignPaletteItem(PaletteGroup parentGroup, MechanicDesign design, boolean isLibrary){
		
	boolean isdev = ReportingPreferences.getInstance().getProperty("user.dev", false);
	
		PaletteItem item = new PaletteItem(design.getName());
		item.setData(design);
		parentGroup.addPaletteItem(item);
		item.setModifiable(isLibrary?isdev:design.isChangeable());
		item.setDeletable(isLibrary?isdev:design.isDeleteable());
		item.setExportcopy(true);
		
		createDesignImage(design, item);
		
	}

/**
 * Catalog instances are always deletable and exportable; library instances are neither exportable
 * nor, outside dev mode, editable. Only library instances get tags, which are read from a
 * MechanicDesign copy built by MechanicDesignFactory.
 */
public void createDesignInstancePaletteItem(PaletteGroup parentGroup, DesignInstance design, boolean isLibrary){
	
	boolean isdev = ReportingPreferences.getInstance().getProperty("user.dev", false);
	
		PaletteItem item = new PaletteItem(design.getName());
		item.setData(design);
		parentGroup.addPaletteItem(item);
		item.setModifiable(isLibrary?isdev:design.isChangeable());
		item.setDeletable(isLibrary?isdev:true);
		item.setExportcopy(isLibrary?false:true);
		
		createDesignInstanceImage(design, item);
		
		if(isLibrary)
		{
			MechanicDesign designCopy = MechanicDesignFactory.createCopy(design);
			addMechanicDesignattributeTags(item, designCopy);
			addMechanicDesignTags(item, designCopy);
			
		}
		
	}

/**
 * Option items are editable, deletable and exportable whatever isLibrary is, and are always tagged
 * from a design copy.
 */
public void createDesignOptionPaletteItem(PaletteGroup parentGroup, Option option, boolean isLibrary){
	
	
		PaletteItem item = new PaletteItem(option.getLabel());
		item.setData(option);
		parentGroup.addPaletteItem(item);
		item.setModifiable(true);
		item.setDeletable(true);
		item.setExportcopy(true);
		
		createDesignOptionImage(option, item);
		
		MechanicDesign designCopy = MechanicDesignFactory.createCopy(option);
		addMechanicDesignattributeTags(item, designCopy);
		addMechanicDesignTags(item, designCopy);
		
	}


	/**
	 * The port-type key is stored under its typedef key, and the door direction is added only when
	 * that port type is "FRANCAISE". The handle type is stored likewise, and the gola type is
	 * added only when the handle type is "SANS_POIGNEE". Any exception is printed and swallowed,
	 * so one malformed parameter leaves the item partly tagged without aborting the palette build.
	 */
	public void addMechanicDesignattributeTags(PaletteItem item, MechanicDesign design){
		
	
		try{
			MechanicPublicParam portType, porteDirection, PoignéeType, golaType;
			portType =  design.getPublicParam("PORT_TYPE");
			porteDirection = design.getPublicParam("PORTE_DIRECTION");
			PoignéeType =  design.getPublicParam("POIGNEE_TYPE");
			golaType =  design.getPublicParam("gola_Type");
			
			if(portType!=null && portType.getTypedefelement()!=null){
				
				String key = portType.getTypedefelement().getKey();
				
				if(key!=null && !key.isEmpty() ){
					
					item.addAttribute(portType.getTypedef().getKey(), key);
					
					if("FRANCAISE".equals(key) && porteDirection!=null && porteDirection.getTypedefelement()!=null){
						String direction = porteDirection.getTypedefelement().getKey();
						if(direction!=null && !direction.isEmpty() )
							item.addAttribute(porteDirection.getTypedef().getKey(), direction);
					}
					
				}
			}
			
			if(PoignéeType!=null && PoignéeType.getTypedefelement()!=null){
				
				String key = PoignéeType.getTypedefelement().getKey();
				
				if(key!=null && !key.isEmpty() ){
					
					item.addAttribute(PoignéeType.getTypedef().getKey(), key);
					
					if("SANS_POIGNEE".contentEquals(key) && golaType!=null && golaType.getTypedefelement()!=null){
						String golaKey = golaType.getTypedefelement().getKey();
						item.addAttribute(golaType.getTypedef().getKey(), golaKey);
					}
					
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Adds readable tags: "Sous plaque" and "A l'anglaise" for true flags, and a drawer count
	 * taken from NB_TIROIR's default value. Exceptions are printed and swallowed, like in the
	 * attribute method.
	 */
	public void addMechanicDesignTags(PaletteItem item, MechanicDesign design){
		
		
		try{
			MechanicPublicParam souPlaque, anglaise, nbTiroir;
			souPlaque =  design.getPublicParam("Plaque_exist");
			anglaise = design.getPublicParam("is_anglai");
			nbTiroir =  design.getPublicParam("NB_TIROIR");
			
			if(souPlaque!=null && souPlaque.getTypedefelement()!=null){
				
				String key = souPlaque.getTypedefelement().getKey();
				
				if(key!=null && !key.isEmpty() ){
					
					// Boolean.valueOf is true only for "true", ignoring case, so a key such as "1"
					// adds no tag.
					boolean isplaque = Boolean.valueOf(key);
					if(isplaque)
						item.addTag("Sous plaque");
					
				}
			}
			if(anglaise!=null && anglaise.getTypedefelement()!=null){
				
				String key = anglaise.getTypedefelement().getKey();
				
				if(key!=null && !key.isEmpty() ){
					
					boolean isAnglaise = Boolean.valueOf(key);
					if(isAnglaise)
						item.addTag("A l'anglaise");
					
				}
			}
			
			if(nbTiroir!=null && nbTiroir.getDefaultvalue()!=null && !nbTiroir.getDefaultvalue().isEmpty()){
				
				// A default value of "3" yields the tag "3 Tiroir"; a non-numeric value throws
				// NumberFormatException, which the catch below absorbs, so no drawer tag is added.
				Integer count = Integer.valueOf(nbTiroir.getDefaultvalue());
				item.addTag(count+" Tiroir");
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void createDesignGroupImage(MechanicDesignGroup group, PaletteGroup item){
		
		String path = group.getPerviewPath();
		fixPaletteGroupPreviewPath(item, path);
		
	}
	
	/**
	 * A path that is not valid as given is retried under the icons folder, for example "x.png"
	 * becomes the icons path plus separator plus "x.png". If it is still invalid or was empty, the
	 * folder icon is shown. If the group wraps a MechanicDesign, its stored preview path is
	 * cleared and it is queued for regeneration.
	 */
	public void fixPaletteGroupPreviewPath(PaletteGroup group, String path){
		
		boolean isvalidImage = false;
		
		if(path!=null && !path.isEmpty()){

			if(!ImageLoaderCache.isValidImagePath(path))
				path = WorkspaceConfiguration.getIconsPath()+File.separator+path;
			
			group.setImage(path);
			isvalidImage = ImageLoaderCache.isValidImagePath(path);
			
		}
		
		if(!isvalidImage){
			group.setImage(WorkspaceConfiguration.getIconsPath()+File.separator+"icons8-folder-100.png");
			
				Object data ;
				if( group.getData()!=null && (data=group.getData()) instanceof MechanicDesign){
					
					MechanicDesign design = (MechanicDesign)data;
					design.setPreviewImagePath(null);
					DesignPreviewGenerator.getInstance().addItemToUpdate(group.getData());
				}
		}
		
	}

	public void createDesignImage(MechanicDesign design, PaletteItem item){
	
		String path = design.getPreviewImagePath();
		fixItemPreviewPath(item, path);
		
	}

	public void createDesignInstanceImage(DesignInstance design, PaletteItem item){

		String path = design.getPerviewPath();
		fixItemPreviewPath(item, path);
		
	}
	
	public void createDesignOptionImage(Option option, PaletteItem item){
		
		String path = option.getPreviewImagePath();
		fixItemPreviewPath(item, path);
		
	}

	
	
	/**
	 * Follows the same resolution as the group version, but falls back to the cube icon and queues
	 * the item's data whatever its type.
	 */
	public void fixItemPreviewPath(PaletteItem item, String path){
		
		boolean isvalidImage = false;
		if(path!=null && !path.isEmpty()){

			if(!ImageLoaderCache.isValidImagePath(path))
				path = WorkspaceConfiguration.getIconsPath()+File.separator+path;
			
			item.setImage(path);
			isvalidImage = ImageLoaderCache.isValidImagePath(path);
			
		}
		
		//dans le cas par defaut
		if(!isvalidImage){
			item.setImage(WorkspaceConfiguration.getIconsPath()+File.separator+DEFAULT_MODEL_ICON);
				DesignPreviewGenerator.getInstance().addItemToUpdate(item.getData());
		}
		
	}
	
	/**
	 * Only the preview generator is disposed; the palette tree and the event subscription stay as
	 * they are.
	 */
	public void dispose() {
		DesignPreviewGenerator.getInstance().dispose();
	}

	/**
	 * The event's contents are not read: any delivered event rebuilds the 3D branch. asyncExec
	 * defers the rebuild to the SWT UI thread, so handle returns at once, and the rebuild time is
	 * recorded under "3DPalette".
	 */
	@Override
	public void handle(Event event) {
		Display.getDefault().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				TimeProfiler.getInstance().start("3DPalette");
				updateModels3DPalette();
				TimeProfiler.getInstance().stop("3DPalette");
			}
		});
	}

	
}
