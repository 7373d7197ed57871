/*
 * Shows a resizable dialog around a WoodCoveringCreatorComposite that edits the given
 * WoodCovering, and on OK adds that covering to the current scene. The constructor builds the
 * shell right away with create(). That runs createContents and then createDialogArea, so the
 * shared container field exists before createDialogArea lays it out. The project service is
 * injected after the shell is built and is read only in okPressed.
 */
package com.gardaria.zaldalix.ui.dialogs;

import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.ui.components.WoodCoveringCreatorComposite;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import melrorio.fabs3d.WoodCovering;
import melrorio.scenes.Scene;

import java.util.Optional;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Window héritant de {@link Dialog} et permetant de configurer le {@link WoodCovering}
 * 
 *
 */
public class HabillageCreator extends Dialog {
	private WoodCovering woodCovering;
	private Composite container;
	private WoodCoveringCreatorComposite composite;
	private IProjectService projectService;

	public HabillageCreator(Shell parentShell, WoodCovering woodCovering) {
		super(parentShell);
		// Title bar, close box and a resizable border; open() then blocks until the dialog is
		// closed.
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
		setBlockOnOpen(true);
		this.woodCovering = woodCovering;
		this.create();
		this.constrainShellSize();
		OSGIUtilities.getInstance().injetcService(this, "projectService");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		container.setLayout(new GridLayout(1, false));
		composite = new WoodCoveringCreatorComposite(container, SWT.NONE, woodCovering);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// On any resize of the shell or composite, the container is stretched to the shell's full
		// client area, because createContents sets no layout on the parent.
		ControlAdapter adaptor = new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				Rectangle area = getShell().getClientArea();
				container.setBounds(area);
			}
		};
		parent.getShell().addControlListener(adaptor);
		composite.addControlListener(adaptor);
		this.getShell().addControlListener(adaptor);
		return composite;
	}
	
	@Override
	protected Control createContents(Composite parent) {
	    // Replaces the default dialog layout so the dialog area and the centred button bar sit
	    // inside one container. createDialogArea depends on this field being set before it runs.
	    container = new Composite(parent, SWT.SINGLE);
	    container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    applyDialogFont(container);
	    initializeDialogUnits(container);

	    dialogArea = createDialogArea(container);
	    buttonBar = createButtonBar(container);
	    // The button bar is centred and keeps its own height, while the dialog area takes the
	    // remaining space.
	    buttonBar.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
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
		Optional<Scene> scene = projectService.getCurrentScene();

		// With no current scene the covering is not added, yet the dialog still closes with OK.
		if (scene.isPresent()) {
			scene.get().addActor(woodCovering, true);
		}

		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		// The composite gets its cancel handling before the dialog closes with the cancel code.
		composite.cancel();
		super.cancelPressed();
	}
}
