/*
 * Edits the kitchen part of a ProjectCreator: its name, the room width and depth held by its
 * KitchenShapeBuilder, which of four walls exist, and the base, face and back materials. Each
 * widget writes straight into the creator or the shape builder, and the page listens to both so
 * any property change revalidates through checkKitchen, showing a DesignException's message as the
 * page error. The constructor registers the listeners and sets a default of four walls;
 * clearlistners detaches them.
 */
package dressing.ui.project;

import dressing.config.persistence.ResourceManagers;
import dressing.controller.KitchenShapeBuilder;
import dressing.controller.ProjectCreator;
import dressing.model.DesignException;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import param.Material;
import param.impl.MaterialImpl;

/**
 * La cuisine du nouveau projet : son nom, les dimensions de la piece, ses murs et les materiaux des caissons.
 */
public class CreateKitchenPage extends WizardPage {

    // bit i: edge i of KitchenShapeBuilder, which the plan draws top, right, bottom, left
    private static final String[] WALLS = { "Mur haut", "Mur droit", "Mur bas", "Mur gauche" };

    /**
     * The values live in the creator, not in the widgets; createControl seeds each widget from it.
     */
    private final ProjectCreator creator;
    /**
     * Kept in a field so clearlistners removes the same instance that was added.
     */
    private final PropertyChangeListener listener = evt -> updateStatus();

    public CreateKitchenPage(ProjectCreator creator) {
        super("createKitchenPage");
        this.creator = creator;
        setTitle("Cuisine");
        setDescription("Nom de la cuisine, dimensions de la pièce et matériaux des caissons.");
        creator.addPropertyChangeListener(listener);
        creator.getKitchenShapeBuilder().addPropertyChangeListener(listener);
        // A shape with no walls gets all four: 0b1111 sets bits 0 to 3, one per entry of WALLS.
        if (creator.getKitchenShapeBuilder().getEdges() == 0)
            creator.getKitchenShapeBuilder().setEdges((byte) 0b1111);
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        KitchenShapeBuilder shape = creator.getKitchenShapeBuilder();

        new Label(container, SWT.NONE).setText("Nom de la cuisine* :");
        Text name = new Text(container, SWT.BORDER);
        name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // A null name shows as empty, and edits are stored trimmed, so " A " is saved as "A".
        name.setText(creator.getKitchenname() == null ? "" : creator.getKitchenname());
        name.addModifyListener(e -> creator.setKitchenname(name.getText().trim()));

        spinner(container, "Largeur (mm) :", shape.getWidth(), shape::setWidth);
        // The depth field reads and writes the shape's height.
        spinner(container, "Profondeur (mm) :", shape.getHeight(), shape::setHeight);

        Group walls = new Group(container, SWT.NONE);
        walls.setText("Murs");
        walls.setLayout(new GridLayout(4, true));
        walls.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        for (int i = 0; i < WALLS.length; i++) {
            // Wall i maps to bit 1 << i; for example the bottom wall, i = 2, is bit 4.
            int bit = 1 << i;
            Button check = new Button(walls, SWT.CHECK);
            check.setText(WALLS[i]);
            check.setSelection((shape.getEdges() & bit) != 0);
            check.addListener(SWT.Selection, e -> {
                int edges = shape.getEdges();
                // Only this wall's bit is set or cleared, so the other walls keep their state; the
                // four bits fit in the byte passed back.
                edges = check.getSelection() ? edges | bit : edges & ~bit;
                shape.setEdges((byte) edges);
            });
        }

        // A sorted copy leaves the manager's own list order untouched; a null name sorts as an
        // empty string.
        List<Material> materials = new ArrayList<>(ResourceManagers.getIntance().getMaterials());
        materials.sort(Comparator.comparing(m -> m.getName() == null ? "" : m.getName()));
        material(container, "Matériau de base* :", materials, creator.getBasematerial(), creator::setBasematerial);
        material(container, "Matériau de façade* :", materials, creator.getFacematerial(), creator::setFacematerial);
        material(container, "Matériau de dos* :", materials, creator.getBackmaterial(), creator::setBackmaterial);

        setControl(container);
        updateStatus();
    }

    private void spinner(Composite parent, String label, float value, Consumer<Float> setter) {
        new Label(parent, SWT.NONE).setText(label);
        Spinner spinner = new Spinner(parent, SWT.BORDER);
        spinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        spinner.setMinimum(500);
        spinner.setMaximum(50000);
        spinner.setIncrement(10);
        // The spinner holds whole millimetres between 500 and 50000, so the float is rounded and
        // the widget adjusts a value outside that range.
        spinner.setSelection(Math.round(value));
        // Added after the initial selection is set, so seeding the widget does not write back to
        // the shape.
        spinner.addModifyListener(e -> setter.accept((float) spinner.getSelection()));
    }

    private void material(Composite parent, String label, List<Material> materials, MaterialImpl initial,
                          Consumer<MaterialImpl> setter) {
        new Label(parent, SWT.NONE).setText(label);
        ComboViewer combo = new ComboViewer(parent, SWT.READ_ONLY);
        combo.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        combo.setContentProvider(ArrayContentProvider.getInstance());
        combo.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                Material m = (Material) element;
                // Shows the name followed by the thickness from getEpaisseur in millimetres.
                return m.getName() + " (" + m.getEpaisseur() + " mm)";
            }
        });
        combo.setInput(materials);
        if (initial != null)
            for (Material m : materials)
                if (m == initial || (m.getName() != null && m.getName().equals(initial.getName())))
                    combo.setSelection(new StructuredSelection(m));
        combo.addSelectionChangedListener(e -> {
            Object selected = combo.getStructuredSelection().getFirstElement();
            // Only MaterialImpl entries reach the setter, which takes MaterialImpl; any other
            // Material picked from the list is ignored.
            if (selected instanceof MaterialImpl)
                setter.accept((MaterialImpl) selected);
        });
    }

    private void updateStatus() {
        // Property changes can arrive before createControl or after disposal; no message is set
        // then.
        if (getControl() == null || getControl().isDisposed())
            return;
        setErrorMessage(validate());
        // Completion follows the error message just set: none means complete.
        setPageComplete(getErrorMessage() == null);
    }

    private String validate() {
        try {
            creator.checkKitchen();
            return null;
        } catch (DesignException e) {
            return e.getMessage();
        }
    }

    @Override
    public boolean isPageComplete() {
        return validate() == null;
    }

    public void clearlistners() {
        creator.removePropertyChangeListener(listener);
        // clearListeners empties the shape builder of all its listeners, not only this page's.
        creator.getKitchenShapeBuilder().clearListeners();
    }
}
