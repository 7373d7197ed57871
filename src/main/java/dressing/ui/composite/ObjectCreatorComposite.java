/*
 * Shows a horizontal strip of six clickable picture tiles, each a picture label above a bold
 * caption, for creating walls, floor, worktop, plinth, ceiling and an LED strip. Releasing the
 * mouse on a picture sends a CREATE_OBJECT_CMD event carrying that tile's type string through the
 * event driver. Resting the pointer on a picture tints it, and leaving restores it. The six
 * pictures are loaded from the workspace icon folder in the constructor and kept in images so
 * clearImages can dispose them later.
 */
package dressing.ui.composite;

import dressing.config.WorkspaceConfiguration;
import dressing.events.Event;
import dressing.events.EventDriver;

import melrorio.scenes.SceneEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.wb.swt.SWTResourceManager;

public class ObjectCreatorComposite extends Composite {
	/**
	 * Light blue tint applied to whichever picture label the pointer rests on.
	 */
	private Color highLightColor= new Color(158, 221, 255);
	/**
	 * Captured lazily from the first hovered label and used to restore every label on exit, so all
	 * picture labels are expected to share one background.
	 */
	private Color normalColor;
	/**
	 * Holds the loaded pictures for clearImages; it is filled only after all six have loaded.
	 */
	ArrayList<Image> images = new ArrayList<Image>();
	
