package dressing.util.dto;

/**
 * A group of texture combinations of the CAD store (same texture type, source and support), as the summary lists it.
 */
public class TextureComboView {
	public String comboType;
	public String comboSource;
	public String comboSupport;
	public Long comboSupportId;
	public Long comboCount;

	public Long getComboCount() {
		return comboCount;
	}
}
