package dressing.handlers;

import com.gardaria.zaldalix.services.IProjectService;

import dressing.model.ZaldaLixProject;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.inject.Inject;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Service;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.Preferences;

public class SaveZaldaLixProjectAs {

	@Inject
	@Service
	IProjectService projectService;

	@Execute

	public void execute(Shell shell) {
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);

		Preferences preferences = InstanceScope.INSTANCE.getNode("com.dressing");
		Preferences projectpref = preferences.node("ZaldaLixProject");

		String defaultpath = projectpref.get("SaveAsdirectory",
				System.getProperty("user.home") + File.separator + "Desktop");

		String dirpath = projectpref.get("directoryWrite", defaultpath);
		dialog.setFilterPath(dirpath);

		ZaldaLixProject project = (ZaldaLixProject) projectService.getCurrentProject().get();
		dialog.setText("Exporter cuisine");

		// Set the filter extensions (optional)
		dialog.setFilterExtensions(new String[] { "*.cad", "*.*" });
		dialog.setFilterNames(new String[] { "CAD Model (*.cad)", "All Files (*.*)" });
		dialog.setFileName(project.getName());


		// Open the dialog and get the selected file
		String filePath = dialog.open();

		if (filePath != null && !filePath.isEmpty()) {
			try {
				filePath = ensureCadExtension(filePath);
				// Save your model to the file
				Path path = Paths.get(filePath);
				projectService.export(project, path.toUri());
			} catch (Exception e) {
				e.printStackTrace();
				MessageDialog.openError(shell, "Erreur lors de sauvegaurde", e.getMessage());
			}

		}

	}

	/**
	 * Garantit l’extension .cad : ajout si absente (comparaison sans tenir
	 * compte de la casse).
	 */
	private String ensureCadExtension(String filePath) {
		if (filePath == null || filePath.trim().isEmpty()) {
			return filePath;
		}

		Path path = Paths.get(filePath).normalize();

		// Récupérer le nom du fichier (dernier élément du chemin)
		Path fileNamePath = path.getFileName();
		if (fileNamePath == null) {
			// Pas de nom de fichier (ex: path est juste une racine)
			return filePath;
		}

		String fileName = fileNamePath.toString();
		String ext = ".cad".startsWith(".") ? ".cad" : "..cad";

		// Comparer en ignorant la casse
		if (!fileName.toLowerCase().endsWith(ext.toLowerCase())) {
			fileName = fileName + ext;
			// Reconstruire le chemin correctement
			Path parent = path.getParent();
			path = parent != null ? parent.resolve(fileName) : Paths.get(fileName);
		}

		return path.toString();
	}

	@CanExecute
	public boolean canExecute() {
		return projectService.getCurrentProject().isPresent();
	}
}
