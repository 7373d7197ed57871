/*
 * Adds a facade piece to the model under construction: its outline and extrusion vertices go into
 * one node, in the piece's local frame through its inverted transform, at half its thickness. When
 * the piece has a glass material and extrusion vertices, a second node is built from those
 * vertices at slightly less than half the thickness.
 */
package melrorio.fabs3d;

import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;

import melrorio.object3d.PolygonBuilder;
import melrorio.shaders.PbrMaterial;

/** builds a facade panel: the piece's outline extruded to its thickness, with its glass part if it has one */
public class FacadeCreator {

	public void createFacade(Planche planche, ModelBuilder modelBuilder) {
		PbrMaterial material = planche.getMaterial();
		if (!material.isReady())
			material.prepare();
		material.toGdxMaterial();
		// The id takes the piece's name, so each facade's material gets its own id.
		material.id = planche.getPiece2D().getName() + "facade";
		PolygonBuilder.createPolygoneNode(modelBuilder, "facade", planche.getLocalVertices(),
				planche.getExtrusionVertices(), material, planche.getTransform().cpy().inv(), planche.getThickness() / 2f,
				planche.getPiece2D().getName());
		PbrMaterial glass = planche.getVitreMaterial();
		if (glass != null && planche.getExtrusionVertices().size() > 0) {
			glass.prepare();
			glass.id = planche.getPiece2D().getName() + "vitre";
			PolygonBuilder.createPolygoneNode(modelBuilder, "facade", planche.getExtrusionVertices(),
					new java.util.ArrayList<>(), glass, planche.getTransform().cpy().inv(),
					planche.getThickness() / 2f - 0.005f, "vitre" + planche.getPiece2D().getName());
		}
	}
}
