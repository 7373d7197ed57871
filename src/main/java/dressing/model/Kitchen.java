/*
 * Holds one kitchen of a project: its size, its three materials (kept both as objects and as
 * UUIDs), the mechanic design definitions, the 3D design objects built from them, the accessory
 * and hardware lists, and the scene that renders it. After loading, init must run first to
 * recreate the transient lists and resolve the materials from their ids; then buildElements turns
 * each MechanicDesign into a DesignObject3D and rebuilds the accessory models. Changes on the
 * kitchen or on any added element go out as property change events that
 * propagatePropertyChangeEvent also forwards to the owning project. copy rebuilds a separate
 * kitchen and scene from copied definitions.
 */
package dressing.model;

import com.gardaria.zaldalix.utils.IDisposable;

import dressing.config.persistence.ResourceManagers;
import dressing.model.stock.ModelAccessoire;
import dressing.model.stock.ModelQuincaillerie;

import melrorio.object3d.KitchenElement;
import melrorio.object3d.WorldObject;
import melrorio.object3d.WorldObjectFactory;
import melrorio.scenes.Scene;
import melrorio.scenes.SceneManager;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.frs.debitage.engine.core.evalutor.GeometricEngineException;

import param.AccessoireInstance;
import param.MechanicDesign;
import param.QuincaillerieInstance;
import param.impl.MaterialImpl;

import utils.EmfUtils;

/**
 * Acts as a tree node whose parent is the project and whose children are the built design objects.
 */
