/*
 * Describes one EMF resource taking part in a transactional save. The constructor resolves the
 * resource's file, requires it to lie under the data root, and derives where its new version and
 * its backup go inside the transaction temp folder. The remaining fields are progress state
 * (backup made, temp installed, temp digest) that the caller sets as steps complete.
 * EmfTransactionVerrous reads that state when it writes journal lines.
 */
package dressing.config.persistence;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.emf.ecore.resource.Resource;

final class EmfTransactionFile {

    private final Resource resource;
    private final Map<?, ?> options;

    private final Path origin;
    private final Path relativeOrigin;
    private final Path temp;
    private final Path backup;

    private final boolean originExistedInitially;

    private boolean backupCreated;
    private boolean tempInstalled;

    /**
     * Size -1 and a null digest mean "not yet computed"; appendTempCreated refuses to journal
     * until setTempDigest has replaced both.
     */
    private long tempSize = -1;
    private String tempSha256;

    EmfTransactionFile(
            Resource resource,
            Map<?, ?> options,
            Path dataRoot,
            Path transactionTempFolder) {

        this.resource = resource;
        this.options = options;

        // EMF returns null here for URIs that are not file URIs, and the next check rejects them.
        String fileString = resource.getURI().toFileString();

        if (fileString == null)
            throw new IllegalArgumentException("Only file-backed EMF resources can be transactionally saved: "
                    + resource.getURI());

        Path root = dataRoot.toAbsolutePath().normalize();

        this.origin = Path.of(fileString)
                .toAbsolutePath()
                .normalize();

        // Path.startsWith compares whole name elements, so /data2/x is not accepted under /data.
        if (!origin.startsWith(root))
            throw new IllegalArgumentException(
                    "Resource is outside ZaldaLix Data root. Resource=" + origin + ", DataRoot=" + root);

        this.relativeOrigin = root.relativize(origin);

        // Temp and backup mirror the origin's path below the data root. With root /d, origin
        // /d/m/a.xmi and temp folder /t, temp is /t/new/m/a.xmi and backup is /t/backup/m/a.xmi.
        this.temp = transactionTempFolder
                .resolve("new")
                .resolve(relativeOrigin);

        this.backup = transactionTempFolder
                .resolve("backup")
                .resolve(relativeOrigin);

        // Recorded once at construction, before any save step can create the file.
        this.originExistedInitially = Files.exists(origin);
    }

    Resource getResource() {
        return resource;
    }

    Map<?, ?> getOptions() {
        return options;
    }

    Path getOrigin() {
        return origin;
    }

    Path getTemp() {
        return temp;
    }

    Path getBackup() {
        return backup;
    }

    Path getRelativeOrigin() {
        return relativeOrigin;
    }

    boolean originExistedInitially() {
        return originExistedInitially;
    }

    boolean isBackupCreated() {
        return backupCreated;
    }

    boolean isTempInstalled() {
        return tempInstalled;
    }

    void setBackupCreated(boolean value) {
        backupCreated = value;
    }

    void setTempInstalled(boolean value) {
        tempInstalled = value;
    }

    long getTempSize() {
        return tempSize;
    }

    String getTempSha256() {
        return tempSha256;
    }

    void setTempDigest(long size, String sha256) {
        this.tempSize = size;
        this.tempSha256 = sha256;
    }
}
