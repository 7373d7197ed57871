/*
 * Collects the choices of a new-project form (client and site details, kitchen name, three
 * materials, scene preferences and the room shape in a KitchenShapeBuilder) and turns them into a
 * ZaldaLixProject. Each setter fires a property change through propertyChangeSupport. create runs
 * check, stopping at the first DesignException, builds a new project, then createSubElements adds
 * a Kitchen and writes the choices back to UserPreference. It finally calls createKitchenRoom,
 * which turns the builder's walls into one Wall actor in the kitchen's scene.
 */
package dressing.controller;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.config.UserPreference;
import dressing.model.DesignException;
import dressing.model.Kitchen;
import dressing.model.ZaldaLixProject;

import melrorio.object3d.DoorHandle;
import melrorio.object3d.Wall;
import melrorio.scenes.ScenePreferences;
import melrorio.screens.room.RoomController;

import geometry.CompoundObject;
import geometry.CompoundShape;
import geometry.Polygon;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.frs.debitage.engine.core.evalutor.GeometricEngineException;

import param.impl.MaterialImpl;

public class ProjectCreator implements Creator {
    public enum CornerType {
        /**
         * None shows a custom label; the other constants show their own names.
         */
        Rectancle, Angle, None{
            @Override public String toString() {
                return "Aucun";
            }
        },
    };
    private String kitchenname = "Cuisine";
    /**
     * Materials start from the user's saved defaults; the constructor reads them again.
     */
    private MaterialImpl basematerial = (MaterialImpl) UserPreference.getInstance().getPrimaryMaterial();
    private MaterialImpl backmaterial = (MaterialImpl) UserPreference.getInstance().getBackMaterial();
    private MaterialImpl facematerial = (MaterialImpl) UserPreference.getInstance().getFaceMaterial();
    private IProjectService projectService;
    private ZaldaLixProject project = new ZaldaLixProject();
    private String client;
    /**
     * This default already matches the phone pattern in checkProject.
     */
    private String clientNumber = "123";
    /**
     * These keys are the ones createSubElements writes back, so each new form starts from the
     * previous project's values; site falls back to "Atelier".
     */
    private String site = UserPreference.getPreference().getProperties().getProperty("site", "Atelier");
    private String commercial = UserPreference.getPreference().getProperties().getProperty("commercial", "");
    private String commericalPhone = UserPreference.getPreference().getProperties().getProperty("commericalPhone", "");
    private String chantier = UserPreference.getPreference().getProperties().getProperty("chantier", "");
    private String appartement = UserPreference.getPreference().getProperties().getProperty("appartement", "");
    private String etage = UserPreference.getPreference().getProperties().getProperty("etage", "");
    private String projectName;
    private ZaldaLixProject.ProjectType type = ZaldaLixProject.ProjectType.KITCHEN;
    private Kitchen cuisine;
    private final KitchenShapeBuilder kitchenShapeBuilder = new KitchenShapeBuilder();
    private ScenePreferences preferences = new ScenePreferences();
    private DoorHandle doorHandle;
    private Wall kitchenWall;
    public static ProjectCreator instance = null;
    /**
     * Lazily creates one shared creator; the public constructor still allows separate instances.
     */
    public static ProjectCreator getInstance() {
        if(instance == null)
            instance = new ProjectCreator();
        return instance;
    }

    public ProjectCreator() {
        basematerial = (MaterialImpl) UserPreference.getInstance().getPrimaryMaterial();
        backmaterial = (MaterialImpl) UserPreference.getInstance().getBackMaterial();
        facematerial = (MaterialImpl) UserPreference.getInstance().getFaceMaterial();
        // Assigns projectService, which checkProject needs for its duplicate-name check; no other
        // code here sets it.
        OSGIUtilities.getInstance().injetcService(this, "projectService");
    }
    public MaterialImpl getBasematerial() {
        return basematerial;
    }

    public void setBasematerial(MaterialImpl basematerial) {
        MaterialImpl oldValue = this.basematerial;
        this.basematerial = basematerial;
        this.firePropertyChange("basematerial", oldValue, this.basematerial);
    }

