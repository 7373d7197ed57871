/*
 * Imports a zipped .dress project into the kitchen that is currently open. execute asks for a
 * file, starting in the last remembered folder. importProject then unzips the file into a
 * temporary folder and, inside a progress dialog, reads project.xml and attaches each dressing XML
 * found in its subfolders. It builds a 3D design object from every dressing, adds each one to the
 * current kitchen and drops it on screen. On success the temporary folder is removed and a message
 * is shown. The chosen file's parent folder is then saved as a preference for the next import.
 */
package dressing.handlers;

import com.badlogic.gdx.Gdx;
import com.gardaria.zaldalix.services.IProjectService;

import dressing.config.WorkspaceConfiguration;
import dressing.config.persistence.ResourceManagers;
import dressing.io.IOUtilities;
import dressing.model.DesignObject3D;
import dressing.model.Kitchen;
import dressing.model.MechanicDesignCreator;
import dressing.ui.ZaldaLixMessageDialog;
import dressing.ui.util.ZaldalixProgressMonitorDialog;

import melrorio.Commun.AbstractScreen;
import melrorio.object3d.WorldObject;
import melrorio.object3d.WorldObjectFactory;
import melrorio.scenes.Scene;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Service;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

import param.MechanicDesign;
import param.MechanicDressing;
import param.Project;

public class ImportProjectDressingHandler {

	/**
	 * Supplies the current kitchen, which both gates the command and receives the imported
	 * objects.
	 */
	@Inject
	@Service
	private IProjectService projectService;

	@Execute
	public void execute(Shell shell) {

		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		dialog.setFilterExtensions(new String[] { "*.dress" });

		Preferences preferences = InstanceScope.INSTANCE.getNode("com.dressing");
		Preferences projectpref = preferences.node("SuperDressingProject");
		// The start folder falls back in turn: the directoryread key, then SaveAsdirectory, then
		// the Desktop folder under the user's home.
		String defaultpath = projectpref.get("SaveAsdirectory",
				System.getProperty("user.home") + File.separator + "Desktop");

		String dirpath = projectpref.get("directoryread", defaultpath);
		dialog.setFilterPath(dirpath);

		String filepath = dialog.open();

		if (filepath != null && !filepath.isEmpty()) {
			File f = new File(filepath);
			importProject(shell, f, filepath);
			// The folder is remembered even if the import failed, because importProject reports
			// its errors itself and does not throw.
			dirpath = f.getParent();

			projectpref.put("directoryread", dirpath);
			try {
				// Writes the preference to the backing store; a failure is only printed.
				projectpref.flush();
			} catch (BackingStoreException e) {

				e.printStackTrace();
			}

		}

	}

	@CanExecute
	public boolean check() {
		// The command is enabled only while a kitchen is open, since the imported dressings are
		// added to it.
		return projectService.getCurrentKitchen().isPresent();
	}

	
	/**
	 * Both file and filepath name the same archive: the File gives the project name and the string
	 * is passed to the unzip call.
	 */
	public void importProject(Shell shell, File file, String filepath) {
		ZaldalixProgressMonitorDialog progressmonitor = new ZaldalixProgressMonitorDialog(shell,
				"Ouverture du projet en cours");

		IRunnableWithProgress operation = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {

				Date deb = new Date();
				try {
					monitor.beginTask("Chargement du projet ", IProgressMonitor.UNKNOWN);
					String projectName = file.getName();
					// For example, "kitchen.dress" becomes "kitchen". The index must be above
					// zero, so a file named just ".dress" keeps its full name.
					int indexextension = projectName.lastIndexOf(".dress");
					if (indexextension > 0) {
						projectName = projectName.substring(0, indexextension);
					}

					String tmpfolder = WorkspaceConfiguration.getDressingProjectsTemporaryFolder();
					String path = tmpfolder + File.separator + projectName;
					File f1 = new File(path);
					if (f1.exists()) {

						// Clears a folder left by an earlier import of the same name, so its old
						// dressing subfolders are not read again.
						IOUtilities.deleteFolder(f1);
					}
					// When the unzip returns a path, that path replaces the guessed one and
					// projectName becomes its last segment.
					String unzipedFilePath = IOUtilities.UnzipFile(filepath, tmpfolder);
					if (unzipedFilePath != null) {
						path = unzipedFilePath;
						projectName = new File(path).getName();
					}
					System.err.println("exist " + f1.exists());
					// Returns null when project.xml is absent or holds no Project, which leads to
					// the error branch below.
					Project project = readProjectfromDisk(path, true);

					if (project != null) {
						monitor.done();
						monitor.beginTask("Ouverture du projet: " + projectName, IProgressMonitor.UNKNOWN);
						// Must run before buildDressings, because it fills project.getDressings()
						// from the extracted subfolders.
						openProjectDressing(project, path);
						monitor.done();
						monitor.beginTask("Consrtuction des dressings: " + projectName, IProgressMonitor.UNKNOWN);
						List<DesignObject3D> dressings = buildDressings(project);

						monitor.done();
						monitor.beginTask("Consrtuction des models 3D: " + projectName, IProgressMonitor.UNKNOWN);

						Optional<Kitchen> kitchen = projectService.getCurrentKitchen();
						// Returning here shows no message, leaves the temporary folder on disk and
						// skips the elapsed-time print.
						if (kitchen.isEmpty()) {
							return;
						}
						for (DesignObject3D designObject : dressings) {

							kitchen.get().addElement(designObject);
							// Each object is added to the kitchen model first, then turned into a
							// world object and dropped at the screen centre. For example, a
							// 1920x1080 window gives the point 960, 540.
							WorldObject object = WorldObjectFactory.getFactory().createObjectFromDefinition(designObject);

							((AbstractScreen) Scene.game.getScreen()).getController().dropActor(object,
									Gdx.graphics.getWidth() / 2, Gdx.graphics.getHeight() / 2);

						}

						monitor.done();
						// The temporary folder is deleted only on this success path.
						File tmpFilepath = new File(path);
						if (tmpFilepath.exists()) {
							// deleteFolder delete tmp file
							IOUtilities.deleteFolder(tmpFilepath);
						}
						ZaldaLixMessageDialog.openMessage(
								MessageDialog.INFORMATION, progressmonitor.getShell(), "Succèes",
								"La projet est ajouter avec succèes");

					} else {
						ZaldaLixMessageDialog.openMessage(
								MessageDialog.ERROR, progressmonitor.getShell(),
								"Projet endommagée ",
								"La projet selectionner est endommagée ou créer avec la version 1.0\n essayer d'ouvrir avec la version 1.0 \n");
					}

				} catch (Exception e) {
					e.printStackTrace();

					ZaldaLixMessageDialog.openMessage(
							MessageDialog.ERROR, progressmonitor.getShell(),
							"Projet endommagée ",
							"La projet selectionner est endommagée ou créer avec la version 1.0 \n essayer d'ouvrir avec la version 1.0 \n erreur lors de chargement");
				}
				System.err.println(
						"********time to update****" + (new Date().getTime() - deb.getTime()));
			}
		};

