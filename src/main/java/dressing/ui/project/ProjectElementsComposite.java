/*
 * Shows one row per project material (façade, element body and back), each pairing a material
 * picker with a finish editor. A row takes its start values from the draft's material and the
 * scene preferences' PbrMaterial. It writes back through the three consumers it was given: one for
 * the draft material, one for the appearance and one for the texture. The editor window calls
 * hasValidInput while checking and apply when saving. apply always writes the material but writes
 * the appearance only when the finish editor is dirty.
 */
package dressing.ui.project;

import dressing.config.persistence.ResourceManagers;
import dressing.controller.ProjectModification;
import dressing.model.MechanicDesignMaterialsHelper;
import dressing.model.ModelProvider;
import dressing.ui.MaterialListWindow;
import dressing.ui.engine3d.SceneTexture;
import dressing.ui.util.MaterialTypeInstanceComposite;
import dressing.ui.util.SingleImageItemLabelProvider;
import dressing.ui.util.StaticUiObjects;

import melrorio.scenes.ScenePreferences;
import melrorio.shaders.PbrMaterial;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.tablecomboviewer.TableComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.wb.swt.ResourceManager;

import param.Material;
import param.MaterialType;
import param.MaterialTypeInstance;
import param.impl.MaterialImpl;

public class ProjectElementsComposite extends Composite {
    private final List<MaterialRow> rows = new ArrayList<>();

    public ProjectElementsComposite(Composite parent, ProjectModification draft) {
        super(parent, SWT.NONE);
        setLayout(new GridLayout(1, false));

        Composite materials = new Composite(this, SWT.NONE);
        materials.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // Four columns match the four controls each row adds: label, material combo, browse button
        // and finish editor.
        materials.setLayout(new GridLayout(4, false));
        ScenePreferences preferences = draft.getPreferences();
        // The draft setters take MaterialImpl, so each row casts the selected Material when it
        // applies.
        rows.add(new MaterialRow(materials, "Façade", draft.getFaceMaterial(), preferences.getFacadeMtl(),
                material -> draft.setFaceMaterial((MaterialImpl) material), preferences::setFacadeMtl,
                preferences::setFacadeTexture));
        rows.add(new MaterialRow(materials, "Élément", draft.getPrimaryMaterial(), preferences.getBoxMtl(),
                material -> draft.setPrimaryMaterial((MaterialImpl) material), preferences::setBoxMtl,
                preferences::setBoxTexture));
        rows.add(new MaterialRow(materials, "Dos", draft.getBackMaterial(), preferences.getBackMtl(),
                material -> draft.setBackMaterial((MaterialImpl) material), preferences::setBackMtl,
                preferences::setBackTexture));
    }

    /**
     * Every row needs a selected material with getEpaisseur above zero and a material type set in
     * its finish; one row failing fails the whole check.
     */
    public boolean hasValidInput() {
        return rows.stream().allMatch(row -> row.selected() != null && row.selected().getEpaisseur() > 0
                && row.finish.getMaterial().getMaterial() != null);
    }

    public void apply() {
        rows.forEach(MaterialRow::apply);
    }

    private class MaterialRow {
        final TableComboViewer material;
        final MaterialTypeInstanceComposite finish;
        final Consumer<Material> setMaterial;
        final Consumer<PbrMaterial> setAppearance;
        final Consumer<SceneTexture> setTexture;

