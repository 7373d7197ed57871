/*
 * Singleton that loads and caches the rendering assets of a libGDX scene shown inside an SWT
 * application: PBR materials built from the EMF material list, scene textures registered in
 * ModelProvider by category, icon textures, the UI skin, a flat fallback texture and a wall-style
 * map read from JSON. init fills most of this once, guarded by the loaded flag, and must run
 * before getters that hand out the default texture or region. Path-based lookups create
 * SceneTexture objects on demand and register them in ModelProvider, so later lookups for the same
 * key reuse them. Lookups that fail return the default texture or region instead of throwing.
 */
package melrorio.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetErrorListener;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.AbsoluteFileHandleResolver;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Disposable;

import dressing.config.WorkspaceConfiguration;
import dressing.config.persistence.ResourceManagers;
import dressing.io.IOUtilities;
import dressing.io.ImageLabelLoader;
import dressing.model.ModelProvider;
import dressing.ui.engine3d.SceneTexture;

import melrorio.shaders.PbrMaterial;
import melrorio.ui.InMemorySkinService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import param.MaterialType;

/**
 * Asset manager for images, wallStyles, material, fonts, atlas, shaders ...
 *
 */
@SuppressWarnings("deprecation")
public class AssetsTextures implements Disposable, AssetErrorListener {

    @SuppressWarnings("unused")
    private static final String TAG = AssetsTextures.class.getName();

    /**
     * Resolves absolute paths; created by init or lazily by getAssetManager, and
     * loadTextureFromFile needs it to be non-null.
     */
    private AssetManager assetManager;
    /**
     * Created eagerly; with the private constructor, getInstance is the only way to reach it.
     */
    private static AssetsTextures instance = new AssetsTextures();

    /**
     * Material name to loaded PbrMaterial, rebuilt by loadMaterialsfromEMF; getMaterial hands out
     * cpy() results rather than these entries.
     */
    private Map<String, PbrMaterial> materials = new HashMap<>();
    private final HashMap<String, Image> labelsImages = new HashMap<>();
    private final HashMap<String, Image> previewImages = new HashMap<>();
    /**
     * Keyed by bare file name, not full path, as filled by loadIcons.
     */
    private final HashMap<String, Texture> icons = new HashMap<>();

    private HashMap<String, Cursor> cursors;

    private BitmapFont uiFonts;
    private TextureAtlas uiAtlas;
    private Skin skin;

    /**
     * Set at the end of init so the folder scans and loads run only on the first call.
     */
    private boolean loaded = false;

    /**
     * Shared fallback returned by getTexture, getTextureRegion and loadTextureFromFile; null until
     * loadDefaultTexture runs.
     */
    private Texture defaultTexture;
    private TextureRegion defaultTextureRegion;


    private SceneTexture defaultSceneTexture;

    private ArrayList<PbrMaterial> pbrMaterials;

    /**
     * Stays null until getWallStyles first asks for it.
     */
    private HashMap<String, String> wallStyles;

    private Image zaldaLixLogo;

    public static Texture smallTexture;

    private AssetsTextures() {

    }

    @SuppressWarnings("deprecation")
    public void init() {
        // The asset manager is replaced on each init call, before the loaded check.
        assetManager = new AssetManager(new AbsoluteFileHandleResolver());
        assetManager.setErrorListener(this);
        if (!loaded) {

            // Materials load first; the folder scans below only register textures under their
            // absolute paths.
            loadMaterialsfromEMF();

            // Each file in pictures2d is registered as a VIEW texture, keyed by its absolute path.
            File pictures2D = new File(WorkspaceConfiguration.getDefaultConfDir() + "/pictures2d");
            final File[] pictures2DFiles = pictures2D.listFiles();
            for (final File file : pictures2DFiles) {

                final SceneTexture sceneTexture = new SceneTexture(file.getAbsolutePath());
                sceneTexture.setCategory(SceneTexture.CATEGORY.VIEW);
                ModelProvider.addTexture(file.getAbsolutePath(), sceneTexture);
            }

            // Each file in the wall materials folder is registered with the WALL category.
            File wall2D = new File(WorkspaceConfiguration.MATERIALSWall);
            final File[] mur2D = wall2D.listFiles();
            for (final File file : mur2D) {

                final SceneTexture sceneTexture = new SceneTexture(file.getAbsolutePath());
                sceneTexture.setCategory(SceneTexture.CATEGORY.WALL);
                ModelProvider.addTexture(file.getAbsolutePath(), sceneTexture);
            }

            // The default texture is built here, so getters that fall back to it return null
            // before init.
            loadDefaultTexture();
            loadImages();
            loadIcons();
            loadSkin();
            loaded = true;

        }
    }

    private void loadIcons() {
        File file = new File(WorkspaceConfiguration.ICONS);
        // A missing icons folder leaves the map empty; subdirectories are skipped.
        if (file.exists()) {
            final File[] files = file.listFiles();
            for (final File f : files) {
                if (f.isFile()) {
                    // Built directly rather than through the asset manager, so dispose() does not
                    // release these icon textures.
                    final Texture texture = new Texture(f.getAbsolutePath());
                    icons.put(f.getName(), texture);
                }
            }
        }
    }

