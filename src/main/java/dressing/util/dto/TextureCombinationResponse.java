/*
 * Array answer: the ArrayList superclass argument tells JSON reading to build TextureCombination
 * elements.
 */
package dressing.util.dto;

import java.util.ArrayList;

/** the answer of {base}/texture-combinations/filter */
public class TextureCombinationResponse extends ArrayList<TextureCombination> {
	private static final long serialVersionUID = 1L;
}
