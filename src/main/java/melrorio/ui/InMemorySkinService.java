/*
 * Loads one shared libGDX Skin from the configured skin file, adds twelve icon images from that
 * file's directory, and builds a tinted ImageButton style from each icon. Icons must be added
 * before styles, since each style reads its icon back from the skin by name.
 */
package melrorio.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import dressing.config.WorkspaceConfiguration;

import java.io.File;
import java.nio.file.Path;

public class InMemorySkinService {
	private static InMemorySkinService instance;
	private final Skin skin;
    /**
     * Tints multiplied into the icon colors: hovered is opaque light blue (195, 206, 235 of 255),
     * up is white at 40% alpha, down is white at 95% alpha.
     */
    private Color hovered = new Color(195 / 255.0f, 206 / 255.0f, 235 / 255.0f, 1f);
    private Color up = new Color(1, 1, 1, 0.4f);
    private Color down = new Color(1, 1, 1, 0.95f);
	private InMemorySkinService() {
        skin = new Skin(Gdx.files.absolute(WorkspaceConfiguration.UI_SKIN));
        // Icons are read from the skin file's directory: a skin at /a/ui/skin.json gives root
        // /a/ui/ plus the separator.
        String root = Path.of(WorkspaceConfiguration.UI_SKIN).getParent().toString() + File.separator;
        skin.add("icon-up-chevron", new TextureRegion(new Texture(root + "top_chevron-24.png")));
        skin.add("icon-down-chevron", new TextureRegion(new Texture(root + "down_chevron.png")));
        skin.add("icon-left-chevron", new TextureRegion(new Texture(root + "left_chevron.png")));
        skin.add("icon-right-chevron", new TextureRegion(new Texture(root + "right_chevron.png")));
        skin.add("icon-cabinet", new TextureRegion(new Texture(root + "meuble.png")));
        skin.add("icon-wall", new TextureRegion(new Texture(root + "create-wall.jpg")));
        skin.add("icon-plinth", new TextureRegion(new Texture(root + "plinth.jpg")));
        skin.add("icon-marble", new TextureRegion(new Texture(root + "plan_de_travail.jpg")));
        skin.add("icon-select", new TextureRegion(new Texture(root + "cursor-32.png")));
        skin.add("icon-draw", new TextureRegion(new Texture(root + "draw-32.png")));
        skin.add("icon-measure", new TextureRegion(new Texture(root + "measure-32.png")));
        skin.add("icon-move", new TextureRegion(new Texture(root + "move-32.png")));
       
       
        createChevronStyle("up-chevron", "icon-up-chevron");
        createChevronStyle("down-chevron", "icon-down-chevron");
        createChevronStyle("left-chevron", "icon-left-chevron");
        createChevronStyle("right-chevron", "icon-right-chevron");
        createChevronStyle("cabinet", "icon-cabinet");
        createChevronStyle("wall", "icon-wall");
        createChevronStyle("plinth", "icon-plinth");
        createChevronStyle("marble", "icon-marble");
        createChevronStyle("select", "icon-select");
        createChevronStyle("draw", "icon-draw");
        createChevronStyle("measure", "icon-measure");
        createChevronStyle("move", "icon-move");
	}
	private void createChevronStyle(String styleName, String iconName) {
	    ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
	    // The skin wraps the stored TextureRegion in a TextureRegionDrawable, which the cast
	    // relies on; an unknown icon name makes the lookup throw.
	    TextureRegionDrawable base = (TextureRegionDrawable) skin.getDrawable(iconName);

	    // Clone avec tint() évite de multiplier sur l'original
	    style.imageUp = base.tint(up);
	    style.imageOver = base.tint(hovered);
	    // Pressed reuses the idle 40% tint, so only hover and the 95% checked tint change how the
	    // icon looks.
	    style.imageDown = base.tint(up);
	    style.imageChecked = base.tint(down);

	    skin.add(styleName, style);
	}
	/**
	 * Not synchronized; the first call creates textures, which needs libGDX started with a GL
	 * context, so call it on the render thread.
	 */
	public static InMemorySkinService getInstance() {
		if (instance==null)
	          instance=new InMemorySkinService();
		   return instance;
	}
	public Skin getSkin() {
		return skin;
	}
	
	/**
	 * styleName must be one of the names registered in the constructor, such as cabinet or move.
	 */
	public ImageButton createButton(String styleName) {
		return new ImageButton(skin, styleName);
	}
	
	/**
	 * Libère les ressources associées au skin UI
	 */
	public void dispose() {
		skin.dispose();
	}
}
