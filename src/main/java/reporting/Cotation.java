package reporting;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;

/**
 * Une cotation : ses lignes, son texte et la position et la rotation du texte.
 */
public class Cotation {
	private final ArrayList<Line> lines = new ArrayList<>();
	private String text = "";
	private Vector2 textPos;
	private float textRot;

	public void addline(Line... newLines) {
		for (Line line : newLines)
			lines.add(line);
	}

	public ArrayList<Line> getLines() {
		return lines;
	}

	public void clearLines() {
		lines.clear();
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Vector2 getTextPos() {
		return textPos;
	}

	public void setTextPos(Vector2 textPos) {
		this.textPos = textPos == null ? null : textPos.cpy();
	}

	public float getTextRot() {
		return textRot;
	}

	public void setTextRot(float textRot) {
		this.textRot = textRot;
	}

	/** Une des lignes de la cotation coupe la ligne donnée. */
	public boolean overlap(Line line) {
		for (Line l : lines) {
			if (l.intersects(line))
				return true;
		}
		return false;
	}

	/** Les lignes des deux cotations se coupent. */
	public boolean overlap(Cotation other) {
		for (Line l : other.lines) {
			if (overlap(l))
				return true;
		}
		return false;
	}

	public Cotation cpy() {
		Cotation copy = new Cotation();
		for (Line l : lines)
			copy.lines.add(l.cpy());
		copy.text = text;
		copy.setTextPos(textPos);
		copy.textRot = textRot;
		return copy;
	}
}
