/*
 * Holds one article: the DES_ART and REF_ART strings, a QT_ART count and its PieceTree pieces. The
 * piece list is final and getV_piece returns it directly, so callers add pieces through that list;
 * there is no setter to replace it.
 */
package modeljtree;

import java.util.ArrayList;
import java.util.List;

public class ArticleTree {
	private String DES_ART;
	private String REF_ART;
	private int QT_ART;
	private final List<PieceTree> v_piece = new ArrayList<>();

	public String getDES_ART() {
		return DES_ART;
	}

	public void setDES_ART(String dES_ART) {
		DES_ART = dES_ART;
	}

	public String getREF_ART() {
		return REF_ART;
	}

	public void setREF_ART(String rEF_ART) {
		REF_ART = rEF_ART;
	}

	public int getQT_ART() {
		return QT_ART;
	}

	public void setQT_ART(int qT_ART) {
		QT_ART = qT_ART;
	}

	public List<PieceTree> getV_piece() {
		return v_piece;
	}
}
