package melrorio;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.gardaria.zaldalix.repos.IMouldRepository;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.events.EventDriver;

import melrorio.assets.AssetsTextures;
import melrorio.scenes.Scene;
import melrorio.scenes.SceneEvent;
import melrorio.screens.modelviewer.ViewerScreen;
import melrorio.screens.room.RoomScreen;

import java.util.Map;

import org.eclipse.e4.core.services.events.IEventBroker;

/** the libGDX application of the main window: it shows the room's screens (2D plan first) */
public class DressingRoomApp extends Game {

	private final IEventBroker eventBroker;

	public DressingRoomApp(IEventBroker eventBroker) {
		this.eventBroker = eventBroker;
	}

	@Override
	public void create() {
		// a core GL 3 context only takes shaders of GLSL 1.50 and later
		if (Gdx.graphics.isGL30Available() && ShaderProgram.prependVertexCode == null
				&& Gdx.graphics.getGLVersion().isVersionEqualToOrHigher(3, 2)) {
			ShaderProgram.prependVertexCode = "#version 150\n#define attribute in\n#define varying out\n#define texture2D texture\n";
			ShaderProgram.prependFragmentCode = "#version 150\n#define varying in\n#define texture2D texture\n"
					+ "#define textureCube texture\n#define gl_FragColor fragColor\nout vec4 fragColor;\n";
		}
		Scene.game = this;
		EventDriver.getDriver().setRenderThread(Thread.currentThread());
		try {
			AssetsTextures.getInstance().init();
		} catch (Exception e) {
			// the views still open, with the default texture
			e.printStackTrace();
			AssetsTextures.getInstance().loadDefaultTexture();
		}
		if (eventBroker != null)
			eventBroker.subscribe(SceneEvent.PREVIEW_MODEL.name(), event -> preview(event.getProperty(IEventBroker.DATA)));
		// the mould list loads in the background once the repository is first asked for
		OSGIUtilities.getInstance().getService(IMouldRepository.class);
		setScreen(RoomScreen.getInstance());
	}

	/** shows the previewed library model alone */
	private void preview(Object data) {
		if (!(data instanceof Map<?, ?> map) || map.get("value") == null)
			return;
		Gdx.app.postRunnable(() -> {
			ViewerScreen.getScreen().setRenderable(map.get("value"));
			if (getScreen() != ViewerScreen.getScreen())
				setScreen(ViewerScreen.getScreen());
		});
	}
}
