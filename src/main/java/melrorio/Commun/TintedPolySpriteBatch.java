package melrorio.Commun;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

/**
 * A polygon batch whose colour also tints the meshes drawn with their own vertex colours
 * (x, y, colour, u, v per vertex): the walls are drawn green when selected. The tint lasts until end().
 */
public class TintedPolySpriteBatch extends PolygonSpriteBatch {
	private float[] tinted = new float[0];
	private final Color tmp = new Color();

	@Override
	public void draw(Texture texture, float[] polygonVertices, int verticesOffset, int verticesCount, short[] polygonTriangles,
			int trianglesOffset, int trianglesCount) {
		Color tint = getColor();
		if (tint.r == 1 && tint.g == 1 && tint.b == 1 && tint.a == 1) {
			super.draw(texture, polygonVertices, verticesOffset, verticesCount, polygonTriangles, trianglesOffset, trianglesCount);
			return;
		}
		if (tinted.length < verticesCount) {
			tinted = new float[verticesCount];
		}
		System.arraycopy(polygonVertices, verticesOffset, tinted, 0, verticesCount);
		for (int i = 2; i < verticesCount; i += 5) {
			Color.abgr8888ToColor(tmp, tinted[i]);
			tinted[i] = tmp.mul(tint).toFloatBits();
		}
		super.draw(texture, tinted, 0, verticesCount, polygonTriangles, trianglesOffset, trianglesCount);
	}

	@Override
	public void end() {
		super.end();
		setColor(Color.WHITE);
	}
}
