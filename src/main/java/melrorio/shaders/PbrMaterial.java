/*
 * PbrMaterial holds physically based shading values (albedo and emissive colours, metalness,
 * roughness, ambient occlusion, opacity, clear coat) plus file paths for the texture maps, and
 * turns part of them into libgdx attributes on itself. Values arrive from a MaterialType, from
 * image files, or through the setters. load and cacheMaps first drop paths to missing files. They
 * then copy maps from outside the workspace materials folder into it, write the new paths back to
 * the MaterialType and save the library. prepare loads the albedo texture and calls toGdxMaterial,
 * and the ready flag, cleared by several setters, decides whether prepare rebuilds the attributes.
 */
package melrorio.shaders;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.math.Vector3;

import dressing.config.WorkspaceConfiguration;
import dressing.config.persistence.ResourceManagers;
import dressing.io.IOUtilities;
import dressing.model.persistence.dpos.PbrMaterialDPO;
import dressing.model.persistence.mappers.Persistable;
import dressing.ui.engine3d.SceneTexture;

import melrorio.assets.AssetsTextures;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import param.MaterialType;

/**
 * <strong>PbrMaterial</strong>
 * 
 * Extends the libgdx Material class and defines PBR related attributes
 * 
 *
 */
@XmlRootElement(name = "material")
@Persistable(persistableForm = PbrMaterialDPO.class)
public class PbrMaterial extends Material{

	/**
	 * Map indices used by getMapPath, setMapPath and cacheMap; OPACITY_MAP has no case in those
	 * switches, so getMapPath returns an empty string for it and setMapPath ignores it.
	 */
	public static final int BASECOLOR_MAP = 0;
	public static final int NORMAL_MAP = 1;
	public static final int METALNESS_MAP = 2;
	public static final int ROUGHNESS_MAP = 3;
	public static final int AMBIANT_OCCLUSION_MAP = 4;
	public static final int OPACITY_MAP = 5;
	
	/**
	 * Texture wrap choices, kept as an S and T pair in wrapMode.
	 */
	public static enum WRAP_MODE {REPEAT, MIRRORED_REPEAT};

	private String name = "";

	/**
	 * Not persisted; when present, cacheMap writes copied map paths back into it and load triggers
	 * cacheMaps.
	 */
	private transient MaterialType materialType;
	
	/**
	 * Defaults to white and becomes the diffuse colour, with alpha fixed at 1, in toGdxMaterial.
	 */
	private Vector3   albedo = new Vector3(1,1,1);
	private Vector3   emissive = new Vector3(0,0,0);
	private float    metalness;
	private float    roughness;
	private float    ambiantOcclusion;
	/**
	 * Fed into the BlendingAttribute; the default of 1 means fully opaque.
	 */
	private float    opacity  = 1;
	private float clearCoat = 0f;
	private float coatRoughness = 0f;

	/**
	 * The paths are the persisted form of the maps; the transient textures below are loaded from
	 * them at run time.
	 */
	private String  albedoMapPath;
	private String  normalMapPath;
	private String  metalnessMapPath;
	private String  roughnessMapPath;
	private String  aoMapPath;
	private String  heightMapPath;
	private String  opacityMapPath;
	
	/**
	 * Of these textures, only albedoMap is assigned by the methods of this class.
	 */
	private transient Texture albedoMap;
	private transient Texture normalMap;
	private transient Texture metalnessMap;
	private transient Texture roughnessMap;
	private transient Texture aoMap;
	
	// Texture params
	private float scaleX = 1;
	private float scaleY = 1;
	private SceneTexture.CATEGORY category; 
	/**
	 * Index 0 holds the S wrap and index 1 the T wrap; setWrapMode(s, t) writes into this array
	 * rather than replacing it.
	 */
	private WRAP_MODE[] wrapMode = new WRAP_MODE[]{ WRAP_MODE.MIRRORED_REPEAT, WRAP_MODE.MIRRORED_REPEAT };

	/**
	 * Set true by prepare once toGdxMaterial succeeds; setters that change colour, scalar values
	 * or map paths reset it so the next prepare rebuilds the attributes.
	 */
	private boolean ready = false;

	/**
	 * Raised by cacheMap when a copied path is written back to materialType; cacheMaps then saves
	 * the library resource.
	 */
	transient boolean saveLibrary = false;
 
	public PbrMaterial(String name ) {
		this.name = name;
	}
	
	public PbrMaterial(MaterialType materialType ) {
		this.materialType = materialType;
		setFromMaterialType( materialType );
	}	
	

