package melrorio.quotation;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lays out the outer dimensions of the plan: the shortest first, next to their edge, and a longer dimension that
 * would run over one of them on the same line is set off one row further.
 */
public class QuotationSorter {
	private static final float ROW = 25f;
	private static QuotationSorter instance;
	private final List<Quotation> quotations = new ArrayList<>();
	private ShapeRenderer renderer;

	public static synchronized QuotationSorter getInstance() {
		if (instance == null) {
			instance = new QuotationSorter();
		}
		return instance;
	}

	public List<Quotation> getQuotations() {
		return quotations;
	}

	public void setQuotations(List<Quotation> list) {
		quotations.clear();
		quotations.addAll(list);
		quotations.sort(Comparator.comparingDouble(Quotation::getLength));
		for (int i = 0; i < quotations.size(); i++) {
			Quotation q = quotations.get(i);
			for (int j = 0; j < i; j++) {
				Quotation other = quotations.get(j);
				if (sameLine(q, other) && overlap(q, other) && q.getDistance() < other.getDistance() + ROW) {
					q.setDistance(other.getDistance() + ROW);
				}
			}
		}
	}

	private static boolean sameLine(Quotation a, Quotation b) {
		Vector2 da = a.getEdge().getV1().cpy().sub(a.getEdge().getV0()).nor();
		Vector2 db = b.getEdge().getV1().cpy().sub(b.getEdge().getV0()).nor();
		if (Math.abs(da.crs(db)) > 1e-3f || da.dot(db) < 0) {
			return false;
		}
		// distance from b's start to a's line
		Vector2 ab = b.getEdge().getV0().cpy().sub(a.getEdge().getV0());
		return Math.abs(ab.crs(da)) < 1e-2f * Math.max(1f, a.getLength());
	}

	private static boolean overlap(Quotation a, Quotation b) {
		Vector2 origin = a.getEdge().getV0();
		Vector2 dir = a.getEdge().getV1().cpy().sub(origin).nor();
		float a0 = 0, a1 = a.getLength();
		float b0 = b.getEdge().getV0().cpy().sub(origin).dot(dir);
		float b1 = b.getEdge().getV1().cpy().sub(origin).dot(dir);
		return Math.min(a1, Math.max(b0, b1)) > Math.max(a0, Math.min(b0, b1));
	}

	/** draws the laid out dimensions over the plan seen by the camera */
	public void draw(Batch batch, Camera camera) {
		if (quotations.isEmpty()) {
			return;
		}
		if (renderer == null) {
			renderer = new ShapeRenderer();
		}
		float pixel = camera.unproject(new Vector3(1, 0, 0)).sub(camera.unproject(new Vector3())).len();
		renderer.setProjectionMatrix(camera.combined);
		batch.setProjectionMatrix(camera.combined);
		renderer.begin(ShapeRenderer.ShapeType.Filled);
		batch.begin();
		for (Quotation quotation : quotations) {
			quotation.draw(renderer, batch, pixel, Color.BLUE);
		}
		batch.end();
		renderer.end();
	}
}
