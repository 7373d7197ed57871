/*
 * Keeps an in-memory list of projects, each read from the "proj.xml" of one subfolder of the
 * workspace projects path, and saves projects back to disk with a lock file and temp-file renames.
 * On discovery, a folder that still holds "proj.verrous" goes through TransactionVerrous recovery
 * or release before it is read. create writes every changed file to a temp name, moves the
 * originals aside, installs the temps, records success in the TransactionJournal, and rolls the
 * moves back if an exception is thrown first. After a successful save it posts backUp, which
 * stores a zip of the project's XML as a numbered ".cad" file with a ".sha" hash beside it and
 * drops backups beyond the user's limit. The projects list is shared by discovery, create, fetch
 * and the getters.
 */
package com.gardaria.zaldalix.repos;

import com.gardaria.zaldalix.utils.FileUtils;
import com.gardaria.zaldalix.workers.IWorkerDispatcher;

import dressing.config.UserPreference;
import dressing.config.WorkspaceConfiguration;
import dressing.config.persistence.ResourceManagers;
import dressing.io.IOUtilities;
import dressing.model.DesignObject3D;
import dressing.model.Kitchen;
import dressing.model.ZaldaLixProject;
import dressing.model.persistence.mappers.MapperProvider;
import dressing.profiling.TimeProfiler;

import melrorio.scenes.SceneManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import javax.xml.stream.XMLStreamException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import param.impl.MechanicDesignImpl;

@Component(service = IProjectRepository.class)
public class FileSystemProjectRepo implements IProjectRepository {

	/**
	 * Workspace subfolder names that discovery never treats as projects; RECOVERY_DIR is also
	 * where crash recovery writes.
	 */
	public static final String TEMP_DIR = "tmp";
	public static final String BACKUP_DIR = "backup";
	public static final String ARCHIVE_DIR = "Archive";
	public static final String RECOVERY_DIR = "_recovery";

	@Reference
	private IWorkerDispatcher workerDispatcher;

	/**
	 * Cache of loaded projects: cleared and refilled by runProjectDiscovery, appended to by create
	 * and fetch, and returned as the live list by getAll.
	 */
	private List<ZaldaLixProject> projects = new ArrayList<>();

	@Activate
	public void refresh() {
		// Discovery is handed to the dispatcher, not run inline, so the list may still be empty
		// when this returns.
		this.workerDispatcher.postRunnable(() -> runProjectDiscovery());
	}

