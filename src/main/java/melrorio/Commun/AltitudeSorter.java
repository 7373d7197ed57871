package melrorio.Commun;

import com.badlogic.gdx.scenes.scene2d.Actor;

import dressing.mathutils.Vector4;

import melrorio.object3d.Object2D;
import melrorio.object3d.WorldObject;

import java.util.Comparator;

/**
 * Orders the actors of the plan for drawing: the objects from the lowest to the highest (by their bottom, then by
 * their top), so that a wall cabinet is drawn over the base cabinet under it; the other actors (tools, notes) last.
 */
public class AltitudeSorter implements Comparator<Actor> {
	private static final AltitudeSorter sorter = new AltitudeSorter();

	public static AltitudeSorter getSorter() {
		return sorter;
	}

	@Override
	public int compare(Actor a, Actor b) {
		boolean objectA = a instanceof Object2D && ((Object2D) a).getWorldObject() != null;
		boolean objectB = b instanceof Object2D && ((Object2D) b).getWorldObject() != null;
		if (!objectA || !objectB) {
			return Boolean.compare(!objectA, !objectB);
		}
		WorldObject wa = ((Object2D) a).getWorldObject();
		WorldObject wb = ((Object2D) b).getWorldObject();
		int byBottom = Float.compare(bottom(wa), bottom(wb));
		if (byBottom != 0) {
			return byBottom;
		}
		return Float.compare(top(wa), top(wb));
	}

	private static float bottom(WorldObject object) {
		Vector4 dims = object.getRealWorldDimension();
		return object.getRealWorldPosition().y - (dims == null ? 0 : dims.y / 2);
	}

	private static float top(WorldObject object) {
		Vector4 dims = object.getRealWorldDimension();
		return object.getRealWorldPosition().y + (dims == null ? 0 : dims.y / 2);
	}
}