	public ObjectCreatorComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout(SWT.HORIZONTAL));
		
		Composite imageGrid = new Composite(this, SWT.NONE);
		Image imgPlinth=null,imgWall=null,imgFloor=null,imgMarble=null,imgCeiling=null,imgLed=null;
		// All six loads share one try: if one file fails, the error is printed, the pictures after
		// it stay null and images stays empty, so the affected labels show no picture.
		try {
			imgPlinth=new Image(getDisplay(),WorkspaceConfiguration.ICONS+File.separator+"plinth.jpg");
			imgWall= new Image(getDisplay(),WorkspaceConfiguration.ICONS+File.separator+"create-wall.jpg");
			imgFloor=new Image(getDisplay(),WorkspaceConfiguration.ICONS+File.separator+"sol.jpg");
			imgMarble=new Image(getDisplay(),WorkspaceConfiguration.ICONS+File.separator+"plan_de_travail.jpeg");
			imgCeiling=new Image(getDisplay(),WorkspaceConfiguration.ICONS+File.separator+"ceiling.jpg");
			imgLed=new Image(getDisplay(),WorkspaceConfiguration.ICONS+File.separator+"led.jpg");
			images.addAll(Arrays.asList(imgPlinth,imgWall,imgFloor,imgMarble,imgCeiling,imgLed));
		} catch (Exception e) {

			e.printStackTrace();
		}
		
		// FillLayout splits the strip into equal-width columns, one per tile composite, in
		// creation order.
		imageGrid.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		Composite composite_1 = new Composite(imageGrid, SWT.NONE);
		// Each tile uses a one-column grid: the picture label grabs all extra space and the
		// caption sits centred below it at its natural size.
		composite_1.setLayout(new GridLayout(1, false));
		Label lblImgWall = new Label(composite_1, SWT.NONE);
		// Hover and exit on every picture label go to the shared handlers further down, which act
		// on the event's source label.
		lblImgWall.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseHover(MouseEvent e) {
				mouseHoverHover(e);
			}
			
			@Override
			public void mouseExit(MouseEvent e) {
				mouseExitButton(e);
			}
		});
		// mouseUp fires the command once the button is released over the label; every tile repeats
		// this wiring with its own type string.
		lblImgWall.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				actionSelected("WALL");
			}
		});
		lblImgWall.setAlignment(SWT.CENTER);
		lblImgWall.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		lblImgWall.setImage(imgWall);
		
		Label lblWall = new Label(composite_1, SWT.CENTER);
		lblWall.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.BOLD));
		lblWall.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblWall.setAlignment(SWT.CENTER);
		lblWall.setText("Murs");
		
		Composite composite_1_1 = new Composite(imageGrid, SWT.NONE);
		composite_1_1.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.BOLD));
		composite_1_1.setLayout(new GridLayout(1, false));
		Label lblImgFloor = new Label(composite_1_1, SWT.NONE);
		lblImgFloor.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseHover(MouseEvent e) {
				mouseHoverHover(e);
			}
			
			@Override
			public void mouseExit(MouseEvent e) {
				mouseExitButton(e);
			}
		});
		lblImgFloor.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				actionSelected("FLOOR");
			}
		});
		
		lblImgFloor.setAlignment(SWT.CENTER);
		lblImgFloor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		lblImgFloor.setImage(imgFloor);
		
		Label lblNewLabel_4_1 = new Label(composite_1_1, SWT.NONE);
		lblNewLabel_4_1.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.BOLD));
		lblNewLabel_4_1.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_4_1.setAlignment(SWT.CENTER);
		lblNewLabel_4_1.setText("Sol");
		
		Composite composite_1_2 = new Composite(imageGrid, SWT.NONE);
		composite_1_2.setLayout(new GridLayout(1, false));
		Label lblImgMarble = new Label(composite_1_2, SWT.NONE);
		lblImgMarble.setAlignment(SWT.CENTER);
		lblImgMarble.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseHover(MouseEvent e) {
				mouseHoverHover(e);
			}
			
			@Override
			public void mouseExit(MouseEvent e) {
				mouseExitButton(e);
			}
		});
		lblImgMarble.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				actionSelected("MARBLE");
			}
		});
		lblImgMarble.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		lblImgMarble.setImage(imgMarble);
		
		Label lblMarble = new Label(composite_1_2, SWT.NONE);
		lblMarble.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.BOLD));
		lblMarble.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblMarble.setText("Plan de Travail");
		
		Composite composite_1_3 = new Composite(imageGrid, SWT.NONE);
		composite_1_3.setLayout(new GridLayout(1, false));
		Label lblImgPlinth = new Label(composite_1_3, SWT.NONE);
		lblImgPlinth.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseHover(MouseEvent e) {
				mouseHoverHover(e);
			}
			
			@Override
			public void mouseExit(MouseEvent e) {
				mouseExitButton(e);
			}
		});
		lblImgPlinth.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				actionSelected("PLINTH");
			}
		});
		lblImgPlinth.setAlignment(SWT.CENTER);
		lblImgPlinth.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		lblImgPlinth.setImage(imgPlinth);
		
		Label lblNewLabel_4_3 = new Label(composite_1_3, SWT.NONE);
		lblNewLabel_4_3.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.BOLD));
		lblNewLabel_4_3.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_4_3.setText("Socle");
		
		Composite composite_1_4 = new Composite(imageGrid, SWT.NONE);
		composite_1_4.setLayout(new GridLayout(1, false));
		Label ceilingLbl = new Label(composite_1_4, SWT.NONE);
		// The ceiling and LED tiles follow the same wiring as the others; only the type string,
		// picture and caption differ.
		ceilingLbl.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseHover(MouseEvent e) {
				mouseHoverHover(e);
			}
			
			@Override
			public void mouseExit(MouseEvent e) {
				mouseExitButton(e);
			}
		});
		ceilingLbl.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				actionSelected("CEILING");
			}
		});
		ceilingLbl.setAlignment(SWT.CENTER);
		ceilingLbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		ceilingLbl.setImage(imgCeiling);
		
		Label lblPlafond = new Label(composite_1_4, SWT.NONE);
		lblPlafond.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.BOLD));
		lblPlafond.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblPlafond.setText("Plafond");
		
		Composite composite_1_5 = new Composite(imageGrid, SWT.NONE);
		composite_1_5.setLayout(new GridLayout(1, false));
		Label ledLbl = new Label(composite_1_5, SWT.NONE);
		ledLbl.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseHover(MouseEvent e) {
				mouseHoverHover(e);
			}
			
			@Override
			public void mouseExit(MouseEvent e) {
				mouseExitButton(e);
			}
		});
		ledLbl.addMouseListener(new MouseAdapter() {
			
			
			@Override
			public void mouseUp(MouseEvent e) {
				actionSelected("LED");
			}
		});
		ledLbl.setAlignment(SWT.CENTER);
		ledLbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		ledLbl.setImage(imgLed);
		
		Label lblLed = new Label(composite_1_5, SWT.NONE);
		lblLed.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.BOLD));
		lblLed.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblLed.setText("Bande Lumineuse Led");

	}
	
	/**
	 * The event's data is the bare type string, one of WALL, FLOOR, MARBLE, PLINTH, CEILING or LED
	 * when sent from the tiles.
	 */
	public void actionSelected(String objectType) {
		EventDriver.getDriver().deliverEvent(
				new Event(SceneEvent.CREATE_OBJECT_CMD.name(), objectType));
	}

	
	/**
	 * SWT's mouseHover fires after the pointer rests on the label, not on entry, so the tint
	 * appears after a short pause; the label's own background is saved before the first tint.
	 */
	public void mouseHoverHover(MouseEvent e) {
		if(normalColor==null)
			 normalColor =((Label)e.getSource()).getBackground();
		 
		((Label)e.getSource()).setBackground(highLightColor);

	}
	
	/**
	 * Restores the saved background; if the pointer leaves before any hover was recorded,
	 * normalColor is still null and setBackground(null) returns the label to its default colour.
	 */
	public void mouseExitButton(MouseEvent e) {
		((Label)e.getSource()).setBackground(normalColor);

	}
	
	/**
	 * Disposes each loaded picture and empties the list, so a second call finds nothing to
	 * dispose.
	 */
	public void clearImages() {
		this.images.forEach(i->i.dispose());
		this.images.clear();
	}

	
}
