/*
 * Draws a scene2d overlay on a libGDX stage: a vertical tool bar on the right and a status label
 * at the bottom. Tool buttons publish MODE_CHANGED events through the EventDriver. The class
 * itself subscribes to MSG and CAMERA_MODE_CHANGED, using them to update the label and reset the
 * tool choice. The constructor subscribes at once, but createComponent must run before any event
 * arrives, since handle uses widgets that only createComponent creates.
 */
package com.gardaria.zaldalix.ui.libgdx;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.gardaria.zaldalix.types.ControllerMode;

import dressing.events.Event;
import dressing.events.EventDriver;
import dressing.events.EventHandler;

import melrorio.scenes.SceneEvent;
import melrorio.ui.InMemorySkinService;

public class Stage3D implements EventHandler {
	private Stage stage;
	private Table sideMenuContainer;
	private Table bottomMenuContainer;
	private Label mousePositionLbl;

	private ImageButton selectBtn;
	private ImageButton moveBtn;
	private ImageButton measureBtn;
	private ImageButton drawBtn;

	public Stage3D(Stage stage) {
		super();
		this.stage = stage;
		// Only these two topics reach handle, which depends on this when it parses the topic as a
		// SceneEvent.
		subscribe(SceneEvent.MSG.name(), SceneEvent.CAMERA_MODE_CHANGED.name());
	}

	public void createComponent() {
		float width = stage.getWidth();
		float height = stage.getHeight();

		sideMenuContainer = new Table();
		// The side bar is 100 wide and half the stage tall, at the right edge and centred
		// vertically. On an 800 by 600 stage it spans x 700 to 800 and y 150 to 450.
		sideMenuContainer.setSize(100, height / 2f);
		sideMenuContainer.setPosition(width - 100, height / 4f);

		Skin skin = InMemorySkinService.getInstance().getSkin();
		selectBtn = new ImageButton(skin,"select");
		// With programmatic change events on, setChecked from code fires this listener too. handle
		// relies on that to publish SELECTION when the camera changes.
		selectBtn.setProgrammaticChangeEvents(true);
		selectBtn.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				// Only a button that becomes checked sends an event; a button unchecked by the
				// group sends nothing.
				if(selectBtn.isChecked()) {
					EventDriver.getDriver().deliverEvent(SceneEvent.MODE_CHANGED, ControllerMode.SELECTION);
				}				
			}
		});
		
		moveBtn = new ImageButton(skin, "move");
		moveBtn.setProgrammaticChangeEvents(true);
		moveBtn.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				if(moveBtn.isChecked()) {
					EventDriver.getDriver().deliverEvent(SceneEvent.MODE_CHANGED, ControllerMode.MOVING);
				}				
			}
		});
		
		measureBtn = new ImageButton(skin, "measure");
		measureBtn.setProgrammaticChangeEvents(true);
		drawBtn = new ImageButton(skin, "draw");
		drawBtn.setProgrammaticChangeEvents(true);
		drawBtn.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				// Unlike the select and move listeners, this one sends DRAWING on any change,
				// whether the button became checked or unchecked.
				EventDriver.getDriver().deliverEvent(SceneEvent.MODE_CHANGED, ControllerMode.DRAWING);
			}
		});
		
		ButtonGroup<ImageButton> toolGrp = new ButtonGroup<ImageButton>(selectBtn, moveBtn, measureBtn, drawBtn);
		// At most one tool can be checked at a time, so checking one tool unchecks the one checked
		// before.
		toolGrp.setMaxCheckCount(1);
		toolGrp.setChecked("select");
		
		sideMenuContainer.defaults().size(32).pad(1).center();
		sideMenuContainer.row();
		sideMenuContainer.add(selectBtn);
		sideMenuContainer.row();
		sideMenuContainer.add(moveBtn);
		sideMenuContainer.row();
		sideMenuContainer.add(measureBtn);
		sideMenuContainer.row();
		sideMenuContainer.add(drawBtn);

		bottomMenuContainer = new Table();
		// The bottom bar is half the stage wide and centred horizontally along the bottom edge. On
		// an 800-wide stage it spans x 200 to 600.
		bottomMenuContainer.setSize(width / 2f, 100);
		bottomMenuContainer.setPosition(width / 4f, 0);
		bottomMenuContainer.defaults().size(32).pad(1).center();
		mousePositionLbl = new Label("", skin);
		bottomMenuContainer.add(mousePositionLbl).width(200);

		this.stage.addActor(sideMenuContainer);
		this.stage.addActor(bottomMenuContainer);
	}

	public void displayMSG(String msg) {
		mousePositionLbl.setText(msg);
	}

	@Override
	public void handle(Event e) {
		// valueOf throws IllegalArgumentException for a topic that is not a SceneEvent name.
		SceneEvent event = SceneEvent.valueOf(e.getTopic());

		if (event == SceneEvent.MSG) {
			displayMSG((String) e.getData());
		} else if(event == SceneEvent.CAMERA_MODE_CHANGED) {
			// Switching to a perspective camera re-checks the select tool, and its listener then
			// sends a SELECTION mode change. Other camera types leave the tools as they are.
			Camera camera = (Camera) e.getData();
			
			if(camera instanceof PerspectiveCamera)
				selectBtn.setChecked(true);
		}
	}

	public Label getMousePositionLbl() {
		return mousePositionLbl;
	}

	/**
	 * Replacing a widget through these setters changes only the field. The new widget is not added
	 * to a table, and no listener is attached.
	 */
	public void setMousePositionLbl(Label mousePositionLbl) {
		this.mousePositionLbl = mousePositionLbl;
	}

	public ImageButton getSelectBtn() {
		return selectBtn;
	}

	public void setSelectBtn(ImageButton selectBtn) {
		this.selectBtn = selectBtn;
	}

	public ImageButton getMoveBtn() {
		return moveBtn;
	}

	public void setMoveBtn(ImageButton moveBtn) {
		this.moveBtn = moveBtn;
	}

	public ImageButton getMeasureBtn() {
		return measureBtn;
	}

	public void setMeasureBtn(ImageButton measureBtn) {
		this.measureBtn = measureBtn;
	}

	public ImageButton getDrawBtn() {
		return drawBtn;
	}

	public void setDrawBtn(ImageButton drawBtn) {
		this.drawBtn = drawBtn;
	}
}