        MaterialRow(Composite parent, String title, Material initial, PbrMaterial appearance,
                    Consumer<Material> setMaterial, Consumer<PbrMaterial> setAppearance,
                    Consumer<SceneTexture> setTexture) {
            this.setMaterial = setMaterial;
            this.setAppearance = setAppearance;
            this.setTexture = setTexture;

            new Label(parent, SWT.NONE).setText(title);
            material = new TableComboViewer(parent, SWT.NONE);
            // Because the combo is not editable, only entries from its input can be chosen, so
            // selected() yields one of them or null.
            material.getTableCombo().setEditable(false);
            GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
            material.getControl().setLayoutData(data);
            material.getTableCombo().defineColumns(StaticUiObjects.getMaterialColumns());
            material.getTableCombo().setShowTableHeader(true);
            material.setContentProvider(ArrayContentProvider.getInstance());
            material.setLabelProvider(SingleImageItemLabelProvider.getInstance());
            material.setInput(materials());
            if (initial != null) {
                material.setSelection(new StructuredSelection(initial));
            }
            Button browse = new Button(parent, SWT.PUSH);
            browse.setImage(ResourceManager.getPluginImage("Dressing", "icons/list24.png"));
            browse.setToolTipText("Choisir un matériau");
            // After the list window closes, the input is reloaded whatever the result, so
            // materials added there appear in the combo. The selection is replaced only on OK with
            // a Material.
            browse.addListener(SWT.Selection, event -> {
                MaterialListWindow window = new MaterialListWindow(ProjectElementsComposite.this.getShell());
                window.create();
                window.setSelect(true);
                int result = window.open();
                material.setInput(materials());
                if (result == Window.OK && window.getSelection() instanceof Material) {
                    material.setSelection(new StructuredSelection(window.getSelection()));
                }
            });

            finish = new MaterialTypeInstanceComposite(parent, SWT.NONE);
            finish.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            // The default instance is overwritten from the current appearance. Its type is looked
            // up by the appearance name and its colour mode is on when the albedo map path is null
            // or empty. Albedo x, y and z fill red, green and blue.
            MaterialTypeInstance instance = MechanicDesignMaterialsHelper.getdefaultMaterialTypeInstance();
            if (appearance != null) {
                MaterialType type = ModelProvider.getMaterialTypeByName(appearance.getName());
                if (type != null) {
                    instance.setMaterial(type);
                }
                instance.setIsColor(appearance.getAlbedoMapPath() == null || appearance.getAlbedoMapPath().isEmpty());
                instance.setTexture(appearance.getAlbedoMapPath());
                if (appearance.getAlbedo() != null) {
                    instance.getColor().setR(appearance.getAlbedo().x);
                    instance.getColor().setG(appearance.getAlbedo().y);
                    instance.getColor().setB(appearance.getAlbedo().z);
                }
            }
            finish.setMaterial(instance);
            // Only the editor for the active mode is enabled, colour or texture.
            finish.getColorComposite().setEnabled(instance.isIsColor());
            finish.getTableComboViewerTexture().getControl().setEnabled(!instance.isIsColor());
            // Picking a material that applies a texture pre-selects its scene texture in the
            // finish editor; other materials leave the finish untouched.
            material.addSelectionChangedListener(event -> {
                Material selected = selected();
                if (selected != null && selected.isApplyTexture()) {
                    SceneTexture texture = ModelProvider.getMaterialSceneTexture(selected);
                    if (texture != null) {
                        finish.getTableComboViewerTexture().setSelection(new StructuredSelection(texture));
                    }
                }
            });
        }

        List<Material> materials() {
            // Sorting a copy leaves the resource manager's own list order unchanged.
            List<Material> list = new ArrayList<>(ResourceManagers.getIntance().getMaterials());
            list.sort(Comparator.comparing(Material::getName));
            return list;
        }

        Material selected() {
            // Returns null when nothing is selected.
            return (Material) material.getStructuredSelection().getFirstElement();
        }

        /**
         * The material is written even when it is null. Returning early when the finish is not
         * dirty keeps the stored PbrMaterial and texture of an untouched row.
         */
        void apply() {
            setMaterial.accept(selected());
            if (!finish.isDirty()) {
                return;
            }
            MaterialTypeInstance instance = finish.getMaterial();
            // A fresh appearance is built from the chosen type. Colour mode clears the albedo map
            // and the texture. Texture mode uses the selected SceneTexture's path, or null when
            // nothing of that type is selected.
            PbrMaterial appearance = new PbrMaterial(instance.getMaterial());
            if (instance.isIsColor()) {
                appearance.setAlbedo(finish.getColorComposite().getRGBVector());
                appearance.setAlbedoMapPath(null);
                setTexture.accept(null);
            } else {
                Object selectedTexture = finish.getTableComboViewerTexture().getStructuredSelection().getFirstElement();
                SceneTexture texture = selectedTexture instanceof SceneTexture ? (SceneTexture) selectedTexture : null;
                appearance.setAlbedoMapPath(texture == null ? null : texture.getPath());
                setTexture.accept(texture);
            }
            setAppearance.accept(appearance);
        }
    }
}
