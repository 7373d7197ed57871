package dressing.handlers.gdx;

import com.gardaria.zaldalix.services.IProjectService;

import dressing.events.EventDriver;

import melrorio.scenes.Scene;
import melrorio.scenes.SceneEvent;
import melrorio.screens.room.RoomScreen;
import melrorio.shapes.ShapeType;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Starts the polygon drawer on the 2D plan: the points clicked, then Enter, give the shape of a new form (LED,
 * plinth, mould...).
 */
public class DrawShapeHandler {
	@Inject
	IProjectService projectService;

	@Execute
	public void execute() {
		EventDriver.getDriver().deliverEvent(SceneEvent.INVOKE_POLY_DRAWER, ShapeType.POLYGON);
	}

	@CanExecute
	public boolean check() {
		return projectService.getCurrentScene().isPresent() && Scene.game != null
				&& Scene.game.getScreen() instanceof RoomScreen;
	}
}
