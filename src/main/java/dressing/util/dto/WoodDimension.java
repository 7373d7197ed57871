package dressing.util.dto;

/** a panel size of the CAD store */
public class WoodDimension {
	public long id;
	public String dimension;
	public double width;
	public double height;

	public long getId() {
		return id;
	}

	public String getDimension() {
		return dimension;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}
}
