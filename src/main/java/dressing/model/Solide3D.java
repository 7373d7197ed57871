package dressing.model;

import com.badlogic.gdx.math.Vector3;

import dressing.model.types.Orientation;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Un solide de l'arbre de design : une boite dans le repere de son parent.
 */
public interface Solide3D {

	double getXPosition();

	double getYPosition();

	double getZPosition();

	double getXSize();

	double getYSize();

	double getZSize();

	Solide3D getParent();

	List<Solide3D> getChildren();

	boolean isVisible();

	double gettransparency();

	BufferedImage getImage();

	boolean isdrawable();

	<V, R> TransformManager<V, R> getTransformManager();

	<V, R> void setTransformManager(TransformManager<V, R> manager);

	default Vector3 getPosition() {
		return new Vector3((float) getXPosition(), (float) getYPosition(), (float) getZPosition());
	}

	default Vector3 getSize() {
		return new Vector3((float) getXSize(), (float) getYSize(), (float) getZSize());
	}

	default double getVolume() {
		return getXSize() * getYSize() * getZSize();
	}

	default boolean isDirectlyDelatable() {
		return true;
	}

	/**
	 * Vrai si l'autre solide est un descendant de celui-ci.
	 */
	default boolean hasMember(Solide3D other) {
		if (other == null) {
			return false;
		}
		for (Solide3D child : getChildren()) {
			if (child == other || child.hasMember(other)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * L'orientation d'un panneau suit sa plus petite dimension : en X il est vertical (un cote), en Y horizontal
	 * (une tablette), en Z de profondeur (un dos, une facade).
	 */
	default Orientation getPieceOrientation() {
		double x = getXSize();
		double y = getYSize();
		double z = getZSize();
		if (x <= y && x <= z) {
			return Orientation.VERTICAL;
		}
		if (y <= z) {
			return Orientation.HORIZONTAL;
		}
		return Orientation.PROUFOUND;
	}

	default boolean isVerticallPiece() {
		return getPieceOrientation() == Orientation.VERTICAL;
	}

	default boolean isHorizontalePiece() {
		return getPieceOrientation() == Orientation.HORIZONTAL;
	}

	default boolean isProfondPiece() {
		return getPieceOrientation() == Orientation.PROUFOUND;
	}
}
