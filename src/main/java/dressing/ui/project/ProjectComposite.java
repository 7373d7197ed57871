/*
 * Lists the projects from the project service in a single-selection table, newest first, and
 * narrows the rows as the user types in the search box. The constructor loads the list once and
 * installs a filter that reads the shared, lower-cased filter text. Typing only updates that text
 * and refreshes the viewer, so the service is not queried again. Selecting a row stores it in the
 * project field, which getProject returns and setProject writes and shows.
 */
package dressing.ui.project;

import com.gardaria.zaldalix.services.IProjectService;

import dressing.model.ZaldaLixProject;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import javax.inject.Inject;

import org.eclipse.e4.core.di.extensions.Service;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * La liste des projets du dossier des projets, avec une recherche par nom ou par client.
 */
public class ProjectComposite extends Composite {

    /**
     * One static formatter serves every row because DateTimeFormatter is immutable.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private final IProjectService projectService;
    private final TableViewer tableViewer;
    private ZaldaLixProject project;
    /**
     * Holds the trimmed, lower-cased search text; when it is empty, every project passes the
     * filter.
     */
    private String filter = "";

    @Inject
    public ProjectComposite(Composite parent, @Service IProjectService projectService) {
        super(parent, SWT.NONE);
        this.projectService = projectService;
        setLayout(new GridLayout(2, false));

        new Label(this, SWT.NONE).setText("Recherche :");
        Text search = new Text(this, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL);
        search.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        search.setMessage("Nom du projet ou client");

        tableViewer = new TableViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        Table table = tableViewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        gd.heightHint = 300;
        table.setLayoutData(gd);
        column("Projet", 200, ZaldaLixProject::getName);
        column("Client", 160, ZaldaLixProject::getClient);
        column("Chantier", 140, ZaldaLixProject::getChantier);
        // A project without a creation date shows an empty cell instead of reaching the formatter.
        column("Créé le", 140, p -> p.getCreationDate() == null ? "" : DATE.format(p.getCreationDate()));
        tableViewer.setContentProvider(ArrayContentProvider.getInstance());
        tableViewer.addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                // With nothing typed, no row is checked, so projects whose name and client are
                // both null are still listed.
                if (filter.isEmpty())
                    return true;
                ZaldaLixProject p = (ZaldaLixProject) element;
                // A project matches on its name or its client. The search text is already
                // lower-cased, so typing "nord" matches a project named "Cuisine Nord".
                return contains(p.getName()) || contains(p.getClient());
            }
        });
        search.addModifyListener(e -> {
            // The text is normalised once per keystroke so the filter does no trimming itself;
            // refresh then re-runs the filter over the list already loaded.
            filter = search.getText().trim().toLowerCase();
            tableViewer.refresh();
        });
        // An empty selection stores null, so getProject returns null until a row is chosen.
        tableViewer.addSelectionChangedListener(e ->
            project = (ZaldaLixProject) tableViewer.getStructuredSelection().getFirstElement());
        tableViewer.setInput(projects());
    }

    private boolean contains(String value) {
        return value != null && value.toLowerCase().contains(filter);
    }

    private List<ZaldaLixProject> projects() {
        List<ZaldaLixProject> list = new ArrayList<>();
        // Without an injected service the table is simply empty.
        if (projectService != null)
            list.addAll(projectService.getAll());
        // Sorts newest first by creation date; projects with no date go to the end.
        list.sort(Comparator.comparing(ZaldaLixProject::getCreationDate,
                Comparator.nullsLast(Comparator.reverseOrder())));
        return list;
    }

    private void column(String title, int width, Function<ZaldaLixProject, String> text) {
        TableViewerColumn column = new TableViewerColumn(tableViewer, SWT.NONE);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // A null value from the getter shows as an empty cell.
                String value = text.apply((ZaldaLixProject) element);
                return value == null ? "" : value;
            }
        });
    }

    public TableViewer getTableViewer() {
        return tableViewer;
    }

    public ZaldaLixProject getProject() {
        return project;
    }

    public void setProject(ZaldaLixProject project) {
        this.project = project;
        // Null only clears the field and leaves the table selection as it was; any other project
        // is selected and scrolled into view.
        if (project != null)
            tableViewer.setSelection(new StructuredSelection(project), true);
    }
}
