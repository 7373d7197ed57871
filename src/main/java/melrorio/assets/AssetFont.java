package melrorio.assets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Matrix4;

/**
 * The fonts of the 2D and 3D views (libGDX's bundled bitmap font), drawable at any size, rotation and alignment.
 */
public class AssetFont {
	private static AssetFont instance;
	private final Font font;
	private final Font smallFont;

	private AssetFont() {
		font = new Font(new BitmapFont());
		smallFont = new Font(new BitmapFont());
	}

	public static synchronized AssetFont getInstance() {
		if (instance == null) {
			instance = new AssetFont();
		}
		return instance;
	}

	public Font getFont() {
		return font;
	}

	public Font getSmallFont() {
		return smallFont;
	}

	public static class Font {
		private final BitmapFont bitmapFont;
		private final GlyphLayout layout = new GlyphLayout();
		private final Matrix4 transform = new Matrix4();

		Font(BitmapFont bitmapFont) {
			this.bitmapFont = bitmapFont;
			bitmapFont.setUseIntegerPositions(false);
			bitmapFont.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		}

		/**
		 * Draws the text with its height set to size, rotated (degrees) around (x, y). Centred on (x, y) with align
		 * 0; alignX 1 starts the text at x, -1 ends it there; alignY 1 puts it above y, -1 below.
		 */
		public void drawTransformed(Batch batch, String text, float x, float y, float size, float rotation, float alignX,
				float alignY, Color color) {
			bitmapFont.getData().setScale(1f);
			layout.setText(bitmapFont, text);
			float height = layout.height == 0 ? bitmapFont.getCapHeight() : layout.height;
			draw(batch, text, x, y, size / height, rotation, alignX, alignY, color);
		}

		/** Draws the text at the font's own size (in the batch's units), as drawTransformed otherwise. */
		public void drawUnscaled(Batch batch, String text, float x, float y, float rotation, float alignX, float alignY,
				Color color) {
			bitmapFont.getData().setScale(1f);
			draw(batch, text, x, y, 1f, rotation, alignX, alignY, color);
		}

		private void draw(Batch batch, String text, float x, float y, float scale, float rotation, float alignX, float alignY,
				Color color) {
			if (text == null || Float.isNaN(scale) || Float.isInfinite(scale)) {
				return;
			}
			bitmapFont.getData().setScale(1f);
			layout.setText(bitmapFont, text);
			float ox = -layout.width / 2 + alignX * layout.width / 2;
			float oy = layout.height / 2 + alignY * layout.height / 2;
			boolean begun = !batch.isDrawing();
			Matrix4 original = batch.getTransformMatrix().cpy();
			transform.set(original).translate(x, y, 0).rotate(0, 0, 1, rotation).scale(scale, scale, 1);
			batch.setTransformMatrix(transform);
			if (begun) {
				batch.begin();
			}
			Color previous = bitmapFont.getColor().cpy();
			if (color != null) {
				bitmapFont.setColor(color);
			}
			bitmapFont.draw(batch, text, ox, oy);
			bitmapFont.setColor(previous);
			if (begun) {
				batch.end();
			}
			batch.setTransformMatrix(original);
		}
	}
}