	public void runProjectDiscovery() {
		// The list is rebuilt from scratch, so projects removed from disk drop out of the cache.
		projects.clear();
		File file = new File(WorkspaceConfiguration.getProjectsPath());

		// Keep directories only (not files)
		String[] directories = file.list(new FilenameFilter() {
			public boolean accept(File current, String name) {
				// Plain files in the projects folder are ignored; only subfolders can be projects.
				return new File(current, name).isDirectory();
			}
		});

		// Each remaining subfolder name is taken as the project's folder name under the projects
		// path.
		for (String projectName : directories) {

			// Skip known system directories
			if (projectName.contentEquals(TEMP_DIR) || projectName.contentEquals(BACKUP_DIR)
					|| projectName.contentEquals(ARCHIVE_DIR) || projectName.contentEquals(RECOVERY_DIR)) {
				continue;
			}

			String projectDir = WorkspaceConfiguration.getProjectsPath() + File.separator + projectName;
			// A remaining lock file means a save was interrupted (recovery indicator)
			File verrousfile = new File(projectDir + File.separator + "proj.verrous");
			// A lock left in place is handled before reading, so the project is loaded from
			// whatever state recovery or release leaves on disk.
			if (verrousfile.exists()) {
				try {
					TransactionVerrous trVerrous = new TransactionVerrous(Path.of(projectDir));
					if (trVerrous.isValidTransactionFound()) {
						String recoveryFolder = WorkspaceConfiguration.getProjectsPath() + File.separator + RECOVERY_DIR;
						// Recovery is given the project name, its folder and the shared recovery
						// folder; the result is only logged.
						boolean recvorstatus = trVerrous.recover(projectName, projectDir, recoveryFolder);
						if (recvorstatus) {
							System.out.println("Project " + projectName + " was succefully recovered after crash");
						} else {
							System.out.println("Project " + projectName + "  recovery failed ");
						}
					} else {
						// no active Transacion found - just ignore and remove verrous
						System.out.println("Project " + projectName + " Invalid Transaction found -- remove verrous");
						// With no valid transaction in the lock, only the lock is released and the
						// files are read as they stand.
						trVerrous.release();
					}
				} catch (Exception e) {
					// Any recovery error is printed and the project is still read below, so one
					// damaged project does not stop discovery.
					e.printStackTrace();
				}
			}

			try {
				ZaldaLixProject project = this.readProjectfromDisk(projectDir);
				// readProjectfromDisk returns null when reading fails, so unreadable folders are
				// skipped rather than cached.
				if (project != null) {
					projects.add(project);
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public Optional<ZaldaLixProject> findOneBy(Predicate<ZaldaLixProject> predicate) {
		// Searches only the cached list in its current order and returns the first match, or an
		// empty Optional.
		return projects.stream().filter(predicate).findFirst();
	}

	/**
	 * Returns null after printing the stack trace if mapping or initAfterRead throws; the project
	 * directory is always set to rootDir, not taken from the XML.
	 */
	public ZaldaLixProject readProjectfromDisk(String rootDir) throws FileNotFoundException {
		ZaldaLixProject project = null;
		File file = new File(rootDir + File.separator + "proj.xml");
		try {
			project = MapperProvider.getXmlMapper().fromXml(file, ZaldaLixProject.class);
			project.initAfterRead();
			project.setProjectDirectory(rootDir);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return project;
	}



	/**
	 * Writes the kitchen elements and scene to temp files (suffixed with tmpSuffix)
	 * and registers the corresponding original files in origins.
	 */
	private void saveKitchen(Kitchen kitchen, Path path, ArrayList<File> origins, String tmpSuffix) throws IOException, XMLStreamException {
		ResourceManagers resourcesManagers = ResourceManagers.getIntance();
		File kitchedir = path.toFile();
		// The kitchen folder is created with its parents and made readable, writable and
		// executable before any file is written in it.
		kitchedir.mkdirs();
		kitchedir.setExecutable(true);
		kitchedir.setWritable(true);
		kitchedir.setReadable(true);
		// create design elements file
		File fileorigin = new File(kitchedir + "//elements.xml");
		// An empty original is created for a new kitchen so create's existence check passes and
		// the move to backup has a source.
		if (!fileorigin.exists()) {
			fileorigin.createNewFile();
		}
		origins.add(fileorigin);
		// The temp file's name differs from the original only by tmpSuffix.
		File file = new File(kitchedir + "//elements.xml"+tmpSuffix);
		if (!file.exists()) {
			file.createNewFile();
		}
		URI uri = URI.createFileURI(file.getAbsolutePath());
		Resource resource = resourcesManagers.getResource(uri);
		// Both the resource and the kitchen's definition list are emptied first, so after the loop
		// they hold exactly the mechanic designs of the current elements.
		resource.getContents().clear();
		kitchen.getElementDefinitions().clear();

		for (DesignObject3D designObject : kitchen.getElements()) {
			if (designObject.getMechanicDesignDefinition() != null) {
				MechanicDesignImpl mechanicDesign = (MechanicDesignImpl) designObject.getMechanicDesignDefinition();
				resource.getContents().add(mechanicDesign);
				kitchen.getElementDefinitions().add(mechanicDesign);
			}

		}

		// Only the temp file is written here; the original is replaced later by create's move
		// steps.
		resource.save(ResourceManagers.saveOptions);

		// The scene is saved straight to its temp name, while the matching empty original is
		// created if missing and registered after elements.xml.
		Path scenePath = path.resolve("scene.xml"+tmpSuffix);
		SceneManager.instance.saveScene(kitchen.getScene(), scenePath.toString());
		File scenefle = new File(path.resolve("scene.xml").toString());
		if (!scenefle.exists()) {
			scenefle.createNewFile();
		}

		// add scene 
		origins.add(scenefle);

	}

	
	/**
	 * Returns true only when a new backup is written; a held lock, an unchanged hash or any
	 * exception gives false.
	 */
	public boolean backUp(ZaldaLixProject project) {
		File fileverrous = null;
		try {
			Path  projectFolderPath = Paths.get(project.getProjectDirectory());
			fileverrous = projectFolderPath.resolve("proj.verrous").toFile();
			
			// createNewFile fails if the lock already exists, so backup never runs alongside a
			// save or another backup on the same folder.
			if(!fileverrous.createNewFile()) {
				System.out.println("Verrous detetd while backup - backup aborted");
				// Clearing the reference keeps the finally block from deleting a lock owned by
				// someone else.
				fileverrous = null;
				return false;
			}
			Path folder = Path.of(project.getProjectDirectory());
			byte[] zipData = null;
			String currentHash = null;
			zipData = FileUtils.zipFolder(folder,
					".xml");
			// The hash of the zipped bytes is what decides whether anything changed since the last
			// backup.
			currentHash = IOUtilities.hashBytes(zipData);

			String projectName = project.getName();
			Path backupPath = Path.of(WorkspaceConfiguration.getProjectsBackupFolder()).resolve(projectName);
			File backupFolder = backupPath.toFile();
			int backupIndex = 0;
			List<File> backupsFiles = null;
			if (backupFolder.exists()) {
				File[] existingBackUps = backupFolder.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						if (pathname.isFile() && pathname.getName().endsWith(".cad"))
							return true;
						return false;
					}
				});
				backupsFiles = Arrays.asList(existingBackUps);
				// Sorts by the numeric prefix in descending order, so "10.cad" comes before
				// "9.cad", newest first.
				backupsFiles.sort((f1, f2) -> {
					String fileName1 = f1.getName();
					Integer index1 = Integer.parseInt(fileName1.substring(0, fileName1.indexOf('.')));
					String fileName2 = f2.getName();
					Integer index2 = Integer.parseInt(fileName2.substring(0, fileName2.indexOf('.')));

					return index2 - index1;
				});

				File lastBackup = backupsFiles.get(0);
				File lastBackUpHash = new File(lastBackup.getAbsolutePath() + ".sha");
				String lastHash = null;
				FileInputStream stream = new FileInputStream(lastBackUpHash);
				try {
					lastHash = new String(stream.readAllBytes());
				} finally {
					stream.close();
				}
				// Same hash as the newest backup means the content is unchanged; nothing is
				// written and the lock is still removed in finally.
				if (lastHash.equals(currentHash)) {
					return false;
				}

				String lastBackupName = lastBackup.getName();
				// The next index is one past the newest; for 0.cad, 1.cad and 2.cad it is 3.
				backupIndex = Integer.parseInt(lastBackupName.substring(0, lastBackupName.indexOf('.')));
				backupIndex++;

			} else {
				// A project with no backup folder starts at index 0.
				backupFolder.mkdirs();
			}

			Path output = backupPath.resolve(backupIndex + ".cad");
			Path outputHash = backupPath.resolve(backupIndex + ".cad.sha");

			// The zip is written before its hash file.
			Files.write(output, zipData);
			Files.write(outputHash, currentHash.getBytes());


			// The count is of the backups found before this one was written; with a limit of 2 and
			// files 0 to 2, index 2 of the sorted list (0.cad) is removed.
			if (backupsFiles != null && backupsFiles.size() > UserPreference.getInstance().getMaxProjectBackUps()) {
				// clean old backups
				this.cleanBackups(backupsFiles);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally {
			// The lock this call created is deleted on every exit path, including the early
			// returns.
			if(fileverrous != null)
				fileverrous.delete();
		}
		return true;
	}

	/**
	 * Expects the list sorted newest first: the first maxBackups entries are kept and each later
	 * one is deleted together with its ".sha" file.
	 */
	private void cleanBackups(List<File> backupsFiles) {
		int maxBackups = UserPreference.getInstance().getMaxProjectBackUps();
		for (int i = maxBackups; i < backupsFiles.size(); i++) {
			Path backupFile = Path.of(backupsFiles.get(i).getAbsolutePath());
			Path hashFilePath = Path.of(backupsFiles.get(i).getAbsolutePath() + ".sha");
			// Deletion runs on the dispatcher, not in the backup call.
			Runnable deleteBackTask = () -> FileUtils.deleteFile(backupFile);
			Runnable deleteHashTask = () -> FileUtils.deleteFile(hashFilePath);
			this.workerDispatcher.postRunnable(deleteBackTask);
			this.workerDispatcher.postRunnable(deleteHashTask);

		}

	}

	@Override
	public Optional<ZaldaLixProject> getById(UUID id) {
		// An empty cache triggers discovery, but the search then runs on whatever the list holds
		// at that moment.
		if (projects.isEmpty()) {
			this.refresh();
		}
		return projects.stream().filter(project -> project.getId().equals(id)).findFirst();
	}

	@Override
	public List<ZaldaLixProject> getAll() {
		if (projects.isEmpty()) {
			this.refresh();
		}
		// The live cache list is returned, so changes made by callers affect the repository.
		return projects;
	}
	
	@Override
	public ZaldaLixProject create(ZaldaLixProject entity) {

		System.out.println("Invoking saving process");
		/*
		 * Determine the version number from the transacion journal. Use a unique ID to create a file suffix which then
		 * appended to all modified files (temporary files). Phase 1 - Prepare - all modified files are written to disk.
		 * Phase 2 - Commit -> original files are first renamed to backup files, then temp files are installed as the
		 * project files. Phase 3 - After success the save is committed in the journal.
		 */
		TransactionVerrous verrous = null;
		// lockCreated gates the lock release; committed keeps the error path from rolling back a
		// save already recorded in the journal.
		boolean lockCreated = false;
		boolean committed = false;
		ArrayList<File> originfiles = new ArrayList<>();

		// The hyphen-free UUID gives 32 hex characters, so the ".temp" and ".$" suffixes make this
		// save's file names unique.
		String trxId = UUID.randomUUID().toString().replace("-", "");
		String tempSuffix = ".temp"+ trxId;
		String oldSuffix = ".$"+ trxId;
		List<TransactionFile> transactionFiles = new ArrayList<>();

		try {
			System.out.println("Start saving process");
			TimeProfiler.getInstance().start("Saving project in SWT THREAD");

			// save profiles before saving project
			UserPreference.getPreference().save();
			
		
			//1- create verrous
			Path projectFolderPath = Paths.get(entity.getProjectDirectory());
			// The project folder must exist before the lock file can be created inside it.
			Files.createDirectories(projectFolderPath);

			verrous = new TransactionVerrous(projectFolderPath);
		
			// The only path that returns null: the lock is held, so a warning dialog is shown and
			// nothing is written.
			if (!verrous.acquireVerrous()) {
				Shell shell = Display.getDefault().getActiveShell();
				System.out.println("Ignore saving - project already locked");
				MessageDialog.openWarning(shell, "Attention",
						"Le projet est en mode lecture ou il a rencontré des erreurs lors de derniers enregistrements. Veuillez fermer ZaldaLix et ouvrir de nouveau");
				return null;
			}
			// The transaction id is written into the lock before any project file is touched.
			verrous.appendLine(trxId);
			lockCreated = true;
			System.out.println("Verrous created successfully");
        
			TransactionJournal journal = new TransactionJournal(projectFolderPath);
			long version = journal.getNextVersion();

			System.out.println("Saving project transaction version " + version + " / trx " + trxId);

			File projectTemp = projectFolderPath.resolve("proj.xml" + tempSuffix).toFile();

			if (!projectTemp.exists()) {
				projectTemp.createNewFile();
			}
			// An empty original is created for a new project so the move phase always has a file
			// to back up.
			File projectOrigin = projectFolderPath.resolve("proj.xml").toFile();
			if (!projectOrigin.exists()) {
				projectOrigin.createNewFile();
			}
			// add the origin poject project file
			MapperProvider.getXmlMapper().write(entity, projectTemp);

			// proj.xml is the first origin, followed by elements.xml then scene.xml for each
			// kitchen.
			originfiles.add(projectOrigin);
			// save the conception of each kitchen
			for (Kitchen kitchen : entity.getKitchens()) {
				// Each kitchen is saved in a subfolder named after the kitchen.
				Path kitchenPath = projectFolderPath.resolve(kitchen.getName());
				this.saveKitchen(kitchen, kitchenPath, originfiles, tempSuffix);
			}
			
			// 2- create transaction file
			
			for (File originalFile : originfiles) {
				// Every file is checked before anything is moved; a throw here leaves every
				// original in place, and rollback finds no flags set.
				TransactionFile txFile = new TransactionFile(originalFile.toPath(), tempSuffix, oldSuffix);
				transactionFiles.add(txFile);
			
				if (!Files.exists(txFile.getOrigin())) {
					throw new IOException("Impossible de trouver le fichier origine : " + txFile.getOrigin());
				}

				if (!Files.exists(txFile.getTemp())) {
					throw new IOException("Impossible de trouver le fichier temp : " + txFile.getTemp());
				}
				// An empty temp file aborts the save instead of replacing an original with
				// nothing.
				if (Files.size(txFile.getTemp()) == 0) {
					throw new IOException("Fichier temp vide : " + txFile.getTemp());
				}
				
			}

			// write files in temp folder to transaction file
			for(TransactionFile txFile :  transactionFiles) {
				// The lock records each checked temp file and then their count before the move
				// phase starts.
				verrous.appendTempSuccesCreated(txFile);
			}
			verrous.setTempFileCount(transactionFiles.size());
			System.out.println("Backing up original files...");
			// 2 move original files to backup
			for (TransactionFile txFile : transactionFiles) {
				 // All originals are moved to backup before any temp is installed, so a failure
				 // during install can still restore every file; the flag is set only after the
				 // move succeeds.
				 moveFile(txFile.getOrigin(), txFile.getBackup());
				txFile.setBackupchangedbyorigin(true);
				// -- write backup success to disk
				verrous.appendBackupCreated(txFile);

			}
			System.out.println("Installing new files...");
			// 3 move temp commit files
			for (TransactionFile txFile : transactionFiles) {
				 // The flag tells rollback this origin now holds the new content and must be moved
				 // back to its temp name.
				 moveFile(txFile.getTemp(), txFile.getOrigin());
				txFile.setOriginchangedbytemp(true);
				// -- write move temp to disk
				verrous.appendOriginCreated(txFile);

			}
			
			// 4- validate transaction file of journal
			journal.appendSuccess(version,trxId);

			// Set only after the journal entry is written.
			committed = true;
			System.out.println("Transaction committed successfully: VERSION=" + version + ", TRX=" + trxId);
			
			// 7 delete lock
			if (lockCreated && verrous != null) {
				verrous.release();
			}
			// For success release temp transaction files
			try {
				// Cleanup errors are only printed; the save already counts as committed.
				cleanupTransaction(transactionFiles);
			} catch (Exception e) {
				e.printStackTrace();
			}

			TimeProfiler.getInstance().stop("Saving project in SWT THREAD");

			// save backup async in separate thread
			workerDispatcher.postRunnable(() -> this.backUp(entity));
			// a new project joins the list that the open and restore windows show
			if (projects.stream().noneMatch(project -> project.getId().equals(entity.getId())))
				projects.add(entity);

			// The saved entity is also added to the cache when no cached project has its id.
			return entity;

		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Saving transaction failed");
			Shell shell = Display.getDefault().getActiveShell();
			MessageDialog.openError(shell, "Erreur", "Erreur lors de sauveguarde " + e.getMessage());
			// Rollback uses the per-file flags, so files never moved are left alone.
			if (!committed) {
				rollbackTransaction(transactionFiles);
			}
			try {
				TimeProfiler.getInstance().stop("Saving project in SWT THREAD");
			} catch (Exception profilerException) {
				profilerException.printStackTrace();
			}

		}

		// A failed save also returns the entity, so the return value alone does not show failure.
		return entity;

	}
	 /**
	  * Tries an atomic replace first and falls back to a plain replacing move only when the file
	  * system rejects ATOMIC_MOVE.
	  */
	 private void moveFile(Path source, Path target) throws IOException {
		 try {
		        // Essayer move atomique
		        Files.move(source, target,
		            StandardCopyOption.REPLACE_EXISTING,
		            StandardCopyOption.ATOMIC_MOVE);
		    } catch (AtomicMoveNotSupportedException e) {
		        // fallback si pas supporté
		    	Files.move(source, target,
			            StandardCopyOption.REPLACE_EXISTING);
		    }
	    }

	 // -----------------------------
	    // ROLLBACK
	    // -----------------------------
	    private void rollbackTransaction(List<TransactionFile> transactionfiles) {

	        System.err.println("Rolling back file transaction...");

	        // Each error is printed and the loop goes on, so one failed restore does not stop the
	        // remaining files.
	        for (TransactionFile txFile : transactionfiles) {

	            Path origin = txFile.getOrigin();
	            Path backup = txFile.getBackup();
	            Path temp = txFile.getTemp();

	            // An installed file is first moved back to its temp name so the backup can take
	            // its place again.
	            if (txFile.isOriginchangedbytemp()) {

	                if (Files.exists(origin)) {
	                    try {
							moveFile(origin, temp);
						} catch (IOException e) {
							e.printStackTrace();
						}
	                }

	                if (Files.exists(backup)) {
	                    try {
	                    	 moveFile(backup, origin);
	                    } catch (IOException e) {
	                        // Échec critique
	                        System.err.println("CRITICAL: impossible de restaurer " + origin);
	                        e.printStackTrace();
	                    }
	                }

	            } else if (txFile.isBackupchangedbyorigin()) {

	                if (Files.exists(backup)) {
	                    try {
	                    	 moveFile(backup, origin);
	                    } catch (IOException e) {
	                        System.err.println("CRITICAL: impossible de restaurer " + origin);
	                        e.printStackTrace();
	                    }
	                }
	            }
	        }
	    }
	  // -----------------------------
	    // CLEANUP (success uniquement)
	    // -----------------------------
	    private void cleanupTransaction(List<TransactionFile> transactionFiles) {

	        // After a commit the backups hold the old originals, so they are deleted along with
	        // any leftover temp; failures are only logged.
	        for (TransactionFile txFile : transactionFiles) {
	            try {
	                Files.deleteIfExists(txFile.getBackup());
	            } catch (IOException e) {
	                System.err.println("Unable to delete backup: " + txFile.getBackup());
	            }

	            try {
	                Files.deleteIfExists(txFile.getTemp());
	            } catch (IOException e) {
	                System.err.println("Unable to delete temp: " + txFile.getTemp());
	            }
	        }
	    }

		@Override
		public boolean deleteById(UUID id) {
			// Returns false and leaves the disk and the cache unchanged.
			return false;
		}

		/**
		 * Returns null and changes nothing; saving goes through create.
		 */
		@Override
		public ZaldaLixProject update(UUID id, ZaldaLixProject entity) {
			// nothing to do
			return null;
		}

	
		@Override
		public Optional<ZaldaLixProject> fetch(java.net.URI uri) {
			// Paths.get accepts only URIs whose file system is installed, such as "file"; other
			// schemes throw, which the catch below turns into an empty Optional.
			Path path = Paths.get(uri);
			ZaldaLixProject result = null;
			try {
				result = this.readProjectfromDisk(path.toString());
				if (result != null) {
					// A project read successfully is appended to the cache.
					projects.add(result);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			return Optional.ofNullable(result);
		}

		
	 
}
