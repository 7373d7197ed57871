/*
 * Saves a batch of registered EMF resources so that either every one replaces its file under the
 * data root or the earlier files are put back. Resources are queued in insertion order through add
 * or addIfModified. save then writes each one to a per-run temp folder, records its size and
 * SHA-256, moves existing files aside as backups, moves the temps into place and re-checks each
 * installed file against its record. Progress goes into an EmfTransactionVerrous lock on the data
 * root, and any exception reverses the moves in reverse order. recoverIfNeeded handles a lock left
 * by an interrupted run.
 */
package dressing.config.persistence;

import com.gardaria.zaldalix.utils.FileUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.emf.ecore.resource.Resource;

public class TransactionPersistanceEmf {

	/**
	 * Keyed by resource, so adding the same resource again keeps its first position but replaces
	 * its options. This insertion order drives the temp, install and rollback order.
	 */
	private final LinkedHashMap<Resource, Map<?, ?>> srcs = new LinkedHashMap<>();

	private final Path dataRoot;
	private final Path tempRoot;
	private final Path recoveryFolder;

	/**
	 * The data root is made absolute and normalized, so the _tmp and _recovery folders and every
	 * path built from it do not depend on the working directory.
	 */
	public TransactionPersistanceEmf(Path dataRoot) {
		this.dataRoot = dataRoot.toAbsolutePath().normalize();
		this.tempRoot = this.dataRoot.resolve("_tmp");
		this.recoveryFolder = this.dataRoot.resolve("_recovery");
	}

	public void add(Resource resource, Map<?, ?> options) {
		if (resource == null) {
			throw new IllegalArgumentException("resource cannot be null");
		}
		// Null options become an empty map, so Resource.save later always receives a map.
		srcs.put(resource, options == null ? Collections.emptyMap() : options);
	}

	/**
	 * Null or unmodified resources are skipped without error, so callers can offer every resource
	 * and only the changed ones join the save.
	 */
	public void addIfModified(Resource resource, Map<?, ?> options) {
		if (resource != null && resource.isModified()) {
			add(resource, options);
		}
	}

	/**
	 * Saves all registered EMF resources transactionally.
	 *
	 * Phases:
	 * 1) Save every resource to a temp file and write all temp markers.
	 * 2) Only if all temps are saved, install files and write origin markers /
	 * verrous.
	 * 3) Remove verrous only after all install operations have been attempted and
	 * post-install validation succeeded.
	 * 4) If anything fails, restore originals in reverse order.
	 */
	public boolean save() throws IOException {
		// With nothing queued, no folder or lock is created and the call reports success.
		if (srcs.isEmpty()) {
			return true;
		}

		Files.createDirectories(dataRoot);
		Files.createDirectories(tempRoot);
		Files.createDirectories(recoveryFolder);

		// The random UUID without dashes names a temp subfolder unique to this run, so temps from
		// different runs are kept apart.
		String transactionId = UUID.randomUUID().toString().replace("-", "");
		Path transactionTempFolder = tempRoot.resolve(transactionId);
		Files.createDirectories(transactionTempFolder);

		EmfTransactionVerrous verrous = new EmfTransactionVerrous(dataRoot);
		// The lock is taken before any file is touched. If it cannot be taken, the save fails
		// instead of writing over another transaction's files.
		if (!verrous.acquireVerrous()) {
			throw new IOException("EMF persistence is locked by an unfinished transaction: " + verrous.getverrousPathPath());
		}

		List<EmfTransactionFile> files = new ArrayList<EmfTransactionFile>();
		boolean phase1Complete = false;
		try {
			verrous.appendLine(transactionId);

			for (Map.Entry<Resource, Map<?, ?>> entry : srcs.entrySet()) {
				EmfTransactionFile txFile = new EmfTransactionFile(entry.getKey(), entry.getValue(), dataRoot, transactionTempFolder);
				// Two resources with one origin would overwrite each other's install, so this is
				// rejected before any temp is written.
				ensureNoDuplicateOrigin(files, txFile);
				files.add(txFile);
			}

			// Phase 1: save all resources to the temporary destinations first.
			for (EmfTransactionFile txFile : files) {
				writeResourceToDurableTemp(txFile);
				if (!Files.isRegularFile(txFile.getTemp())) {
					throw new IOException("Temp EMF file was not created: " + txFile.getTemp());
				}
				long tempSize = Files.size(txFile.getTemp());
				// Size and digest are taken from the temp and kept on txFile. After install the
				// origin must match both.
				String hashBeforeJournal = FileUtils.sha256(txFile.getTemp().toFile());
				txFile.setTempDigest(tempSize, hashBeforeJournal);
				verrous.appendTempCreated(txFile);
			}
			verrous.setTempFileCount(files.size());
			phase1Complete = true;

			// Phase 2: install only after every temporary save is done.
			for (EmfTransactionFile txFile : files) {
				// All backups are made before any temp is installed, so rollback has every
				// original to put back. Origins absent here get no backup, and rollback's else
				// branch handles them.
				if (Files.exists(txFile.getOrigin())) {
					moveFile(txFile.getOrigin(), txFile.getBackup());
					txFile.setBackupCreated(true);
					verrous.appendBackupCreated(txFile);
				}
			}

			for (EmfTransactionFile txFile : files) {
				moveFile(txFile.getTemp(), txFile.getOrigin());
				txFile.setTempInstalled(true);
				verrous.appendOriginCreated(txFile);
			}

			// Phase 3: validate again, then remove the verrous as the last operation.
			for (EmfTransactionFile txFile : files) {
				verifyOriginMatchesJournalTemp(txFile);
			}

			// The lock is removed only after every installed file has passed its check. A failure
			// here still runs rollback through the catch.
			if (!verrous.release()) {
				throw new IOException("Unable to remove EMF transaction lock after install");
			}

			// Resources are marked clean only once the lock is gone.
			for (Resource resource : srcs.keySet()) {
				resource.setModified(false);
			}

			cleanupAfterCommit(files);
			return true;
		} catch (Exception failure) {
			// On failure every queued resource is flagged modified again, so a later addIfModified
			// picks it up.
			for (Resource resource : srcs.keySet()) {
				resource.setModified(true);
			}

			rollback(files);

			// IOExceptions pass through unchanged. Other exceptions, such as runtime errors from
			// Resource.save, are wrapped.
			if (failure instanceof IOException) {
				throw (IOException) failure;
			}
			throw new IOException("Transactional EMF save failed", failure);
		}
	}

