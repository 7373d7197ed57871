/*
 * Simulates a save that stopped after its temporary file was written. It then checks that a new
 * TransactionVerrous on the same project finds the journal and finishes the save: the new content
 * replaces the original, the temporary and journal files are removed, and the old original is kept
 * under the recovery folder in a folder named after the transaction id.
 */
package com.gardaria.zaldalix.repos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransactionVerrousTest {
	private static final String TRX = "0123456789abcdef0123456789abcdef";

	@Test
	void aSaveInterruptedAfterItsTemporaryFilesIsFinishedOnRecovery(@TempDir Path dir) throws Exception {
		Path project = dir.resolve("demo");
		Files.createDirectories(project);
		Path origin = Files.writeString(project.resolve("proj.xml"), "old");
		TransactionFile file = new TransactionFile(origin, ".temp" + TRX, ".$" + TRX);
		Files.writeString(file.getTemp(), "new");

		TransactionVerrous verrous = new TransactionVerrous(project);
		assertTrue(verrous.acquireVerrous());
		// While the first instance holds the lock, a second instance on the same project cannot
		// take it.
		assertFalse(new TransactionVerrous(project).acquireVerrous());
		verrous.appendLine(TRX);
		verrous.appendTempSuccesCreated(file);
		// A transaction is not yet valid while the expected temporary file count is unset. Once
		// the count is set to the one recorded file, a fresh instance finds it valid.
		assertFalse(verrous.isValidTransactionFound(), "temporary files not all written yet");
		verrous.setTempFileCount(1);
		// crash here: the journal stays on disk

		TransactionVerrous found = new TransactionVerrous(project);
		assertTrue(found.isValidTransactionFound());
		assertTrue(found.recover("demo", project.toString(), dir.resolve("_recovery").toString()));
		assertEquals("new", Files.readString(origin));
		assertFalse(Files.exists(file.getTemp()));
		assertFalse(Files.exists(found.getverrousPathPath()));
		assertEquals("old", Files.readString(dir.resolve("_recovery").resolve("demo_crash_" + TRX).resolve("proj.xml")));
	}
}
