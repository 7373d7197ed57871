/*
 * Keeps an append-only text journal of successful transactions in a project folder. appendSuccess
 * writes one semicolon-separated line with version, transaction id, status and timestamp, then
 * forces it to disk. getNextVersion rescans the whole file and returns one more than the highest
 * VERSION found on SUCCESS lines, so a version counts as used once its line is appended.
 */
package com.gardaria.zaldalix.repos;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;

public class TransactionJournal {

    private final Path journalPath;

    public TransactionJournal(Path projectFolder) {
        this.journalPath = projectFolder.resolve("proj.transaction.log");
    }
    public TransactionJournal(Path projectFolder,String journalname) {
        this.journalPath = projectFolder.resolve(journalname);
    }
    public long getNextVersion() throws IOException {
        // With no journal file yet, the first version is 1.
        if (!Files.exists(journalPath)) return 1;

        long maxVersion = 0;

        try (BufferedReader r = Files.newBufferedReader(journalPath, StandardCharsets.UTF_8)) {
            String line;
            while ((line = r.readLine()) != null) {
                // This is a substring test, so a line counts if the marker appears anywhere in it.
                if (!line.contains("STATUS=SUCCESS")) continue;
                for (String p : line.split(";")) {
                    if (p.startsWith("VERSION=")) {
                        try {
                            // A value that cannot be parsed is skipped, so one malformed line does
                            // not stop the scan.
                            long v = Long.parseLong(p.substring("VERSION=".length()));
                            if (v > maxVersion) maxVersion = v;
                        } catch (NumberFormatException ignored) {}
                    }
                }
            }
        }

        // For example, success lines with versions 3 and 7 give 8, and a file with no matching
        // lines gives 1.
        return maxVersion + 1;
    }

    public void appendSuccess(long version, String trxId) throws IOException {
        String line = "VERSION=" + version
                + ";TRX=" + trxId
                + ";STATUS=SUCCESS"
                + ";DATE=" + OffsetDateTime.now()
                + System.lineSeparator();

        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);

        try (FileChannel ch = FileChannel.open(journalPath,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.APPEND)) {

            ByteBuffer bb = ByteBuffer.wrap(bytes);
            while (bb.hasRemaining()) ch.write(bb);
            // force(true) flushes both the content and the metadata, so the line is on disk once
            // this returns.
            ch.force(true);
        }
    }

    public Path getJournalPath() {
        return journalPath;
    }
    }
