/*
 * Builds an SWT settings panel with label and text-field pairs for the camera movement and look
 * keys, a 1 to 10 slider for mouse sensitivity, and Annuler/Enregistrer buttons. The slider starts
 * from the sensitivity stored in UserPreference. Enregistrer writes the slider value back, saves
 * the preferences and then calls the finish callback, while Annuler just calls the cancel
 * callback. The first text field turns Ctrl key presses into readable shortcut text through
 * SWTKeyToString.
 */
package dressing.ui.engine3d;

import dressing.config.UserPreference;

import java.beans.PropertyChangeSupport;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CameraSettingComposite extends Composite {

    /**
     * These run after the save attempt and when Annuler is released. The listeners call them
     * without a check, so both must be non-null.
     */
    private Runnable onFinish;
    private Runnable onCancel;
    private PropertyChangeSupport pcs;

    public CameraSettingComposite(Composite parent,Runnable onFinish,Runnable onCancel) {
        super(parent, SWT.NONE);
        this.onFinish=onFinish;
        this.onCancel=onCancel;
        setLayout(new GridLayout(1, false));

        Composite settingComposite = new Composite(this, SWT.NONE);
        // Children fill this five-column grid left to right in creation order, so each row is
        // label, field, empty filler, label, field. Row one holds Move Forward and Move Backward,
        // row two Move Right and Move Left, and so on. Adding or removing a widget shifts every
        // later cell.
        settingComposite.setLayout(new GridLayout(5, false));
        settingComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Label lblMoveForward = new Label(settingComposite, SWT.NONE);
        lblMoveForward.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 1, 1));
        lblMoveForward.setText("Move Forward");

        Text text = new Text(settingComposite, SWT.BORDER);
        text.addKeyListener(new KeyAdapter() {
          // With Ctrl held, the whole field is replaced by the shortcut, so Ctrl plus the up arrow
          // shows "CTRL+Up". Presses without Ctrl are left to the field's normal typing.
          public void keyPressed(KeyEvent e) 
          {
            if((e.stateMask & SWT.CTRL)!=0)
              text.setText("CTRL+"+SWTKeyToString(e.keyCode));
          }
        });
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // This filler occupies the middle column between the two binding pairs of this row.
        new Label(settingComposite, SWT.NONE);

        Label lblMoveBackward = new Label(settingComposite, SWT.NONE);
        lblMoveBackward.setText("Move Backward");

        Text textMoveBackward = new Text(settingComposite, SWT.BORDER);
        textMoveBackward.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblMoveRight = new Label(settingComposite, SWT.NONE);
        lblMoveRight.setText("Move Right");

        Text textMoveRight = new Text(settingComposite, SWT.BORDER);
        textMoveRight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        new Label(settingComposite, SWT.NONE);

        Label lblMoveLeft = new Label(settingComposite, SWT.NONE);
        lblMoveLeft.setText("Move Left");

        Text textMoveLeft = new Text(settingComposite, SWT.BORDER);
        textMoveLeft.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblLookRight = new Label(settingComposite, SWT.NONE);
        lblLookRight.setText("Look Right");

        Text textLookRight = new Text(settingComposite, SWT.BORDER);
        textLookRight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        new Label(settingComposite, SWT.NONE);

        Label lblLookLeft = new Label(settingComposite, SWT.NONE);
        lblLookLeft.setText("Look Left");

        Text textLookLeft = new Text(settingComposite, SWT.BORDER);
        textLookLeft.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblLookUp = new Label(settingComposite, SWT.NONE);
        lblLookUp.setText("Look Up");

        Text textLookUp = new Text(settingComposite, SWT.BORDER);
        textLookUp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        new Label(settingComposite, SWT.NONE);

        Label lblLookDown = new Label(settingComposite, SWT.NONE);
        lblLookDown.setText("Look Down");

        Text textLookDown = new Text(settingComposite, SWT.BORDER);
        textLookDown.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblMouseSensitivity = new Label(settingComposite, SWT.NONE);
        // The label spans two columns. With the filler and the two-column scale, this row also
        // totals five cells.
        lblMouseSensitivity.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
        lblMouseSensitivity.setText("Mouse Sensitivity");
        
        new Label(settingComposite, SWT.NONE);
        Scale scale = new Scale(settingComposite, SWT.NONE);
        scale.setMaximum(10);
        scale.setMinimum(1);
        // Seeds the slider from the saved sensitivity, so the panel opens showing the current
        // value.
        int value = UserPreference.getPreference().getScenePreferences().getCameraSensitivity() ;
        scale.setSelection(value);
        scale.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));

        // These ten empty labels form two blank five-cell rows below the slider.
        new Label(settingComposite, SWT.NONE);
        new Label(settingComposite, SWT.NONE);
        new Label(settingComposite, SWT.NONE);

        new Label(settingComposite, SWT.NONE);

        new Label(settingComposite, SWT.NONE);
        new Label(settingComposite, SWT.NONE);
        new Label(settingComposite, SWT.NONE);
        new Label(settingComposite, SWT.NONE);
        new Label(settingComposite, SWT.NONE);
        new Label(settingComposite, SWT.NONE);

        // bottom buttons
        Composite btnComposite = new Composite(this, SWT.NONE);
        // The two columns are equal in width. Annuler sits at the end of the left column and
        // Enregistrer at the start of the right, so the pair meets at the centre.
        btnComposite.setLayout(new GridLayout(2, true));
        btnComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Button btnAnnuler = new Button(btnComposite, SWT.NONE);
        btnAnnuler.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 1, 1));
        btnAnnuler.setBounds(0, 0, 90, 30);
        btnAnnuler.setText("Annuler");
        
        btnAnnuler.addMouseListener(new MouseAdapter() {
          @Override
          public void mouseUp(MouseEvent e) {
            onCancel.run(); 
          }
      });
        
        Button btnEnregistrer = new Button(btnComposite, SWT.NONE);
        btnEnregistrer.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
              // The value is stored in the shared preference object before saving, so it stays in
              // memory even if writing to disk fails.
              int cameraSpeed = scale.getSelection();
              UserPreference.getPreference().getScenePreferences().setCameraSensitivity(cameraSpeed);
                try {
                  UserPreference.getPreference().save();
                } catch (XMLStreamException | IOException e1) {
                  e1.printStackTrace(); 
                  // Listeners run on the UI thread, so Display.getCurrent returns that thread's
                  // display to parent the dialog.
                  Shell shell = Display.getCurrent().getActiveShell();
                  MessageDialog.openError(shell, "Erreur", "Erreur lors de sauveguarde "+e1.getMessage());
                }
                onFinish.run(); 
            }
        });
        btnEnregistrer.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 1, 1));
        btnEnregistrer.setText("Enregistrer");

    }

    /**
     * Turns an SWT key code into a short name. Named keys come from the switch, F1 to F12 and
     * keypad digits are computed from their offset, and anything else is cast to a character and
     * upper-cased. For example, SWT.F1 + 4 gives "F5", SWT.KEYPAD_0 + 7 gives "Num7", and the code
     * of 'q' gives "Q".
     */
    private String SWTKeyToString(int keyCode) {
      switch (keyCode) {
          case SWT.ARROW_UP:
              return "Up";
          case SWT.ARROW_DOWN:
              return "Down";
          case SWT.ARROW_LEFT:
              return "Left";
          case SWT.ARROW_RIGHT:
              return "Right";
          case SWT.DEL:
              return "Delete";
          case SWT.INSERT:
              return "Insert";
          case SWT.HOME:
              return "Home";
          case SWT.END:
              return "End";
          case SWT.PAGE_DOWN:
            return "PageDown";
          case SWT.PAGE_UP:
              return "PageUp";
          case SWT.TAB:
              return "Tab";
          case SWT.SPACE:
              return "Space";
          case SWT.ESC:
              return "Esc";
          default:
              if (keyCode >= SWT.F1 && keyCode <= SWT.F12)
                  return "F" + (keyCode - SWT.F1 + 1);
              if (keyCode >= SWT.KEYPAD_0 && keyCode <= SWT.KEYPAD_9)
                  return "Num" + (keyCode - SWT.KEYPAD_0);
              return Character.toString((char) keyCode).toUpperCase();
      }
  }

}