		try {

			// The first argument, true, runs the operation on a separate thread. The second,
			// false, makes the dialog non-cancelable.
			progressmonitor.run(true, false, operation);

		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	public Project readProjectfromDisk(String rootDir, boolean iscreate) throws FileNotFoundException {
		Project project = null;
		// Expects project.xml directly inside the extracted project folder.
		File projFile = new File(rootDir + "//project.xml");

		if (projFile != null && projFile.exists()) {

			Resource resource = ResourceManagers.getIntance().loadResource(
					URI.createFileURI(projFile.getAbsolutePath()), iscreate,
					ResourceManagers.getIntance().getGestionResourceSet());

			if (resource != null && resource.getContents() != null) {
				// If the resource holds several Project objects, the last one is kept.
				for (Object obj : resource.getContents()) {
					if (obj instanceof Project) {

						project = (Project) obj;

					}
				}
				return project;
			}
		}
		return project;
	}

	public void openProjectDressing(Project project, String path) {

		File file = new File(path);

		if (file.exists()) {

			// Only subdirectories are listed; each one is treated as a single dressing folder.
			String[] directories = file.list(new FilenameFilter() {
				public boolean accept(File current, String name) {
					return new File(current, name).isDirectory();
				}
			});

			for (String directory : directories) {

				String rootDir = path + "//" + directory;

				File dressingDir = new File(rootDir);
				File dressingFile = null;
				if (dressingDir.exists()) {

					File[] files = dressingDir.listFiles();

					if (files != null && files.length > 0) {
						// Only the first .xml file in the listing is read for each folder; any
						// other XML files are ignored.
						for (File f : files) {
							if (f.getName() != null && f.getName().endsWith(".xml")) {
								dressingFile = f;
								break;
							}
						}

					}

					if (dressingFile != null && dressingFile.exists()) {

						try {
							MechanicDressing dressing = readDressingfromDisk(dressingFile.getAbsolutePath());
							if (dressing != null) {
								project.getDressings().add(dressing);

							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}

					}

				} // end if exist

			}// end for
		}

		System.gc();
	}

	public MechanicDressing readDressingfromDisk(String rootDir) throws FileNotFoundException {
		MechanicDressing dressing = null;
		File projFile = new File(rootDir);

		if (projFile != null && projFile.exists()) {

			// Unlike the project, this is loaded with false and without the gestion resource set.
			Resource resource = ResourceManagers.getIntance().loadResource(
					URI.createFileURI(projFile.getAbsolutePath()), false);

			if (resource != null && resource.getContents() != null) {
				for (Object obj : resource.getContents()) {
					// As with the project, the last matching object in the contents wins.
					if (obj instanceof MechanicDressing) {
						dressing = (MechanicDressing) obj;

					}
				}
				// Resolves every proxy in the resource, so cross-references are loaded before the
				// dressing is built.
				EcoreUtil.resolveAll(resource);
				return dressing;
			}
		}
		return dressing;
	}

	public List<DesignObject3D> buildDressings(Project project) {
		List<DesignObject3D> dressings = new ArrayList<DesignObject3D>();
		// A null or empty dressing list gives an empty result, so nothing is added to the kitchen.
		if (project.getDressings() != null && !project.getDressings().isEmpty()) {
			for (MechanicDesign md : project.getDressings()) {

				try {
					var designobject = MechanicDesignCreator.getInstance().constructObject(md,
							MechanicDesignCreator.open);
					dressings.add(designobject);
				} catch (Exception e) {
					e.printStackTrace();
					// A dressing that fails to build is reported and skipped, and the loop goes on
					// with the rest.
					ZaldaLixMessageDialog.openMessage(
							MessageDialog.ERROR, "un erreur est servenue", e.getMessage());

				}

			}
			return dressings;
		}

		return dressings;

	}

}
