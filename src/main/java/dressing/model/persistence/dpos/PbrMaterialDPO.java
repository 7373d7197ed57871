/*
 * Copies a PBR material's name, colours, scalar factors, texture map paths, texture scale and
 * category into plain fields, and get builds a new PbrMaterial from them; colours are stored as
 * three-float arrays.
 */
package dressing.model.persistence.dpos;

import com.badlogic.gdx.math.Vector3;

import dressing.ui.engine3d.SceneTexture;

import melrorio.shaders.PbrMaterial;

public class PbrMaterialDPO implements DPO<PbrMaterial> {

	private String name;
	private float[] albedo;
	private float[] emissive;
	private float metalness;
	private float roughness;
	private float ambiantOcclusion;
	/**
	 * Opacity and both scales start at 1, so a form that is created but never filled rebuilds an
	 * opaque, unscaled material.
	 */
	private float opacity = 1;
	private String albedoMapPath;
	private String normalMapPath;
	private String metalnessMapPath;
	private String roughnessMapPath;
	private String aoMapPath;
	private float scaleX = 1;
	private float scaleY = 1;
	private SceneTexture.CATEGORY category;

	@Override
	public PbrMaterialDPO from(PbrMaterial entity) {
		name = entity.getName();
		albedo = array(entity.getAlbedo());
		emissive = array(entity.getEmissive());
		metalness = entity.getMetalness();
		roughness = entity.getRoughness();
		ambiantOcclusion = entity.getAmbiantOcclusion();
		opacity = entity.getOpacity();
		albedoMapPath = entity.getAlbedoMapPath();
		normalMapPath = entity.getNormalMapPath();
		metalnessMapPath = entity.getMetalnessMapPath();
		roughnessMapPath = entity.getRoughnessMapPath();
		aoMapPath = entity.getAoMapPath();
		scaleX = entity.getScaleX();
		scaleY = entity.getScaleY();
		category = entity.getCategory();
		return this;
	}

	@Override
	public PbrMaterial get() {
		PbrMaterial material = new PbrMaterial(name);
		// A null colour array skips the setter, so the new material keeps whatever albedo or
		// emissive its constructor gave it.
		if (albedo != null)
			material.setAlbedo(new Vector3(albedo[0], albedo[1], albedo[2]));
		if (emissive != null)
			material.setEmissive(new Vector3(emissive[0], emissive[1], emissive[2]));
		material.setMetalness(metalness);
		material.setRoughness(roughness);
		material.setAmbiantOcclusion(ambiantOcclusion);
		material.setOpacity(opacity);
		// Map paths are set even when null, unlike the colours.
		material.setAlbedoMapPath(albedoMapPath);
		material.setNormalMapPath(normalMapPath);
		material.setMetalnessMapPath(metalnessMapPath);
		material.setRoughnessMapPath(roughnessMapPath);
		material.setAoMapPath(aoMapPath);
		material.setScaleX(scaleX);
		material.setScaleY(scaleY);
		material.setCategory(category);
		return material;
	}

	/**
	 * A null vector gives a null array, which get then skips; for example, (0.5, 0.2, 1) becomes
	 * [0.5, 0.2, 1].
	 */
	static float[] array(Vector3 v) {
		return v == null ? null : new float[] { v.x, v.y, v.z };
	}
}
