/*
 * Checks that TransactionJournal starts at version 1 and afterwards gives one more than the last
 * successful version it recorded.
 */
package com.gardaria.zaldalix.repos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransactionJournalTest {

	@Test
	void nextVersionFollowsTheLastSuccessfulTransactionOnly(@TempDir Path dir) throws Exception {
		TransactionJournal journal = new TransactionJournal(dir);
		assertEquals(1, journal.getNextVersion());
		journal.appendSuccess(1, "a");
		journal.appendSuccess(4, "b");
		// This appends a failed line with a higher version and a success line whose version is not
		// a number; the expected 5 (4 + 1) shows that both are passed over.
		Files.writeString(journal.getJournalPath(), "VERSION=9;TRX=c;STATUS=FAILED\nVERSION=x;STATUS=SUCCESS\n",
				java.nio.file.StandardOpenOption.APPEND);
		assertEquals(5, journal.getNextVersion());
	}
}
