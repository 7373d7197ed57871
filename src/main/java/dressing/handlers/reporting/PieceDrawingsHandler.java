/*
 * Renders each solid piece with a material of the current kitchen to a PNG in reporting/pieces of
 * the project. The command reads the current project, calls writeDrawings and reports the count or
 * the I/O error in a dialog. KitchenPieceFiles chooses the pieces and file names, while the lambda
 * draws each one with Piece2DDraw on its primary perspective.
 */
package dressing.handlers.reporting;

import com.gardaria.zaldalix.services.IProjectService;

import dressing.model.ZaldaLixProject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import tech.dranevik.shapes2D.Piece2DDraw;

/**
 * Dessine chaque pièce de la cuisine (vue de sa face principale, trous, rainures, cavités, dimensions) dans
 * reporting/pieces du projet, une image PNG par pièce.
 */
public class PieceDrawingsHandler {
	/**
	 * Every image has this fixed pixel size whatever the piece size, and the same size is passed
	 * to Piece2DDraw.
	 */
	public static final int WIDTH = 1000;
	public static final int HEIGHT = 800;

	@Inject
	IProjectService projectService;

	@Execute
	public void execute(Shell shell) {
		ZaldaLixProject project = (ZaldaLixProject) projectService.getCurrentProject().get();
		File folder = new File(project.getProjectDirectory() + File.separator + "reporting" + File.separator + "pieces");
		try {
			int count = writeDrawings(project, folder);
			MessageDialog.openInformation(shell, "Dessins des pièces", count + " pièces dessinées dans " + folder);
		} catch (IOException e) {
			e.printStackTrace();
			MessageDialog.openError(shell, "Dessins des pièces", e.getMessage());
		}
	}

	/** Écrit un PNG par pièce pleine de la cuisine courante ; rend le nombre de pièces dessinées. */
	public static int writeDrawings(ZaldaLixProject project, File folder) throws IOException {
		return KitchenPieceFiles.write(project, folder, ".png", (piece, file) -> {
			BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = image.createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// A new RGB image starts black, so it is painted white before drawing in black.
			g2d.setColor(Color.WHITE);
			g2d.fillRect(0, 0, WIDTH, HEIGHT);
			g2d.setColor(Color.BLACK);
			Piece2DDraw draw = new Piece2DDraw(piece, WIDTH, HEIGHT);
			// The view perspective is set before redifine and draw are called.
			draw.setViewPerspective(Piece2DDraw.getPrimaryPrespective(piece));
			draw.redifine();
			draw.draw(g2d);
			// The graphics context is released before the image is encoded.
			g2d.dispose();
			ImageIO.write(image, "png", file);
		});
	}

	@CanExecute
	public boolean canExecute() {
		return projectService.getCurrentProject().isPresent();
	}
}
