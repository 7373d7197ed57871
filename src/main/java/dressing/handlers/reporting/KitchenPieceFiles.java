package dressing.handlers.reporting;

import dressing.model.DesignObject3D;
import dressing.model.Piece2D;
import dressing.model.ZaldaLixProject;
import dressing.ui.util.StaticUiObjects;
import java.io.File;
import java.io.IOException;
import utils.EmfUtils;

/** One file per solid piece of the current kitchen, named by its element index and piece number. */
final class KitchenPieceFiles {

	interface PieceWriter {
		void write(Piece2D piece, File file) throws IOException;
	}

	private KitchenPieceFiles() {
	}

	/** Writes a file per solid piece with a material into the folder; returns the number of files written. */
	static int write(ZaldaLixProject project, File folder, String extension, PieceWriter writer) throws IOException {
		folder.mkdirs();
		project.getCurrentKitchen().generateElementsUsinage();
		int count = 0;
		for (DesignObject3D element : project.getCurrentKitchen().getElements()) {
			String index = StaticUiObjects.generateGCodeelementIndex(element.getSceneIndex(), !EmfUtils.isFausseFacade(element));
			int pieceIndex = 1;
			for (Piece2D piece : element.getListPieces()) {
				if (!piece.isSolid() || piece.getMaterial() == null)
					continue;
				writer.write(piece, new File(folder, index + String.format("_P%03d", pieceIndex++) + extension));
				count++;
			}
		}
		return count;
	}
}
