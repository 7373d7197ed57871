/*
 * Converts a Scene to and from its saved form. from copies the preferences, turns each scene
 * object into a DPO through toDPO, and flattens each wall fragment into six floats; get builds a
 * new Scene from those fields. Both directions give the scene the DPOs that are Object3D through
 * setObjects, so from also changes the scene it reads. The quotation display mode is stored as its
 * enum name.
 */
package dressing.model.persistence.dpos;

import com.badlogic.gdx.math.Vector2;

import dressing.mathutils.Edge;

import melrorio.object3d.ModeledObject;
import melrorio.object3d.Mold;
import melrorio.object3d.PlinthObject;
import melrorio.object3d.WorldObject;
import melrorio.quotation.Quotation;
import melrorio.scenes.Scene;
import melrorio.scenes.ScenePreferences;
import melrorio.screens.wall.WallFragment;

import java.util.ArrayList;
import java.util.List;

/** what scene.xml holds: the scene's preferences, its objects and its wall fragments */
public class SceneDPO implements DPO<Scene> {

	/**
	 * Null when the saved data has no preferences; get then leaves the new scene's own preferences
	 * in place.
	 */
	private ScenePreferences preferences;
	/**
	 * This list is only appended to, so each call to from adds the scene's objects after any it
	 * already holds.
	 */
	private ArrayList<DPO<?>> objects = new ArrayList<>();
	private float[][] fragments;
	private String quotationMode;

	@Override
	public SceneDPO from(Scene scene) {
		preferences = scene.getPreferences();
		ArrayList<Object3D> forms = new ArrayList<>();
		for (WorldObject object : scene.getSceneObjects()) {
			DPO<?> dpo = toDPO(object);
			objects.add(dpo);
			if (dpo instanceof Object3D form)
				forms.add(form);
		}
		scene.setObjects(forms);
		List<WallFragment> frags = scene.getFragments();
		fragments = new float[frags.size()][];
		for (int i = 0; i < frags.size(); i++) {
			WallFragment f = frags.get(i);
			// Each row is x0, y0, x1, y1, height, thickness, and get reads the same indices: an
			// edge (0,0)-(3,0), 2.5 high and 0.1 thick becomes {0, 0, 3, 0, 2.5, 0.1}.
			fragments[i] = new float[] { f.getEdge().getV0().x, f.getEdge().getV0().y, f.getEdge().getV1().x,
					f.getEdge().getV1().y, f.getHeight(), f.getThickness() };
		}
		quotationMode = scene.getQuotationMode() == null ? null : scene.getQuotationMode().name();
		return this;
	}

	/** the persistable form of a world object */
	public static DPO<?> toDPO(WorldObject object) {
		// The types are tested in this order, so an object that matches more than one takes the
		// first matching branch; any other object builds its own DPO.
		if (object instanceof Mold mold)
			return new MoldDpo().from(mold);
		if (object instanceof PlinthObject)
			return new LedDPO().from(object);
		if (object instanceof ModeledObject)
			return new ModeledObjectDPO().from(object);
		return object.toDPO();
	}

	/** a new scene holding the saved objects (not yet bound to a kitchen) */
	@Override
	public Scene get() {
		Scene scene = new Scene();
		if (preferences != null)
			scene.setPreferences(preferences);
		ArrayList<WorldObject> sceneObjects = new ArrayList<>();
		ArrayList<Object3D> forms = new ArrayList<>();
		for (DPO<?> dpo : objects) {
			// Each saved DPO must rebuild a WorldObject, or this cast throws ClassCastException.
			WorldObject object = (WorldObject) dpo.get();
			object.setScene(scene);
			sceneObjects.add(object);
			if (dpo instanceof Object3D form)
				forms.add(form);
		}
		scene.setSceneObjects(sceneObjects);
		scene.setObjects(forms);
		if (fragments != null) {
			ArrayList<WallFragment> frags = new ArrayList<>();
			for (float[] f : fragments) {
				WallFragment fragment = new WallFragment();
				fragment.setEdge(new Edge(new Vector2(f[0], f[1]), new Vector2(f[2], f[3])));
				fragment.setHeight(f[4]);
				fragment.setThickness(f[5]);
				frags.add(fragment);
			}
			scene.setFragments(frags);
		}
		// valueOf throws IllegalArgumentException if the saved name matches no
		// QuotationDisplayMode constant.
		if (quotationMode != null)
			scene.setQuotationMode(Quotation.QuotationDisplayMode.valueOf(quotationMode));
		scene.setNew(false);
		return scene;
	}
}