	/**
	 * Not implemented: always throws.
	 * @param mat
	 */
	public void set(PbrMaterial mat) {
		throw new RuntimeException("Not implemnted yet!");
	}
	
	/**
	 * Set values from a MaterialType
	 * @param materialType
	 */
	public void setFromMaterialType( MaterialType materialType ) {
		this.materialType = materialType;

		// getName is called outside the try, so a null materialType throws a NullPointerException
		// here instead of being caught below.
		this.name = materialType.getName();
		// Any exception from the getters is only printed; fields assigned before the failure keep
		// their new values and the rest keep their old ones.
		try {
			// Without an albedo on the type, the current albedo (white by default) is kept.
			if(  materialType.getAlbedo() != null )
				this.albedo =  new Vector3( materialType.getAlbedo().getR() , 
											materialType.getAlbedo().getG(), 
											materialType.getAlbedo().getB() );
			this.metalness = materialType.getMetalness(); 
			this.roughness =  materialType.getRoughness(); 
			this.ambiantOcclusion =  materialType.getAmbiantOcclusion(); 
			this.clearCoat = materialType.getClearCoat(); 
			this.coatRoughness = materialType.getCoatRoughness(); 
			this.opacity    =  materialType.getOpacity();   

			// Paths are taken as given; validate later clears the ones whose files do not exist.
			this.albedoMapPath    = materialType.getAlbedoMapPath();
			this.normalMapPath    = materialType.getNormalMapPath();
			this.metalnessMapPath = materialType.getMetalnessMapPath();
			this.roughnessMapPath = materialType.getRoughnessMapPath();
			this.aoMapPath        = materialType.getAoMapPath();
			
			if(  materialType.getEmissive() != null )
				this.emissive =  new Vector3( materialType.getEmissive().getR() , 
											materialType.getEmissive().getG(), 
											materialType.getEmissive().getB() );
		}catch( Exception e ){
			System.err.println("failed to load Obr material from materialtype");
		}
	}
	
	
	public PbrMaterial() {
		
	}

	public PbrMaterial(final Attribute... attributes) {
		super(attributes);
	}


	/**
	 * Only absolute paths are stored; a null file leaves its path null, and no texture is read
	 * until load or prepare.
	 */
	public PbrMaterial(final String name, File albedoFile, File normalFile, File roughnessFile, File metalnessFile, File ambiantOcclusionFile) {
		super();
		this.name = name;
		
		if (albedoFile != null)	this.albedoMapPath = albedoFile.getAbsolutePath();
		if (normalFile != null)	this.normalMapPath = normalFile.getAbsolutePath();
		if (roughnessFile != null)	this.roughnessMapPath = roughnessFile.getAbsolutePath();
		if (metalnessFile != null)	this.metalnessMapPath = metalnessFile.getAbsolutePath();
		if (ambiantOcclusionFile != null)	this.aoMapPath = ambiantOcclusionFile.getAbsolutePath();
		
	}

	
	/**
	 * Order matters: paths are validated, maps are copied into the library only when a
	 * MaterialType is attached, and the albedo texture is loaded from the resulting path only if
	 * none is loaded yet. Texture failures are printed, not thrown.
	 */
	public void load() {
		validate();

		if( materialType != null ) 
			cacheMaps();
		
		try {
			if (albedoMapPath != null && albedoMap == null) 
				albedoMap = AssetsTextures.getInstance().getTexture(albedoMapPath);
		} catch (Exception e) {
			e.printStackTrace();
		}


		
	}

	/**
	 * Clears each map path whose file is missing so later steps never try to copy or load it.
	 */
	private void validate() {
		// Maps validity check

		if( albedoMapPath != null 
			&& !albedoMapPath.contentEquals("" )
			&& !new File(albedoMapPath).exists() ) 
			albedoMapPath = null;
		
		if( normalMapPath != null &&  !new File(normalMapPath).exists()) 
			normalMapPath = null;
		if( roughnessMapPath != null && !new File(roughnessMapPath).exists()) 
			roughnessMapPath = null;
		if( metalnessMapPath != null && !new File(metalnessMapPath).exists()) 
			metalnessMapPath = null;
		if( aoMapPath != null && !new File(aoMapPath).exists()) 
			aoMapPath = null;
		
	}	

