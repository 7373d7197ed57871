package Guillotine;

/**
 * Entaille rectangulaire dans un coin de la piece (1 bas gauche, 2 bas droite, 3 haut droite, 4 haut gauche).
 */
public class OperationCoin extends OperationTree {
	private int coin;
	private double xdim;
	private double ydim;

	public int getCoin() {
		return coin;
	}

	public void setCoin(int coin) {
		this.coin = coin;
	}

	public double getXdim() {
		return xdim;
	}

	public void setXdim(double xdim) {
		this.xdim = xdim;
	}

	public double getYdim() {
		return ydim;
	}

	public void setYdim(double ydim) {
		this.ydim = ydim;
	}
}
