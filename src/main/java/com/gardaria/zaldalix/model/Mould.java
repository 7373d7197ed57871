/*
 * Mutable model of a named, textured outline made of 2D points and identified by a UUID. Equality
 * and hashing use only that id, so two moulds with the same id, or both with a null id, are equal.
 */
package com.gardaria.zaldalix.model;

import com.badlogic.gdx.math.Vector2;

import dressing.mathutils.MathUtilities;
import dressing.ui.engine3d.SceneTexture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class Mould {
	
	private UUID id;
	
	private String modelName;
	
	private List<Vector2> points;
	
	private SceneTexture texture;
	
	public Mould() {
		points = new ArrayList<>();
	}
	
	public Mould(Vector2[] points) {
		// this() creates the point list before set fills it.
		this();
		set(points);
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	/**
	 * Stores the given vector objects themselves, so later changes made through either side are
	 * shared.
	 */
	public void set(Vector2... points) {
		this.points.clear();
		this.points.addAll(Arrays.asList(points));
	}
	
	public void addPoint(Vector2 point) {
		this.points.add(point);
	}

	public List<Vector2> getPoints() {
		return points;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public SceneTexture getTexture() {
		return texture;
	}

	public void setTexture(SceneTexture texture) {
		this.texture = texture;
	}

	/**
	 * Recentres the outline on the midpoint of the two bound points returned by
	 * getBoundariesPlane, changing each stored vector in place. With bounds (0,0) and (4,2) the
	 * center is (2,1), and a point at (4,2) becomes (2,1).
	 */
	public void normalize() {
		Vector2[] bounds = MathUtilities.getBoundariesPlane(points.toArray(new Vector2[0]));
		Vector2 center = new Vector2(bounds[0]).add(bounds[1]).scl(0.5f);
		points.forEach(p -> p.sub(center));
	}

	@Override
	public String toString() {
		return modelName;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Mould other = (Mould) obj;
		return Objects.equals(id, other.id);
	}

}
