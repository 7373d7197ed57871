/*
 * Contract for 3D shapes testing whether a local-coordinate point hits them.
 */
package com.gardaria.zaldalix.model.shape3d;

import com.badlogic.gdx.math.Vector3;

public interface Shape3D {
	
	public boolean hit(Vector3 localPoint);

}
