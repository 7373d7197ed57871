/*
 * Builds a live editor for a WoodCovering, with spinners for size, band width, spacing, back depth
 * and elevation, plus a texture combo with a preview and a spacing check box. bind snapshots the
 * entity's current values and loads them into the widgets. From then on, each widget listener
 * writes straight into the entity and delivers an OBJECT_CHANGED scene event through EventDriver,
 * so the scene shows every edit at once. cancel writes the snapshot back and announces the change
 * once more, while apply has nothing to add. Spinner values are thousandths of the entity's
 * real-world values.
 */
package com.gardaria.zaldalix.ui.components;

import com.badlogic.gdx.math.Vector3;
import com.gardaria.zaldalix.ui.IEntityConfigurer;

import dressing.events.Event;
import dressing.events.EventDriver;
import dressing.model.ModelProvider;
import dressing.ui.engine3d.SceneTexture;
import dressing.ui.util.SingleImageItemLabelProvider;

import melrorio.fabs3d.WoodCovering;
import melrorio.scenes.SceneEvent;
import melrorio.shaders.PbrMaterial;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.tablecomboviewer.TableComboViewer;
import org.eclipse.nebula.widgets.tablecombo.TableCombo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.wb.swt.SWTResourceManager;

public class WoodCoveringCreatorComposite extends Composite implements IEntityConfigurer<WoodCovering> {

    private WoodCovering woodCovering;
    /**
     * Snapshot fields, filled by bind and written back by cancel; they are the only record of the
     * state before editing began.
     */
    private Vector3 originalSize;
    private float originalElevation;
    private float originalBandWidth;
    private float originaleExtrusionWidth;
    private float originalExtrusionDepth;
    private PbrMaterial originalMaterial;
    private boolean originalSpaced;
    private Label lblPreview;
    private Spinner spnLength;
    private Spinner spnBandWidth;
    private Spinner spnHeight;
    private Spinner spnInterDst;
    private Spinner spnDepth;
    private Spinner spnExtrusionDepth;
    private Button btnSpaced;
    private TableComboViewer tcvTexture;
    private Spinner spnElevation;

    /**
     * createControl has to run before bind, because bind sets the spinners, the check box and the
     * combo viewer it creates.
     */
    public WoodCoveringCreatorComposite(Composite parent, int style, WoodCovering woodCovering) {
        super(parent, style);
        this.woodCovering = woodCovering;
        createControl();
        bind(this.woodCovering);
    }

