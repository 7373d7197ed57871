/*
 * Holds one editable room layout: the live world objects, the kitchen design model they mirror,
 * wall fragments, wall constraints and doors, notes, measures and arrows, and the current
 * selection with its pending undo commands. Adding or removing objects keeps the kitchen model and
 * the constraint maps in step. It then asks the current screen's controller to reload its actors
 * on the render thread. Wall building reads getConstraints and getDoors edge by edge, and every
 * change to those maps flags all walls for refresh. Events reach handle once subscriveToEvents has
 * run, which initAfterRead does after loading, and dispose unsubscribes and frees the models.
 */
package melrorio.scenes;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.gardaria.zaldalix.utils.IDisposable;

import dressing.events.Event;
import dressing.events.EventDriver;
import dressing.events.EventHandler;
import dressing.mathutils.Edge;
import dressing.mathutils.MathUtilities;
import dressing.mathutils.Vector4;
import dressing.model.DesignException;
import dressing.model.DesignObject3D;
import dressing.model.Kitchen;
import dressing.model.Space3D;
import dressing.model.persistence.dpos.Object3D;
import dressing.model.persistence.dpos.SceneDPO;
import dressing.model.persistence.mappers.Persistable;
import dressing.ui.ChangeCommand;
import dressing.ui.CommandStack;
import dressing.ui.MoveCommand;
import dressing.ui.RotateCommand;
import dressing.ui.ScaleCommand;

import melrorio.Commun.AbstractScreen;
import melrorio.Commun.Fleche;
import melrorio.Commun.GroupSelection;
import melrorio.Commun.Measure;
import melrorio.object3d.KitchenElement;
import melrorio.object3d.Object2D;
import melrorio.object3d.Wall;
import melrorio.object3d.WorldObject;
import melrorio.object3d.WorldObjectFactory;
import melrorio.quotation.Quotation;
import melrorio.screens.wall.SurfaceScreen;
import melrorio.screens.wall.WallFragment;
import melrorio.ui.Note;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.e4.ui.workbench.modeling.ESelectionService;

/**
 * Saved through SceneDPO; fields marked transient are runtime state that is rebuilt rather than
 * stored.
 */
@Persistable(persistableForm = SceneDPO.class)
public class Scene implements PropertyChangeListener, EventHandler, IDisposable {

    /**
     * Shared by every scene; update and updateObject2D reach the active screen's controller
     * through it, so it must be set before either is called.
     */
    public static Game game;
    private ScenePreferences preferences;
    /**
     * The live objects shown in the scene; selection, wall and kitchen element lookups all scan
     * this list.
     */
    private transient ArrayList<WorldObject> sceneObjects = new ArrayList();
    /**
     * Persisted 3D object records; dispose frees the model behind each one.
     */
    private ArrayList<Object3D> objects = new ArrayList();
    private transient ArrayList<Note> notes = new ArrayList();
    private ArrayList<Measure> measures = new ArrayList();
    private List<WallFragment> fragments;
    /**
     * Maps a constraint object to its centre in world space. The value may be null, as addActor
     * stores it, and getConstraints skips such entries until a position is given.
     */
    private HashMap<WorldObject, Vector3> constraints = new HashMap<>();
    /**
     * Same shape as constraints, but holds objects whose "role" property is "door"; addConstraint
     * routes them here.
     */
    private HashMap<WorldObject, Vector3> doors = new HashMap<>();
    private ArrayList<Fleche> fleches = new ArrayList();
    private transient Array<SurfaceScreen> surfaceScreens = new Array();
    public transient ArrayList<Object2D> hiddenElements = new ArrayList();
    public transient boolean requireRefresh, isNew;
    public transient boolean updateWorldObjectPosition = false;
    /**
     * Kept in step with rotate, move and scale, which record its state at the moment it was
     * selected.
     */
    transient WorldObject selectedActor = null;
    transient ESelectionService selectionService;
    /**
     * Replaced by setSelection each time a deselected object turns out to have been rotated, moved
     * or resized.
     */
    public transient CommandStack stack;
    public transient RotateCommand rotate;
    public transient ScaleCommand scale;
    public transient MoveCommand move;
    //metier
    private transient Kitchen kitchen;
    private Quotation.QuotationDisplayMode quotationMode;

