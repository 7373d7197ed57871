/*
 * Stand-in for space.earlygrey.shapedrawer.ShapeDrawer (the "shapedrawer" libGDX library, served only by JitPack,
 * not by Maven Central). Only the members this project calls: it draws filled polygons through a
 * PolygonSpriteBatch with a texture region, tinted by a colour.
 */
package space.earlygrey.shapedrawer;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.utils.ShortArray;

public class ShapeDrawer {
	private final PolygonSpriteBatch batch;
	private TextureRegion region;
	private float packedColor = Color.WHITE_FLOAT_BITS;
	private final EarClippingTriangulator triangulator = new EarClippingTriangulator();

	/**
	 * Takes only a PolygonSpriteBatch in this stub, unlike the library, whose constructor accepts
	 * any libGDX Batch.
	 */
	public ShapeDrawer(PolygonSpriteBatch batch, TextureRegion region) {
		this.batch = batch;
		this.region = region;
	}

	public void setTextureRegion(TextureRegion region) {
		this.region = region;
	}

	public void setColor(Color color) {
		packedColor = color.toFloatBits();
	}

	/** Fills the polygon (its transformed vertices), sampling the texture region at its centre. */
	public void filledPolygon(Polygon polygon) {
		float[] vertices = polygon.getTransformedVertices();
		if (vertices.length < 6) {
			return;
		}
		ShortArray triangles = triangulator.computeTriangles(vertices);
		int count = vertices.length / 2;
		float u = 0.5f * (region.getU() + region.getU2());
		float v = 0.5f * (region.getV() + region.getV2());
		float[] data = new float[count * 5];
		for (int i = 0; i < count; i++) {
			data[i * 5] = vertices[i * 2];
			data[i * 5 + 1] = vertices[i * 2 + 1];
			data[i * 5 + 2] = packedColor;
			data[i * 5 + 3] = u;
			data[i * 5 + 4] = v;
		}
		batch.draw(region.getTexture(), data, 0, data.length, triangles.items, 0, triangles.size);
	}
}
