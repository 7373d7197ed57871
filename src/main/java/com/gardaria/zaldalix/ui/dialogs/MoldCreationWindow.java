/*
 * Builds a Mold from a 2D path and a cursor transform, then shows it in a resizable dialog for
 * configuration through a MoldConfigComposite. The mold is made in the constructor before create()
 * builds the shell, because createDialogArea hands it to the composite. The composite's listener
 * and the last call in createContents keep OK enabled only while the composite reports valid
 * input. The onFinish callback given to the composite builds the mold and adds it to the current
 * scene if one is open.
 */
package com.gardaria.zaldalix.ui.dialogs;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.ui.components.MoldConfigComposite;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import melrorio.object3d.Mold;
import melrorio.scenes.Scene;

import java.util.List;
import java.util.Optional;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Window héritant de {@link Dialog} et permetant de configurer le {@link Mold}
 * 
 *
 */
public class MoldCreationWindow extends Dialog {
	private List<Vector2> path;
	private Composite container;
	private MoldConfigComposite moldConfigComposite;
	private Mold mold;
	private IProjectService projectService;

	public MoldCreationWindow(Shell parentShell, List<Vector2> path, Matrix4 cursorTransform) {
		super(parentShell);
		// Injected before create(), so projectService is already set when the dialog content and
		// its callback are built.
		OSGIUtilities.getInstance().injetcService(this, "projectService");
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
		setBlockOnOpen(true);
		this.path = path;
		// Must run before create(), since createDialogArea passes this mold to the composite.
		createMold(cursorTransform);
		this.create();
		this.constrainShellSize();
	}

	/**
	 * Créé le mold selon un chemin et un curseur
	 * 
	 * @param cursorTransform une matrice de transformation du curseur.
	 */
	private void createMold(Matrix4 cursorTransform) {
		mold = new Mold(null, path);
		mold.setPathTransform(cursorTransform);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		container.setLayout(new GridLayout(1, false));
		// Calls mold.create() first, then adds the mold to the scene. With no current scene the
		// mold is built but added nowhere.
		Runnable onFinish = () -> {
			mold.create();
			Optional<Scene> scene = projectService.getCurrentScene();

			if (scene.isPresent()) {
				scene.get().addActor(mold, true);
			}
		};
		moldConfigComposite = new MoldConfigComposite(container, mold, onFinish, false);
		moldConfigComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		ControlAdapter adaptor = new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				Rectangle area = getShell().getClientArea();
				container.setBounds(area);
			}
		};
		parent.getShell().addControlListener(adaptor);
		moldConfigComposite.addControlListener(adaptor);
		// Every event from the composite rechecks whether OK may be enabled.
		moldConfigComposite.addListener((e) -> {
			setTermination();
		});
		this.getShell().addControlListener(adaptor);
		return moldConfigComposite;
	}

	/**
	 * getButton returns null until the button bar exists, so calls made before then leave the
	 * button untouched.
	 */
	public void setTermination() {
		boolean value = moldConfigComposite.hasValidInput();
		Button okBtn = this.getButton(IDialogConstants.OK_ID);
		if (okBtn != null)
			okBtn.setEnabled(value);
	}

	@Override
	protected Control createContents(Composite parent) {
		container = new Composite(parent, SWT.SINGLE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		applyDialogFont(container);
		initializeDialogUnits(container);

		dialogArea = createDialogArea(container);
		buttonBar = createButtonBar(container);
		buttonBar.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		// Sets the first OK state now that the button bar exists, so input that starts invalid
		// cannot be confirmed.
		setTermination();
		return container;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(480, 618);
	}

	@Override
	protected void okPressed() {
		// Applies the composite's settings, then closes through close() rather than the inherited
		// okPressed.
		moldConfigComposite.apply();
		super.close();
	}

	/**
	 * Public hook that forwards cancellation to the composite; it is separate from the inherited
	 * cancelPressed.
	 */
	public void cancel() {
		moldConfigComposite.cancel();
	}
}
