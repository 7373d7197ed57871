/*
 * Imports a zipped .cad project chosen by the user into the projects workspace. execute picks the
 * file, offers to save the current project, then calls importProject and remembers the folder it
 * read from. importProject unzips into a shared tmp folder on a worker thread, asks through
 * UI-thread dialogs how to resolve a name clash, loads and hydrates the project, makes it current
 * and saves it under its own folder.
 */
package dressing.handlers;

import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.ui.dialogs.DynamicUserInputDialog;
import com.gardaria.zaldalix.ui.dialogs.ReplaceProjectDialog;

import dressing.config.WorkspaceConfiguration;
import dressing.io.IOUtilities;
import dressing.model.ZaldaLixProject;
import dressing.ui.ZaldaLixMessageDialog;
import dressing.ui.util.ZaldalixProgressMonitorDialog;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;

import javax.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class importSurpercadProjectHandler {

	@Inject
	private IProjectService projectService;

	@Execute
	public void execute(Shell shell ) {
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);

		dialog.setFilterExtensions( new String[]{"*.cad"});
		
		Preferences preferences = InstanceScope.INSTANCE.getNode("com.dressing");
		Preferences projectpref = preferences.node("ZaldaLixProject");
		// The folder falls back from the last read folder, to the last save-as folder, to the
		// user's Desktop.
		String defaultpath = projectpref.get("SaveAsdirectory", System.getProperty("user.home") + File.separator + "Desktop");

		String dirpath = projectpref.get("directoryread", defaultpath);
		dialog.setFilterPath(dirpath);

		String filepath = dialog.open();
		// open() returns null when the user cancels the file dialog.
		if (filepath == null || filepath.isEmpty()) {
			return;
		}
		File f = new File(filepath);
		
		Optional<ZaldaLixProject> currentProject = projectService.getCurrentProject();
		
		if (currentProject.isPresent()) {
			int answer  = MessageDialog.open (MessageDialog.QUESTION_WITH_CANCEL, null, "Confirmation",
					"Vous les vous enregistrer le projet courant",
					SWT.NONE, "Oui", "Non", "Annuler");
			
			// Button indexes follow the labels: 0 "Oui" saves the current project first, 1 "Non"
			// goes on without saving, 2 "Annuler" stops the import.
			if (answer==0) {
				Display.getDefault().syncExec(()->{
					projectService.create(currentProject.get());
				});
			}
			if (answer==2) {
				return;
			}
		}
		
		importProject(shell,f,filepath);
		// importProject handles its own errors, so the chosen file's folder is stored even when
		// the import fails.
		dirpath = f.getParent();
		
		projectpref.put("directoryread", dirpath);
		try {
			projectpref.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}
	public void importProject(Shell shell, File file, String filePath)
	{

		ZaldalixProgressMonitorDialog progressmonitor = new ZaldalixProgressMonitorDialog(shell,"Ouverture du projet en cours");
		IRunnableWithProgress operation= new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {


					monitor.beginTask("Chargement du projet ", IProgressMonitor.UNKNOWN);

					// Every ".cad" in the name is removed, not only the suffix, so "kitchen.cad"
					// gives "kitchen".
					String projectName = file.getName().replace(".cad", "");





					String tmpfolder = WorkspaceConfiguration.getProjectsPath() + File.separator + "tmp";
					File fTmpFolder = new File(tmpfolder);
					if (!fTmpFolder.exists()) {
						fTmpFolder.mkdirs();
						System.err.println(fTmpFolder.setExecutable(true));
						System.err.println(fTmpFolder.setReadable(true));
						System.err.println(fTmpFolder.setWritable(true, false));
					}
					String path = tmpfolder; // at the depth of a project, so the relative library links of elements.xml resolve
					File f1 = new File(path);
					// The tmp folder exists at this point, so an earlier extraction is always
					// wiped before the new unzip.
					if (f1.exists()) {
						IOUtilities.deleteFolder(f1);
					}
					IOUtilities.UnzipFile(filePath, path);
					String rootDir = WorkspaceConfiguration.getProjectsPath() + File.separator + projectName;
					File destinationFolder = new File(rootDir);
					// A list is used because the lambda run on the UI thread cannot assign a local
					// variable; it stays empty when no project folder clashes.
					ArrayList<Integer> result = new ArrayList<>();
					if (destinationFolder.exists()) {

						// This runnable runs on a worker thread, so dialogs must be opened through
						// the Display; syncExec blocks until the user answers.
						Display.getDefault().syncExec(()->{
							ReplaceProjectDialog dialog = new ReplaceProjectDialog(new Shell());
							result.add(dialog.open());
						});
					}

					Optional<ZaldaLixProject> project =
							projectService.importProject(Paths.get(path).toUri());
					if (project.isPresent()) {
						monitor.done();
						monitor.beginTask("Ouverture du projet: " + projectName, IProgressMonitor.UNKNOWN);
						ZaldaLixProject importedProject = project.get();
						importedProject.setId(UUID.randomUUID()); // a project of its own, not the one it was saved from
						// An existing folder is deleted on "replace" only after the import has
						// loaded, so a damaged file leaves the old project untouched.
						if (!result.isEmpty()) {
							switch (result.get(0)) {
							case 0: // replace
								IOUtilities.deleteFolder(destinationFolder);
								break;
							case 1: // rename
								ArrayList<String> decision = new ArrayList<>();
								Display.getDefault().syncExec(()->{
									DynamicUserInputDialog<String> userDialog = new DynamicUserInputDialog<String>( Display.getDefault().getActiveShell(), "", "Entrer un nouveau nom de projet: ");
									userDialog.create();
									int userDecision = userDialog.open();
									if (userDecision == Dialog.OK) {
										decision.add(userDialog.getValue());
									}

								});

								// Closing the rename dialog without OK leaves the list empty and
								// the import is abandoned.
								if (!decision.isEmpty()) {
									importedProject.setName(decision.get(0));
									rootDir = WorkspaceConfiguration.getProjectsPath() + File.separator + decision.get(0); // its own folder, not the one of the project it was saved from
								} else {
									return;
								}
								break;
							case 2: // cancel
								return;
							default: 
								throw new IllegalArgumentException("Unexpected value: " + result.get(0));
							}
						}

						// The project is hydrated and made current before its directory is set;
						// create then runs later on the UI thread and sees rootDir, the renamed
						// folder if the user chose one.
						projectService.hydrateProject(importedProject);
						projectService.makeCurrent(importedProject);
						importedProject.setProjectDirectory(rootDir);

						Display.getDefault().asyncExec(()->{
							projectService.create(importedProject);
						});

						// The extracted files are only needed until the project is loaded, so the
						// tmp folder is removed on success.
						File tmpFilepath = new File(path);
						if (tmpFilepath.exists()) {
							IOUtilities.deleteFolder(tmpFilepath);	
						}

						ZaldaLixMessageDialog.openMessage(MessageDialog.INFORMATION,
								progressmonitor.getShell(), "Succ\u00e8es", "La projet est cr\u00e9er avec succ\u00e8es");

					} else {
						// importProject returning empty is taken as a damaged or older-format
						// file.
						ZaldaLixMessageDialog.openMessage(MessageDialog.ERROR,
								progressmonitor.getShell(), "Projet endommag\u00e9e ",
								"La projet selectionner est endommag\u00e9e ou cr\u00e9er avec la version 1.0\n essayer d'ouvrir avec la version 1.0 \n");
					}
				} catch (Exception e) {
					// Any exception during the import is shown to the user as the same
					// damaged-project message.
					e.printStackTrace();
					Display.getDefault().syncExec(()->{
						MessageDialog.openError(shell, "Projet endommag\u00e9e ",
								"La projet selectionner est endommag\u00e9e ou cr\u00e9er avec la version 1.0 \n essayer d'ouvrir avec la version 1.0");
					});
				}
			}
		};
		try {
			// fork true runs the operation on a separate thread, and false makes it
			// non-cancelable.
			progressmonitor.run(true, false, operation);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	@CanExecute
	public boolean check() {
		// Always enabled, since an import needs no open project.
		return true;
	}
}