    /**
     * Registers itself with the scene manager while still being built and is marked new, so
     * callers know it has never been saved.
     */
    public Scene() {
        sceneObjects = new ArrayList<>();
        objects = new ArrayList<>();
        notes = new ArrayList<>();
        measures = new ArrayList<>();
        fragments = new ArrayList<>();
        constraints = new HashMap<>();
        doors = new HashMap<>();
        fleches = new ArrayList<>();
        surfaceScreens = new Array();
        hiddenElements = new ArrayList<>();
        preferences = new ScenePreferences();
        // Without this, setPreferences and initAfterRead would be the only places the scene starts
        // listening to preference changes.
        preferences.addPropertyChangeListener(this);
        isNew = true;
        SceneManager.instance.addSceneInstance(this);
    }

    public void setSelectionService(ESelectionService selectionService) {
        this.selectionService = selectionService;
    }

    /**
     * Adding the same instance twice is a no-op. A first add binds the object to this scene, gives
     * it a fresh random scene id, and registers it as a wall constraint with no centre yet if it
     * declares itself one.
     */
    public void addActor(WorldObject actor, boolean update) {
        if (sceneObjects == null) {
            sceneObjects = new ArrayList<>();
        }
        if (sceneObjects.contains(actor)) {
            return;
        }
        sceneObjects.add(actor);
        actor.setScene(this);
        actor.setSceneId(UUID.randomUUID());
        if (actor.isConstraint()) {
            addConstraint(actor, null);
        }

        if (actor instanceof KitchenElement element) {
            //si l'element n'existe pas dans le modèle
            if (kitchen.getElement(element.getUuid()) == null) {
                try {
                    kitchen.addElement(element.getDesignObject());
                } catch (DesignException ex) {
                    ex.printStackTrace();
                    sceneObjects.remove(actor);
                }
            }
        }
        // Callers adding many objects can pass false and refresh once at the end.
        if (update) {
            update();
        }
    }

    /**
     * Empties only objects, notes, constraints, doors and fragments; the persisted object records,
     * measures, arrows and surface screens are left as they are.
     */
    public synchronized void clear() {
        if (sceneObjects != null) {
            sceneObjects.clear();
        }
        if (notes != null) {
            notes.clear();
        }
        if (constraints != null) {
            constraints.clear();
        }
        if (doors != null) {
            doors.clear();
        }
        if (fragments != null) {
            fragments.clear();
        }
    }

    public WorldObject getSelectedobject() {
        return selectedActor;
    }

    public ArrayList<Wall> getWalls() {
        ArrayList<Wall> walls = new ArrayList<>();
        for (int i = 0; i < sceneObjects.size(); i++) {
            WorldObject object = sceneObjects.get(i);
            if (object instanceof Wall) {
                walls.add((Wall) object);
            }
        }
        return walls;
    }

    /**
     * Compares with equals, so the result keeps the scene order of objects whose type matches
     * exactly.
     */
    public ArrayList<WorldObject> getWorldObjectsByType(WorldObject.ObjectType type) {
        ArrayList<WorldObject> objects = new ArrayList<>();
        for (WorldObject wObject : sceneObjects) {
            if (wObject.getType().equals(type)) {
                objects.add(wObject);
            }
        }
        return objects;
    }

    public ArrayList<KitchenElement> getKitchenElements() {
        ArrayList<KitchenElement> elements = new ArrayList<>();
        for (WorldObject wObject : sceneObjects) {
            if (wObject instanceof KitchenElement) {
                elements.add((KitchenElement) wObject);
            }
        }
        return elements;
    }

    /**
     * Returns the first element whose design object equals the given one; elements without a
     * design are skipped, and no match gives null.
     */
    public KitchenElement getKitchenElement(DesignObject3D design) {
        for (WorldObject wObject : sceneObjects) {
            if (!(wObject instanceof KitchenElement element)) {
                continue;
            }
            if (element.getDesignObject() == null) {
                continue;
            }
            if (element.getDesignObject().equals(design)) {
                return (KitchenElement) wObject;
            }
        }
        return null;
    }