    public void loadImages() {
        File pictures = new File(WorkspaceConfiguration.getDefaultConfDir() + "/pictures");
        final File[] files = pictures.listFiles();
        // Element pictures get the ELEMENT category, keyed by absolute path like the other
        // folders.
        for (final File file : files) {
            final SceneTexture sceneTexture = new SceneTexture(file.getAbsolutePath());
            sceneTexture.setCategory(SceneTexture.CATEGORY.ELEMENT);
            ModelProvider.addTexture(file.getAbsolutePath(), sceneTexture);
        }

        // Label images load on their own thread, so loadImages returns without waiting for them.
        final Thread thread = new Thread(new ImageLabelLoader());
        thread.start();

    }

    public void loadDefaultTexture() {

        // A 1024x1024 RGB texture filled with light grey at 0.9 per channel; alpha is ignored by
        // the RGB888 format.
        Pixmap pixmap = new Pixmap(1024, 1024, Pixmap.Format.RGB888);
        pixmap.setColor(0.9f, 0.9f, 0.9f, 1f);
        pixmap.fill();

        // true asks for mipmaps, which the MipMapLinearNearest minifying filter below needs.
        defaultTexture = new Texture(pixmap, true);
        // Repeat wrapping lets tiled UVs outside 0..1 keep sampling the same flat colour.
        defaultTexture.setWrap(TextureWrap.Repeat, TextureWrap.Repeat);
        defaultTexture.setFilter(TextureFilter.MipMapLinearNearest, TextureFilter.Linear);

        // An empty path marks this SceneTexture as the in-memory default, not a file-backed one.
        defaultSceneTexture = new SceneTexture("");
        defaultSceneTexture.setTexture(defaultTexture);

        defaultTextureRegion = new TextureRegion(defaultTexture);

        // The pixmap is no longer needed once its pixels are uploaded into the texture.
        pixmap.dispose();

    }

    public SceneTexture getDefaultSceneTexture() {
        return defaultSceneTexture;
    }

    public void loadMaterialsfromEMF() {
        // Cleared first so a reload drops materials that no longer exist in the EMF group.
        materials.clear();
        @SuppressWarnings("unchecked") final EList<MaterialType> materials2 = ResourceManagers.getIntance()
                .getMaterialTypesGroup().getMaterialTypes();

        // A null list leaves the map empty; if two materials share a name, the later one replaces
        // the earlier.
        if (materials2 != null) {
            for (final MaterialType material : materials2) {
                PbrMaterial pbrMaterial = new PbrMaterial(material);
                pbrMaterial.load();
                this.materials.put(material.getName(), pbrMaterial);
            }

        }

    }


    public static AssetsTextures getInstance() {
        return instance;
    }

    public TextureAtlas getUiAtlas() {
        return uiAtlas;
    }

    public void setUiAtlas(TextureAtlas uiAtlas) {
        this.uiAtlas = uiAtlas;
    }

    public Skin getSkin() {
        // Loads the skin on demand when init has not run yet.
        if (skin == null) {
            loadSkin();
        }
        return skin;
    }

    @Override
    public void error(AssetDescriptor asset, Throwable throwable) {
    }

    public TextureRegion getTextureRegion(final String path) {
        TextureRegion region = null;
        try {
            // Reuses a registered texture; otherwise creates one and registers it, so later calls
            // with the same path hit the cache.
            SceneTexture sceneTexture = ModelProvider.getTexture(path);
            if (sceneTexture == null) {
                sceneTexture = new SceneTexture(path);
                ModelProvider.addTexture(path, sceneTexture);
            }
            region = sceneTexture.getTextureRegion();

            // If the region is null, this call throws, which sends control to the catch and the
            // default region.
            region.getTexture();

        } catch (final Exception e) {
            // Any failure, such as an unreadable file, yields the shared default region.
            region = getInstance().getDefaultTextureRegion();
        }
        return region;
    }

    /**
     * Looks the texture up in the textures folder when the path does not exist;
     * falls back to the default texture.
     */
    public Texture getTexture(final String path) {
        // Example: for "oak.jpg" that is neither registered nor present as given, the lookup tries
        // TEXTURES_FOLDER + "oak.jpg" and registers the texture under that longer key.
        SceneTexture sceneTexture = ModelProvider.getTexture(path);
        if (sceneTexture == null) {

            File file = new File(path);
            String path2 = path;
            if (!file.exists()) {
                path2 = WorkspaceConfiguration.TEXTURES_FOLDER + path;
                file = new File(path2);

                if (!file.exists()) {
                    // Neither location exists, so the default texture is returned and nothing is
                    // registered.
                    return defaultTexture;
                }

            }

            sceneTexture = new SceneTexture(path2);
            ModelProvider.addTexture(path2, sceneTexture);
        }
        return sceneTexture.getTexture();
    }

