/*
 * Edits a three-component scale through three integer spinners and a Uniform check box, keeping
 * edits in a working vector held at 1000 times the bound vector. bind loads the working vector
 * from the bound one and pushes it into the spinners. From then on, each spinner's modify listener
 * either writes its own component back or, under the uniform lock, rescales all three through
 * setTmpValue. Every change reaches listeners added with addListener as a "value" property event.
 * apply copies the working vector into the bound vector, and fireChangeEvent is lowered while
 * setTmpValue refreshes the spinners.
 */
package com.gardaria.zaldalix.ui.components;

import com.badlogic.gdx.math.Vector3;

import dressing.ui.DoubleTextFieldFactory;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class ScaleComponent extends Composite {

    private Vector3 value;
    /**
     * Working copy in spinner units. The same instance is returned by getTmpValue and passed as
     * the new value of every event, so listeners holding it see later edits.
     */
    private final Vector3 tmpValue = new Vector3(1, 1, 1);
    private boolean uniform;
    private Spinner spnX;
    private Spinner spnY;
    private Spinner spnZ;
    /**
     * Lowered only around setTmpValue's spinner refresh. While it is false, all three modify
     * listeners return at once, so changes the code makes itself are not taken as user edits.
     */
    private boolean fireChangeEvent = true;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public ScaleComponent(Composite parent, Vector3 value) {
        super(parent, SWT.NONE);
        // Three columns: a label, its spinner, and the Uniform check box, which spans three rows
        // in the last column.
        setLayout(new GridLayout(3, false));
        this.value = value;
        createControl();
        // Must follow createControl, because bind reads and sets the spinners it creates.
        bind();
    }

    private void createControl() {
        Label lblX = new Label(this, SWT.NONE);
        lblX.setText("L: ");

        spnX = new Spinner(this, SWT.BORDER);
        spnX.setMaximum(10000);
        spnX.setMinimum(1);
        spnX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        spnX.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {

                if (!fireChangeEvent) {
                    return;
                }

                // Parses the spinner's trimmed text as a float, after leading zeros are removed,
                // rather than reading getSelection.
                float value = Float.valueOf(DoubleTextFieldFactory.cleanLeadingZeros(spnX.getText().trim()));
                if (uniform) {
                    // Uniform mode scales every component by new X over old X. For example,
                    // working (500, 1000, 2000) with X typed as 1000 gives a ratio of 2 and (1000,
                    // 2000, 4000), which setTmpValue stores and shows.
                    float ratio =  value / tmpValue.x;
                    setTmpValue(tmpValue.cpy().scl(ratio));
                } else {
                    tmpValue.x = value;
                    // A null old value makes PropertyChangeSupport fire even though the same
                    // vector instance is passed every time.
                    pcs.firePropertyChange("value", null, tmpValue);
                }

            }
        });

        final Button btnUniform = new Button(this, SWT.CHECK);
        // The vertical span of 3 keeps column three occupied in the H and P rows, so their labels
        // and spinners fall into the first two columns.
        btnUniform.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 3));
        btnUniform.setText("Uniform");
        btnUniform.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                uniform = btnUniform.getSelection();
            }
        });

        Label lblY = new Label(this, SWT.NONE);
        lblY.setText("H");

        spnY = new Spinner(this, SWT.BORDER);
        spnY.setMaximum(10000);
        spnY.setMinimum(1);
        spnY.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        spnY.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {

                if (!fireChangeEvent) {
                    return;
                }

                float value = Float.valueOf(DoubleTextFieldFactory.cleanLeadingZeros(spnY.getText().trim()));
                if (uniform) {
                    float ratio =  value / tmpValue.y;
                    setTmpValue(tmpValue.cpy().scl(ratio));
                } else {
                    tmpValue.y = value;
                    pcs.firePropertyChange("value", null, tmpValue);
                }

            }

        });

        Label lblZ = new Label(this, SWT.NONE);
        lblZ.setText("P");

        spnZ = new Spinner(this, SWT.BORDER);
        spnZ.setMaximum(10000);
        spnZ.setMinimum(1);
        spnZ.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        spnZ.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {

                if (!fireChangeEvent) {
                    return;
                }

                float value = Float.valueOf(DoubleTextFieldFactory.cleanLeadingZeros(spnZ.getText().trim()));
                if (uniform) {
                    float ratio = value / tmpValue.z;
                    setTmpValue(tmpValue.cpy().scl(ratio));
                } else {
                    tmpValue.z = value;
                    pcs.firePropertyChange("value", null, tmpValue);
                }

            }

        });

        // Tab order runs X, Y, Z and then the check box, whatever order the widgets were created
        // in.
        setTabList(new Control[]{spnX, spnY, spnZ, btnUniform});
    }

    public void bind() {
        // Spinner units are the bound value times 1000, so 0.6 shows as 600; SWT clamps selections
        // to the 1..10000 range set above.
        tmpValue.set(value.cpy().scl(1000));
        updateSpinners();
    }

    private void updateSpinners() {

        int x = spnX.getSelection();
        int y = spnY.getSelection();
        int z = spnZ.getSelection();

        // Resets only spinners that are more than 1 away from the target, so a spinner the user
        // just typed into, already within rounding of its rescaled value, is left alone.
        if (Math.abs(x - tmpValue.x) > 1) {
            spnX.setSelection(Math.round(tmpValue.x));
        }

        if (Math.abs(y - tmpValue.y) > 1) {
            spnY.setSelection(Math.round(tmpValue.y));
        }

        if (Math.abs(z - tmpValue.z) > 1) {
            spnZ.setSelection(Math.round(tmpValue.z));
        }

    }

    public void apply() {
        value.set(tmpValue.cpy());
    }

    public Vector3 getTmpValue() {
        return tmpValue;
    }

    public void setTmpValue(Vector3 value) {

        // A vector within epsilonEquals' default tolerance of the current one changes nothing and
        // fires no event.
        if (value.epsilonEquals(tmpValue)) {
            return;
        }

        tmpValue.set(value);
        // Mutes the modify listeners while the spinners are set, so any modify event from
        // setSelection does not re-enter the rescale path.
        fireChangeEvent = false;
        updateSpinners();
        fireChangeEvent = true;
        pcs.firePropertyChange("value", null, tmpValue);
    }

    public boolean isUniform() {
        return uniform;
    }

    public void setUniform(boolean uniform) {
        this.uniform = uniform;
    }

    public void addListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }
}