    private void createControl() {

        setLayout(new GridLayout(1, false));

        Composite composite = new Composite(this, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        composite.setLayout(new GridLayout(1, false));
        
        Group grpDimensions = new Group(composite, SWT.NONE);
        grpDimensions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        grpDimensions.setText("Dimensions");
        grpDimensions.setBounds(0, 0, 70, 87);
        // Four columns hold two label and spinner pairs per row.
        grpDimensions.setLayout(new GridLayout(4, false));
                
                Label lblNewLabel = new Label(grpDimensions, SWT.NONE);
                lblNewLabel.setText("Longueur");
                
                spnLength = new Spinner(grpDimensions, SWT.BORDER);
                spnLength.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
                spnLength.setMaximum(10000);
                spnLength.setMinimum(1);
                spnLength.addModifyListener(new ModifyListener() {
                    public void modifyText(ModifyEvent e) {
                        // One spinner step is 0.001 in the entity, so 2500 sets a length of 2.5.
                        // The 1..10000 range limits each dimension spinner here to values from
                        // 0.001 to 10.
                        woodCovering.getRealWorldDimension().x = spnLength.getSelection() / 1000f;
                        EventDriver.getDriver().deliverEvent(
                                new Event(SceneEvent.OBJECT_CHANGED.name(), woodCovering));
                    }
                });
                
                Label lblNewLabel_3 = new Label(grpDimensions, SWT.NONE);
                lblNewLabel_3.setText("Largeur du Bande");
                
                spnBandWidth = new Spinner(grpDimensions, SWT.BORDER);
                spnBandWidth.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
                spnBandWidth.setMaximum(10000);
                spnBandWidth.setMinimum(1);
                spnBandWidth.addModifyListener(new ModifyListener() {
                    public void modifyText(ModifyEvent e) {
                        // Band width goes to its own setter, not into the dimension vector, yet it
                        // is announced with the same OBJECT_CHANGED event.
                        woodCovering.setBandWidth(spnBandWidth.getSelection() / 1000f);
                        EventDriver.getDriver().deliverEvent(
                                new Event(SceneEvent.OBJECT_CHANGED.name(), woodCovering));
                    }
                });
                
                Label lblNewLabel_1 = new Label(grpDimensions, SWT.NONE);
                lblNewLabel_1.setText("Hauteur");
                
                spnHeight = new Spinner(grpDimensions, SWT.BORDER);
                spnHeight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
                spnHeight.setMaximum(10000);
                spnHeight.setMinimum(1);
                spnHeight.addModifyListener(new ModifyListener() {
                    public void modifyText(ModifyEvent e) {
                        // Only the dimension changes here. The position's y, which is derived from
                        // elevation and height, is recomputed only when the elevation spinner
                        // changes.
                        woodCovering.getRealWorldDimension().y = spnHeight.getSelection() / 1000f;
                        EventDriver.getDriver().deliverEvent(
                                new Event(SceneEvent.OBJECT_CHANGED.name(), woodCovering));
                    }
                });
                
                Label lblNewLabel_4 = new Label(grpDimensions, SWT.NONE);
                lblNewLabel_4.setText("Entre Distance");
                
                spnInterDst = new Spinner(grpDimensions, SWT.BORDER);
                spnInterDst.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
                spnInterDst.setMaximum(10000);
                spnInterDst.setMinimum(1);
                spnInterDst.addModifyListener(new ModifyListener() {
                    public void modifyText(ModifyEvent e) {
                        // The spinner labelled Entre Distance drives the entity's extrusion width.
                        woodCovering.setExtrusionWidth(spnInterDst.getSelection() / 1000f);
                        EventDriver.getDriver().deliverEvent(
                                new Event(SceneEvent.OBJECT_CHANGED.name(), woodCovering));
                    }
                });
                
                Label lblNewLabel_2 = new Label(grpDimensions, SWT.NONE);
                lblNewLabel_2.setText("Profondeur");
                
                spnDepth = new Spinner(grpDimensions, SWT.BORDER);
                spnDepth.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
                spnDepth.setMaximum(10000);
                spnDepth.setMinimum(1);
                spnDepth.addModifyListener(new ModifyListener() {
                    public void modifyText(ModifyEvent e) {
                        woodCovering.getRealWorldDimension().z = spnDepth.getSelection() / 1000f;
                        EventDriver.getDriver().deliverEvent(
                                new Event(SceneEvent.OBJECT_CHANGED.name(), woodCovering));
                    }
                });
                
                Label lblNewLabel_5 = new Label(grpDimensions, SWT.NONE);
                lblNewLabel_5.setText("Fond");
                
                spnExtrusionDepth = new Spinner(grpDimensions, SWT.BORDER);
                spnExtrusionDepth.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
                spnExtrusionDepth.setMaximum(10000);
                spnExtrusionDepth.setMinimum(1);
                spnExtrusionDepth.addModifyListener(new ModifyListener() {
                    public void modifyText(ModifyEvent e) {
                        // The spinner labelled Fond drives the entity's extrusion depth.
                        woodCovering.setExtrusionDepth(spnExtrusionDepth.getSelection() / 1000f);
                        EventDriver.getDriver().deliverEvent(
                                new Event(SceneEvent.OBJECT_CHANGED.name(), woodCovering));
                    }
                });
                
                Label lblElevation = new Label(grpDimensions, SWT.NONE);
                lblElevation.setText("Elevation");
                
                spnElevation = new Spinner(grpDimensions, SWT.BORDER);
                spnElevation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
                spnElevation.setMaximum(10000);
                spnElevation.setMinimum(1);
                spnElevation.addModifyListener(new ModifyListener() {
                    public void modifyText(ModifyEvent e) {
                        // Elevation is the bottom edge, so the centre y is the elevation plus half
                        // the current height. For example, 400 with a height of 0.1 gives 0.4 +
                        // 0.05 = 0.45.
                        woodCovering.getRealWorldPosition().y = spnElevation.getSelection() * 0.001f + woodCovering.getRealWorldDimension().y/2f;
                        EventDriver.getDriver().deliverEvent(
                                new Event(SceneEvent.OBJECT_CHANGED.name(), woodCovering));
                    }
                });
                // Two empty labels fill the rest of the fourth row after seven label and spinner
                // pairs, keeping the four-column grid aligned.
                new Label(grpDimensions, SWT.NONE);
                new Label(grpDimensions, SWT.NONE);
        
                Group grpApparence = new Group(composite, SWT.NONE);
                grpApparence.setLayout(new GridLayout(1, false));
                grpApparence.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
                grpApparence.setText("Apparence");
                // GridLayout assigns the bounds whenever it lays out the composite, replacing
                // these fixed ones.
                grpApparence.setBounds(0, 0, 70, 87);
                
                Composite composite_1 = new Composite(grpApparence, SWT.NONE);
                composite_1.setLayout(new GridLayout(2, true));
                composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
                Label lblTexture = new Label(composite_1, SWT.NONE);
                lblTexture.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
                lblTexture.setText("Texture");
        
                tcvTexture = new TableComboViewer(composite_1, SWT.NONE);
                final TableCombo tcTexture = tcvTexture.getTableCombo();
                tcvTexture.addSelectionChangedListener(new ISelectionChangedListener() {
                    public void selectionChanged(SelectionChangedEvent event) {
                        // Takes the first selected texture. Its path becomes the material's albedo
                        // map and both the top and front texture properties, and its preview image
                        // is shown.
                        SceneTexture texture = (SceneTexture) tcvTexture.getStructuredSelection().getFirstElement();
                        displayImage(texture);
                        woodCovering.getMaterial().setAlbedoMapPath(texture.getPath());
                        woodCovering.getProperties().setProperty("top-texture", texture.getPath());
                        woodCovering.getProperties().setProperty("front-texture", texture.getPath());
                        EventDriver.getDriver().deliverEvent(
                                new Event(SceneEvent.OBJECT_CHANGED.name(), woodCovering));
                    }
                });
                tcTexture.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
                
                btnSpaced = new Button(composite_1, SWT.CHECK);
                btnSpaced.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
                btnSpaced.setText("Avec Séparation");
                btnSpaced.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // Guards the write so the check box does nothing when no entity is set.
                        if (woodCovering != null) {
                            woodCovering.setSpaced(btnSpaced.getSelection());
                            EventDriver.getDriver().deliverEvent(
                                    new Event(SceneEvent.OBJECT_CHANGED.name(), woodCovering));
                        }
                    }
                });
                // A single-column combo listing the element-category textures from ModelProvider,
                // each item drawn by SingleImageItemLabelProvider.
                tcTexture.defineColumns(1);
                tcvTexture.setContentProvider(ArrayContentProvider.getInstance());
                tcvTexture.setLabelProvider(SingleImageItemLabelProvider.getInstance());
                tcvTexture.setInput(ModelProvider.getTextures(SceneTexture.CATEGORY.ELEMENT));
        
        Composite composite_2 = new Composite(grpApparence, SWT.NONE);
        composite_2.setLayout(new GridLayout(1, false));
        composite_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        
                lblPreview = new Label(composite_2, SWT.NONE);
                lblPreview.setFont(SWTResourceManager.getFont("Segoe UI Semibold", 9, SWT.ITALIC));
                GridData gd_lblPreview = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
                // A fixed 240 by 240 hint reserves the preview area before any image is set.
                gd_lblPreview.heightHint = 240;
                gd_lblPreview.widthHint = 240;
                lblPreview.setLayoutData(gd_lblPreview);
    }
    
    private void displayImage(SceneTexture texture) {
        // Replaces the preview image on each texture selection, including the one bind makes.
        lblPreview.setImage(texture.getPreview());
    }

    @Override
    public boolean hasValidInput() {
        // Returns false whatever the widgets hold.
        return false;
    }

    @Override
    public void bind(WoodCovering entity) {

        // Takes the snapshot before any widget is set, because the widget listeners write into
        // this same entity.
        originalSize = entity.getRealWorldDimension().xyz();
        originalElevation = entity.getRealWorldPosition().y;
        originalBandWidth = entity.getBandWidth();
        originaleExtrusionWidth = entity.getExtrusionWidth();
        originalExtrusionDepth = entity.getExtrusionDepth();
        // The material is kept through cpy(), so cancel can hand an object back to setMaterial
        // after the texture listener has changed the live material's albedo path.
        originalMaterial = entity.getMaterial().cpy();
        originalSpaced = entity.isSpaced();
        
        spnLength.setSelection(Math.round(originalSize.x * 1000));
        spnHeight.setSelection(Math.round(originalSize.y * 1000));
        spnDepth.setSelection(Math.round(originalSize.z * 1000));
        // Elevation is shown as the centre y minus half the height, the inverse of the elevation
        // listener. For example, a centre of 0.45 with a height of 0.1 gives 0.4, shown as 400.
        float elevation = originalElevation - originalSize.y/2f;
        spnElevation.setSelection(Math.round(elevation * 1000));
        spnBandWidth.setSelection(Math.round(originalBandWidth * 1000));
        spnInterDst.setSelection(Math.round(originaleExtrusionWidth * 1000));
        spnExtrusionDepth.setSelection(Math.round(originalExtrusionDepth * 1000));
        btnSpaced.setSelection(originalSpaced);
        
        // Looks up the texture by the material's albedo path. When ModelProvider returns null, the
        // combo is left without a selection and no preview is shown.
        SceneTexture texture = ModelProvider.getSceneTexture(originalMaterial.getAlbedoMapPath());
        
        if (texture != null) {
            // Setting a JFace viewer selection also runs the texture listener, which shows the
            // preview, writes the same path back into the material and properties, and delivers an
            // event.
            tcvTexture.setSelection(new StructuredSelection(texture));
        }
    }

    @Override
    public void cancel() {
        // Restores every snapshot field and then delivers a single OBJECT_CHANGED event. The
        // widgets keep showing the edited values until bind runs again.
        woodCovering.setRealWorldDimension(originalSize);
        woodCovering.getRealWorldPosition().y = originalElevation;
        woodCovering.setBandWidth(originalBandWidth);
        woodCovering.setExtrusionWidth(originaleExtrusionWidth);
        woodCovering.setExtrusionDepth(originalExtrusionDepth);
        woodCovering.setSpaced(originalSpaced);
        // Sets the material snapshot taken at bind back on the entity.
        woodCovering.setMaterial(originalMaterial);
        EventDriver.getDriver().deliverEvent(
                new Event(SceneEvent.OBJECT_CHANGED.name(), woodCovering));
    }

    /**
     * Has nothing to do, because every listener has already written its change into the entity and
     * announced it.
     */
    @Override
    public void apply() {

    }
}