    /**
     * load a texture
     *
     * @param path   of the file
     * @param mipmap true = generate mip map
     * @return the texture
     * @throws FileNotFoundException
     */
    public Texture loadTextureFromFile(final String path, boolean mipmap) throws FileNotFoundException {

        File f = new File(path);

        // Missing files and directories return the default texture without queueing anything in
        // the asset manager.
        if (!f.exists() || f.isDirectory()) {
            System.err.println("can not load " + path);
            return defaultTexture;
        }

        assetManager.load(path, Texture.class);
        // finishLoading blocks until the queue is empty, so the get below finds the texture.
        assetManager.finishLoading();

        // libGDX stores asset names with forward slashes, so Windows-style paths are converted
        // before the lookup.
        final Texture texture = assetManager.get(path.replace("\\", "/"));
        texture.setWrap(TextureWrap.Repeat, TextureWrap.Repeat);
        texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);

        if (mipmap) {
            // glGenerateMipmap acts on the currently bound 2D texture, so the bind must come
            // first; the filters then switch to mipmapped sampling.
            texture.bind();
            Gdx.gl20.glGenerateMipmap(GL20.GL_TEXTURE_2D);
            texture.setFilter(TextureFilter.MipMapLinearNearest, TextureFilter.MipMapLinearNearest);
        }
        return texture;
    }

    /**
     * @return the labelsImages
     */
    public HashMap<String, Image> getLabelsImages() {
        return labelsImages;
    }

    /**
     * @return the cursors
     */
    public HashMap<String, Cursor> getCursors() {
        return cursors;
    }

    /**
     * @param key material name
     * @return a clone of the material, or null if none has that name
     */
    public PbrMaterial getMaterial(final String key) {

        // Unknown or null keys return null rather than a copy.
        if (materials.get(key) == null) {
            return null;
        }

        return materials.get(key).cpy();
    }

    public Texture getDefaultTexture() {
        return defaultTexture;
    }


    public ArrayList<PbrMaterial> getPbrMaterials() {
        return pbrMaterials;
    }

    public void setPbrMaterials(ArrayList<PbrMaterial> pbrMaterials) {
        this.pbrMaterials = pbrMaterials;
    }


    @Override
    public void dispose() {
        // Releases only what the asset manager loaded; icons, the default texture, the skin and
        // materials are outside it.
        assetManager.dispose();
    }

    /**
     * Prepare the materials that are not ready yet
     */
    public void prepareMaterials() {
        // Only materials not yet ready are prepared, so repeated calls skip finished ones.
        for (final PbrMaterial mat : materials.values()) {
            if (!mat.isReady()) {
                mat.prepare();
            }

        }
    }

    /**
     * @return the previewImages
     */
    public HashMap<String, Image> getPreviewImages() {
        return previewImages;
    }

    public void loadSkin() {
        // The skin file path is absolute; the InMemorySkinService getInstance result is discarded.
        skin = new Skin(Gdx.files.absolute(WorkspaceConfiguration.UI_SKIN));
        InMemorySkinService.getInstance();
    }



    /**
     * get the map of wall style names to normal map paths
     *
     * @return the wall styles map
     */
    public HashMap<String, String> getWallStyles() {
        // Loaded on first request and cached afterwards.
        if (wallStyles == null) {
            loadWallStyles();
        }
        return wallStyles;
    }

    private void loadWallStyles() {
        // Reuses the existing map so references already handed out see the reload.
        if (wallStyles == null) {
            wallStyles = new HashMap<String, String>();
        } else {
            wallStyles.clear();
        }
        File file = new File(WorkspaceConfiguration.WALL_STYLES);
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                // The whole file is read into one buffer sized by its length and decoded with the
                // platform default charset.
                byte[] data = new byte[(int) file.length()];
                fis.read(data);
                String jsonString = new String(data);
                // The top level must be an array of objects with "name" and "normalMap"; any other
                // shape throws and is caught below.
                final JSONArray array = (JSONArray) IOUtilities.getJsonParser().parse(jsonString);
                for (int i = 0; i < array.size(); i++) {
                    JSONObject jsonObject = (JSONObject) array.get(i);
                    String styleName = (String) jsonObject.get("name");
                    String styleNormalPath = (String) jsonObject.get("normalMap");
                    // A missing key stores a null; a repeated name keeps the last path.
                    wallStyles.put(styleName, styleNormalPath);
                }

            } catch (Exception e) {
                // Entries parsed before the failure stay in the map.
                System.err.println("could not load wall styles");
            }
        }
    }

    /**
     * @return the assetManager
     */
    public AssetManager getAssetManager() {
        // Created here with the same resolver and listener as init when init has not run.
        if (this.assetManager == null) {
            assetManager = new AssetManager(new AbsoluteFileHandleResolver());
            assetManager.setErrorListener(this);
        }
        return assetManager;
    }

    public TextureRegion getDefaultTextureRegion() {

        return defaultTextureRegion;
    }

    public Texture getIcon(String key) {
        return icons.get(key);
    }

    public Image getZaldaLixLogo() {

        // Loaded once from the icons folder on the default SWT Display and then cached.
        if (zaldaLixLogo == null) {
            Display.getCurrent();
            zaldaLixLogo = new Image(Display.getDefault(), WorkspaceConfiguration.ICONS + File.separator + "icon-zaldalix64.jpg");
        }

        return zaldaLixLogo;
    }

}