    public MaterialImpl getBackmaterial() {
        return backmaterial;
    }

    public void setBackmaterial(MaterialImpl backmaterial) {
        MaterialImpl oldValue = this.backmaterial;
        this.backmaterial = backmaterial;
        firePropertyChange("backmaterial", oldValue, this.backmaterial);
    }

    public MaterialImpl getFacematerial() {
        return facematerial;
    }

    public void setFacematerial(MaterialImpl facematerial) {
        MaterialImpl oldValue = this.facematerial;
        this.facematerial = facematerial;
        firePropertyChange("facematerial", oldValue, this.facematerial);
    }


    public String getKitchenname() {
        return kitchenname;
    }

    public void setKitchenname(String kitchenname) {
        String oldValue = this.kitchenname;
        this.kitchenname = kitchenname;
        firePropertyChange("kitchenname", oldValue, kitchenname);
    }

    public ZaldaLixProject getProject() {
        return project;
    }

    public void setProject(ZaldaLixProject project) {
        ZaldaLixProject oldValue = this.project;
        // The held instance is kept and updated in place, so oldValue is that same, now updated
        // object.
        this.project.set(project);
        firePropertyChange("project", oldValue, project);
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        String oldValue = this.client;
        this.client = client;
        firePropertyChange("client", oldValue, client);
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        String oldValue = this.site;
        this.site = site;
        firePropertyChange("site", oldValue, site);
    }

    public String getCommercial() {
        return commercial;
    }

    public void setCommercial(String commercial) {
        String oldValue = this.commercial;
        this.commercial = commercial;
        firePropertyChange("commercial", oldValue, commercial);
    }

    public String getChantier() {
        return chantier;
    }

    public void setChantier(String chantier) {
        String oldValue = this.chantier;
        this.chantier = chantier;
        firePropertyChange("chantier", oldValue, this.chantier);
    }

    public String getAppartement() {
        return appartement;
    }

    public void setAppartement(String appartement) {
        String oldValue = this.appartement;
        this.appartement = appartement;
        firePropertyChange("appartement", oldValue, this.appartement);
    }

    public String getEtage() {
        return etage;
    }

    public void setEtage(String etage) {
        String oldValue = this.etage;
        this.etage = etage;
        firePropertyChange("etage", oldValue, this.etage);
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        String oldValue = this.projectName;
        this.projectName  = projectName;
        firePropertyChange("projectName", oldValue, projectName);
    }

    public ZaldaLixProject.ProjectType getType() {
        return type;
    }

    public void setType(ZaldaLixProject.ProjectType type) {
        ZaldaLixProject.ProjectType oldValue = this.type;
        this.type = type;
        firePropertyChange("type", oldValue, type);
    }

    public Kitchen getCuisine() {
        return cuisine;
    }

    public void setCuisine(Kitchen cuisine) {
        Kitchen oldValue = this.cuisine;
        this.cuisine = cuisine;
        firePropertyChange("cuisine", oldValue, cuisine);
    }

    public ScenePreferences getPreferences() {
        return preferences;
    }

    public void setPreferences(ScenePreferences preferences) {
        ScenePreferences oldValue = this.preferences;
        this.preferences = preferences;
        firePropertyChange("preferences", oldValue, preferences);
    }

