/*
 * Builds a single shared popup menu as a vertical scroll pane in which each row is a button
 * holding an optional icon, a left-aligned title and a right-aligned shortcut. getInstance creates
 * that one instance on first use and, when given a list, rebuilds its rows through setActions.
 * setActions measures the widest title-plus-shortcut text to pick one width for every row, narrows
 * the rows when the list is expected to need a scrollbar, and caps the pane height so longer lists
 * scroll. Clicking an enabled row runs its action and then detaches the pane from its parent.
 */
package melrorio.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import melrorio.assets.AssetsTextures;

import java.util.List;

/**
 * Widget représentant un menu vertical d'actions contextuelles.
 * Chaque ligne comporte une icône, un texte principal et un raccourci clavier.
 *
 * Le composant utilise un {@link ScrollPane} afin de gérer automatiquement
 * les débordements verticaux et ajuste dynamiquement sa largeur en fonction
 * du contenu.
 */
public class ObjectMenuList extends ScrollPane {

    private Skin skin;
    private String styleName;
    public static final String COPY = "Copier";
    public static final String PASTE = "Coller";
    public static final String CREATE_HABILLAGE = "Ajouter Habillage";
    public static final String DELETE = "Supprimer";
    public static final String FINITION = "Finition Portes";
    public static final String EDIT = "Editer";
    public static final String MODIFY = "Modifier";
    public static final String FIT_SPACE = "Largeur Auto";
    public static final String AJUSTER_POSITION = "Ajuster Position";
    public static final String AJUSTER_ROTATION = "Ajuster Rotation";
    public static final String HIDE = "Cacher";
    public static final String FREEZE_OBJECT = "Verrouiller le deplacement";
    public static final String UNFREEZE_OBJECT = "Deverrouiller le deplacement";
    public static final String ISOLATE_OBJECT = "Isoler";
    public static final String HIDE_ELEMENT_FACADE = "Cacher Facades d'element";
    public static final String SHOW_ELEMENT_FACADE = "Montrer Facades d'element";
    public static final String MOVE_TO = "Déplacer vers";

    public static final String[] WALL2D_MENU={EDIT,DELETE};
    public static final String[] SCENE_OBJECT_MENU={FINITION,COPY,DELETE};


    /**
     * calculateButtonWidth adds 24 + 2 + 40 + 20 = 86 to the measured text width, so MIN_WIDTH
     * decides the width whenever the widest row text is under 134.
     */
    private static final float MIN_WIDTH = 220f;
    private static final float MAX_HEIGHT = 320f;
    private static final float SHORTCUT_PADDING = 40f;
    private static final float ICON_WIDTH = 24f;

    private static final float ICON_PADDING = 2f;   
    private static final float INTERNAL_PADDING = 20f;
    /**
     * Subtracted from the row width, but not from the pane width, when isScrollable predicts a
     * vertical scrollbar.
     */
    private static final float SCROLL_WIDTH = 12f;


    private final Table contentTable;

    /**
     * One widget is reused for every menu, so each call to setActions replaces the rows left by
     * the previous menu.
     */
    private static ObjectMenuList instance;
    private ObjectMenuList(Skin skin, String styleName) {
        // The pane starts with no actor and uses the skin's default scroll pane style; the content
        // table is attached below once it has been configured.
        super((com.badlogic.gdx.scenes.scene2d.Actor) null, skin);
        this.skin = skin;
        this.styleName = styleName;

        contentTable = new Table();
        // Skin.newDrawable needs a drawable named "white" in the skin and throws if the skin has
        // none.
        contentTable.setBackground(skin.newDrawable("white", Color.WHITE));
        contentTable.pad(0f);
        contentTable.defaults().fillX().pad(0f);
        contentTable.top().left();
        contentTable.pack();

        setActor(contentTable);
        setFadeScrollBars(false);
        // Rows get explicit widths, so only vertical overflow can occur, and only vertical
        // scrolling is left enabled.
        setScrollingDisabled(true, false);
        setScrollbarsOnTop(true);
        setOverscroll(false, false);
    }

