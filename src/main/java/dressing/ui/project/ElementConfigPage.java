/*
 * Picks the display materials for fronts, carcasses and backs from the PBR materials of the
 * ELEMENT category and writes each choice straight into the given ScenePreferences. The material
 * service is requested in the constructor by field name; without it every list is empty. The three
 * rows share one material list, each preselects the preferences' current material by name and
 * stores the cpy of whatever is chosen. The page never blocks the wizard.
 */
package dressing.ui.project;

import com.gardaria.zaldalix.services.IPbrMaterialService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.ui.engine3d.SceneTexture;
import dressing.ui.util.SingleImageItemLabelProvider;

import melrorio.scenes.ScenePreferences;
import melrorio.shaders.PbrMaterial;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.nebula.jface.tablecomboviewer.TableComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * L'apparence des elements dans la vue : le materiau affiche des facades, des caissons et des dos.
 */
public class ElementConfigPage extends WizardPage {

    private final ScenePreferences preferences;
    /**
     * Named as a string in the constructor's injection call and may stay null, which createControl
     * handles.
     */
    private IPbrMaterialService materialService;
    private final List<TableComboViewer> viewers = new ArrayList<>();

    public ElementConfigPage(ScenePreferences preferences) {
        super("elementConfigPage");
        this.preferences = preferences;
        OSGIUtilities.getInstance().injetcService(this, "materialService");
        setTitle("Apparence des éléments");
        setDescription("Choisissez l'apparence des façades, des caissons et des dos.");
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        // Without the service each combo is empty and no selection can be made.
        List<PbrMaterial> materials = materialService == null ? new ArrayList<>()
                : materialService.getMaterialsByCategory(SceneTexture.CATEGORY.ELEMENT);
        row(container, "Façade :", materials, preferences.getFacadeMtl(), preferences::setFacadeMtl);
        row(container, "Élément :", materials, preferences.getBoxMtl(), preferences::setBoxMtl);
        row(container, "Dos :", materials, preferences.getBackMtl(), preferences::setBackMtl);
        setControl(container);
    }

    private void row(Composite parent, String label, List<PbrMaterial> materials, PbrMaterial current,
                     Consumer<PbrMaterial> setter) {
        new Label(parent, SWT.NONE).setText(label);
        TableComboViewer viewer = new TableComboViewer(parent, SWT.NONE);
        viewer.getTableCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setLabelProvider(SingleImageItemLabelProvider.getInstance());
        viewer.setInput(materials);
        if (current != null)
            for (PbrMaterial m : materials)
                if (m.getName() != null && m.getName().equals(current.getName()))
                    viewer.setSelection(new StructuredSelection(m));
        viewer.addSelectionChangedListener(e -> {
            Object selected = viewer.getStructuredSelection().getFirstElement();
            if (selected instanceof PbrMaterial)
                setter.accept(((PbrMaterial) selected).cpy());
        });
        // Kept only so clearlistners can drop the references.
        viewers.add(viewer);
    }

    @Override
    public boolean isPageComplete() {
        // Every row is optional, so the page is always complete.
        return true;
    }

    public void clearlistners() {
        viewers.clear();
    }
}
