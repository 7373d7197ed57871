/*
 * Wizard page that edits the scene preferences for the worktop, floor, ceiling and plinth in four
 * framed panels. All four panels edit the same preferences object. Nothing is written back until
 * onFinish, which applies each panel whose input is valid and then detaches every panel's
 * listeners.
 */
package dressing.ui.project;

import dressing.ui.engine3d.sceneconfig.FloorSettingComposite;

import melrorio.scenes.ScenePreferences;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * L'apparence de la piece : plan de travail (marbre), sol, plafond et socle.
 */
public class SceneAppearanceSettingPage extends WizardPage {

    private final ScenePreferences preferences;
    private SceneMarbleSettingComposite marble;
    private FloorSettingComposite floor;
    private SceneCeilingSettingComposite ceiling;
    private ScenePlinthSettingComposite plinth;

    public SceneAppearanceSettingPage(ScenePreferences preferences) {
        super("sceneAppearancePage");
        this.preferences = preferences;
        setTitle("Apparence de la scène");
        setDescription("Plan de travail, sol, plafond et socle.");
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        // Two equal-width columns place the four groups in a two-by-two grid.
        container.setLayout(new GridLayout(2, true));
        // If a panel's constructor throws, its field stays null and its group stays empty, but the
        // other panels are still built; onFinish then skips that panel.
        try {
            marble = new SceneMarbleSettingComposite(group(container, "Marbre"), preferences);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            floor = new FloorSettingComposite(group(container, "Sol"), preferences);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            ceiling = new SceneCeilingSettingComposite(group(container, "Plafond"), preferences);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Unlike the three panels above, an exception from the plinth panel propagates out of
        // createControl.
        plinth = new ScenePlinthSettingComposite(group(container, "Socle"), preferences);
        setControl(container);
    }

    private Composite group(Composite parent, String title) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(title);
        group.setLayout(new FillLayout());
        // Each group takes spare space in both directions, so the grid cells share the page
        // evenly.
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return group;
    }

    /**
     * Applique aux preferences de la scene ce qui est renseigne.
     */
    public void onFinish() {
        // All four panels are applied before any listeners are removed. A panel that is missing,
        // disposed or reports invalid input leaves its part of the preferences unchanged.
        if (marble != null && !marble.isDisposed() && marble.hasValidInput())
            marble.apply();
        if (floor != null && !floor.isDisposed() && floor.hasValidInput())
            floor.apply();
        if (ceiling != null && !ceiling.isDisposed() && ceiling.hasValidInput())
            ceiling.apply();
        if (plinth != null && !plinth.isDisposed() && plinth.hasValidInput())
            plinth.apply();
        // Listeners are cleared even for panels whose input was invalid and therefore not applied.
        if (marble != null && !marble.isDisposed())
            marble.clearListeners();
        if (floor != null && !floor.isDisposed())
            floor.clearListeners();
        if (ceiling != null && !ceiling.isDisposed())
            ceiling.clearListeners();
        if (plinth != null && !plinth.isDisposed())
            plinth.clearListeners();
    }

    @Override
    public boolean isPageComplete() {
        // Always complete, so Finish is offered without visiting or changing this page.
        return true;
    }
}