    /**
     * Family values come from WorldObjectFactory.getDesignFamily, applied to each kitchen element
     * in scene order.
     */
    public ArrayList<KitchenElement> getWorldObjectsByFamilyType(int family) {
        ArrayList<KitchenElement> elements = getKitchenElements();
        ArrayList<KitchenElement> filteredList = new ArrayList<>();
        for (KitchenElement element : elements) {
            if (WorldObjectFactory.getDesignFamily(element) == family) {
                filteredList.add(element);
            }
        }
        return filteredList;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * @return the objects
     */
    public ArrayList<Object3D> getObjects() {
        return objects;
    }

    /**
     * @param objects the objects to set
     */
    public void setObjects(ArrayList<Object3D> objects) {
        this.objects.clear();
        this.objects.addAll(objects);
    }

    public ArrayList<WorldObject> getSceneObjects() {
        return sceneObjects;
    }

    /**
     * Copies the given objects in, and treats null as an empty scene; no scene binding or kitchen
     * model update happens here, unlike addActor.
     */
    public void setSceneObjects(ArrayList<WorldObject> sceneObjects) {
        if (this.sceneObjects == null) {
            this.sceneObjects = new ArrayList<>();
        }
        this.sceneObjects.clear();
        if (sceneObjects != null) {
            this.sceneObjects.addAll(sceneObjects);
        }
    }

    /**
     * The group selection is cleared first, so it cannot keep pointing at objects that are about
     * to go. Each object then leaves the list, its model data and both constraint maps, and a
     * DELETE_OBJECT event is sent for it.
     */
    public void removeWorldObject(WorldObject... objects) {
        if (objects == null) {
            return;
        }
        GroupSelection.getInstance().clearSelection();
        for (WorldObject object : objects) {

            this.sceneObjects.remove(object);
            //effacer l'object si c'est un element de cuisine du modèle
            if (object instanceof KitchenElement && kitchen != null) {
                kitchen.removeElement((Space3D) ((KitchenElement) object).getDesignObject());
            } else
                //effacer les fragments du modèle si c'est un mur
                if (object instanceof Wall wall) {
                    // Fragments are gathered first and removed afterwards, because removing them
                    // while iterating fragments would throw a concurrent modification error.
                    // Matching uses edge equality against the wall's perimeter edges.
                    ArrayList<WallFragment> wallFragms = new ArrayList<>();
                    for (WallFragment frag : fragments) {
                        if (wall.getPerimeter().getEdges().contains(frag.getEdge())) {
                            wallFragms.add(frag);
                        }
                    }
                    fragments.removeAll(wallFragms);
                }
            removeConstraint(object);

            EventDriver.getDriver().deliverEvent(new Event(SceneEvent.DELETE_OBJECT.name(), object));
        }
    }

    /**
     * Reselecting the current object changes nothing. Otherwise the old selection is closed: any
     * rotation, move or resize made since it was selected becomes a command stack, and the new
     * object gets fresh commands whose old and new values are equal. Passing null, or an object
     * not in the scene, only deselects.
     */
    public void setSelection(WorldObject object) {
        try {
            if (selectedActor != null && object != null && object.equals(selectedActor)) {
                return;
            }
            if (selectedActor != null) {
                selectedActor.setSelected(false);
                float newRotation;
                Vector3 newPosition;
                Vector4 newDimension;

                // Example: an object selected at rotation 0 and turned to 90 gives a rotate
                // command with old value 0 and new value 90, which is kept; had it stayed at 0,
                // the command would be dropped.
                List<ChangeCommand> stack = new ArrayList<>();
                //si la cible du rotate n'est plus en selection la collée dans la stack
                if (rotate != null && selectedActor.equals(rotate.getTarget())) {
                    newRotation = selectedActor.getRotation();
                    rotate.setNewRotation(newRotation);
                    if (rotate.getOldRotation() != newRotation) {
                        stack.add(rotate);
                    }
                }
                //si la cible du move n'est plus en selection la collée dans la stack
                if (move != null && selectedActor.equals(move.getTarget())) {
                    newPosition = selectedActor.getRealWorldPosition();
                    move.setNewPosition(newPosition);
                    if (!move.getOldPosition().epsilonEquals(newPosition)) {
                        stack.add(move);
                    }
                }
                //si la cible du scale n'est plus en selection la collée dans la stack 
                if (scale != null && selectedActor instanceof KitchenElement && selectedActor.equals(scale.getTarget())) {
                    newDimension = ((KitchenElement) selectedActor).getObjectDimention();
                    scale.setNewDimension(newDimension);
                    // Dimensions count as unchanged within 0.00001 on each component, so float
                    // noise from resizing does not create an undo step.
                    if (!scale.getOldDimension().epsilonEquals(newDimension, 0.00001f)) {
                        stack.add(scale);
                    }
                }
                //positionne la stack si elle n'est pas vide
                if (stack != null && stack.size() > 0 && selectedActor.equals(rotate.getTarget())) {
                    this.stack = new CommandStack("stack", "stack", stack);
                }
                selectedActor = null;
            }
            // Commands are built only for objects that belong to this scene; scale exists only for
            // kitchen elements, since only they expose a dimension vector.
            if (sceneObjects.contains(object)) {
                object.setSelected(true);
                selectedActor = object;
                if (selectedActor != null) {
                    float oldRotation = object.getRotation();
                    Vector3 oldPosition = object.getRealWorldPosition();
                    rotate = new RotateCommand("rotate" + selectedActor.getName(), "rotate", selectedActor, oldRotation, oldRotation);
                    move = new MoveCommand("move" + selectedActor.getName(), "move", oldPosition, oldPosition, selectedActor);
                    if (object instanceof KitchenElement) {
                        Vector4 oldDimention = ((KitchenElement) object).getObjectDimention();
                        scale = new ScaleCommand("move" + selectedActor.getName(), "move", oldDimention, oldDimention, selectedActor);
                    } else {
                        scale = null;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Quotation.QuotationDisplayMode getQuotationMode() {
        return quotationMode;
    }

    public void setQuotationMode(Quotation.QuotationDisplayMode quotationMode) {
        this.quotationMode = quotationMode;
    }

    public Array<SurfaceScreen> getSurfaceScreens() {
        if (surfaceScreens == null) {
            surfaceScreens = new Array();
        }
        return surfaceScreens;
    }

    public void setSurfaceScreens(Array<SurfaceScreen> surfaceScreens) {
        this.surfaceScreens = surfaceScreens;
    }

    public ScenePreferences getPreferences() {
        if (preferences == null) {
            preferences = new ScenePreferences();
        }
        return preferences;
    }

    /**
     * The old preferences are disposed before the switch; passing null throws when the listener is
     * added.
     */
    public void setPreferences(ScenePreferences preferences) {
        if (this.preferences != null) {
            this.preferences.dispose();
        }
        this.preferences = preferences;
        this.preferences.addPropertyChangeListener(this);
    }

    public ArrayList<Note> getNotes() {
        if (notes == null) {
            notes = new ArrayList<>();
        }
        return notes;
    }

    public void setNotes(ArrayList<Note> notes) {
        this.notes = notes;
    }

    /**
     * Unlike unhide, this sends no event.
     */
    public void hide(WorldObject worldObject) {
        worldObject.setHidden(true);
    }

    /**
     * SHOW_OBJECT lets listeners redisplay the object; unhideObjects sends one such event per
     * scene object, hidden or not.
     */
    public void unhide(WorldObject worldObject) {
        worldObject.setHidden(false);
        EventDriver.getDriver().deliverEvent(new Event(SceneEvent.SHOW_OBJECT.name(), worldObject));
    }

    public void unhideObjects() {
        for (WorldObject worldObject : sceneObjects) {
            unhide(worldObject);
        }
    }

    /**
     * The reload is posted to the libGDX render loop, so it runs later on that thread; the try
     * only covers the posting itself.
     */
    public void update() {
        try {
            Gdx.app.postRunnable(() -> {
                ((AbstractScreen) game.getScreen()).getController().reloadActors();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads all actors right away on the calling thread instead of posting the work, and the
     * given object is not used.
     */
    public void updateObject2D(WorldObject worldObject) {
        try {
            ((AbstractScreen) game.getScreen()).getController().reloadActors();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addNote(Note note) {
        if (note != null) {
            getNotes().add(note);
            update();
        }
    }

    /**
     * The note is detached with its own remove call before it leaves the list, then the screen is
     * refreshed.
     */
    public void removeNote(Note note) {
        if (note != null) {
            note.remove();
            getNotes().remove(note);
            update();
        }
    }

    public ArrayList<Measure> getMeasures() {
        if (measures == null) {
            measures = new ArrayList<>();
        }
        return measures;
    }

    public void removeMeasure(Measure measure) {
        getMeasures().remove(measure);
        update();
    }

    public void addMeasure(Measure measure) {
        getMeasures().add(measure);
        update();
    }

    /**
     * A null list is ignored so the field keeps its current list, whereas setFleches stores null
     * and getFleches rebuilds an empty list later.
     */
    public void setMeasures(ArrayList<Measure> measures) {
        if (measures != null) {
            this.measures = measures;
        }
    }

    public ArrayList<Fleche> getFleches() {
        if (fleches == null) {
            fleches = new ArrayList<>();
        }
        return fleches;
    }

    public void setFleches(ArrayList<Fleche> fleches) {
        this.fleches = fleches;
    }

    /**
     * The arrow's segment is cleared and removed before the arrow leaves the list, then the screen
     * is refreshed.
     */
    public void removeFleche(Fleche fleche) {
        fleche.getFlecheSegment().clear();
        fleche.getFlecheSegment().remove();
        getFleches().remove(fleche);
        update();
    }

    public void addFleche(Fleche fleche) {
        getFleches().add(fleche);
        update();
    }

    /**
     * Collects every kitchen element whose mechanic design has this model id; elements without a
     * mechanic design or model id are skipped.
     */
    public ArrayList<KitchenElement> getWorldObjectByModelUUID(UUID uuid) {
        ArrayList<KitchenElement> objects = new ArrayList<>();
        for (KitchenElement object : getKitchenElements()) {
            if (object.getMechanicDesign() == null) {
                continue;
            }
            if (object.getMechanicDesign().getModelId() == null) {
                continue;
            }
            if (object.getMechanicDesign().getModelId().equals(uuid)) {
                objects.add(object);
            }
        }
        return objects;
    }

    /**
     * Returns the first object with exactly this name, or null; objects with no name are skipped.
     */
    public WorldObject getWorldObjectByName(String name) {
        for (WorldObject worldObject : sceneObjects) {
            if (worldObject.getName() == null) {
                continue;
            }
            if (worldObject.getName().equals(name)) {
                return worldObject;
            }
        }
        return null;
    }

    /**
     * An object whose "role" property equals "door" goes to the door map and never to constraints.
     * Either way, every wall is flagged to rebuild so its openings follow the change.
     */
    public void addConstraint(WorldObject worldObject, Vector3 center) {
        Object role = worldObject.getProperties().get("role");
        if (role != null) {
            if (role.equals("door")) {
                addDoor(worldObject, center);
                return;
            }
        }
        constraints.put(worldObject, center);
        for (Wall wall : getWalls()) {
            wall.setRequireRefrech(true);
        }
    }

    public void addDoor(WorldObject door, Vector3 position) {
        doors.put(door, position);
        for (Wall wall : getWalls()) {
            wall.setRequireRefrech(true);
        }
    }

    public HashMap<WorldObject, Vector3> getConstraints() {
        return constraints;
    }

    public void setConstraints(HashMap<WorldObject, Vector3> constraints) {
        if (constraints != null) {
            this.constraints = constraints;
        }
    }

    public HashMap<WorldObject, Vector3> getDoors() {
        return doors;
    }

    public void setDoors(HashMap<WorldObject, Vector3> doors) {
        if (doors != null) {
            this.doors = doors;
        }
    }

    /**
     * Moves each stored centre into the edge's local space with the inverse of the transform, and
     * takes the first one lying within 10 units of the edge. The result is x, y, z of that centre,
     * then the object's width less 0.1 and its height, or null when none touches. HashMap order is
     * not defined, so when several touch the same edge, which one is returned is not fixed.
     */
    public float[] getConstraints(Edge edge, Matrix4 transform) {
        if (constraints == null) {
            return null;
        }
        float[] constraint = null;
        WorldObject constraintObject = null;
        Vector3 center = null;
        Matrix4 inverse = new Matrix4(transform).inv();
        for (WorldObject key : constraints.keySet()) {
            Vector3 cnstrnt = constraints.get(key);
            if (cnstrnt == null) {
                continue;
            }
            // cpy keeps the stored world position from being overwritten by the transform.
            center = cnstrnt.cpy().mul(inverse);
            //determiner si le coin signalé touche l'arrete courante
            if (edge.contains(new Vector2(center.x, center.y), 10)) {
                constraintObject = key;
                break;
            }
        }
        if (constraintObject != null) {
            constraint = new float[]{center.x, center.y, center.z, constraintObject.getRealWorldDimension().x - 0.1f, constraintObject.getRealWorldDimension().y};
        }
        return constraint;
    }

    /**
     * A door matches an edge when the door centre, in edge space, projects inside the edge within
     * 10 units, and lies closer to the edge line than half the door's depth. The result is the
     * centre x and y with the door's width and height, or null.
     */
    public float[] getDoors(Edge edge, Matrix4 transform) {
        if (doors == null) {
            return null;
        }
        float[] constraint = null;
        WorldObject constraintDoor = null;
        Vector2 center = null;
        Vector2 projection;
        try {
            for (WorldObject door : doors.keySet()) {
                Vector3 doorPosition = doors.get(door);
                if (doorPosition == null) {
                    continue;
                }
                Vector3 tmp = doorPosition.cpy();
                tmp = tmp.mul(transform.cpy().inv());
                // Only the z size is kept, so epsilon is half the door's depth. Example: with an
                // identity transform and a depth of 20, epsilon is 10, so a centre 8 units from
                // the edge line matches and one 12 units away does not.
                Vector4 doorSize = door.getRealWorldDimension().cpy().scl(0, 0, 1, 0);
                float epsilon = doorSize.mul(transform.cpy().inv()).len() / 2;
                center = new Vector2(tmp.x, tmp.y);
                projection = MathUtilities.projectPoint(center, edge.getV0(), edge.getV1());
                if (edge.contains(projection, 10) && center.dst(projection) < epsilon) {
                    constraintDoor = door;
                    break;
                }
            }
            if (constraintDoor != null) {
                constraint = new float[]{center.x, center.y, constraintDoor.getRealWorldDimension().x, constraintDoor.getRealWorldDimension().y};
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return constraint;
    }

    /**
     * Clears the object from both maps, since addConstraint may have put it in either.
     */
    public void removeConstraint(WorldObject worldObject) {
        constraints.remove(worldObject);
        doors.remove(worldObject);
        for (Wall wall : getWalls()) {
            wall.setRequireRefrech(true);
        }
    }

    /**
     * Updates the fragment whose edge matches within tolerance 1, or creates one for this edge.
     * Height, thickness and material are overwritten in both cases, so calling again with the same
     * edge changes the fragment without adding a second one.
     */
    public void insertWallFragment(Edge edge, float height, float thickness, Material material) {

        if (fragments == null) {
            fragments = new ArrayList<>();
        }

        Optional<WallFragment> result = fragments.stream().filter(frag -> frag.getEdge().epsilonEquals(edge, 1, false)).findFirst();
        WallFragment wallFragment = null;
        if (result.isEmpty()) {
            wallFragment = new WallFragment();
            wallFragment.setEdge(edge);
            fragments.add(wallFragment);
        } else {
            wallFragment = result.get();
        }
        wallFragment.setHeight(height);
        wallFragment.setThickness(thickness);
        wallFragment.setMaterial(material);
    }

    public synchronized List<WallFragment> getFragments() {
        if (fragments == null) {
            fragments = new ArrayList<>();
        }
        return fragments;
    }

    /**
     * Uses the same edge tolerance as insertWallFragment, so a fragment stored there is found
     * here; no match, or no fragment list, gives an empty Optional.
     */
    public synchronized Optional<WallFragment> findFragment(Edge edge) {
        Optional<WallFragment> result = Optional.empty();
        if (fragments != null) {
            for (WallFragment fragmentX : fragments) {
                if (fragmentX.getEdge().epsilonEquals(edge, 1, false)) {
                    try {
                        result = Optional.of(fragmentX);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * A null list is ignored and the current fragments are kept.
     */
    public void setFragments(List<WallFragment> fragments) {
        if (fragments != null) {
            this.fragments = fragments;
        }
    }

    /**
     * Preference changes are only logged here; wall material changes reach the walls through the
     * WALL_MATERIAL_CHANGED event.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        System.err.println("scene preferences changed");
    }

    /**
     * To be called after loading, because listener links are not restored by the read: the
     * preferences finish their own setup, this scene listens to them again, and event
     * subscriptions are renewed.
     */
    public void initAfterRead() {
        preferences.initAfterRead();
        preferences.addPropertyChangeListener(this);
        subscriveToEvents();
    }

    public void subscriveToEvents() {
        subscribe(SceneEvent.WALL_MATERIAL_CHANGED.name(), SceneEvent.HANDLER_CHANGED.name(), SceneEvent.REMOVE_OBJECT_REQUEST.name(), SceneEvent.UNHIDE_ALL.name());
    }

    /**
     * The topic must be a SceneEvent name, since Enum.valueOf throws IllegalArgumentException for
     * any other string; topics without a case are ignored.
     */
    @Override
    public void handle(Event event) {
        SceneEvent EVENT = SceneEvent.valueOf(event.getTopic());
        switch (EVENT) {
            case COPY:
                past(event);
                break;
            case WALL_MATERIAL_CHANGED:
                wallMtlChanged();
                break;
            case HANDLER_CHANGED:
                handlerChanged();
                break;
            case REMOVE_OBJECT_REQUEST:
                removeWorldObject((WorldObject) event.getData());
                break;
            case UNHIDE_ALL:
                unhideObjects();
                break;
        }
    }

    /**
     * Expects a map holding the copied object under "element" and its target Vector3 under
     * "position". The copy gets the new position and keeps its rotation, and addActor gives it its
     * own scene id and refreshes the screen.
     */
    private void past(Event event) {
        //paster l'elément recu dans l'action past
        HashMap<String, Object> map = (HashMap<String, Object>) event.getData();
        WorldObject copy = (WorldObject) map.get("element");
        Vector3 location = (Vector3) map.get("position");
        //toujours à l'angle de rotation d'origine 
        copy.setRealWorldPosition(location);
        addActor(copy, true);
    }

    /**
     * Applies the preferences' wall material to every wall in the scene.
     */
    private void wallMtlChanged() {
        for (Wall wall : getWalls()) {
            wall.setMaterial(preferences.getWallMtl());
        }
    }

    /**
     * Flags every kitchen element to rebuild, so a handle change shows on all of them.
     */
    private void handlerChanged() {
        for (KitchenElement element : getKitchenElements()) {
            element.setRequireRefrech(true);
        }
    }

    public void removeScreen() {
    }

    public Kitchen getKitchen() {
        return kitchen;
    }

    public void setKitchen(Kitchen kitchen) {
        this.kitchen = kitchen;
    }

    /**
     * Returns the first kitchen element whose design uuid equals the given id, or an empty
     * Optional.
     */
    public Optional<KitchenElement> findElementbyDesignID(UUID designID) {
        Optional<KitchenElement> result = sceneObjects.stream()
                //le filtre sur la classe mère du monde 3D
                .filter(o -> o instanceof KitchenElement)
                //projection sur l'element de monde 3D
                .map(o -> (KitchenElement) o)
                //filtre sur l'identifiant de l'élement de conception
                .filter(e -> e.getUuid().equals(designID))
                //sélection du premier trouvé
                .findFirst();

        return result;
    }

    /**
     * Stops events first, so no handler runs against a half-cleared scene. Each object's model is
     * freed on its own, with failures logged, so one failure does not keep the rest from being
     * freed. Every collection is emptied at the end.
     */
    @Override
    public void dispose() throws Exception {
        //liberer les resources
        unsubscribe();
        sceneObjects.clear();
        for (Object3D obj3D : objects) {
            try {
                obj3D.getWorldActor().getModel().getModel().dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        objects.clear();
        notes.clear();
        measures.clear();
        fragments.clear();
        constraints.clear();
        doors.clear();
        fleches.clear();
        surfaceScreens.clear();
        hiddenElements.clear();
    }

}
