/*
 * Computes the transform that puts a facade's handle on the front face of the facade, in metres.
 * The facade's size and center, given in millimetres, are scaled by 0.001. The handle's relative
 * position then picks left, center or right and bottom, center or top. A non-zero rotation turns
 * the handle about Z. getPositioner hands out one shared instance.
 */
package melrorio.object3d;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import dressing.model.Piece2D;

/** places a facade's handle on the front of the facade, at the handle's relative position, in the cabinet's frame */
public class DefaultHandlePositioner {

	/**
	 * Gap in metres kept between the edge of the handle and the edge of the facade.
	 */
	private static final float MARGIN = 0.05f;
	private static DefaultHandlePositioner positioner;

	public static DefaultHandlePositioner getPositioner() {
		if (positioner == null)
			positioner = new DefaultHandlePositioner();
		return positioner;
	}

	public Matrix4 calculateHandlerTransform(Piece2D facade, KitchenElement element) {
		DoorHandle handle = element.getDoorHandle(facade.getName());
		if (handle == null)
			return null;
		Vector3 size = facade.getSize().cpy().scl(0.001f);
		Vector3 center = facade.getCenter().scl(0.001f);
		Vector3 handleSize = handle.getDimension() == null ? new Vector3() : handle.getDimension();
		boolean vertical = handle.getRotation() != 0;
		// A rotated handle has its x and y extents swapped before they are set against the
		// facade's width and height.
		float halfW = (vertical ? handleSize.y : handleSize.x) / 2;
		float halfH = (vertical ? handleSize.x : handleSize.y) / 2;
		int[] place = handle.getRelativePosition();
		// For a 600 mm wide facade and a 0.16 m handle, place 1 gives center.x + (0.3 - 0.05 -
		// 0.08) = center.x + 0.17. The max with 0 keeps a handle too long for the room at the
		// center.
		float x = center.x + place[0] * Math.max(size.x / 2 - MARGIN - halfW, 0);
		float y = center.y + place[1] * Math.max(size.y / 2 - MARGIN - halfH, 0);
		// The handle's center sits half its depth in front of the facade's front face.
		float z = center.z + size.z / 2 + handleSize.z / 2;
		Matrix4 transform = new Matrix4().setToTranslation(x, y, z);
		if (vertical)
			transform.rotate(Vector3.Z, handle.getRotation());
		return transform;
	}
}
