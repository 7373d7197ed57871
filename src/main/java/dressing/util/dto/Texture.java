/*
 * Holds one texture record in public fields, which reflective JSON reading fills by field name;
 * the getters only return those fields. The nested Image holds the picture's addresses. Any field
 * the JSON lacks keeps its Java default.
 */
package dressing.util.dto;

/** a texture (decor) of the CAD store */
public class Texture {
	public long id;
	public String name;
	public String code;
	public String description;
	public String source;
	public String type;
	public String sourceUrl;
	public Image image;

	public static class Image {
		public String rowUrl;
		public String localPath;

		public String getRowUrl() {
			return rowUrl;
		}

		public String getLocalPath() {
			return localPath;
		}
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public String getSource() {
		return source;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public Image getImage() {
		return image;
	}
}
