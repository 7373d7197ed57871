package dressing.reporting.data.handle;

/**
 * Une valeur nommée d'un document (un total), avec son libellé et son style d'affichage.
 */
public class Attribute {
	private final String key;
	private String value;
	private String label = "";
	private String style = "";

	public Attribute(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}
}
