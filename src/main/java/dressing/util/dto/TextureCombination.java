package dressing.util.dto;

/** a panel of the CAD store: a texture on a support, of a thickness and a size */
public class TextureCombination {
	public long id;
	public String label;
	public Texture texture;
	public Support support;
	public Thickness thickness;
	public WoodDimension woodDimension;

	public static class Support {
		public long id;
		public String name;

		public long getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	public static class Thickness {
		public long id;
		public double value;

		public double getValue() {
			return value;
		}
	}

	public long getId() {
		return id;
	}

	public Texture getTexture() {
		return texture;
	}

	public Support getSupport() {
		return support;
	}

	public Thickness getThickness() {
		return thickness;
	}

	public WoodDimension getWoodDimension() {
		return woodDimension;
	}
}
