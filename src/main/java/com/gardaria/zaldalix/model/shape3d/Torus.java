/*
 * Builds a libGDX triangle mesh of a torus and tests points against a distance band around its
 * origin. createModel samples one tube cross-section circle, then places rotated copies of it
 * around the Y axis. It then stitches each copy to the next with two triangles per quad.
 */
package com.gardaria.zaldalix.model.shape3d;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;

public class Torus implements Shape3D{
	private float radius, ringRadius;
	private Material material;
	
	public Torus(float radius, float ringRadius, Material material) {
		this.radius = radius;
		this.ringRadius = ringRadius;
		this.material = material;
	}

	public Model createModel(int ringSegments, int segments) {
		Vector3[] ring= new Vector3[ringSegments];
		Vector3 pointer = new Vector3(0, 1, 0).scl(ringRadius);
		float ringStep = 360f/ringSegments;
		ring[0] = pointer.cpy();
		for(int i=1; i<ringSegments; i++) {
			// rotate changes pointer in place, so each step adds ringStep to the last and cpy
			// keeps a separate snapshot.
			Vector3 currentVector = pointer.rotate(Vector3.Z, ringStep).cpy();
			ring[i]= currentVector;
		}
		
		Vector3[] torusAxis= new Vector3[segments];
		// The tube centre sits at radius-ringRadius, so radius is the outer extent: radius 3 and
		// ringRadius 1 put the centre at 2 and the outer edge at 3.
		pointer.set(1, 0, 0).scl(radius-ringRadius);
		float torusStep = 360f/segments;
		torusAxis[0] = pointer.cpy();
		for(int i=1; i<segments; i++) {
			torusAxis[i] = pointer.rotate(Vector3.Y, torusStep).cpy();
		}
		
		ArrayList<Vector3[]> layers = new ArrayList<>();
		
		for(int i=0; i<torusAxis.length; i++) {
			Vector3[] layer = new Vector3[ring.length];
			Vector3 translation = torusAxis[i];
			for(int j=0; j<ring.length; j++) {
				// Turning each ring by its layer's angle keeps the ring's plane through the Y
				// axis.
				layer[j]= ring[j].cpy().rotate(Vector3.Y, torusStep*i).add(translation);
			}
			layers.add(layer);
		}
		
		ModelBuilder modelBuilder = new ModelBuilder();
		modelBuilder.begin();
			
			MeshPartBuilder meshPartBuilder;
			meshPartBuilder = modelBuilder.part("torus", GL20.GL_TRIANGLES, Usage.Position, material);
			
			//Connecting consecutives layers
			for(int i=0; i<torusAxis.length; i++) {
				Vector3[] currentLayer = layers.get(i);
				// The modulo joins the last layer back to the first, closing the loop.
				Vector3[] nextLayer = layers.get((i+1)%torusAxis.length);
				for(int j=0; j<ring.length; j++) {
					int nextIndex = (j + 1)%ring.length;
					Vector3 vc0 = currentLayer[j];
					Vector3 vc1 = currentLayer[nextIndex];
					
					Vector3 vn0 = nextLayer[j];
					Vector3 vn1 = nextLayer[nextIndex];
					
					
					// The quad vc0, vc1, vn1, vn0 is split along its vc0–vn1 diagonal.
					meshPartBuilder.triangle(vc0, vc1, vn1);
					meshPartBuilder.triangle(vn1, vn0, vc0);
					
				}
			}
		return modelBuilder.end();
	}

	@Override
	public boolean hit(Vector3 localPoint) {
		// Only distance from the origin is checked: radius 3 and ringRadius 1 accept lengths from
		// 1 to 5.
		if(localPoint.len() <= radius+2*ringRadius && localPoint.len() >= radius-2*ringRadius) return true;
		else return false;
	}
	
}
