/*
 * Writes one dimensioned SVG per solid piece with a material of the current kitchen into
 * reporting/cotations of the project, then reports the count or the I/O error in a dialog.
 * KitchenPieceFiles picks the pieces and names the files, while toSvg draws each piece on its
 * primary perspective. Geometry goes in a y-flipped group and texts in an unflipped one.
 */
package dressing.handlers.reporting;

import com.badlogic.gdx.math.Vector2;
import com.gardaria.zaldalix.services.IProjectService;

import dressing.cam.model.Cercle2D;
import dressing.cam.model.Cuboid;
import dressing.cam.model.PlanUsinage;
import dressing.cam.model.Util;
import dressing.model.Piece2D;
import dressing.model.ZaldaLixProject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import reporting.Cotation;
import reporting.CotationManager;
import reporting.Line;
import tech.dranevik.shapes2D.Piece2DDraw;

/**
 * Écrit le plan coté de chaque pièce de la cuisine (face principale : contour, trous, rainures, cotations de
 * dimensions, de positions et de diamètres) dans reporting/cotations du projet, un SVG par pièce.
 */
public class DimensionsHandler {
	/**
	 * Blank border around the piece on each side, in SVG units.
	 */
	private static final float MARGIN = 150f;

	@Inject
	IProjectService projectService;

	@Execute
	public void execute(Shell shell) {
		// canExecute requires a current project, so get() finds one here.
		ZaldaLixProject project = (ZaldaLixProject) projectService.getCurrentProject().get();
		File folder = new File(project.getProjectDirectory() + File.separator + "reporting" + File.separator + "cotations");
		try {
			int count = writeDimensions(project, folder);
			MessageDialog.openInformation(shell, "Cotations", count + " pièces cotées dans " + folder);
		} catch (IOException e) {
			e.printStackTrace();
			MessageDialog.openError(shell, "Cotations", e.getMessage());
		}
	}

	/** Écrit un SVG coté par pièce pleine de la cuisine courante ; rend le nombre de pièces cotées. */
	public static int writeDimensions(ZaldaLixProject project, File folder) throws IOException {
		return KitchenPieceFiles.write(project, folder, ".svg", (piece, file) -> Files.writeString(file.toPath(),
				toSvg(piece, Piece2DDraw.getPrimaryPrespective(piece)), StandardCharsets.UTF_8));
	}

	/** Le plan coté de la pièce vue de la face donnée (mm, axe y vers le haut). */
	public static String toSvg(Piece2D piece, PlanUsinage face) {
		CotationManager manager = new CotationManager();
		// The cotations come from this manager, and the rainures and holes drawn below are read
		// from the same manager afterwards.
		List<Cotation> cotations = manager.generateCotationForProjection(piece, face, null);
		float width = (float) Util.getPieceL(piece, face);
		float height = (float) Util.getPieceH(piece, face);
		StringBuilder sb = new StringBuilder();
		// Locale.ROOT keeps a decimal point whatever the default locale; a 600 x 400 piece with
		// the margin gives a 900 x 700 canvas.
		sb.append(String.format(Locale.ROOT,
				"<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%.1f\" height=\"%.1f\" viewBox=\"0 0 %.1f %.1f\">\n",
				width + 2 * MARGIN, height + 2 * MARGIN, width + 2 * MARGIN, height + 2 * MARGIN));
		// Removing < and & keeps the piece name from breaking the XML.
		sb.append("<title>").append(piece.getName() == null ? "" : piece.getName().replace("<", "").replace("&", "")).append("</title>\n");
		// Moves the origin to the piece's lower-left corner and flips y so piece coordinates (y
		// up) map directly; a y of 0 lands at height + MARGIN from the top.
		sb.append(String.format(Locale.ROOT, "<g transform=\"translate(%.1f %.1f) scale(1 -1)\" fill=\"none\" stroke=\"black\">\n",
				MARGIN, height + MARGIN));
		sb.append(String.format(Locale.ROOT, "<rect x=\"0\" y=\"0\" width=\"%.2f\" height=\"%.2f\" stroke-width=\"2\"/>\n", width, height));
		for (Cuboid rainure : manager.getRainures())
			sb.append(String.format(Locale.ROOT, "<rect x=\"%.2f\" y=\"%.2f\" width=\"%.2f\" height=\"%.2f\" stroke=\"blue\"/>\n",
					rainure.getxPos(), rainure.getyPos(), rainure.getLongeur(), rainure.getHauteur()));
		// The diameter is halved to get the SVG radius.
		for (Cercle2D hole : manager.getHoles())
			sb.append(String.format(Locale.ROOT, "<circle cx=\"%.2f\" cy=\"%.2f\" r=\"%.2f\" stroke=\"red\"/>\n",
					hole.getCenter().x, hole.getCenter().y, hole.getDiameter() / 2));
		for (Cotation cotation : cotations) {
			for (Line line : cotation.getLines())
				sb.append(String.format(Locale.ROOT, "<line x1=\"%.2f\" y1=\"%.2f\" x2=\"%.2f\" y2=\"%.2f\" stroke-width=\"0.5\"/>\n",
						line.getStart().x, line.getStart().y, line.getEnd().x, line.getEnd().y));
		}
		// Texts go in a separate unflipped group so they are not drawn mirrored; their positions
		// are converted by hand below.
		sb.append("</g>\n<g font-family=\"sans-serif\" font-size=\"12\" text-anchor=\"middle\">\n");
		for (Cotation cotation : cotations) {
			Vector2 pos = cotation.getTextPos();
			if (pos == null)
				continue;
			float x = MARGIN + pos.x;
			// Same mapping as the flipped group, done by hand: with height 400, a text at (100,
			// 50) goes to (250, 500).
			float y = MARGIN + height - pos.y;
			// le texte est un nombre, éventuellement précédé de l'entité du signe diamètre
			String text = cotation.getText().replace("<", "").replace(">", "");
			// Each text is rotated by the cotation's angle around its own anchor point.
			sb.append(String.format(Locale.ROOT, "<text x=\"%.2f\" y=\"%.2f\" transform=\"rotate(%.1f %.2f %.2f)\">%s</text>\n",
					x, y, cotation.getTextRot(), x, y, text));
		}
		sb.append("</g>\n</svg>\n");
		return sb.toString();
	}

	@CanExecute
	public boolean canExecute() {
		// Enabled only while a project is open.
		return projectService.getCurrentProject().isPresent();
	}
}
