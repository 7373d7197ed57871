/*
 * Describes one image file used as a texture in the 3D scene, mapped by JAXB to a "texture" XML
 * element. The path drives everything: a SHA-256 hex id derived from it names the cached preview
 * and label images, and equality and hashing use the path alone. GPU textures and SWT images are
 * created lazily on first request and kept in transient fields. Texture loading goes through
 * AssetsTextures and, if that throws, falls back to reading the pixel data and posting the GL
 * upload to the libGDX application thread.
 */
package dressing.ui.engine3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import dressing.config.WorkspaceConfiguration;
import dressing.io.IOUtilities;

import melrorio.assets.AssetsTextures;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

@XmlRootElement( name="texture" )
public class SceneTexture {

  /**
   * getDisplayName returns French labels for six categories. VIEW, METALS and KNOBS fall to the
   * default and show their constant name.
   */
  public enum CATEGORY {
    GENERIC, ELEMENT, MARBLE, WALL, FLOOR, VIEW,METALS,KNOBS,CEILING;
    public String getDisplayName() {
        switch (this) {
            case GENERIC:
                return "Generic";
            case ELEMENT:
                return "Elément";
            case MARBLE:
                return "Plan de Travail";
            case WALL:
                return "Mur";
            case FLOOR:
                return "Sol";
            case CEILING:
              return "Plafond";
            default:
                return this.name();
        }
    }
  }

  
  private String name ;
  private String path ;
  private String id;
  private CATEGORY category;

  private transient ImageData imageData;
  private transient TextureData textureData;  
  private transient Texture texture;
  private transient TextureRegion textureRegion;
  private transient Image labelImage;
  private transient Image preview;

  /**
   * This constructor leaves path and id null. The id is computed only by the other constructors or
   * by setPath.
   */
  public SceneTexture(){ }

  public SceneTexture( String path ){
    this.path = path ;
    generateID();
  }
  
  public SceneTexture(String name, String path) {
    this.name = name;
    this.path = path;
    generateID();
  }

  /**
   * The digest of the UTF-8 path is 32 bytes, formatted as 64 lowercase hex characters, so the
   * same path always yields the same id. A null path throws here.
   */
  public void generateID() {   
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] hash = md.digest(path.getBytes(StandardCharsets.UTF_8));
      this.id = HexFormat.of().formatHex(hash);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
  }

  public void loadTexture() {
    // The check guards the whole try block, so with no path nothing is loaded and texture stays
    // null.
    if(path != null && !path.isEmpty() )
    try {
      texture = AssetsTextures.getInstance().loadTextureFromFile(path,true);
      textureRegion= new TextureRegion(texture);      
    }catch(Exception e){
      e.printStackTrace();
      loadTextureData();

    }
  }

  /**
   * Reads the file's pixel data on the calling thread, then defers creating the GL texture to a
   * runnable on the libGDX application thread. Until that runnable runs, texture stays null and
   * isReady returns false.
   */
  public void loadTextureData(){

    
    FileHandle fh = new FileHandle(path);
    textureData  = TextureData.Factory.loadFromFile(fh, true);
    Gdx.app.postRunnable(new Runnable() {
      public void run() {
        prepareData();
      }
    });

  }

  public void prepareData(){
    try {
      texture = new Texture(textureData);
        texture.setWrap(Texture.TextureWrap.MirroredRepeat, Texture.TextureWrap.MirroredRepeat);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // The bind comes first because glGenerateMipmap acts on the currently bound 2D texture.
        // textureData is then dropped once uploaded.
        texture.bind();
        Gdx.gl20.glGenerateMipmap(GL20.GL_TEXTURE_2D);
      textureData = null;
      textureRegion = new TextureRegion(texture);
    } catch(Exception e){
      e.printStackTrace();
    }
  }

  public String getPath() {
    return path;
  }

  public String getName() {
    // A missing name is filled from the file name and kept, so "/tex/oak.jpg" gives "oak.jpg".
    // Without a path the result is null, even if a name was set.
    if(path != null && !path.isEmpty()){
      if(name==null || name.isEmpty())
        name = new File(path).getName();
      return name ;
    }
    return null;
  }
  
  public void setName(String name) {
    this.name=name;
  }

  /**
   * Both cache paths are keyed by id, so instances with the same path share cached images.
   */
  public String getMinifiedPath() {
    return  WorkspaceConfiguration.minifiedPictureFolders+File.separator+id ;
  }

  public String getLabelPath() {
    return  WorkspaceConfiguration.MINIFIED_LABEL_PICTURE_FOLDERS+File.separator+id ;
  }

  

  public void setPath(String path) {
    this.path=path;
    generateID();
  }


  public Texture getTexture() {
    if(texture == null) {
      // A missing file returns the default texture without setting the field, so the file is
      // checked again on each later call.
      if(!(new File(path)).exists()) {
        return AssetsTextures.getInstance().getDefaultTexture();
      }
      loadTexture();
    } 
    return texture!=null ? texture : AssetsTextures.getInstance().getDefaultTexture() ;
  }
  
  public boolean isReady() {
    if(texture != null)
      return true ; 
    return false;
  }

  public Image getLabelImage() {
    // The image is recreated when absent or disposed. Labels are built at 128x32 and previews at
    // 256x256, each with its own cache path.
    if(labelImage == null || labelImage.isDisposed()) {
      labelImage = IOUtilities.loadOrCreateImage(getPath(), getLabelPath(), 128,32);
    }
    return labelImage;
  }

  public void setLabelImage(Image labelImage) {
    this.labelImage = labelImage;
  }
  
  public Image getPreview() {
    if(preview == null || preview.isDisposed()) {
      preview = IOUtilities.loadOrCreateImage(getPath(), getMinifiedPath(), 256,256);
    }
    return preview;
  }

  public void setPreview(Image preview) {
    this.preview = preview;
  }

  public void setTexture(Texture texture ) {
    this.texture = texture ;
    textureRegion= new TextureRegion(texture);
  }

  public ImageData getImageData() {
    return imageData;
  }

  public void setImageData(ImageData imageData) {
    this.imageData = imageData;
  }

  public TextureData getTextureData() {
    return textureData;
  }

  public void setTextureData(TextureData textureData) {
    this.textureData = textureData;
  }
  
  public TextureRegion getTextureRegion() {
    // No default is substituted here, so this returns null while the load is pending or after it
    // failed.
    if(texture == null){
      loadTexture();
    }
    return textureRegion;
  }

  public void setTextureRegion(TextureRegion textureRegion ) {
    this.textureRegion = textureRegion;
  }
  
  public CATEGORY getCategory() {
    return category;
  }

  public void setCategory(CATEGORY category) {
    this.category = category;
  }

	@Override
	public SceneTexture clone() {
		return new SceneTexture(path);
	}

  /**
   * Hash and equality both use only the path, so textures that differ in name or category but
   * share a path are equal.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((path == null) ? 0 : path.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    SceneTexture other = (SceneTexture) obj;
    if (path == null) {
      if (other.path != null)
        return false;
    } else if (!path.equals(other.path))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "SceneTexture ="+path ;
  }
  
}
