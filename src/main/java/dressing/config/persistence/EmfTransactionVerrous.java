/*
 * Writes and replays a line journal for multi-file EMF saves, using the inherited appendLine,
 * release and getverrousPathPath. During a save, the append methods record each new temp file with
 * its size and SHA-256, and also record when a backup or an origin file is created. On restart,
 * isValidTransactionFound and recover parse the journal into TempRecords. recover snapshots the
 * current files, assembles verified copies in a staging folder, installs them over the origins,
 * re-verifies them, removes leftovers and releases the journal. discardIncompleteTransaction
 * instead drops a journal that has no backup or origin lines.
 */
package dressing.config.persistence;

import com.gardaria.zaldalix.repos.TransactionVerrous;
import com.gardaria.zaldalix.utils.FileUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class EmfTransactionVerrous extends TransactionVerrous {

	private static final String TEMP_CREATED_PREFIX = "TEMPCREATED:";
	private static final String TEMP_FILE_COUNT_PREFIX = "TEMPFILECOUNT:";

	private final Path transactionRoot;

	public EmfTransactionVerrous(Path transactionRoot) {
		// The superclass and the path checks share one absolute, normalized root, so relativize
		// and startsWith comparisons between them line up.
		super(transactionRoot.toAbsolutePath().normalize(), "lib.verrous");
		this.transactionRoot = transactionRoot.toAbsolutePath().normalize();
	}

	/**
	 * Root used for relative journal paths.
	 */
	public Path getTransactionRoot() {
		return transactionRoot;
	}

	/**
	 * Writes TEMPCREATED:<path relative to the root>,<size>,<sha256>. parseTempRecord reads the
	 * last two comma fields back, so the path itself may contain commas.
	 */
	public void appendTempCreated(EmfTransactionFile txFile) throws IOException {
		if (txFile.getTempSize() < 0 || txFile.getTempSha256() == null)
			throw new IllegalStateException("Temp digest must be computed before journaling");

		appendLine(TEMP_CREATED_PREFIX
				+ toJournalPath(transactionRoot.relativize(txFile.getTemp()))
				+ "," + txFile.getTempSize()
				+ "," + txFile.getTempSha256());
	}

	/**
	 * Files.size throws if the backup is not on disk yet, so this must follow the copy that
	 * creates it.
	 */
	public void appendBackupCreated(EmfTransactionFile txFile) throws IOException {
		appendLine("BACKUPCREATED:"
				+ toJournalPath(transactionRoot.relativize(txFile.getBackup()))
				+ "," + Files.size(txFile.getBackup()));
	}

	/**
	 * Once this line is in the journal, discardIncompleteTransaction refuses to drop the
	 * transaction.
	 */
	public void appendOriginCreated(EmfTransactionFile txFile) throws IOException {
		appendLine("ORIGINCREATED:"
				+ toJournalPath(txFile.getRelativeOrigin())
				+ "," + Files.size(txFile.getOrigin()));
	}

	@Override
	public boolean isValidTransactionFound() {
		try {
			// A parse exception or a rejected journal counts as no valid transaction, so callers
			// do not attempt recovery on it.
			return parseTransaction() != null;
		} catch (Exception e) {
			System.err.println("Invalid EMF transaction journal: " + getverrousPathPath());
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean recover(String transactionName, String projectDir, String recoveryFolder) {
		Path suppliedRoot = Path.of(projectDir).toAbsolutePath().normalize();
		// Refuses rather than recovering into a different tree, because every journal path is
		// resolved against transactionRoot.
		if (!suppliedRoot.equals(transactionRoot)) {
			System.err.println("Recovery refused: root mismatch. Expected "
					+ transactionRoot + " but got " + suppliedRoot);
			return false;
		}
		return recover(transactionName, Path.of(recoveryFolder));
	}

	/**
	 * Safe EMF recovery.
	 *
	 * TEMPCREATED defines the final EMF files. BACKUPCREATED is only a rollback
	 * hint. Missing or invalid backups are never blocking.
	 */
	public boolean recover(String transactionName, Path recoveryFolder) {
		try {
			ParsedTransaction tx = parseTransaction();
			if (tx == null) {
				System.err.println("Recovery refused: invalid EMF transaction journal");
				return false;
			}
			System.err.println("Trying to recover " + tx.transactionId);

			Path recoveryRoot = recoveryFolder.toAbsolutePath().normalize();
			Files.createDirectories(recoveryRoot);

			String safeName = sanitizeName(transactionName);
			Path snapshot = recoveryRoot.resolve(safeName + "_lib_crash_" + tx.transactionId);
			Path snapshotMarker = snapshot.resolve(".snapshot.complete");

			// The marker is written last, with CREATE_NEW. A snapshot interrupted by a crash
			// therefore has no marker and is wiped and redone on the next attempt, while a
			// completed one is never redone.
			if (!Files.isRegularFile(snapshotMarker)) {
				deleteRecursively(snapshot);
				Files.createDirectories(snapshot);
				snapshotTransactionFiles(snapshot, tx);
				Files.writeString(
						snapshotMarker,
						tx.transactionId,
						StandardCharsets.UTF_8,
						StandardOpenOption.CREATE_NEW,
						StandardOpenOption.WRITE);
			}

			Path staging = recoveryRoot.resolve(
					".recovering_" + safeName + "_" + tx.transactionId);

			// A staging folder left by an earlier attempt is reused when every file already
			// matches its record; otherwise it is rebuilt from scratch.
			if (!isRecoveredFolderValid(staging, tx)) {
				deleteRecursively(staging);
				Files.createDirectories(staging);

				for (TempRecord record : tx.tempRecords.values()) {
					// Returning false here skips release, so the journal stays and recovery can be
					// retried later.
					Path source = findValidNewFile(transactionRoot, snapshot, record);
					if (source == null) {
						System.err.println("Recovery failed: no valid new version for "
								+ record.relativeOrigin);
						return false;
					}

					Path destination = staging.resolve(record.relativeOrigin).normalize();
					ensureUnderRoot(staging, destination);

					if (destination.getParent() != null)
						Files.createDirectories(destination.getParent());

					Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);

					if (!matchesRecordedFile(destination, record)) {
						System.err.println("Recovery failed: staged checksum mismatch: " + destination);
						return false;
					}
				}
			}

			// Checked again because the rebuild branch may have been skipped, and a reused folder
			// must still pass.
			if (!isRecoveredFolderValid(staging, tx)) {
				System.err.println("Recovery failed: staging folder is incomplete");
				return false;
			}

			for (TempRecord record : tx.tempRecords.values()) {
				Path staged = staging.resolve(record.relativeOrigin).normalize();
				Path origin = resolveSafe(transactionRoot, record.relativeOrigin);

				if (origin.getParent() != null)
					Files.createDirectories(origin.getParent());

				// Copying to a sibling keeps the new content in the origin's directory, which lets
				// moveFile attempt an atomic replace so the origin is not left half-written.
				Path installTemp = origin.resolveSibling(
						origin.getFileName() + ".recovery" + tx.transactionId);

				Files.copy(staged, installTemp, StandardCopyOption.REPLACE_EXISTING);
				if (!matchesRecordedFile(installTemp, record))
					throw new IOException("Recovery install temp checksum mismatch: " + installTemp);

				moveFile(installTemp, origin);
			}

			if (!isRecoveredFolderValid(transactionRoot, tx)) {
				System.err.println("Recovery failed: final EMF files failed validation");
				return false;
			}

			// Cleanup errors are only printed. The journal is released only after the live files
			// have passed validation above.
			cleanupTransactionArtifacts(tx);

			if (!release()) {
				System.err.println("Recovered EMF transaction but could not remove lib.verrous");
				return false;
			}

			// A failure to remove staging does not fail the recovery, since the live files are
			// already verified.
			try {
				deleteRecursively(staging);
			} catch (Exception cleanupError) {
				cleanupError.printStackTrace();
			}

			System.out.println("EMF transaction recovered: "
					+ tx.transactionId
					+ ". Snapshot kept at "
					+ snapshot);

			return true;
		} catch (Exception e) {
			System.err.println("EMF transaction recovery failed");
			e.printStackTrace();
			return false;
		}
	}

	public boolean discardIncompleteTransaction() {
		try {
			// Once a backup or origin line exists, the live files may already differ, and dropping
			// the journal would lose the record of what to restore.
			if (!canSafelyDiscardIncompleteTransaction()) {
				System.err.println("Refusing to discard lib.verrous: journal indicates that file replacement may have started");
				return false;
			}

			String transactionId = readTransactionId();
			if (transactionId != null) {
				// Deletes every regular file under the root whose name ends with ".temp" plus the
				// id. If no valid id can be read, nothing is deleted and only the journal is
				// released.
				String tempSuffix = ".temp" + transactionId;

				try (Stream<Path> paths = Files.walk(transactionRoot)) {
					paths.filter(Files::isRegularFile)
							.filter(p -> p.getFileName().toString().endsWith(tempSuffix))
							.forEach(p -> {
								try {
									Files.deleteIfExists(p);
								} catch (IOException ioError) {
									throw new RuntimeException(ioError);
								}
							});
				} catch (RuntimeException e) {
					if (e.getCause() instanceof IOException) {
						throw (IOException) e.getCause();
					}
					throw e;
				}
			}

			return release();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean canSafelyDiscardIncompleteTransaction() throws IOException {
		Path journal = getverrousPathPath();
		if (!Files.isRegularFile(journal))
			return true;

		for (String raw : Files.readAllLines(journal, StandardCharsets.UTF_8)) {
			String line = raw.trim();
			if (line.startsWith("BACKUPCREATED:") || line.startsWith("ORIGINCREATED:"))
				return false;
		}
		return true;
	}

	/**
	 * Returns null for format problems: a first line that is not a 32-hex-digit id, a malformed or
	 * repeated TEMPCREATED origin, a TEMPFILECOUNT that appears twice, is not a number, or differs
	 * from the number of records. Other prefixes, such as BACKUPCREATED, are skipped.
	 */
	private ParsedTransaction parseTransaction() throws IOException {
		Path journal = getverrousPathPath();
		if (!Files.isRegularFile(journal))
			return null;

		List<String> lines = Files.readAllLines(journal, StandardCharsets.UTF_8);
		if (lines.isEmpty())
			return null;

		String transactionId = lines.get(0).trim();
		if (!transactionId.matches("[0-9a-fA-F]{32}"))
			return null;

		// LinkedHashMap keeps journal order, so files are staged and installed in the order they
		// were logged.
		Map<Path, TempRecord> records = new LinkedHashMap<>();
		Integer declaredCount = null;

		for (int i = 1; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (line.isEmpty())
				continue;

			if (line.startsWith(TEMP_CREATED_PREFIX)) {
				TempRecord record = parseTempRecord(
						line.substring(TEMP_CREATED_PREFIX.length()),
						transactionId);
				if (record == null || records.putIfAbsent(record.relativeOrigin, record) != null)
					return null;
			} else if (line.startsWith(TEMP_FILE_COUNT_PREFIX)) {
				if (declaredCount != null)
					return null;
				try {
					declaredCount = Integer.parseInt(
							line.substring(TEMP_FILE_COUNT_PREFIX.length()).trim());
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}

		if (declaredCount == null || declaredCount < 0 || declaredCount != records.size())
			return null;

		/*
		 * TEMPFILECOUNT:0 is deliberately not recoverable.
		 */
		if (declaredCount == 0)
			return null;

		return new ParsedTransaction(transactionId, records);
	}

	private TempRecord parseTempRecord(String payload, String transactionId) {
		// Splitting from the right means "p/q/new/m,1.xmi,120,<digest>" yields the path
		// "p/q/new/m,1.xmi", the size 120 and the digest.
		int lastComma = payload.lastIndexOf(',');
		// A comma at index 0, or at the very end, would leave the path or the digest empty.
		if (lastComma <= 0 || lastComma == payload.length() - 1)
			return null;

		int secondLastComma = payload.lastIndexOf(',', lastComma - 1);
		if (secondLastComma <= 0)
			return null;

		String tempPathText = payload.substring(0, secondLastComma).trim();
		String sizeText = payload.substring(secondLastComma + 1, lastComma).trim();
		String sha256 = payload.substring(lastComma + 1).trim();

		long size;
		try {
			size = Long.parseLong(sizeText);
		} catch (NumberFormatException e) {
			return null;
		}

		if (size < 0 || !sha256.matches("[0-9a-fA-F]{64}"))
			return null;

		Path relativeTemp;
		try {
			// Backslashes become slashes before parsing, matching toJournalPath on the write side.
			relativeTemp = Path.of(tempPathText.replace('\\', '/')).normalize();
		} catch (Exception e) {
			return null;
		}

		if (relativeTemp.isAbsolute() || containsParentTraversal(relativeTemp))
			return null;
		if (!containsnewfolder(relativeTemp))
			return null;

		String tempFileName = relativeTemp.getFileName().toString();

		String originFileName = tempFileName.substring(
				0,
				tempFileName.length());

		if (originFileName.isBlank())
			return null;

		Path parent = relativeTemp.getParent();
		Path relativeOrigin;
		try {
			// Drops the first three name elements to get the origin path, so "p/q/new/m/a.xmi"
			// yields "m/a.xmi". A path with three or fewer elements throws here and is rejected.
			relativeOrigin = relativeTemp.subpath(3, relativeTemp.getNameCount());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		try {
			resolveSafe(transactionRoot, relativeTemp);
			resolveSafe(transactionRoot, relativeOrigin);
		} catch (IllegalArgumentException e) {
			return null;
		}

		return new TempRecord(relativeTemp, relativeOrigin, size, sha256);
	}

	private String readTransactionId() throws IOException {
		Path journal = getverrousPathPath();
		if (!Files.isRegularFile(journal))
			return null;

		try (Stream<String> lines = Files.lines(journal, StandardCharsets.UTF_8)) {
			String first = lines.findFirst().orElse("").trim();
			// Uses the same id check as parseTransaction but skips the rest, so discard still
			// works on a journal that recover would reject.
			return first.matches("[0-9a-fA-F]{32}") ? first : null;
		}
	}

	private Path findValidNewFile(Path liveRoot, Path snapshotRoot, TempRecord record)
			throws IOException, NoSuchAlgorithmException {

		// Candidates are tried in order: the live temp, the live origin (already installed by an
		// earlier attempt), then the snapshot copies, which survive later changes to the live
		// files. The first one that matches on both size and hash wins.
		for (Path candidate : new Path[] {
				resolveSafe(liveRoot, record.relativeTemp),
				resolveSafe(liveRoot, record.relativeOrigin),
				resolveSafe(snapshotRoot, record.relativeTemp),
				resolveSafe(snapshotRoot, record.relativeOrigin)
		}) {
			if (matchesRecordedFile(candidate, record))
				return candidate;
		}
		return null;
	}

	private boolean isRecoveredFolderValid(Path root, ParsedTransaction tx)
			throws IOException, NoSuchAlgorithmException {

		if (!Files.isDirectory(root))
			return false;

		for (TempRecord record : tx.tempRecords.values()) {
			if (!matchesRecordedFile(resolveSafe(root, record.relativeOrigin), record))
				return false;
		}
		return true;
	}

	private boolean matchesRecordedFile(Path file, TempRecord record)
			throws IOException, NoSuchAlgorithmException {

		if (!Files.isRegularFile(file))
			return false;

		// Size is compared first, so a mismatched file is rejected without being hashed.
		if (Files.size(file) != record.fileSize)
			return false;

		// equalsIgnoreCase is used because the journal accepts upper- or lower-case hex.
		return FileUtils.sha256(file.toFile())
				.equalsIgnoreCase(record.sha256);
	}

	private void snapshotTransactionFiles(Path snapshot, ParsedTransaction tx) throws IOException {
		// Copying the journal into the snapshot keeps it self-describing alongside the files it
		// lists.
		Files.copy(getverrousPathPath(), snapshot.resolve("lib.verrous"),
				StandardCopyOption.REPLACE_EXISTING);

		for (TempRecord record : tx.tempRecords.values()) {
			copyIfExists(transactionRoot, snapshot, record.relativeTemp);
			copyIfExists(transactionRoot, snapshot, record.relativeOrigin);

			Path backupRelative = getBackupRelativePath(record.relativeOrigin, tx.transactionId);
			copyIfExists(transactionRoot, snapshot, backupRelative);
		}
	}

	/**
	 * Missing files are skipped, so a snapshot may hold only some of the temp, origin and backup
	 * files.
	 */
	private void copyIfExists(Path fromRoot, Path toRoot, Path relative) throws IOException {
		Path source = resolveSafe(fromRoot, relative);
		if (!Files.isRegularFile(source))
			return;

		Path destination = resolveSafe(toRoot, relative);
		if (destination.getParent() != null)
			Files.createDirectories(destination.getParent());

		Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
	}

	private void cleanupTransactionArtifacts(ParsedTransaction tx) {
		for (TempRecord record : tx.tempRecords.values()) {
			try {
				Files.deleteIfExists(resolveSafe(transactionRoot, record.relativeTemp));
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				Files.deleteIfExists(resolveSafe(transactionRoot,
						getBackupRelativePath(record.relativeOrigin, tx.transactionId)));
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				Path origin = resolveSafe(transactionRoot, record.relativeOrigin);
				Files.deleteIfExists(origin.resolveSibling(
						origin.getFileName() + ".recovery" + tx.transactionId));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * "m/a.xmi" with id X gives "m/a.xmi.$X"; a file at the top level has no parent to resolve
	 * against.
	 */
	private Path getBackupRelativePath(Path relativeOrigin, String transactionId) {
		Path parent = relativeOrigin.getParent();
		String backupName = relativeOrigin.getFileName() + ".$" + transactionId;

		return parent == null
				? Path.of(backupName)
				: parent.resolve(backupName);
	}

	/**
	 * Rejects absolute and ".." paths before resolving, then checks that the normalized result
	 * still starts with the root.
	 */
	private static Path resolveSafe(Path root, Path relative) {
		Path normalizedRoot = root.toAbsolutePath().normalize();

		if (relative.isAbsolute() || containsParentTraversal(relative))
			throw new IllegalArgumentException("Unsafe transaction path: " + relative);

		Path resolved = normalizedRoot.resolve(relative).normalize();
		ensureUnderRoot(normalizedRoot, resolved);
		return resolved;
	}

	private static void ensureUnderRoot(Path root, Path path) {
		Path normalizedRoot = root.toAbsolutePath().normalize();
		Path normalizedPath = path.toAbsolutePath().normalize();

		if (!normalizedPath.startsWith(normalizedRoot))
			throw new IllegalArgumentException("Path escapes transaction root: " + path);
	}

	private static boolean containsParentTraversal(Path path) {
		for (Path element : path) {
			if ("..".equals(element.toString()))
				return true;
		}
		return false;
	}
	

	private static boolean containsnewfolder(Path path) {
		for (Path element : path) {
			if ("new".equals(element.toString()))
				return true;
		}
		return false;
	}

	private static String toJournalPath(Path relative) {
		return relative.toString().replace('\\', '/');
	}

	/**
	 * For example, "my proj/1" becomes "my_proj_1", which keeps the name usable as a single path
	 * element.
	 */
	private static String sanitizeName(String value) {
		if (value == null || value.isBlank())
			return "emf";
		return value.replaceAll("[^a-zA-Z0-9._-]", "_");
	}

	/**
	 * Falls back to a plain replace where the filesystem cannot move atomically.
	 */
	private static void moveFile(Path source, Path target) throws IOException {
		try {
			Files.move(source, target,
					StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException e) {
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Removes each file as it is visited and each directory after its contents. A directory
	 * listing error is rethrown and stops the walk.
	 */
	public void deleteRecursively(Path path) throws IOException {
		if (path == null || !Files.exists(path))
			return;

		Files.walkFileTree(path, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.deleteIfExists(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
				if (exc != null)
					throw exc;
				Files.deleteIfExists(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Holds one TEMPCREATED line: where the new file lives, the origin it replaces, and its
	 * expected size and hex SHA-256.
	 */
	private static final class TempRecord {
		private final Path relativeTemp;
		private final Path relativeOrigin;
		private final long fileSize;
		private final String sha256;

		private TempRecord(Path relativeTemp, Path relativeOrigin, long fileSize, String sha256) {
			this.relativeTemp = relativeTemp;
			this.relativeOrigin = relativeOrigin;
			this.fileSize = fileSize;
			this.sha256 = sha256;
		}
	}

	private static final class ParsedTransaction {
		private final String transactionId;
		private final Map<Path, TempRecord> tempRecords;

		private ParsedTransaction(String transactionId, Map<Path, TempRecord> tempRecords) {
			this.transactionId = transactionId;
			this.tempRecords = tempRecords;
		}
	}
}