	/**
	 * - If no verrous exists: nothing to do. - If a valid transaction was found in
	 * the verrous: recover it. - Otherwise the incomplete transaction is discarded.
	 */
	public boolean recoverIfNeeded() {
		EmfTransactionVerrous verrous = new EmfTransactionVerrous(dataRoot);
		// No lock file means no interrupted transaction, which counts as success.
		if (!Files.exists(verrous.getverrousPathPath())) {
			return true;
		}

		if (verrous.isValidTransactionFound()) {
			return verrous.recover("libfiles", recoveryFolder);
		}

		return verrous.discardIncompleteTransaction();
	}

	/** Deletes the EMF verrous explicitly. Normal commit already deletes it. */
	public boolean deleteVerrous() {
		EmfTransactionVerrous verrous = new EmfTransactionVerrous(dataRoot);
		if (!Files.exists(verrous.getverrousPathPath())) {
			return true;
		}
		return verrous.release();
	}

	private static void ensureNoDuplicateOrigin(List<EmfTransactionFile> files, EmfTransactionFile candidate) throws IOException {
		for (EmfTransactionFile existing : files) {
			if (existing.getOrigin().equals(candidate.getOrigin())) {
				throw new IOException("Same EMF file registered twice: " + candidate.getOrigin());
			}
		}
	}

	private static void writeResourceToDurableTemp(EmfTransactionFile txFile) throws IOException {
		Path temp = txFile.getTemp();
		if (temp.getParent() != null) {
			Files.createDirectories(temp.getParent());
		}
		// A leftover file at the temp path is removed first, so the digest covers only this save's
		// output.
		Files.deleteIfExists(temp);

		try (FileOutputStream out = new FileOutputStream(temp.toFile())) {
			txFile.getResource().save(out, txFile.getOptions());
			out.flush();
			// force(true) pushes both content and metadata to the storage device before the temp
			// is hashed and installed.
			out.getChannel().force(true);
		}
	}

	private static void verifyOriginMatchesJournalTemp(EmfTransactionFile txFile) throws IOException {
		if (!Files.isRegularFile(txFile.getOrigin())) {
			throw new IOException("Installed EMF file missing: " + txFile.getOrigin());
		}
		// The size check is cheap and runs before the full hash.
		if (Files.size(txFile.getOrigin()) != txFile.getTempSize()) {
			throw new IOException("Installed EMF file size mismatch: " + txFile.getOrigin());
		}
		try {
			String sha256 = FileUtils.sha256(txFile.getOrigin().toFile());
			// The comparison ignores case, so hex digests that differ only in letter case still
			// match.
			if (!sha256.equalsIgnoreCase(txFile.getTempSha256())) {
				throw new IOException("Installed EMF file checksum mismatch: " + txFile.getOrigin());
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IOException("SHA-256 is unavailable", e);
		}
	}

	private static boolean rollback(List<EmfTransactionFile> files) {
		boolean success = true;
		// Files are undone in reverse order, each in its own try block. One failure does not stop
		// the rest but makes the result false.
		for (int i = files.size() - 1; i >= 0; i--) {
			EmfTransactionFile txFile = files.get(i);
			try {
				if (txFile.isTempInstalled() && Files.exists(txFile.getOrigin())) {
					// The installed temp is moved back out first, which frees the origin path for
					// the backup.
					moveFile(txFile.getOrigin(), txFile.getTemp());
					txFile.setTempInstalled(false);
				}
				if (txFile.isBackupCreated() && Files.exists(txFile.getBackup())) {
					moveFile(txFile.getBackup(), txFile.getOrigin());
					txFile.setBackupCreated(false);
				} else if (!txFile.originExistedInitially()) {
					Files.deleteIfExists(txFile.getOrigin());
				}
			} catch (Exception e) {
				success = false;
				System.err.println("CRITICAL: EMF rollback failed for " + txFile.getOrigin());
				e.printStackTrace();
			}
		}
		return success;
	}

	private static void cleanupAfterCommit(List<EmfTransactionFile> files) {
		cleanupTempsAndBackups(files);
	}

	private static void cleanupTempsAndBackups(List<EmfTransactionFile> files) {
		for (EmfTransactionFile txFile : files) {
			try {
				Files.deleteIfExists(txFile.getTemp());
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				Files.deleteIfExists(txFile.getBackup());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void moveFile(Path source, Path target) throws IOException {
		Path parent = target.getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
		try {
			// An atomic move is tried first. If the file system rejects it, a plain replacing move
			// is used.
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException e) {
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