	/**
	 * Load the albedo texture and fill the gdx material
	 */
	public void prepare() {
		// Is alreday ok
		if(ready)
			return;


		// Unlike load, this reloads the albedo texture even if one is already set. On any failure
		// ready stays false, so the next call retries.
		try{
			if (albedoMapPath != null )  
				albedoMap  = AssetsTextures.getInstance().getTexture( albedoMapPath );
	
			// Create and fill gdx material
			toGdxMaterial();
			ready = true;
		}catch(Exception e) {
			e.printStackTrace();
			ready = false;
		}
	}


	
	/**
	 * Convert PbrMaterial to gdx Material
	 * (requires resources loaded)
	 */
	public void toGdxMaterial() {
		// Material.set replaces an attribute of the same type, so repeated calls update the
		// blending, colour and texture instead of adding duplicates.
		BlendingAttribute ba =new BlendingAttribute(opacity);
		set(ba);
		// Alpha is fixed at 1 here; transparency comes only from the blending attribute.
		if( albedo != null ) set(ColorAttribute.createDiffuse( new Color( albedo.x, albedo.y, albedo.z, 1) ));
		// When albedoMap is null no texture attribute is set, and one set by an earlier call is
		// left in place.
		if( albedoMap != null ) set(TextureAttribute.createDiffuse( albedoMap )); 
	}
	
	/**
	 * Revalidates first, so only existing files are copied, then saves the library once if any
	 * copied path was written back.
	 */
	public void cacheMaps() {
		validate();
		if (albedoMapPath != null)  cacheMap(BASECOLOR_MAP);
		if (normalMapPath != null)  cacheMap(NORMAL_MAP);
		if (metalnessMapPath != null)  cacheMap(METALNESS_MAP);
		if (roughnessMapPath != null)  cacheMap(ROUGHNESS_MAP);
		if (aoMapPath != null)  cacheMap(AMBIANT_OCCLUSION_MAP);

		if( saveLibrary ) {
			ResourceManagers
			.getIntance().
			saveLibraryResource();
		}
		
	}

	/**
	 * Copy resource to the material library and point the map path to the copy.
	 * @param type
	 */
	public void cacheMap( int type ) {
		// The source path comes from the map index, so the same method serves every map type.
		Path path = Paths.get( getMapPath( type ) );
		// Path.startsWith compares whole name elements; a map already inside the materials folder
		// is left as it is.
		if( !path.startsWith( WorkspaceConfiguration.MATERIALS_FOLDER) ){
				// For a material named Oak with the map /tmp/wood.png, the destination is
				// MATERIALS_FOLDER/Oak/wood.png.
				String destination = WorkspaceConfiguration.MATERIALS_FOLDER + 
						File.separator +  
						name + 
						File.separator + 
						path.getFileName(); 
		        cacheMap(  getMapPath( type ), 
		        		destination); 
		        // If the copy left no file at the destination, the original path is kept and
		        // nothing is written back.
		        if( !new File( destination ).exists() ) return;
		        
	        	setMapPath( type,  destination );
	        	
	        	// Only an attached MaterialType gets the new path, and only then is saveLibrary
	        	// raised.
	        	if( materialType != null ) {
		        	switch (type) {
					case BASECOLOR_MAP:
						materialType.setAlbedoMapPath( albedoMapPath );
						break;
					case NORMAL_MAP:
						materialType.setNormalMapPath( normalMapPath );
						break;
					case METALNESS_MAP:
						materialType.setMetalnessMapPath( metalnessMapPath );
						break;
					case ROUGHNESS_MAP:
						materialType.setRoughnessMapPath( roughnessMapPath );
						break;
					case AMBIANT_OCCLUSION_MAP:
						materialType.setAoMapPath( aoMapPath );
						break;
					}
		        	saveLibrary = true;
	        	} 

		} 	
	}
	
