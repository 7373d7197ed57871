package com.gardaria.zaldalix.repos;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The lock (verrous) of a project save, which is also its journal: the first line is the transaction id, then one
 * line per step (TEMPCREATED, TEMPFILECOUNT, BACKUPCREATED, ORIGINCREATED), paths relative to the project folder.
 * A lock left behind by a crash tells what to recover: once every temporary file was written (the count is there),
 * the new files are complete and are installed.
 */
public class TransactionVerrous {
	private static final String TEMP_CREATED = "TEMPCREATED:";
	private static final String TEMP_FILE_COUNT = "TEMPFILECOUNT:";

	private final Path root;
	private final Path verrousPath;

	public TransactionVerrous(Path projectFolder) {
		this(projectFolder, "proj.verrous");
	}

	public TransactionVerrous(Path root, String verrousName) {
		this.root = root.toAbsolutePath().normalize();
		this.verrousPath = this.root.resolve(verrousName);
	}

	public Path getverrousPathPath() {
		return verrousPath;
	}

	/** creates the lock; false when another save holds it */
	public boolean acquireVerrous() throws IOException {
		try {
			Files.createFile(verrousPath);
			return true;
		} catch (FileAlreadyExistsException e) {
			return false;
		}
	}

	public boolean release() {
		try {
			Files.deleteIfExists(verrousPath);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** appends a line and forces it to the disk */
	public void appendLine(String line) throws IOException {
		byte[] bytes = (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
		try (FileChannel channel = FileChannel.open(verrousPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
				StandardOpenOption.APPEND)) {
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			while (buffer.hasRemaining()) {
				channel.write(buffer);
			}
			channel.force(true);
		}
	}

	private String relative(Path path) {
		return root.relativize(path.toAbsolutePath().normalize()).toString().replace('\\', '/');
	}

	public void appendTempSuccesCreated(TransactionFile txFile) throws IOException {
		appendLine(TEMP_CREATED + relative(txFile.getOrigin()) + "," + relative(txFile.getTemp()));
	}

	public void setTempFileCount(int count) throws IOException {
		appendLine(TEMP_FILE_COUNT + count);
	}

	public void appendBackupCreated(TransactionFile txFile) throws IOException {
		appendLine("BACKUPCREATED:" + relative(txFile.getBackup()));
	}

	public void appendOriginCreated(TransactionFile txFile) throws IOException {
		appendLine("ORIGINCREATED:" + relative(txFile.getOrigin()));
	}

	/** the transaction id, and the origin/temp pairs when all temporary files were written; null otherwise */
	private List<String[]> readCompleteTransaction() throws IOException {
		if (!Files.isRegularFile(verrousPath)) {
			return null;
		}
		List<String> lines = Files.readAllLines(verrousPath, StandardCharsets.UTF_8);
		if (lines.isEmpty() || !lines.get(0).trim().matches("[0-9a-fA-F]{32}")) {
			return null;
		}
		List<String[]> records = new ArrayList<>();
		records.add(new String[] { lines.get(0).trim() });
		Integer count = null;
		for (String raw : lines.subList(1, lines.size())) {
			String line = raw.trim();
			if (line.startsWith(TEMP_CREATED)) {
				String[] pair = line.substring(TEMP_CREATED.length()).split(",");
				if (pair.length != 2) {
					return null;
				}
				records.add(pair);
			} else if (line.startsWith(TEMP_FILE_COUNT)) {
				try {
					count = Integer.parseInt(line.substring(TEMP_FILE_COUNT.length()).trim());
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		if (count == null || count == 0 || count != records.size() - 1) {
			return null;
		}
		return records;
	}

	public boolean isValidTransactionFound() {
		try {
			return readCompleteTransaction() != null;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Finishes a save that a crash interrupted: copies the project folder as it was into the recovery folder, then
	 * installs every temporary file still there over its origin, deletes the backups and releases the lock.
	 */
	public boolean recover(String transactionName, String projectDir, String recoveryFolder) {
		try {
			List<String[]> records = readCompleteTransaction();
			if (records == null) {
				return false;
			}
			String trxId = records.get(0)[0];
			Path project = Path.of(projectDir).toAbsolutePath().normalize();
			Path snapshot = Path.of(recoveryFolder).resolve(transactionName + "_crash_" + trxId);
			try (Stream<Path> files = Files.walk(project)) {
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					Path copy = snapshot.resolve(project.relativize(file).toString());
					Files.createDirectories(copy.getParent());
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			for (String[] record : records.subList(1, records.size())) {
				Path origin = root.resolve(record[0]).normalize();
				Path temp = root.resolve(record[1]).normalize();
				if (!origin.startsWith(root) || !temp.startsWith(root)) {
					return false;
				}
				if (Files.exists(temp)) {
					move(temp, origin);
				} else if (!Files.exists(origin)) {
					System.err.println("Recovery failed: neither " + temp + " nor " + origin + " exists");
					return false;
				}
				Files.deleteIfExists(Path.of(origin + ".$" + trxId));
			}
			return release();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void move(Path source, Path target) throws IOException {
		try {
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException e) {
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