@XmlRootElement(name = "Kitchen")
	public class Kitchen extends ObservableEntity implements TreeElement,IDisposable {

		/**
		 * Identity of the kitchen; copy gives each copy a fresh random one.
		 */
		private UUID uuid;

		private String name;
		
		private float width;
		
		private float height;
		
		/**
		 * le materiau de la carcass
		 */
		private transient MaterialImpl primaryMaterial = null;
		
		/**
		 * la matiere des fond
		 */
		private transient MaterialImpl backMaterial = null;
		
		/**
		 * le materiaux des facades dans cette cuisine
		 */
		private transient MaterialImpl faceMaterial = null;
		
		/**
		 * l'id du materiu principale utilise pour deduire le materiau
		 */
		private UUID idPrimaryMaterial = null;
		
		/***
		 * l'id du materiau du fond
		 */
		private UUID idbackMaterial = null;
		
		/**
		 * l'id du materiau des facades de cette cuisine
		 */
		private UUID idFaceMaterial = null;
		
	
		private transient ZaldaLixProject project = null;
		
		/**
		 * Source definitions that buildElements turns into elements; removeElement and copy keep
		 * it in step with elements.
		 */
		private transient List<MechanicDesign>elementDefinitions;
		
		/**
		 * Design objects built from elementDefinitions; null after the no-argument constructor
		 * until init or the project constructor runs.
		 */
		private transient List<DesignObject3D> elements;
		
		private transient  Scene scene;
		
		
		private String screenshotPath;
		
		/**
		 * Derived from accessoiresDefinition by buildAccessoires, so it is rebuilt rather than
		 * stored.
		 */
		private transient ArrayList<ModelAccessoire> accessoires = new ArrayList<ModelAccessoire>();
		
		private transient ArrayList<ModelQuincaillerie> quincailleries =new ArrayList<ModelQuincaillerie>();
		
		/**
		 * Accessory definitions that are not transient, unlike the lists derived from them.
		 */
		private ArrayList<AccessoireInstance> accessoiresDefinition = new ArrayList<AccessoireInstance>();
		
		/**
		 * The scene is linked back to this kitchen at once, so getScene is never null right after
		 * construction.
		 */
		public Kitchen() {
			super();
			scene = new Scene(); 
			scene.setKitchen(this);
		}

		
		
		/**
		 * The no-argument constructor leaves these lists null, so this one creates them; the
		 * project field is set directly, so the kitchen is not added to the project's kitchen list
		 * as setProject would do.
		 */
		public Kitchen(ZaldaLixProject project) {
			this();
			elementDefinitions = new ArrayList<MechanicDesign>();
			this.elements = new ArrayList<DesignObject3D>();
		    this.project = project;
		}
		

		/**
		 * Must be called before the other methods when the kitchen comes from the no-argument
		 * constructor: it recreates every transient list, keeps an existing accessory definition
		 * list, and resolves each material from its stored UUID.
		 */
		public void init() {
			elementDefinitions = new ArrayList<MechanicDesign>();
			this.elements = new ArrayList<DesignObject3D>();
			this.accessoires = new ArrayList<ModelAccessoire>();
			this.quincailleries =new ArrayList<ModelQuincaillerie>();
			if (this.accessoiresDefinition==null) {
				this.accessoiresDefinition = new ArrayList<AccessoireInstance>();
			}
			this.faceMaterial = (MaterialImpl) ResourceManagers.getIntance().getMaterial(this.idFaceMaterial);
			this.primaryMaterial = (MaterialImpl) ResourceManagers.getIntance().getMaterial(this.idPrimaryMaterial);;
			this.backMaterial = (MaterialImpl) ResourceManagers.getIntance().getMaterial(this.idbackMaterial);
		    // A new support object holds no listeners, so anything registered before init has to
		    // register again.
		    this.propertyChangeSupport = new PropertyChangeSupport(this);
		}
		
		
	
		/**
		 * Each element is cast to Space3DFree; the first exception stops the loop, so the
		 * remaining elements are not processed.
		 */
		public void generateElementsUsinage() {
			try {
				for (DesignObject3D designObject : elements) {
					MechanicDesignUsinageManager.createUsinage((Space3DFree) designObject,false);
				}
			} catch (Exception e) {
 				  // A temporary shell parents the error dialog and is disposed once the dialog
 				  // closes.
 				  Shell shell = new Shell(Display.getDefault());
 				  MessageBox dialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK | SWT.CANCEL);
	              dialog.setText("Error");
	              dialog.setMessage("un erreur est servenue lors de mise \u00e0 jour du model \u00e0 cause de :"+e.getMessage());
	              dialog.open();
	              shell.dispose();
				e.printStackTrace();
			}
		}
		
		/**
		 * Linear scan that keeps going after a match, so with duplicate ids the last match wins;
		 * null when no element matches.
		 */
		public DesignObject3D getElement(UUID id) {
			DesignObject3D element =null;
			for (DesignObject3D elementX : elements) {
				if (elementX.getID().equals(id)) {
					element = elementX;
				}
			}
			return element;
		}
		
		
		/**
		 * Removes the element's definition as well so that a later buildElements does not recreate
		 * it; the event carries the list as old value and null as new value.
		 */
		public void removeElement(DesignObject3D space) {
			if (elements.contains(space)) {
				if (elementDefinitions.contains(space.getMechanicDesignDefinition())) {
					elementDefinitions.remove(space.getMechanicDesignDefinition());
				}
				elements.remove(space);
				propagatePropertyChangeEvent("elements", elements, null);
			}
		}
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			// The event is fired before the field changes, so the old value is still read from the
			// field.
			firePropertyChangeEvent("name", this.name, name);
			this.name = name;
		}
		public float getWidth() {
			return width;
		}
		public void setWidth(float width) {
			firePropertyChangeEvent("width", this.width, width);
			this.width = width;
		}
		public float getHeight() {
			return height;
		}
		public void setHeight(float height) {
			firePropertyChangeEvent("height", this.height, height);
			this.height = height;
		}
		public MaterialImpl getPrimaryMaterial() {
			if (primaryMaterial!=null) {
				return primaryMaterial;
			}
			return null;
		}
		/**
		 * The id follows the material only when the new material is non-null; setting null leaves
		 * the stored id as it was.
		 */
		public void setPrimaryMaterial(MaterialImpl primaryMaterial) {
			firePropertyChangeEvent("primaryMaterial", this.primaryMaterial, primaryMaterial);
			this.primaryMaterial = primaryMaterial;
			if (this.primaryMaterial!=null) {
				this.idPrimaryMaterial=this.primaryMaterial .getModelId();
			}
			
		}
		public MaterialImpl getFaceMaterial() {
			return faceMaterial;
		}
		public void setFaceMaterial(MaterialImpl faceMaterial) {
			firePropertyChangeEvent("faceMaterial", this.faceMaterial, faceMaterial);
			this.faceMaterial = faceMaterial;
			if (this.faceMaterial!=null) {
				this.idFaceMaterial=this.faceMaterial .getModelId();
			}
			
		}
		public MaterialImpl getBackMaterial() {
			if (backMaterial!=null) {
				return backMaterial;
			}
			return null;
		}
		public void setBackMaterial(MaterialImpl backMaterial) {
			firePropertyChangeEvent("backMaterial", this.backMaterial, backMaterial);
			this.backMaterial = backMaterial;
			if (this.backMaterial!=null) {
				this.idbackMaterial=this.backMaterial .getModelId();
			}
			
		}




		/**
		 * @return the idPrimaryMaterial
		 */
		public UUID getIdPrimaryMaterial() {
			return idPrimaryMaterial;
		}




		/**
		 * @param idPrimaryMaterial the idPrimaryMaterial to set
		 */
		public void setIdPrimaryMaterial(UUID idPrimaryMaterial) {
			// Sets only the id: the material object is not resolved again until init runs, and no
			// event is fired.
			this.idPrimaryMaterial = idPrimaryMaterial;
		}




		/**
		 * @return the idbackMaterial
		 */
		public UUID getIdbackMaterial() {
			return idbackMaterial;
		}




		/**
		 * @param idbackMaterial the idbackMaterial to set
		 */
		public void setIdbackMaterial(UUID idbackMaterial) {
			this.idbackMaterial = idbackMaterial;
		}




		/**
		 * @return the idFaceMaterial
		 */
		public UUID getIdFaceMaterial() {
			return idFaceMaterial;
		}




		/**
		 * @param idFaceMaterial the idFaceMaterial to set
		 */
		public void setIdFaceMaterial(UUID idFaceMaterial) {
			this.idFaceMaterial = idFaceMaterial;
		}




		public String getScreenshotPath() {
			return screenshotPath;
		}
		public void setScreenshotPath(String screenshotPath) {
			this.screenshotPath = screenshotPath;
		}
		
		public ZaldaLixProject getProject() {
			return project;
		}
		
		
		/**
		 * Adds the kitchen to the project's list only if it is missing, so calling this again does
		 * not add it twice.
		 */
		public void setProject(ZaldaLixProject project) {
			firePropertyChangeEvent("project", this.project, project);
			this.project = project;	 
			if (!this.project.getKitchens().contains(this)) {
				this.project.getKitchens().add(this);
			}
		}

		public List<MechanicDesign> getElementDefinitions() {
			return elementDefinitions;
		}

		public void setElementDefinitions(List<MechanicDesign> elementDefinitions) {
			firePropertyChangeEvent("elementDefinitions", this.elementDefinitions, elementDefinitions);
			this.elementDefinitions = elementDefinitions;
		}
		
		
		/**
		 * Rebuilds everything from the definitions: a definition that fails to build is printed
		 * and skipped, and the others are still added through addElement so they get the change
		 * listener.
		 */
		public void buildElements() {
			elements.clear();
			if (elementDefinitions != null) {
				for (MechanicDesign md : elementDefinitions) {
					try {
						DesignObject3D designobject = MechanicDesignCreator.getInstance().constructObject(md,MechanicDesignCreator.open);
						addElement(designobject);
					} catch (DesignException e) {
						e.printStackTrace();
					} catch (GeometricEngineException e ) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				
				}
			}
			// Accessory models are rebuilt after the elements, with the same definitions-to-models
			// approach.
			buildAccessoires();
		}



		/**
		 * Each accessory definition gives one ModelAccessoire and one ModelQuincaillerie per
		 * hardware entry. Hardware quantity is the per-accessory count times the accessory count,
		 * so 2 accessories with 4 hinges each give 8. When the definition list is null or empty,
		 * the existing lists are kept unchanged.
		 */
		public void buildAccessoires() {
			if ( this.accessoiresDefinition != null && this.accessoiresDefinition.size()>0) {
				this.getAccessoires().clear();
				this.getQuincailleries().clear();
				for (AccessoireInstance accessoire : accessoiresDefinition) {
					if (accessoire!=null && accessoire.getAccessoire()!=null) {
						 ModelAccessoire model = new ModelAccessoire(accessoire);
						 model.setId(accessoire.getAccessoire().getModelId());
						 model.setName(accessoire.getAccessoire().getName());
						 model.setNumber(accessoire.getNombreFix());
						 this.addAccessoire(model);
						 // Each level of the hardware chain is checked for null before the list is
						 // read.
						 if (accessoire.getAccessoire().getQuincailleries()!=null && accessoire.getAccessoire().getQuincailleries().getQuincailleries()!=null && accessoire.getAccessoire().getQuincailleries().getQuincailleries().size()>0) {
							 EList<QuincaillerieInstance> quincailleries =accessoire.getAccessoire().getQuincailleries().getQuincailleries();
							  for (QuincaillerieInstance quincaillerie : quincailleries) {
								  if (quincaillerie!=null && quincaillerie.getQuincaillerie()!=null) {
									  ModelQuincaillerie modelquincaillerie = new ModelQuincaillerie(quincaillerie, model);
									  modelquincaillerie.setId(quincaillerie.getQuincaillerie().getModelId());
									  modelquincaillerie.setName(quincaillerie.getName());
									  modelquincaillerie.setNumber(quincaillerie.getNombreFix()*model.getNumber());
									  this.addQuincaillerie(modelquincaillerie);
								  }
							  }
						 }
					}
				}
			}
		}
		
		/**
		 * Creates the list on demand, so callers always get a non-null list.
		 */
		public ArrayList<ModelAccessoire> getAccessoires() {
			if (this.accessoires==null) {
				this.accessoires = new ArrayList<ModelAccessoire>();
			}
			return accessoires;
		}



		public void setAccessoires(ArrayList<ModelAccessoire> accessoires) {
			this.accessoires = accessoires;
		}



		public ArrayList<ModelQuincaillerie> getQuincailleries() {
			if (this.quincailleries==null) {
				this.quincailleries =new ArrayList<ModelQuincaillerie>();
			}
			return quincailleries;
		}



		public void setQuincailleries(ArrayList<ModelQuincaillerie> quincailleries) {
			this.quincailleries = quincailleries;
		}

		
		/**
		 * Adds to the field directly, not through the getter, so the item is dropped when the list
		 * is null; null items are also ignored.
		 */
		public void addAccessoire(ModelAccessoire accessoire) {
			if (this.accessoires!=null && accessoire!=null) {
				this.accessoires.add(accessoire);
			}
		}
		
		public void addQuincaillerie(ModelQuincaillerie quincaillerie) {
			if (this.quincailleries!=null && quincaillerie!=null) {
				this.quincailleries.add(quincaillerie);
			}
		}



		@Override
		public Object getDirectParent() {
			return project;
		}



		@Override
		public boolean hasChildren() {
			// Returns false when elements is null; getChildren reads elements directly, so it
			// needs the list to exist.
			if (this.elements==null) return false;
			if (this.elements.size()>0) {
				return true;
			}
			return false;
		}



		@Override
		public Object[] getChildren() {
			return elements.toArray();
		}



		@Override
		public String getNodeName() {
			if (name!=null) {
				return name;
			}
			return "unnamed kitchen";
		}



		@Override
		public String getLabelIconPath() {
			return "icon-cuisine.png";
		}



		public UUID getUuid() {
			return uuid;
		}



		public void setUuid(UUID uuid) {
			this.uuid = uuid;
		}



		public List<DesignObject3D> getElements() {
			return elements;
		}

		/**
		 * Keeps elements whose caisson type from EmfUtils is not exactly FAUSSE_FACADE;
		 * getElementsFausseFacades keeps the others, so the two lists together hold every element.
		 */
		public List<DesignObject3D> getElementsWithoutFausseFacades() {
			List<DesignObject3D> objects = new ArrayList<DesignObject3D>();
			for (DesignObject3D object : elements) {
				if (!EmfUtils.getDesignCaissonType(object).contentEquals("FAUSSE_FACADE")) {
					objects.add(object);
				}
			}
			return objects;
		}

		public List<DesignObject3D> getElementsFausseFacades() {
			List<DesignObject3D> objects = new ArrayList<DesignObject3D>();
			for (DesignObject3D object : elements) {
				if (EmfUtils.getDesignCaissonType(object).contentEquals("FAUSSE_FACADE")) {
					objects.add(object);
				}
			}
			return objects;
		}
		
		
		/**
		 * Order matters: the listener is attached before the element joins the list, and the
		 * kitchen link is set before listeners hear of the addition.
		 */
		public void addElement (DesignObject3D child ) throws DesignException{
			if (child==null)throw new DesignException("Impossible d'ajouter un child null");
			child.addPropertyChangeListener(new PropertyChangeListener() {
				
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Selection changes are filtered out so that selecting an element does not
					// mark the project as modified.
					if (!evt.getPropertyName().equalsIgnoreCase("selected")) {
						propagatePropertyChangeEvent("project.modify", null, child);
					}	
					
				}
			});
			
			
			elements.add(child);
			child.setKitchen(this);
			propagatePropertyChangeEvent("project.child.added", null, child);
		}

		public void setElements(List<DesignObject3D> elements) {
			this.elements = elements;
		}
		
		@Override
		public void propagatePropertyChangeEvent(String propertyName, Object oldValue, Object newValue) {
			firePropertyChangeEvent(propertyName, oldValue, newValue);
			Object parent = this.getDirectParent();
			if (parent!=null && parent instanceof ObservableEntity) {
				((ObservableEntity)parent).firePropertyChangeEvent(propertyName, oldValue, newValue);
				((ObservableEntity)parent).propagatePropertyChangeEvent(propertyName, oldValue, newValue);
			}
		}
		
		public boolean containsElement(DesignObject3D o) {
			if (elements!=null) {
				return elements.contains(o);
			}
			return false;
		}

		
		/**
		 * Loads through the shared SceneManager and does not touch this kitchen's own scene field.
		 */
		public void loadScene(String path) throws IOException {
			SceneManager.instance.loadScene(path);
		}
		
		public Scene getScene() {
			return scene;
		}
		
		public Scene getOrCreateNewScene() {
			if(scene==null) {
				scene = new Scene();
			}
			return scene;
		}
		
		
		
		/**
		 * Builds the project directory plus "/" plus the name, then turns it into a file URL path;
		 * when URL conversion fails a fixed text is returned instead of a path.
		 */
		public String getKitchenpath() {
			String projectPath = this.project.getProjectDirectory();
			String kitchenPath = projectPath+"/"+this.getName();
			File file = new File(kitchenPath);
			String path = "";
			try {
				 path = "file://"+file.toURL().getPath();
			} catch (MalformedURLException e) {
				path ="Not Foud";
				e.printStackTrace();
			}
			return  path;
		}

		/**
		 * Concatenates the pieces of every element in list order; the variant below leaves out the
		 * false-facade elements.
		 */
		public List<Piece2D> getListPieces() {
			List<Piece2D> pieces = new ArrayList<Piece2D>();
			for(DesignObject3D design : this.getElements()) {
				pieces.addAll(design.getListPieces());
			}
			return pieces;
		}
		
		
		public List<Piece2D> getListPiecesWithoutFausseFacades() {
			List<Piece2D> pieces = new ArrayList<Piece2D>();
			List<DesignObject3D> elts = this.getElementsWithoutFausseFacades();
			for(DesignObject3D design : elts) {
				pieces.addAll(design.getListPieces());
			}
			return pieces;
		}


		public List<Piece2D> getListCotes() {
			List<Piece2D> pieces = new ArrayList<Piece2D>();
			for(DesignObject3D design : this.getElements()) {
				pieces.addAll(design.getListCotes());
			}
			return pieces;
		}
		
		public Kitchen createSnapshot() {
			return null;
		}



		/**
		 * Copies the kitchen and returns the copy
		 * @return
		 */
		public Kitchen copy()
		{
			// The project constructor creates the element lists, which copy fills below.
			Kitchen kitchen = new Kitchen(getProject());
			
			kitchen.setUuid(UUID.randomUUID());
			// The copy is named after the source with "1" appended, so "Main" becomes "Main1".
			kitchen.setName(getName()+"1");
			kitchen.setWidth(getWidth());
			kitchen.setHeight(getHeight());
			
			// The materials are passed as the same objects, so both kitchens share them, and the
			// setters set the ids to match.
			kitchen.setBackMaterial(getBackMaterial());
			kitchen.setPrimaryMaterial(getPrimaryMaterial());
			kitchen.setFaceMaterial(getFaceMaterial());
			kitchen.setScreenshotPath(getScreenshotPath());
			// Accessory definitions are deep-copied with EcoreUtil, so editing the copy leaves the
			// source untouched; buildAccessoires then derives the models.
			kitchen.accessoiresDefinition.addAll(EcoreUtil.copyAll(accessoiresDefinition));
			kitchen.buildAccessoires();
			
			
			for(WorldObject object : scene.getSceneObjects()) {

				KitchenElement element = null;
				if(object instanceof KitchenElement)
					element = (KitchenElement) object;

				// Modeled scene objects are cloned as they are; every other object is treated as a
				// kitchen element and rebuilt from a copy of its mechanic design.
				if(object.getType().equals(WorldObject.ObjectType.MODELED)) {
					WorldObject copy = object.clone();
					kitchen.scene.addActor(copy, false);
				}  else {

					MechanicDesign mDesign = element.getMechanicDesign();
					MechanicDesign copy = EcoreUtil.copy(mDesign);

					try {
						DesignObject3D designobject = MechanicDesignCreator.getInstance().constructObject(copy);
						kitchen.addElement(designobject);

						// The copied definition is recorded so that a later buildElements on the
						// copy recreates this element.
						kitchen.elementDefinitions.add(copy);
						WorldObject wobject = WorldObjectFactory.getFactory().createObjectFromDefinition(designobject);
						// The position is copied with cpy so that the two scenes do not share one
						// position object; the new object is marked to be refreshed.
						wobject.setRealWorldPosition(object.getRealWorldPosition().cpy());
						wobject.setRotation(object.getRotation());
						wobject.setRequireRefrech(true);
						kitchen.scene.addActor(wobject, false);
						
						// design = data ; world = render.
					} catch (DesignException e) {
						// A failure prints the error and skips only that object, so the copy can
						// hold fewer elements than the source.
						e.printStackTrace();
					} catch (GeometricEngineException e ) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}	

			}
			
			kitchen.scene.setQuotationMode(scene.getQuotationMode());
			// Preferences are cloned so that changing them in one scene does not affect the other.
			kitchen.scene.setPreferences(scene.getPreferences().clone());
			kitchen.scene.requireRefresh = true;
			
			return kitchen;
		}

		public void setScene(Scene scene) {
			// Null and the current scene are ignored, and the back link is set only when it is
			// missing, so the kitchen and the scene do not keep setting each other.
			if (scene!=null && this.scene!=scene) {
				this.scene = scene;
				if (scene.getKitchen()!=this) {
					scene.setKitchen(this);
				}
			}
		}

		@Override
		public void dispose() throws Exception {
			// Needs elements and elementDefinitions to exist, that is after init or the project
			// constructor.
			elements.clear();
			elementDefinitions.clear();
			scene.dispose();
		}
		
	}
