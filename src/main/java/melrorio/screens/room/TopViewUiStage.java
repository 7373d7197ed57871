/*
 * Builds the screen-space UI stage for the top view. It holds a selection filter menu tied to the
 * shared GroupSelection filter and shows or hides it on DISPLAY_SELECTION_FILTER events.
 * createStage must run before onResize or such an event, because both use the stage and menu it
 * creates.
 */
package melrorio.screens.room;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import dressing.events.Event;
import dressing.events.EventHandler;

import melrorio.Commun.GroupSelection;
import melrorio.scenes.SceneEvent;
import melrorio.ui.SelectionFilterMenu;

public class TopViewUiStage implements EventHandler {
	
	private Stage stage;

	private SelectionFilterMenu selectionFilterMenu;

	
	public TopViewUiStage() {
		this.subscribe(SceneEvent.DISPLAY_SELECTION_FILTER.name());
		
	}
	
	public Stage createStage() {
		this.stage = new Stage(new ScreenViewport());
		createBottomMenu();

		return this.stage;
	}

	public Stage getStage() {
		return stage;
	}
	
	private void createBottomMenu() {

		this.selectionFilterMenu = new SelectionFilterMenu();
		this.selectionFilterMenu.setSelectionFilter(GroupSelection.getInstance().getSelectionFilter());
		stage.addActor(this.selectionFilterMenu);		
	}
	
	public void onResize(int width,int height) {
		this.stage.getViewport().update(width, height,true);
		// The menu becomes a 120-pixel bar across the full stage width, anchored at the
		// bottom-left corner.
		selectionFilterMenu.setWidth(this.stage.getWidth());
		selectionFilterMenu.setHeight(120f);
		selectionFilterMenu.setPosition(0, 0);
		selectionFilterMenu.validate();
	}

	@Override
	public void handle(Event event) {
		if (event.getTopic().equals(SceneEvent.DISPLAY_SELECTION_FILTER.name())) {
			// The event data must be a Boolean: true shows the menu and false hides it.
			selectionFilterMenu.setVisible((Boolean) event.getData());
		} 	
	}

}
