/*
 * JFace dialog that lets the user name a dropped palette object and, for a MechanicDesign, edit
 * its public parameter values before the object is placed. createDialogArea() must have run before
 * setData(), because setData() rebuilds its rows inside the container created there. okPressed()
 * checks every field first. Only when all are filled does it write the name and parameter values
 * back into the same object and close with OK; otherwise it shows a red message and stays open.
 */
package dressing.ui.palette;

import melrorio.object3d.WorldObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import param.MechanicDesign;
import param.MechanicPublicParam;

/**
 * Fenetre ouverte quand un element de la palette est depose dans la vue : le nom de l'element et,
 * pour un modele parametrique, ses parametres publics, que l'on peut changer avant de le poser.
 */
public class DesignObjectPaletteWindow extends Dialog {

	private Object data;
	private Composite container;
	private Text txtName;
	/**
	 * One text box per editable parameter; the LinkedHashMap keeps display order, so okPressed()
	 * reports the first empty field as shown on screen.
	 */
	private final Map<MechanicPublicParam, Text> values = new LinkedHashMap<>();
	private Label lblError;

	public DesignObjectPaletteWindow(Shell parentShell) {
		super(parentShell);
		// Adds RESIZE to the dialog style so that the scrolled parameter list can be enlarged.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Ajouter un élément");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(1, false));
		ScrolledComposite scroll = new ScrolledComposite(area, SWT.V_SCROLL);
		scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		container = new Composite(scroll, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		scroll.setContent(container);
		// Recomputes the content's preferred size on each resize so that the vertical scrollbar
		// covers every parameter row.
		scroll.addListener(SWT.Resize, e -> scroll.setMinSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT)));
		lblError = new Label(area, SWT.NONE);
		lblError.setForeground(area.getDisplay().getSystemColor(SWT.COLOR_RED));
		lblError.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return area;
	}

	/**
	 * L'objet depose : un MechanicDesign (copie du modele) ou un objet 3D.
	 */
	public void setData(Object object) {
		this.data = object;
		// Disposes the previous rows and clears the map, so calling setData again replaces the
		// form instead of adding to it.
		for (Control c : container.getChildren())
			c.dispose();
		values.clear();
		new Label(container, SWT.NONE).setText("Nom :");
		txtName = new Text(container, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (object instanceof MechanicDesign) {
			MechanicDesign design = (MechanicDesign) object;
			txtName.setText(design.getName() == null ? "" : design.getName());
			if (design.getPublicparamgroup() != null) {
				for (MechanicPublicParam param : design.getPublicparamgroup().getMechanicpublicparam()) {
					// Parameters tied to a TypeDefElement get no text box, and okPressed() leaves
					// their value untouched.
					if (param.getTypedefelement() != null)
						continue;
					Label lbl = new Label(container, SWT.NONE);
					// Uses the user label when it is present; a null or empty label falls back to
					// the parameter name.
					String label = param.getUserlabel() != null && !param.getUserlabel().isEmpty() ? param.getUserlabel() : param.getName();
					lbl.setText(label + " :");
					Text txt = new Text(container, SWT.BORDER);
					txt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
					// The field edits the parameter's default value itself: it is shown here and
					// overwritten on OK.
					txt.setText(param.getDefaultvalue() == null ? "" : param.getDefaultvalue());
					values.put(param, txt);
				}
			}
		} else if (object instanceof WorldObject) {
			WorldObject worldObject = (WorldObject) object;
			txtName.setText(worldObject.getName() == null ? "" : worldObject.getName());
		}
		container.layout(true, true);
		// Lays out the shell as well, so rows added after the dialog opened get sized and shown.
		getShell().layout(true, true);
	}

	public Object getData() {
		return data;
	}

	@Override
	protected void okPressed() {
		// The name is trimmed; blank input keeps the dialog open with an error instead of closing
		// it.
		String name = txtName.getText().trim();
		if (name.isEmpty()) {
			lblError.setText("Le nom est obligatoire");
			return;
		}
		if (data instanceof MechanicDesign) {
			// Every value is checked before any is written, so one missing value leaves the design
			// unchanged.
			for (Map.Entry<MechanicPublicParam, Text> entry : values.entrySet()) {
				String value = entry.getValue().getText().trim();
				if (value.isEmpty()) {
					lblError.setText("Valeur manquante : " + entry.getKey().getName());
					return;
				}
			}
			((MechanicDesign) data).setName(name);
			// Values are stored as trimmed text without parsing, so " 600 " is saved as "600".
			for (Map.Entry<MechanicPublicParam, Text> entry : values.entrySet())
				entry.getKey().setDefaultvalue(entry.getValue().getText().trim());
		} else if (data instanceof WorldObject) {
			((WorldObject) data).setName(name);
		}
		// Sets the OK code explicitly and closes, so open() returns OK_ID to the caller.
		setReturnCode(IDialogConstants.OK_ID);
		close();
	}

	@Override
	protected Point getInitialSize() {
		// Starting size of 480 by 560 pixels; the user can resize from there.
		return new Point(480, 560);
	}
}
