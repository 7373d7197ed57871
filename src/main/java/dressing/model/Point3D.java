/*
 * Mutable 3D point whose fields are public and also reachable through accessors; Clone returns a
 * new, independent point with the same coordinates.
 */
package dressing.model;

public class Point3D {
	public double x;
	public double y;
	public double z;

	public Point3D() {
	}

	public Point3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Point3D Clone() {
		return new Point3D(x, y, z);
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}
}
