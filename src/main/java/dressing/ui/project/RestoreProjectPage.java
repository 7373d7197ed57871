/*
 * Lists the saved backup files of one project so the user can pick one to restore. backups() asks
 * the project service for the project's backup paths, keeps only regular files and sorts them by
 * last-modified time, newest first. createControl shows each path with that time and its file
 * name. The chosen row becomes the backup file, which getBackupFile returns and which alone
 * decides whether the page is complete.
 */
package dressing.ui.project;

import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.model.ZaldaLixProject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Le choix d'une sauvegarde du projet courant a restaurer, de la plus recente a la plus ancienne.
 */
public class RestoreProjectPage extends WizardPage {

    private final ZaldaLixProject project;
    private IProjectService projectService;
    /**
     * Null until a row is selected, and null again when the selection is cleared.
     */
    private File backupFile;

    public RestoreProjectPage(ZaldaLixProject project) {
        super("restoreProjectPage");
        this.project = project;
        // Asks OSGIUtilities to set the projectService field by name; if the field stays null,
        // backups() lists nothing.
        OSGIUtilities.getInstance().injetcService(this, "projectService");
        // A null project gives a title with no name and, in backups(), an empty list.
        setTitle("Restaurer le projet " + (project == null ? "" : project.getName()));
        setDescription("Sélectionnez une sauvegarde, puis cliquez sur Terminer.");
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        TableViewer viewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.heightHint = 260;
        viewer.getTable().setLayoutData(gd);

        TableViewerColumn date = new TableViewerColumn(viewer, SWT.NONE);
        date.getColumn().setText("Date");
        date.getColumn().setWidth(180);
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        date.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Shows the file's last-modified time, the same value the list is sorted by.
                return format.format(new Date(((Path) element).toFile().lastModified()));
            }
        });
        TableViewerColumn name = new TableViewerColumn(viewer, SWT.NONE);
        name.getColumn().setText("Sauvegarde");
        name.getColumn().setWidth(320);
        name.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((Path) element).getFileName().toString();
            }
        });

        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setInput(backups());
        viewer.addSelectionChangedListener(e -> {
            Object selected = viewer.getStructuredSelection().getFirstElement();
            backupFile = selected == null ? null : ((Path) selected).toFile();
            // Refreshing the buttons makes the wizard re-read isPageComplete, so Finish turns on
            // once a backup is chosen. The container can be null while the page is not yet part of
            // a wizard.
            if (getContainer() != null)
                getContainer().updateButtons();
        });
        setControl(container);
    }

    private List<Path> backups() {
        List<Path> list = new ArrayList<>();
        if (projectService != null && project != null && project.getId() != null)
            list.addAll(projectService.getProjectBackups(project.getId()));
        // Drops paths that no longer exist or are directories, so every listed row is an existing
        // regular file.
        list.removeIf(p -> !Files.isRegularFile(p));
        // Puts the largest timestamp first: files modified at times 200 and 100 are listed 200,
        // then 100.
        list.sort(Comparator.comparingLong((Path p) -> p.toFile().lastModified()).reversed());
        return list;
    }

    public File getBackupFile() {
        return backupFile;
    }

    @Override
    public boolean isPageComplete() {
        // Finish stays disabled until a backup is selected.
        return backupFile != null;
    }
}
