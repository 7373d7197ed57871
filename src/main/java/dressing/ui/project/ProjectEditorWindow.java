/*
 * Edits a project in a tabbed dialog, working on a ProjectModification draft rather than the
 * project itself. A project tab is always shown; the elements, handles, walls and appearance tabs
 * exist only when the draft has an edited kitchen. Each scene form gets a FormChanges tracker
 * whose flags are set by widget and property-change listeners, and these flags decide which forms
 * check() validates and which ones terminer() writes back. check() stops at the first failing rule
 * and selects that rule's tab by index, so the tab order built in createClientArea must match the
 * indices passed to invalid(). terminer() pushes the changed forms into the draft's preferences
 * and then commits everything with draft.apply.
 */
package dressing.ui.project;

import com.badlogic.gdx.math.Vector3;

import dressing.controller.ProjectModification;
import dressing.model.DesignException;
import dressing.model.ZaldaLixProject;
import dressing.ui.engine3d.sceneconfig.FloorSettingComposite;
import dressing.ui.engine3d.sceneconfig.HandlerConfigComposite;
import dressing.ui.engine3d.sceneconfig.WallConfigComposite;
import dressing.ui.project.edit.ProjectDetailsComposite;
import dressing.ui.util.EditorWindow;

import melrorio.object3d.DoorHandle;
import melrorio.scenes.ScenePreferences;
import melrorio.shaders.PbrMaterial;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.widgets.tablecombo.TableCombo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class ProjectEditorWindow extends EditorWindow {
    /**
     * Every form edits this working copy built from the project, and terminer commits it through
     * draft.apply.
     */
    private final ProjectModification draft;

    private TabFolder tabs;
    private ProjectElementsComposite elements;
    private HandlerConfigComposite handles;
    private WallConfigComposite walls;
    private SceneMarbleSettingComposite marble;
    private FloorSettingComposite floor;
    private SceneCeilingSettingComposite ceiling;
    private ScenePlinthSettingComposite plinth;
    /**
     * These trackers stay null when the project has no kitchen, which is why terminer tests
     * handleChanges for null before reading it.
     */
    private FormChanges handleChanges;
    private FormChanges wallChanges;
    private FormChanges marbleChanges;
    private FormChanges floorChanges;
    private FormChanges ceilingChanges;
    private FormChanges plinthChanges;

    public ProjectEditorWindow(Shell parentShell, ZaldaLixProject project) {
        super(parentShell, 3);
        draft = new ProjectModification(project);
        setTitle("Modifier le projet - " + project.getName());
    }

    @Override
    protected Composite createClientArea(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new GridLayout(1, false));
        tabs = new TabFolder(area, SWT.NONE);
        tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite projectTab = tab("Projet");
        new ProjectDetailsComposite(projectTab, draft).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // Kitchen tabs are created only in this branch, so elements staying null tells check and
        // terminer to skip every kitchen form. The resulting tab indices are Projet 0, Éléments 1,
        // Poignées 2, Murs 3 and Apparence 4.
        if (draft.getEditedKitchen() == null) {
            new Label(projectTab, SWT.WRAP).setText("Ce projet ne contient aucune cuisine à configurer.");
        } else {
            elements = new ProjectElementsComposite(tab("Éléments"), draft);
            elements.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
            createHandles(tab("Poignées"));
            createWalls(tab("Murs"));
            createAppearance(tab("Apparence"));
        }
        tabs.setSelection(0);
        return area;
    }

    private void createHandles(Composite parent) {
        handles = new HandlerConfigComposite(parent, SWT.NONE);
        handles.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        handles.bind(draft.getPreferences().getDoorHandle());
        // Combo selections here mark only a change, because material tracking is off; the
        // composite's own property events below mark both the change and the material.
        handleChanges = new FormChanges(handles, false);
        handles.addPropertyChangeListenert(event -> {
            handleChanges.changed = true;
            handleChanges.materialChanged = true;
        });
    }

    private void createWalls(Composite parent) {
        // Ignores apply() calls made while the superclass constructor is still running
        boolean[] ready = new boolean[1];
        walls = new WallConfigComposite(parent, SWT.NONE, draft.getPreferences()) {
            @Override
            public void apply() {
                if (ready[0]) {
                    super.apply();
                }
            }
        };
        ready[0] = true;
        walls.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        wallChanges = new FormChanges(walls, true);
        // Spinner edits are re-sent as Selection events, so any Selection listeners on the wall
        // spinners also run when the value changes through Modify.
        visit(walls, control -> {
            if (control instanceof Spinner) {
                control.addListener(SWT.Modify, event -> control.notifyListeners(SWT.Selection, new Event()));
            }
        });
    }

    private void createAppearance(Composite parent) {
        parent.setLayout(new GridLayout(2, true));
        ScenePreferences preferences = draft.getPreferences();
        marble = new SceneMarbleSettingComposite(group(parent, "Marbre"), preferences);
        floor = new FloorSettingComposite(group(parent, "Sol"), preferences);
        ceiling = new SceneCeilingSettingComposite(group(parent, "Plafond"), preferences);
        plinth = new ScenePlinthSettingComposite(group(parent, "Socle"), preferences);
        // The ceiling spinner is loaded from the stored thickness scaled by 1000, for example
        // 0.018 becomes 18, and the Modify event lets the form's listeners pick up that value.
        visit(ceiling, control -> {
            if (control instanceof Spinner) {
                ((Spinner) control).setSelection(Math.round(preferences.getCeilingThickness() * 1000));
                control.notifyListeners(SWT.Modify, new Event());
            }
        });
        // The trackers are built only after the ceiling spinner was synchronised, so that
        // programmatic Modify does not count as a user change. Only the plinth tracker ignores
        // combo selections as material changes.
        marbleChanges = new FormChanges(marble, true);
        floorChanges = new FormChanges(floor, true);
        ceilingChanges = new FormChanges(ceiling, true);
        plinthChanges = new FormChanges(plinth, false);
        marble.addPropertyChangeListener(event -> marbleChanges.changed = true);
        floor.addPropertyChangeListener(event -> floorChanges.changed = true);
        ceiling.addPropertyChangeListener(event -> ceilingChanges.changed = true);
        plinth.addPropertyChangeListener(event -> plinthChanges.changed = true);
    }

    private Group group(Composite parent, String title) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(title);
        group.setLayout(new FillLayout());
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return group;
    }

    /**
     * Each tab's content sits in a scrolled composite; on resize its minimum size is reset to the
     * content's preferred size, so scrollbars appear when the window is smaller than the form.
     */
    private Composite tab(String title) {
        TabItem item = new TabItem(tabs, SWT.NONE);
        item.setText(title);
        ScrolledComposite scroll = new ScrolledComposite(tabs, SWT.H_SCROLL | SWT.V_SCROLL);
        scroll.setExpandHorizontal(true);
        scroll.setExpandVertical(true);
        Composite content = new Composite(scroll, SWT.NONE);
        content.setLayout(new GridLayout(1, false));
        scroll.setContent(content);
        scroll.addListener(SWT.Resize,
                event -> scroll.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT)));
        item.setControl(scroll);
        return content;
    }

    @Override
    public boolean check() {
        try {
            draft.checkProject();
        } catch (DesignException e) {
            return invalid(0, e.getMessage());
        }
        if (elements != null) {
            if (!elements.hasValidInput()) {
                return invalid(1, "Renseignez les matériaux et les finitions des éléments.");
            }
            if (draft.getKitchenName() == null || draft.getKitchenName().trim().isEmpty()) {
                return invalid(1, "Le nom de cuisine est obligatoire");
            }
            if (handleChanges.changed && !handles.hasValidUserInput()) {
                return invalid(2, "La configuration des poignées est incomplète.");
            }
            if (wallChanges.changed && (walls.getTexture() == null || walls.getWallStyle() == null)) {
                return invalid(3, "La configuration des murs est incomplète.");
            }
            if ((marbleChanges.changed && !marble.hasValidInput())
                    || (floorChanges.changed && !floor.hasValidInput())
                    || (ceilingChanges.changed && !ceiling.hasValidInput())
                    || (plinthChanges.changed && !plinth.hasValidInput())) {
                return invalid(4, "La configuration de l'apparence est incomplète.");
            }
        }
        errorExist = false;
        errorMessage = "";
        return true;
    }

    /**
     * Selects the tab holding the problem, records the message and returns false, so each caller
     * can return its result directly.
     */
    private boolean invalid(int tab, String message) {
        tabs.setSelection(tab);
        errorExist = true;
        errorMessage = message;
        return false;
    }

    /**
     * Left empty; cancelling simply never reaches draft.apply.
     */
    @Override
    protected void cancel() {
    }

    @Override
    public boolean terminer() {
        if (!super.terminer()) {
            return false;
        }
        if (elements != null) {
            elements.apply();
            applyHandles();
            ScenePreferences preferences = draft.getPreferences();
            applyAppearance(marbleChanges.changed, marbleChanges.materialChanged, marble::apply,
                    preferences::getMarbleMtl, preferences::setMarbleMtl);
            applyAppearance(floorChanges.changed, floorChanges.materialChanged, floor::apply,
                    preferences::getFloorMtl, preferences::setFloorMtl);
            applyAppearance(ceilingChanges.changed, ceilingChanges.materialChanged, ceiling::apply,
                    preferences::getCeilingMaterial, preferences::setCeilingMaterial);
            if (plinthChanges.changed) {
                plinth.apply();
            }
        }
        try {
            // The handle flag is false when no kitchen exists, because handleChanges was never
            // created.
            draft.apply(handleChanges != null && handleChanges.changed);
        } catch (DesignException e) {
            MessageDialog.openError(getShell(), "Erreur", e.getMessage());
            return false;
        }
        finish();
        return true;
    }

    /**
     * updateDoorHandle copies the whole form onto the handle, so the snapshot taken before it lets
     * untouched parts survive. The material is restored unless materialChanged is set, and the
     * dimensions unless a spinner moved; cpy keeps the saved vector separate from the handle's
     * own. When the model id is unchanged, including both ids being null, the name, price and
     * preview are put back. A different model keeps whatever the form set.
     */
    private void applyHandles() {
        if (!handleChanges.changed) {
            return;
        }
        DoorHandle handle = draft.getPreferences().getDoorHandle();
        UUID modelId = handle.getModelId();
        Vector3 dimensions = handle.getDimension().cpy();
        PbrMaterial material = handle.getMaterial();
        String name = handle.getName();
        String preview = handle.getPreviewPath();
        float price = handle.getPrice();
        handles.updateDoorHandle();
        if (!handleChanges.materialChanged) {
            handle.setMaterial(material);
        }
        if (!handleChanges.dimensionsChanged) {
            handle.setDimension(dimensions);
        }
        if (Objects.equals(modelId, handle.getModelId())) {
            handle.setName(name);
            handle.setPrice(price);
            handle.setPreviewPath(preview);
        }
    }

    /**
     * The material is read before apply and put back when no material change was tracked. For
     * example, a floor form where only a spinner moved keeps its stored floor material.
     */
    private static void applyAppearance(boolean changed, boolean materialChanged, Runnable apply,
                                        Supplier<PbrMaterial> getMaterial, Consumer<PbrMaterial> setMaterial) {
        if (!changed) {
            return;
        }
        PbrMaterial material = getMaterial.get();
        apply.run();
        if (!materialChanged) {
            setMaterial.accept(material);
        }
    }

    /**
     * Walks the tree depth-first, parent before children and root included, covering only controls
     * that exist at call time.
     */
    private static void visit(Control control, Consumer<Control> action) {
        action.accept(control);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                visit(child, action);
            }
        }
    }

    /**
     * Its flags are only ever set and never reset, so they describe the whole dialog session. A
     * Spinner Modify sets changed and dimensionsChanged; a TableCombo selection sets changed, and
     * also materialChanged when trackMaterialSelection is true.
     */
    private static class FormChanges {
        boolean changed;
        boolean materialChanged;
        boolean dimensionsChanged;

        FormChanges(Composite form, boolean trackMaterialSelection) {
            visit(form, control -> {
                if (control instanceof Spinner) {
                    control.addListener(SWT.Modify, event -> {
                        changed = true;
                        dimensionsChanged = true;
                    });
                }
                if (control instanceof TableCombo) {
                    control.addListener(SWT.Selection, event -> {
                        changed = true;
                        if (trackMaterialSelection) {
                            materialChanged = true;
                        }
                    });
                }
            });
        }
    }

    @Override
    protected boolean isMaximized() {
        return false;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(1280, 800);
    }
}