    /**
     * Property Change Support
     */
    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }

    public void setPropertyChangeSupport(PropertyChangeSupport propertyChangeSupport) {
        this.propertyChangeSupport = propertyChangeSupport;
    }
    /**
     * Excluded from Java serialization; replacing it through setPropertyChangeSupport means
     * listeners added earlier no longer receive events.
     */
    protected transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }
    public void addPropertyChangeListener(String propertyName,PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }
    public void removePropertyChangeListener(String propertyName,PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
    public ZaldaLixProject getProjectInstance() {
        return project;
    }

    @Override
    public void check() throws DesignException {
       checkProject();
       checkKitchen();
    }
    public void checkProject() throws DesignException {
        // Words of ASCII letters and digits separated by single whitespace: "Projet 1" passes,
        // while "Projet  1", "Projet " and accented names fail.
        final String regex = "^[a-zA-Z0-9]+(?:\\s[a-zA-Z0-9]+)*$";
        // Optional "+" with one to four digits, optional space, then digits, spaces and hyphens:
        // "+212 6 12-34" passes, "abc" fails.
        final String phoneNumberRegx  = "^(\\+\\d{1,4})?\\s?[0-9\\s-]+$";
        final String projectName = getProjectName();
        final String clientNumber = getClientNumber();

        if(projectName == null || getProjectName().isEmpty()){
            throw new DesignException("Le nom de projet est obligatoire");
        }

        if(!projectName.matches(regex)){
            throw new DesignException("Les caractères spéciaux et les espaces en fin de ligne sont interdits.");
        }

        if(clientNumber == null || clientNumber.isEmpty()){
            throw new DesignException("Le numéro de téléphone du client est obligatoire");
        }

        if(!clientNumber.matches(phoneNumberRegx)){
            throw new DesignException("Numéro de téléphone invalide!");
        }

        // Compares the name exactly and case-sensitively with every stored project.
        for (ZaldaLixProject proj : projectService.getAll()) {
            if(getProjectName() != null && getProjectName().contentEquals(proj.getName())){
                throw new DesignException("Ce nom de projet est déjà utilisé.");
            }
        }
    }
    public void checkKitchen() throws DesignException {
        if(getKitchenname() == null || getKitchenname().isEmpty()){
            throw new DesignException("Le nom de cuisine est obligatoire");
        }
        if(getBasematerial() == null){
            throw new DesignException("Le matériau de base doit être renseigné");
        }
        if(getFacematerial() == null){
            throw new DesignException("Le matériau de façade doit être renseigné");
        }
        if(getBackmaterial() == null){
            throw new DesignException("Le matériau de dos doit être renseigné");
        }

        // Only base and back thickness are checked, rejecting zero or negative; the face material
        // is only checked for null.
        if(getBasematerial().getEpaisseur() <= 0.0){
            throw new DesignException("L'épaisseur de matériaux de base doit être superieur à 1 mm");
        }
        if(getBackmaterial().getEpaisseur() <= 0.0){
            throw new DesignException("L'épaisseur de matériaux de dos doit être superieur à 1 mm");
        }
    }

    @Override
    public void create() throws DesignException, GeometricEngineException {
        // Validation runs first, so an invalid form leaves the held project as it was.
        check();
        // From here the field points to the new project; if createSubElements throws, it stays
        // there without loaded being set.
        project = new ZaldaLixProject();
        project.setName(getProjectName());
        project.setClient(getClient());
        project.setId(UUID.randomUUID());
        project.setCommercial(getCommercial());
        project.setCommercialPhone(getCommericalPhone());
        project.setClientNumber(getClientNumber());
        project.setAppartement(getAppartement());
        project.setChantier(getChantier());
        project.setEtage(getEtage());
        project.setSite(getSite());
        project.setType(getType());
        project.setCreationDate(LocalDateTime.now());
        project.setVersion(3047L);
        createSubElements();
        // Marked loaded only after the kitchen and its walls exist.
        project.setLoaded(true);
    }

    @Override
    public void createSubElements() throws DesignException, GeometricEngineException {
        // cuisine must be assigned before createKitchenRoom, because createWall reads this
        // kitchen's scene.
        cuisine = new Kitchen(project);
        // The builder's width and height are passed as stored, while the wall geometry uses the
        // values parse scales down.
        cuisine.setWidth(kitchenShapeBuilder.getWidth());
        cuisine.setHeight(kitchenShapeBuilder.getHeight());
        cuisine.setBackMaterial(getBackmaterial());
        cuisine.setPrimaryMaterial(getBasematerial());
        cuisine.setFaceMaterial(getFacematerial());
        cuisine.setName(getKitchenname());
        cuisine.setUuid(UUID.randomUUID());
        // The kitchen's scene gets a clone of preferences; createWall later takes wall height,
        // thickness and material from that scene's preferences.
        cuisine.getScene().setPreferences(preferences.clone());
        project.addElement(cuisine);

        // Saves the form's choices as the defaults that the field initialisers read for the next
        // creator.
        UserPreference.getPreference().setScenePreferences(getPreferences().clone());
        UserPreference.getPreference().getProperties().put("site", site);
        UserPreference.getPreference().getProperties().put("commercial", commercial);
        UserPreference.getPreference().getProperties().put("commericalPhone", commericalPhone);
        UserPreference.getPreference().getProperties().put("appartement", appartement);
        UserPreference.getPreference().getProperties().put("chantier", chantier);
        UserPreference.getPreference().getProperties().put("etage", etage);
        UserPreference.getPreference().setBackMaterial(backmaterial);
        UserPreference.getPreference().setFaceMaterial(facematerial);
        UserPreference.getPreference().setPrimaryMaterial(basematerial);

        createKitchenRoom();
    }

    public void createKitchenRoom(){
        ArrayList<Polygon> polies = kitchenShapeBuilder.createWalls();
        // No wall bit set gives no polygons, so no Wall actor is added.
        if(polies.isEmpty()) return;
        CompoundShape shape = new CompoundShape();
        shape.setClosed(kitchenShapeBuilder.getEdges() == 0b1111); // the four walls go round the room
        // libGDX matrices are column-major, so this one swaps y and z: a plan vertex (x, y) with z
        // = 1 becomes (x, 1, y), and as the right-hand factor it applies before the world-to-scene
        // transform.
        Matrix4 localToWorldTransform =  new Matrix4(new float[]{ 1,0,0,0,0,0,1,0,0,1,0,0,0,0,0,1});
        Matrix4 transform = RoomController.getInstance().getWorldToSceneTransform().mul(localToWorldTransform);
        for (Polygon poly : polies) {
            poly.removeDuplicateVertices();
            for (Vector2 vertex : poly.getVertices()) {
                // Only x and y of the scene position are kept in the vertex.
                Vector3 screenCoords = new Vector3(vertex, 1).mul(transform);
                vertex.set(screenCoords.x, screenCoords.y);
            }
            // Every polygon gets winding 1 before joining the shape.
            poly.setWinding(1);
            shape.addNode(poly);
        }
        shape.normalize(); // as PolygonDrawer does: the shape's middle goes in its world transform, or the plan draws it at the origin
        // getStageTransform returns what normalize just set, so this must follow normalize;
        // resetting the stage transform to identity next leaves that offset only in the world
        // transform.
        shape.setWorldTransform(RoomController.getInstance().getSceneToWorldTransform().cpy().mul(shape.getStageTransform()));
        shape.setStageTransform(new Matrix4().idt());
        createWall(shape);
    }

    public void createWall(CompoundShape compound){
        ScenePreferences preferences = cuisine.getScene().getPreferences();
        // Uses the kitchen scene's preferences, not this creator's preferences field.
        Wall wallX = new Wall(new CompoundObject(compound, null), preferences.getWallHeight(), preferences.getWallThickness(), preferences.getWallMtl());
        cuisine.getScene().addActor(wallX, false);
    }
    public DoorHandle getDoorHandle() {
        return doorHandle;
    }

    public void setDoorHandle(DoorHandle doorHandle) {
        this.doorHandle = doorHandle;
    }

    public String getClientNumber() {
        return clientNumber;
    }

    public void setClientNumber(String clientNumber) {
        String oldValue = this.clientNumber;
        this.clientNumber = clientNumber;
        firePropertyChange("clientNumber", oldValue, clientNumber);
        // Each change is also printed to standard output.
        System.out.println("client number changed to: " + clientNumber);
    }

    public KitchenShapeBuilder getKitchenShapeBuilder() {
        // The builder is final and shared, so width, height, edges and middle points set on it are
        // what createSubElements and createKitchenRoom read.
        return kitchenShapeBuilder;
    }

    public String getCommericalPhone() {
        return commericalPhone;
    }

    public void setCommericalPhone(String commericalPhone) {
        String oldValue = this.commericalPhone;
        this.commericalPhone = commericalPhone;
        firePropertyChange("commericalPhone", oldValue, this.commericalPhone);
    }
}
