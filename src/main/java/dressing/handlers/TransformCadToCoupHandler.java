/*
 * Exports the current kitchen's cutting: machining is generated again, the kitchen becomes a model
 * tree, and each article and piece of the tree is walked together with the kitchen's elements and
 * their produced pieces. Each tree piece gives one CSV row, and each program that the Omaksan
 * generator returns for the matching Piece2D gives one G-code file. The lists are matched by
 * position, article i with element i and tree piece j with the j-th produced piece, so isProduced
 * must keep the same pieces in the same order as the tree building does.
 */
package dressing.handlers;

import com.gardaria.zaldalix.services.IProjectService;

import dressing.cam.model.OmaksanGcodeGenerator;
import dressing.config.ReportingPreferences;
import dressing.model.DesignObject3D;
import dressing.model.Kitchen;
import dressing.model.Piece2D;
import dressing.model.ZaldaLixProject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import modeljtree.ArticleTree;
import modeljtree.ModelTree;
import modeljtree.PieceTree;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import param.PieceType;

/**
 * Exporte la découpe de la cuisine dans le dossier decoupe du projet : la liste des pièces à débiter
 * (decoupe.csv) et le G-code Omaksan de chaque pièce usinée (gcode/USINAGE_face.nc, USINAGE_back.nc).
 */
public class TransformCadToCoupHandler {
	@Inject
	IProjectService projectService;

	@Execute
	public void execute(Shell shell) {
		// canExecute allows the command only while a ZaldaLixProject is current, so get and the
		// cast hold when run as a command.
		ZaldaLixProject project = (ZaldaLixProject) projectService.getCurrentProject().get();
		File folder = new File(project.getProjectDirectory() + File.separator + "decoupe");
		try {
			// Any exception, such as a write error or an index that does not match, is shown in an
			// error dialog; files already written stay on disk.
			int files = export(project.getCurrentKitchen(), folder);
			MessageDialog.openInformation(shell, "Découpe", "Liste de débit et " + files + " programmes G-code écrits dans " + folder);
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openError(shell, "Découpe", e.getMessage());
		}
	}

	/** Écrit decoupe.csv et les programmes G-code ; rend le nombre de programmes écrits. */
	public static int export(Kitchen kitchen, File folder) throws IOException {
		// an edited cabinet is rebuilt without its holes and grooves: they are made again for the machine
		kitchen.generateElementsUsinage();
		File gcodeFolder = new File(folder, "gcode");
		// mkdirs also creates the decoupe folder, where decoupe.csv is written at the end.
		gcodeFolder.mkdirs();
		ModelTree model = TransformCadToCoup.transformcuisineToModelTree(kitchen);
		StringBuilder csv = new StringBuilder(
				"Article;Pièce;Quantité;Matériau;Largeur;Hauteur;Chant gauche;Chant droit;Chant haut;Chant bas;Usinage\n");
		// Off by default; when on, the piece name goes into each program's file name.
		boolean addPieceName = ReportingPreferences.getInstance().getProperty("Gcode.addPieceName", false);
		int files = 0;
		List<DesignObject3D> elements = kitchen.getElements();
		for (int i = 0; i < model.getV_art().size(); i++) {
			ArticleTree article = model.getV_art().get(i);
			// Only the pieces that isProduced keeps, in list order, so that index j lines up with
			// the tree's pieces.
			List<Piece2D> pieces = elements.get(i).getListPieces().stream().filter(TransformCadToCoupHandler::isProduced).toList();
			for (int j = 0; j < article.getV_piece().size(); j++) {
				PieceTree piece = article.getV_piece().get(j);
				csv.append(String.join(";", cell(article.getDES_ART()), cell(piece.getName()), String.valueOf(piece.getQuantite()),
						cell(piece.getMateriauname()), cell(piece.getLargeur()), cell(piece.getHauteur()),
						cell(piece.getChaunt_gauche()), cell(piece.getChaunt_droit()), cell(piece.getChaunt_haut()),
						cell(piece.getChaunt_bas()), cell(piece.getUsinage()))).append('\n');
				Map<String, String> programs = OmaksanGcodeGenerator.getInstance().generateCode(pieces.get(j));
				for (Map.Entry<String, String> program : programs.entrySet()) {
					// For example usinage "U12", piece "Cote" and key "face" give U12_Cote_face.nc
					// with the option on and U12_face.nc with it off.
					String name = piece.getUsinage() + (addPieceName ? "_" + piece.getName() : "") + "_" + program.getKey() + ".nc";
					// Characters that Windows does not allow in file names become underscores, so
					// "A/B" gives "A_B".
					Files.writeString(new File(gcodeFolder, name.replaceAll("[\\\\/:*?\"<>|]", "_")).toPath(), program.getValue(),
							StandardCharsets.UTF_8);
					files++;
				}
			}
		}
		// The CSV is written last, so an error midway leaves the programs written so far but no
		// CSV.
		Files.writeString(new File(folder, "decoupe.csv").toPath(), csv, StandardCharsets.UTF_8);
		return files;
	}

	/** Les pièces que TransformCadToCoup met dans la découpe, dans le même ordre. */
	private static boolean isProduced(Piece2D piece) {
		// All conditions must hold: a material type with a production material, a PIECE2D
		// definition and a solid piece; a null type or material excludes the piece instead of
		// failing.
		return piece.getMaterialType() != null && piece.getMaterialType().getMaterial() != null
				&& piece.getMaterialType().getMaterial().isProduction()
				&& piece.getMechanicDesignElementDefinition().getType().equals(PieceType.PIECE2D) && piece.isSolid();
	}

	private static String cell(String value) {
		// Semicolons become commas and newlines spaces, so a value can neither add columns nor
		// split a row; null gives an empty cell.
		return value == null ? "" : value.replace(';', ',').replace('\n', ' ');
	}

	@CanExecute
	public boolean canExecute() {
		return projectService.getCurrentProject().isPresent() && projectService.getCurrentProject().get() instanceof ZaldaLixProject;
	}
}
