/*
 * Projects each source object's dimensions onto the screen of a camera rendered into a
 * framebuffer. It keeps those long enough to see, once per screen position, and writes them as an
 * SVG over the captured image. setSources, setCamera and setBuffer must come before
 * generateQuotations, and exportSVG uses the list that call left behind.
 */
package zaldalix.graphics.quotations;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Vector2;

import melrorio.object3d.Object3D;
import melrorio.quotation.Object3DQuotation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The dimensions of the objects seen on a wall view (an orthographic capture): each object's width and height
 * that face the camera, written as an SVG over the captured image for the report.
 */
public class OrthogonalQuotationManager {
	/**
	 * In pixels. A dimension shorter than this on screen runs mostly along the view direction and
	 * is dropped.
	 */
	private static final float MIN_SCREEN_LENGTH = 20f;

	private List<Object3D> sources = new ArrayList<>();
	private Camera camera;
	private FrameBuffer buffer;
	private String imageURL = "";
	private final List<Object3DQuotation> quotations = new ArrayList<>();

	public void setSources(List<Object3D> sources) {
		this.sources = sources;
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	public void setBuffer(FrameBuffer buffer) {
		this.buffer = buffer;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	/**
	 * Both sizes come from the buffer, so it must be set before generating or exporting.
	 */
	private int width() {
		return buffer.getWidth();
	}

	private int height() {
		return buffer.getHeight();
	}

	/** keeps, per object, the dimensions that show on the image, once each */
	public void generateQuotations() {
		quotations.clear();
		Set<String> seen = new HashSet<>();
		for (Object3D source : sources) {
			for (Object3DQuotation quotation : source.getQuotations()) {
				// Computes the screen endpoints for this camera and image size; the length and
				// endpoints read below depend on it.
				quotation.calculateDrawingPoints(camera, width(), height());
				if (quotation.getLengthOnScreen() < MIN_SCREEN_LENGTH) {
					continue; // seen end-on
				}
				Vector2 a = quotation.getScreen0(), b = quotation.getScreen1();
				// Uses the rounded box corners, so reversed endpoints give the same key: (10.4,20)
				// to (100,20.6) and the reverse both give "10:20:100:21".
				String key = Math.round(Math.min(a.x, b.x)) + ":" + Math.round(Math.min(a.y, b.y)) + ":"
						+ Math.round(Math.max(a.x, b.x)) + ":" + Math.round(Math.max(a.y, b.y));
				// The first dimension at a position is kept, and later ones drawn on the same spot
				// are skipped.
				if (seen.add(key)) {
					quotations.add(quotation);
				}
			}
		}
	}

	public String exportSVG() {
		int w = width(), h = height();
		StringBuilder svg = new StringBuilder();
		svg.append(String.format(Locale.ROOT,
				"<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"%d\" height=\"%d\" viewBox=\"0 0 %d %d\">\n",
				w, h, w, h));
		svg.append(String.format(Locale.ROOT, "<image xlink:href=\"%s\" href=\"%s\" x=\"0\" y=\"0\" width=\"%d\" height=\"%d\"/>\n",
				escape(imageURL), escape(imageURL), w, h));
		for (Object3DQuotation quotation : quotations) {
			// SVG y goes down
			Vector2 a = new Vector2(quotation.getScreen0().x, h - quotation.getScreen0().y);
			Vector2 b = new Vector2(quotation.getScreen1().x, h - quotation.getScreen1().y);
			Vector2 dir = b.cpy().sub(a).nor();
			// A perpendicular of 6 pixels, used for the end ticks and to push the text off the
			// line.
			Vector2 tick = dir.cpy().rotate90(1).scl(6);
			svg.append(line(a, b));
			svg.append(line(a.cpy().add(tick), a.cpy().sub(tick)));
			svg.append(line(b.cpy().add(tick), b.cpy().sub(tick)));
			float angle = dir.angle();
			// Keeps text upright: a line pointing left at 180° is drawn with 0°, and 270° becomes
			// 90°.
			if (angle > 90 && angle <= 270) {
				angle -= 180;
			}
			// The text sits at the midpoint, moved 9 pixels (1.5 ticks) to the side opposite the
			// tick vector.
			Vector2 m = a.cpy().add(b).scl(0.5f).sub(tick.cpy().scl(1.5f));
			svg.append(String.format(Locale.ROOT,
					"<text x=\"%.1f\" y=\"%.1f\" fill=\"blue\" font-size=\"14\" text-anchor=\"middle\" transform=\"rotate(%.1f %.1f %.1f)\">%s</text>\n",
					m.x, m.y, angle, m.x, m.y, quotation.getText()));
		}
		svg.append("</svg>\n");
		return svg.toString();
	}

	private static String line(Vector2 a, Vector2 b) {
		return String.format(Locale.ROOT, "<line x1=\"%.1f\" y1=\"%.1f\" x2=\"%.1f\" y2=\"%.1f\" stroke=\"blue\" stroke-width=\"1.5\"/>\n",
				a.x, a.y, b.x, b.y);
	}

	private static String escape(String s) {
		// Escapes what would break a double-quoted attribute, enough for the image URL.
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
