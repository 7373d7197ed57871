/*
 * Holds one facade handle's settings: library model id, name, price, preview path, PBR material,
 * size, relative place and rotation. It builds its render model and preview image lazily from
 * them. KitchenElement keeps one handle per facade, each made with cpy from a default handle.
 * DefaultHandlePositioner reads dimension, relativePosition and rotation to place the handle.
 */
package melrorio.object3d;

import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;

import melrorio.shaders.PbrMaterial;

import java.io.File;
import java.util.UUID;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/** a facade handle: its library model, material, size, price and place on the facade */
public class DoorHandle {

	protected UUID modelId;
	protected String name;
	protected float price;
	protected String previewPath;
	protected PbrMaterial material;
	/**
	 * Size in metres: 0.16 along x, 0.02 along y and 0.03 deep.
	 */
	protected Vector3 dimension = new Vector3(0.16f, 0.02f, 0.03f);
	/** horizontal and vertical place on the facade: -1, 0 or 1 (left/bottom, center, right/top) */
	protected int[] relativePosition = { 1, 1 };
	/**
	 * Degrees about Z. Any non-zero value makes the positioner treat the handle as vertical.
	 */
	protected int rotation;
	/**
	 * Marked transient, so serialization skips it. It stays null until getModel builds a box or
	 * setModel supplies a model.
	 */
	protected transient Model model;
	protected transient Image previewImg;

	public DoorHandle() {
	}

	public DoorHandle(UUID modelId, String name) {
		this.modelId = modelId;
		this.name = name;
	}

	/** the library model, or a bar of the handle's size when the library has none */
	public Model getModel() {
		// The box is built once from the current dimension and then reused, so a later
		// setDimension does not resize it.
		if (model == null)
			model = createBox(dimension);
		return model;
	}

	/**
	 * A box centered on the origin, with positions, normals, texture coordinates and an empty
	 * material.
	 */
	static Model createBox(Vector3 size) {
		ModelBuilder builder = new ModelBuilder();
		return builder.createBox(size.x, size.y, size.z, new Material(),
				VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates);
	}

	public void setModel(Model model) {
		this.model = model;
	}

	public UUID getModelId() {
		return modelId;
	}

	public void setModelId(UUID modelId) {
		this.modelId = modelId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public String getPreviewPath() {
		return previewPath;
	}

	public void setPreviewPath(String previewPath) {
		this.previewPath = previewPath;
	}

	public Image getPreviewImg() {
		// The image is loaded only when the file exists. Otherwise it stays null and the load is
		// tried again on the next call.
		if (previewImg == null && previewPath != null && new File(previewPath).exists())
			previewImg = new Image(Display.getDefault(), previewPath);
		return previewImg;
	}

	public void setPreviewImg(Image previewImg) {
		this.previewImg = previewImg;
	}

	public PbrMaterial getMaterial() {
		return material;
	}

	public void setMaterial(PbrMaterial material) {
		this.material = material;
	}

	public Vector3 getDimension() {
		return dimension;
	}

	public void setDimension(Vector3 dimension) {
		// Copies the components into this handle's own vector, so the caller's vector is never
		// shared.
		setDimension(dimension.x, dimension.y, dimension.z);
	}

	public void setDimension(float x, float y, float z) {
		// The vector is recreated when it is null, which copyTo can leave.
		if (dimension == null)
			dimension = new Vector3();
		dimension.set(x, y, z);
	}

	public int[] getRelativePosition() {
		return relativePosition;
	}

	public void setRelativePosition(int horizontal, int vertical) {
		// A fresh array, so copies made earlier by cpy keep their own positions.
		relativePosition = new int[] { horizontal, vertical };
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	/**
	 * The dimension and position array are copied, while the material and model are shared. The
	 * preview image is left out and reloads from previewPath.
	 */
	protected void copyTo(DoorHandle copy) {
		copy.modelId = modelId;
		copy.name = name;
		copy.price = price;
		copy.previewPath = previewPath;
		copy.material = material;
		copy.dimension = dimension == null ? null : dimension.cpy();
		copy.relativePosition = relativePosition.clone();
		copy.rotation = rotation;
		copy.model = model;
	}

	public DoorHandle cpy() {
		// Profile subclasses override cpy to create their own type and reuse copyTo.
		DoorHandle copy = new DoorHandle();
		copyTo(copy);
		return copy;
	}

	@Override
	public String toString() {
		return name;
	}
}