	/**
	 * Copy File resources from source to location 
	 * @param source
	 * @param location
	 */
	public void cacheMap( String  source, String location ) {
			// Copy errors are printed and swallowed; callers detect failure by checking whether
			// the destination exists.
			final File sourceFile = new File(source);
			final File destFile = new File(location);
	        try {
				IOUtilities.copyFileUsingChannel( sourceFile, destFile );
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	
	/**
	 * Unknown indices return an empty string rather than null.
	 */
	public String getMapPath( int map ) {
		switch (map) {
		case BASECOLOR_MAP:
			return albedoMapPath;
		case NORMAL_MAP:
			return normalMapPath;
		case METALNESS_MAP:
			return metalnessMapPath;
		case ROUGHNESS_MAP:
			return roughnessMapPath;
		case AMBIANT_OCCLUSION_MAP:
			return aoMapPath;
		default:
			return "";
		}
	}
	
	/**
	 * Indices without a case, such as OPACITY_MAP, are silently ignored.
	 */
	public void setMapPath( int map, String path) {
		switch (map) {
		case BASECOLOR_MAP:
			this.albedoMapPath = path;
			break;
		case NORMAL_MAP:
			this.normalMapPath = path;
			break;
		case METALNESS_MAP:
			this.metalnessMapPath = path;
			break;
		case ROUGHNESS_MAP:
			this.roughnessMapPath = path;
			break;
		case AMBIANT_OCCLUSION_MAP:
			this.aoMapPath = path;
			break;
		}
			
	}

	/**
	 * Get last segment of path without file extension .
	 * @param filePath
	 * @return null if the path is null or empty
	 */
	public static String extractFileNameFromPath( String filePath ) {
		// Drops the last four characters, assuming a three-letter extension: "/a/oak.png" gives
		// "oak.png", length 7, end index 3, so "oak". A name shorter than four characters makes
		// the end index negative and subSequence throws.
		if( filePath != null && filePath != ""){
			File file = new File(filePath);
			String fileNameWithExtension = file.getName();
			int length = fileNameWithExtension.length() - 4;
			return (String) fileNameWithExtension.subSequence(0, length);
		}else return null;
	}
	
	/**
	 * Copies the persisted values only; textures, materialType, ready and the libgdx attributes
	 * are not copied, so the clone must be prepared again. Albedo is copied into a new vector,
	 * while emissive is passed to setEmissive, which stores the given reference.
	 */
	public PbrMaterial cpy() {
		PbrMaterial clone = new PbrMaterial();
		
		if( name != null ) clone.name         = new String( name );
		if( category != null ) clone.setCategory( category );
		if( albedo != null )  clone.albedo       = new Vector3( albedo );
		if( emissive != null )  clone.setEmissive(emissive);
		clone.metalness       = metalness;
		clone.roughness       = roughness;
		clone.ambiantOcclusion  = ambiantOcclusion;
	    clone.opacity           = opacity;
	    clone.clearCoat         = clearCoat;
	    clone.coatRoughness     = coatRoughness;
	    if( opacityMapPath != null )        clone.opacityMapPath       = new String( opacityMapPath );
	    if( albedoMapPath != null ) 	    clone.albedoMapPath        = new String( albedoMapPath );
	    if( normalMapPath != null ) 	    clone.normalMapPath        = new String( normalMapPath );
	    if(	heightMapPath != null )         clone.heightMapPath        = new String( heightMapPath );
	    if( metalnessMapPath != null )      clone.metalnessMapPath     = new String( metalnessMapPath);
	    if( roughnessMapPath != null )      clone.roughnessMapPath     = new String( roughnessMapPath);
	    if( aoMapPath != null )	    		clone.aoMapPath  = new String( aoMapPath);

	    // setWrapMode writes into the clone's own default array, so the two materials do not share
	    // the wrap array.
	    if( wrapMode != null ) clone.setWrapMode( wrapMode[ 0 ], wrapMode[ 1 ] );
	    clone.setScaleX( scaleX );
	    clone.setScaleY( scaleY );
		
	    return clone;
	}
	
    public String getName() {
    	// Never returns null; a null name reads as an empty string.
    	return name != null? name : "";
    }

    public void setName(String name) {
        this.name = name;
    }

    public Vector3 getAlbedo() {
        return albedo;
    }

    public void setAlbedo(Vector3 albedo) {
        this.albedo = albedo;
        ready = false;
    }

    public Vector3 getEmissive() {
        return emissive;
    }

    public void setEmissive(Vector3 emissive) {
        this.emissive = emissive;
    }

    public float getMetalness() {
        return metalness;
    }

    public void setMetalness(float metalness) {
        this.metalness = metalness;
        ready = false;
    }

    public float getRoughness() {
        return roughness;
    }

    public void setRoughness(float roughness) {
        this.roughness = roughness;
        ready = false;
    }

    public float getAmbiantOcclusion() {
        return ambiantOcclusion;
    }

    public void setAmbiantOcclusion(float ambiantOcclusion) {
        this.ambiantOcclusion = ambiantOcclusion;
        ready = false;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
        ready = false;
    }

	public float getClearCoat() {
		return clearCoat;
	}

	public void setClearCoat(float clearCoat) {
		this.clearCoat = clearCoat;
	}

	public float getCoatRoughness() {
		return coatRoughness;
	}

	public void setCoatRoughness(float coatRoughness) {
		this.coatRoughness = coatRoughness;
	}

	public String getAlbedoMapPath() {
		return albedoMapPath;
	}

	public void setAlbedoMapPath(String albedoMapPath) {
		this.albedoMapPath = albedoMapPath;
		ready = false;
	}

	public String getNormalMapPath() {
		return normalMapPath;
	}

	public void setNormalMapPath(String normalMapPath) {
		this.normalMapPath = normalMapPath;
		ready = false;
	}

	public String getMetalnessMapPath() {
		return metalnessMapPath;
	}

	public void setMetalnessMapPath(String metalnessMapPath) {
		this.metalnessMapPath = metalnessMapPath;
		ready = false;
	}

	public String getRoughnessMapPath() {
		return roughnessMapPath;
	}

	public void setRoughnessMapPath(String roughnessMapPath) {
		this.roughnessMapPath = roughnessMapPath;
		ready = false;
	}

	public String getAoMapPath() {
		return aoMapPath;
	}

	public void setAoMapPath(String aoMapPath) {
		this.aoMapPath = aoMapPath;
		ready = false;
	}

	public String getOpacityMapPath() {
		return opacityMapPath;
	}

	public void setOpacityMapPath(String opacityMapPath) {
		this.opacityMapPath = opacityMapPath;
		ready = false;
	}

	/**
	 * Loads lazily through prepare, which also builds the libgdx attributes as a side effect.
	 */
	public Texture getAlbedoMap() {
		if( albedoMap == null && albedoMapPath != null ) {
			prepare();
		}
		return albedoMap;
	}

	public void setAlbedoMap(Texture albedoMap) {
		this.albedoMap = albedoMap;
	}

	public boolean isReady() {
		return ready;
	}

	public String getHeightMapPath() {
		return heightMapPath;
	}

	public void setHeightMapPath(String heightMapPath) {
		this.heightMapPath = heightMapPath;
	}
	
	@Override
	public String toString() {
		return name;
	}
 
	/**
	 * Mixes in super.hashCode and the ready flag, so the value also depends on the inherited
	 * attributes and on whether prepare has run.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hash(albedo, albedoMapPath, 
				ambiantOcclusion, aoMapPath, metalness, metalnessMapPath, name,
				normalMapPath, opacity, opacityMapPath, 
				ready, roughness, roughnessMapPath);
		return result;
	}

	/**
	 * An overload, not an override of equals(Object), so it is chosen only when the argument's
	 * static type is PbrMaterial. It compares the colours, scalar values and map paths, but not
	 * name, clear coat, scale, wrap or category.
	 */
	public boolean equals( PbrMaterial o2 ) {
		 
		if (o2 != null && Objects.equals(this.albedo, o2.albedo)
				&& Objects.equals(this.emissive, o2.emissive)
				&& Objects.equals(this.albedoMapPath, o2.albedoMapPath)
				&& Float.floatToIntBits(this.ambiantOcclusion) == Float.floatToIntBits(o2.ambiantOcclusion)
				&& Objects.equals(this.aoMapPath, o2.aoMapPath)
				&& Float.floatToIntBits(this.metalness) == Float.floatToIntBits(o2.metalness)
				&& Objects.equals(this.metalnessMapPath, o2.metalnessMapPath)
				&& Objects.equals(this.normalMapPath, o2.normalMapPath)
				&& Float.floatToIntBits(this.opacity) == Float.floatToIntBits(o2.opacity)
				&& Objects.equals(this.opacityMapPath, o2.opacityMapPath)
				&& Float.floatToIntBits(this.roughness) == Float.floatToIntBits(o2.roughness)
				&& Objects.equals(this.roughnessMapPath, o2.roughnessMapPath)
				&& Objects.equals(this.heightMapPath, o2.heightMapPath )	
				)
			return true;
		else
			return false;
	}

	public WRAP_MODE[] getWrapMode() {
		return wrapMode;
	}

	/**
	 * Writes into the current array, so an array handed earlier to setWrapMode(WRAP_MODE[]) is
	 * changed as well.
	 */
	public void setWrapMode(WRAP_MODE wrapS, WRAP_MODE wrapT) {
		wrapMode[ 0 ] = wrapS;
		wrapMode[ 1 ] = wrapT;
	}

	public void setWrapMode(WRAP_MODE[] wrapMode) {
		this.wrapMode = wrapMode;
	}

	public float getScaleX() {
		return scaleX;
	}

	/**
	 * Scale is stored and copied by cpy, but toGdxMaterial does not apply it.
	 */
	public void setScaleX(float scaleX) {
		this.scaleX = scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public void setScaleY(float scaleY) {
		this.scaleY = scaleY;
	}
	/**
	 * Copied by cpy along with the other texture settings.
	 */
	public SceneTexture.CATEGORY getCategory() {
		return category;
	}
	public void setCategory(SceneTexture.CATEGORY category) {
		this.category = category;
	}

}
