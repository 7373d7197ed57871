package dressing.model;

import param.impl.DelimeterImpl;

/**
 * Un plan limite pose par une piece dans son caisson : sa definition (axe, position dans le repere du caisson) et
 * l'etendue qu'il couvre sur les deux autres axes.
 */
public class Delimeter {
	private final DelimeterImpl delimeter;
	private final Intervale xint;
	private final Intervale yint;
	private final Intervale zint;

	public Delimeter(DelimeterImpl delimeter, Intervale xint, Intervale yint, Intervale zint) {
		this.delimeter = delimeter;
		this.xint = xint;
		this.yint = yint;
		this.zint = zint;
	}

	public DelimeterImpl getDelimeter() {
		return delimeter;
	}

	public double getPosition() {
		return delimeter.getPosition();
	}

	public Intervale getXint() {
		return xint;
	}

	public Intervale getYint() {
		return yint;
	}

	public Intervale getZint() {
		return zint;
	}
}
