/*
 * Array answer: the ArrayList superclass argument tells JSON reading to build TextureComboView
 * elements.
 */
package dressing.util.dto;

import java.util.ArrayList;

/** the answer of {base}/texture-combinations/summary */
public class TextureComboViewResponse extends ArrayList<TextureComboView> {
	private static final long serialVersionUID = 1L;
}
