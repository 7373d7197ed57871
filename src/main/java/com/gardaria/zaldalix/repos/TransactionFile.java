/*
 * Groups the three paths used when a file is replaced in steps: the original path, and temp and
 * backup paths made by appending suffixes to it. Two flags record whether the original was changed
 * from the temp file and whether the backup was changed from the original. Both flags start false
 * and change only through the setters.
 */
package com.gardaria.zaldalix.repos;

import java.nio.file.Path;

public class TransactionFile {
    private final Path origin;
    private final Path temp;
    private final Path backup;
    private boolean originchangedbytemp =false;
    private boolean backupchangedbyorigin =false;
    public TransactionFile(Path origin, String tempSuffix, String oldSuffix) {
        this.origin = origin;
        // The suffix is appended to the whole path string, so origin a/b.json with suffix .tmp
        // gives a/b.json.tmp.
        this.temp = Path.of(origin.toString() + tempSuffix);
        this.backup = Path.of(origin.toString() + oldSuffix);
    }
    public Path getOrigin() {
        return origin;
    }
    public Path getTemp() {
        return temp;
    }
    public Path getBackup() {
        return backup;
    }
    public boolean isOriginchangedbytemp() {
        return originchangedbytemp;
    }
    public void setOriginchangedbytemp(boolean originchangedbytemp) {
        this.originchangedbytemp = originchangedbytemp;
    }

    public boolean isBackupchangedbyorigin() {
        return backupchangedbyorigin;
    }

    public void setBackupchangedbyorigin(boolean backupchangedbyorigin) {
        this.backupchangedbyorigin = backupchangedbyorigin;
    }

}
