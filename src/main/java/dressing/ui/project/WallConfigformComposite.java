/*
 * Form for one wall: a material from the wall category, a relief style, a height and a thickness.
 * setWall loads a wall's values into the controls. The two combo listeners record the chosen
 * material and style and refresh the enclosing wizard's buttons. updateWall writes the form back
 * to the same wall. The spinners have no listeners; their values are read only in updateWall.
 */
package dressing.ui.project;

import com.gardaria.zaldalix.services.IPbrMaterialService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.ui.engine3d.SceneTexture;
import dressing.ui.util.SingleImageItemLabelProvider;

import melrorio.assets.AssetsTextures;
import melrorio.object3d.Wall;
import melrorio.shaders.PbrMaterial;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.nebula.jface.tablecomboviewer.TableComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * Reglage d'un mur dessine : son motif, son style (relief), sa hauteur et son epaisseur.
 */
public class WallConfigformComposite extends Composite {

    private Wall wall;
    /**
     * The material picked in the texture combo; null until one is selected.
     */
    private PbrMaterial albedoMap;
    /**
     * A key into styles, whose value is the normal map path given to the wall's material.
     */
    private String wallStyle;
    private TableComboViewer tcvTexture;
    private ComboViewer cvStyle;
    private Spinner spnHeight;
    private Spinner spnThickness;
    private IPbrMaterialService materialService;
    /**
     * Maps each style name to a normal map path, as given by AssetsTextures.
     */
    private Map<String, String> styles;

    public WallConfigformComposite(Composite parent, int style) {
        // the wizard pages pass SWT.CENTER, the bit of SWT.EMBEDDED, which would leave the composite unpainted on GTK
        super(parent, style & ~SWT.EMBEDDED);
        // Fills materialService by field name; without it the texture list stays empty.
        OSGIUtilities.getInstance().injetcService(this, "materialService");
        setLayout(new GridLayout(2, false));

        new Label(this, SWT.NONE).setText("Motif: ");
        tcvTexture = new TableComboViewer(this, SWT.NONE);
        tcvTexture.getTableCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        tcvTexture.setContentProvider(ArrayContentProvider.getInstance());
        tcvTexture.setLabelProvider(SingleImageItemLabelProvider.getInstance());
        List<PbrMaterial> materials = materialService == null ? new ArrayList<>()
                : materialService.getMaterialsByCategory(SceneTexture.CATEGORY.WALL);
        tcvTexture.setInput(materials);
        tcvTexture.addSelectionChangedListener(e -> {
            albedoMap = (PbrMaterial) tcvTexture.getStructuredSelection().getFirstElement();
            changed();
        });

        new Label(this, SWT.NONE).setText("Style: ");
        cvStyle = new ComboViewer(this, SWT.READ_ONLY);
        cvStyle.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        cvStyle.setContentProvider(ArrayContentProvider.getInstance());
        styles = AssetsTextures.getInstance().getWallStyles();
        // Style names are listed sorted, so keys "b" and "a" appear as "a", "b".
        cvStyle.setInput(new ArrayList<>(new TreeSet<>(styles.keySet())));
        cvStyle.addSelectionChangedListener(e -> {
            wallStyle = (String) cvStyle.getStructuredSelection().getFirstElement();
            changed();
        });

        new Label(this, SWT.NONE).setText("Hauteur: ");
        spnHeight = new Spinner(this, SWT.BORDER);
        spnHeight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Both spinners count thousandths of the wall units: a height of 100 to 10000 is 0.1 to
        // 10.0, and a thickness of 1 to 1000 is 0.001 to 1.0.
        spnHeight.setMinimum(100);
        spnHeight.setMaximum(10000);

        new Label(this, SWT.NONE).setText("Épaisseur: ");
        spnThickness = new Spinner(this, SWT.BORDER);
        spnThickness.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        spnThickness.setMinimum(1);
        spnThickness.setMaximum(1000);
    }

    private void changed() {
        // la fenetre JFace de l'assistant est la donnee de son shell
        Object window = getShell().getData();
        // Only a wizard container with a current page is asked to refresh its buttons; in any
        // other shell the call does nothing.
        if (window instanceof IWizardContainer && ((IWizardContainer) window).getCurrentPage() != null)
            ((IWizardContainer) window).updateButtons();
    }

    /**
     * Needs a non-null wall, because its dimensions are read at once.
     */
    public void setWall(Wall wall) {
        this.wall = wall;
        // A height of 2.5 shows as 2500.
        spnHeight.setSelection(Math.round(wall.getHeight() * 1000));
        spnThickness.setSelection(Math.round(wall.getThickness() * 1000));
        PbrMaterial current = wall.getMaterial();
        if (current != null) {
            // Matches by material name, not identity; if several materials share the name, the
            // last one stays selected.
            Object input = tcvTexture.getInput();
            if (input instanceof List)
                for (Object m : (List<?>) input)
                    if (((PbrMaterial) m).getName() != null && ((PbrMaterial) m).getName().equals(current.getName()))
                        tcvTexture.setSelection(new StructuredSelection(m));
            // The style is found by comparing each style's path with the wall's normal map path.
            for (Map.Entry<String, String> entry : styles.entrySet())
                if (entry.getValue() != null && entry.getValue().equals(current.getNormalMapPath()))
                    cvStyle.setSelection(new StructuredSelection(entry.getKey()));
        }
        // Selecting through the viewer runs the listener that sets wallStyle. So a wall with no
        // material, or no matching style, gets the alphabetically first style.
        if (wallStyle == null && !styles.isEmpty())
            cvStyle.setSelection(new StructuredSelection(new TreeSet<>(styles.keySet()).first()));
    }

    public PbrMaterial getAlbedoMap() {
        return albedoMap;
    }

    public String getWallStyle() {
        return wallStyle;
    }

    /**
     * Applique le motif, le style et les dimensions au mur.
     */
    public void updateWall() {
        if (wall == null)
            return;
        // With no material chosen, the wall keeps its current material even if a style was picked.
        if (albedoMap != null) {
            // Works on a copy, so the material in the list is left untouched when the style
            // replaces its normal map path.
            PbrMaterial material = albedoMap.cpy();
            if (wallStyle != null)
                material.setNormalMapPath(styles.get(wallStyle));
            wall.setMaterial(material);
        }
        // A spinner value of 2500 sets a height of 2.5.
        wall.setHeight(spnHeight.getSelection() / 1000f);
        wall.setThickness(spnThickness.getSelection() / 1000f);
    }
}
