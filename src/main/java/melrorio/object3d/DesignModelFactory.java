package melrorio.object3d;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;

import dressing.model.Piece2D;

import melrorio.fabs3d.Planche;

/** builds a cabinet's model from its pieces: each visible piece is a panel (planche) of its size and place */
public class DesignModelFactory {

	private static DesignModelFactory factory;

	public static DesignModelFactory getFactory() {
		if (factory == null)
			factory = new DesignModelFactory();
		return factory;
	}

	public Model createModelFromVertices(KitchenElement element) {
		ModelBuilder builder = new ModelBuilder();
		builder.begin();
		for (Piece2D piece : element.getDesignObject().getListPieces()) {
			if (!piece.isVisible() || piece.getMaterialType() == null)
				continue;
			try {
				PolygonBuilder.createPiece3D(builder, planche(piece, element));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return builder.end();
	}

	/** the outline of each visible piece, as lines */
	public Model createSketchFromVertices(KitchenElement element) {
		ModelBuilder builder = new ModelBuilder();
		builder.begin();
		for (Piece2D piece : element.getDesignObject().getListPieces()) {
			if (!piece.isVisible() || piece.getMaterialType() == null)
				continue;
			try {
				PolygonBuilder.createPieceSketch(builder, planche(piece, element));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return builder.end();
	}

	/** the board of a piece, with its outline and its place in the cabinet worked out */
	public static Planche planche(Piece2D piece, KitchenElement element) {
		Planche planche = new Planche(piece, element);
		planche.setVertices();
		return planche;
	}
}
