/*
 * Loads the action-menu icons from PNG files on the class path and caches one Drawable per name.
 * Each getter passes a fixed name to get, which builds the texture on its first request and
 * returns the cached one afterwards.
 */
package resources;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.util.HashMap;
import java.util.Map;

/**
 * The icons of the actions menu of the 2D/3D views (resources/icons/*.png on the class path), made once on the
 * libGDX thread.
 */
public class IconsResource {
	private static final Map<String, Drawable> drawables = new HashMap<>();

	private IconsResource() {
	}

	/**
	 * The lock covers the shared map. The first call for a name creates a libGDX Texture, which
	 * needs the thread that owns the GL context. Later calls return the same Drawable.
	 */
	private static synchronized Drawable get(String name) {
		return drawables.computeIfAbsent(name, n -> new TextureRegionDrawable(
				new Texture(Gdx.files.classpath("resources/icons/" + n + ".png"))));
	}

	public static Drawable getResizeHorizontalDrawable() {
		return get("resize-horizontal");
	}

	public static Drawable getEditDrawable() {
		return get("edit");
	}

	public static Drawable getCopyDrawable() {
		return get("copy");
	}

	public static Drawable getFreezeObjectDrawable() {
		return get("freeze");
	}

	public static Drawable getUnFreezeObjectDrawable() {
		return get("unfreeze");
	}

	public static Drawable getRemoveDrawable() {
		return get("remove");
	}

	public static Drawable getPaintDrawable() {
		return get("paint");
	}

	public static Drawable getPasteDrawable() {
		return get("paste");
	}
}