    /**
     * Expects a non-null list; getInstance only calls this with a non-null one. Width and scroll
     * need are both derived before any row is added, so every row shares the same width.
     */
    public void setActions(java.util.List<ActionItem> actions) {
        contentTable.clearChildren();
        float buttonWidth = calculateButtonWidth(actions);
        boolean needsScroll = isScrollable(actions);
        // Because scrollbars are drawn on top of the content, narrowing each row by SCROLL_WIDTH
        // keeps the shortcut column clear of the bar.
        float actualButtonWidth = needsScroll ? buttonWidth - SCROLL_WIDTH : buttonWidth;
        for (ActionItem action : actions) {
            Button button = createActionButton(action);
            
            contentTable.add(button)
                       .width(actualButtonWidth)
                       .padBottom(2f)
                       .row();
        }

        contentTable.pack();
        setActor(contentTable);
        // pack gives the natural height of all rows, including their 2-pixel bottom padding.
        // Capping it at 320 makes the pane scroll through the remaining rows.
        float height = Math.min(contentTable.getHeight(), MAX_HEIGHT);
        setSize(buttonWidth, height);
        layout();
    }
    /**
     * Estimates each row at the font line height plus 10. With a line height of 20, each row is
     * 30, so 11 rows (330) need scrolling and 10 rows (300) do not.
     */
    private boolean isScrollable(java.util.List<ActionItem> extraActions) {
        if (extraActions == null || extraActions.isEmpty()) return false;
        
        // Uses the font of the skin's default LabelStyle, which is the same style the row labels
        // are built with, so the measurements match the rendered text.
        BitmapFont font = skin.get(Label.LabelStyle.class).font;
        float estimatedButtonHeight = font.getLineHeight() + 10f; // + padding
        float estimatedContentHeight = estimatedButtonHeight * extraActions.size();
        
        boolean needsScroll = estimatedContentHeight > MAX_HEIGHT;
       
        return needsScroll;
     }
    /**
     * Returns the largest sum of title width and shortcut width over all rows, not the title width
     * alone. For example, a title of 90 with a shortcut of 30 gives 120.
     */
    private float maxTitleWidth(java.util.List<ActionItem> extraActions) {
        if (extraActions == null || extraActions.isEmpty()) return 0f;
        
        GlyphLayout layout = new GlyphLayout();
        BitmapFont font = skin.get(Label.LabelStyle.class).font;
        float maxTitleWidth = 0f;
        for (ActionItem action : extraActions) {
            
            // Mesurer le texte principal
            layout.setText(font, action.getTitle());
            float titleWidth = layout.width;
            
            // Mesurer le raccourci
            layout.setText(font, action.getShortcut());
            float shortcutWidth = layout.width;
            
            // Somme du texte principal et du raccourci
            float totalRowWidth = titleWidth + shortcutWidth;
            maxTitleWidth = Math.max(maxTitleWidth, totalRowWidth);
        }

        return maxTitleWidth;
    }

    private float calculateButtonWidth(java.util.List<ActionItem> extraActions) {
        float maxTitleWidth = maxTitleWidth(extraActions);
        
        // Largeur = icône + padding + largeur max texte + padding raccourci
        float calculatedWidth = ICON_WIDTH + ICON_PADDING + maxTitleWidth + SHORTCUT_PADDING + INTERNAL_PADDING;
               
        // A text width of 150 gives 24+2+150+40+20 = 236, which is kept. A text width of 100 gives
        // 186, which is raised to 220.
        return Math.max(MIN_WIDTH, calculatedWidth);
    }

    private Button createActionButton(final ActionItem action) {
    	
        // A row without an icon gets an empty cell of the same width instead, so titles stay
        // aligned across rows.
        Image iconImage = null;
        if (action.getIcon() != null) {
        	
            iconImage = new Image(action.getIcon());
            iconImage.setScaling(Scaling.fit);
            iconImage.setSize(ICON_WIDTH, ICON_WIDTH);
            
        }

        Label titleLabel = new Label(action.getTitle(), skin);
        titleLabel.setAlignment(Align.left);
        // The title cell expands into the remaining width and cuts long text with an ellipsis,
        // while the shortcut cell is fixed at 40.
        titleLabel.setEllipsis(true);
        Label shortcutLabel = new Label(action.getShortcut(), skin);
        shortcutLabel.setAlignment(Align.right);

        // Créer une table pour la disposition
        Table rowTable = new Table();
        rowTable.defaults().padLeft(5).padRight(5);
        
        // Ajouter l'icône ou un espace vide
        if (iconImage != null) {
            rowTable.add(iconImage).size(ICON_WIDTH, ICON_WIDTH).padRight(ICON_PADDING);
        } else {
            rowTable.add().width(ICON_WIDTH + ICON_PADDING);
        }
        
        // Ajouter le texte
        rowTable.add(titleLabel).expandX().left();
        
        // Ajouter le raccourci
        rowTable.add(shortcutLabel).width(SHORTCUT_PADDING).right();

        Button button = new Button(skin, styleName);
        
        // A disabled row is drawn at half opacity, and the check below gives it no click listener.
        if(!action.isEnabled()) {
        	button.setDisabled(true);
        	button.setColor(1, 1, 1, 0.5f);
        }
        button.add(rowTable).expand().fill();

        if(action.isEnabled()) {
	        button.addListener(new ClickListener() {
	            @Override
	            public void clicked(InputEvent event, float x, float y) {
	            	
	                action.execute();
	                // Runs after execute, so the action sees the menu still attached. The instance
	                // persists and can be shown again.
	                ObjectMenuList.this.remove(); // Fermer le menu
	            }
	        });
        }
        return button;
    }
    
    
    /**
     * The first call builds the menu with the shared asset skin and the "default" button style. A
     * null list returns the existing instance with its current rows unchanged.
     */
    public static ObjectMenuList getInstance(java.util.List<ActionItem> actions) {
    		if (instance==null)
    			  instance=new ObjectMenuList(AssetsTextures.getInstance().getSkin(), "default");
    		if (actions!=null)
    			  instance.setActions(actions);
    		return instance;
    }
}
