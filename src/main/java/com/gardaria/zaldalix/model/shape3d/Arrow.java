/*
 * Builds a libGDX model of an arrow pointing up the Y axis. A cylinder stem of stemRadius and
 * stemLength stands on the origin and is closed by two disks, and a cone of capRadius rises
 * capLength above it. The sizes and material are mutable fields read each time createModel runs,
 * so the setters only affect models built afterwards.
 */
package com.gardaria.zaldalix.model.shape3d;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Arrow implements Shape3D{
	
	private float capRadius, capLength, stemLength, stemRadius;
	private Material material;
	
	
	public Arrow(float capRadius, float capLength, float stemLength, float stemRadius, Material material) {
		this.capRadius = capRadius;
		this.capLength = capLength;
		this.stemLength = stemLength;
		this.stemRadius = stemRadius;
		this.material = material;
	}

	public Model createModel(int stemSegments, int capSegments) {
		ModelBuilder modelBuilder= new ModelBuilder();
		
		
		// The first stemSegments entries form the bottom ring at y=0 and the rest form the
		// matching top ring at y=stemLength, with index i+stemSegments straight above index i.
		Vector3[] stemVertices = new Vector3[stemSegments*2];
		Vector3 pointer = new Vector3(1, 0, 0).scl(stemRadius);
		float angularStep = 360f/stemSegments;
		for(int i=0; i<stemSegments; i++) {
			// rotate changes pointer itself, so each pass advances one step and the first vertex
			// sits one step past the +X axis; with 4 segments the angles are 90, 180, 270 and 360.
			Vector3 currentPoint = pointer.rotate(Vector3.Y, angularStep);
			stemVertices[i] = currentPoint.cpy();
			stemVertices[i+stemSegments] = currentPoint.cpy().add(0, stemLength, 0);
		}
		// Vertices carry only a position attribute.
		int attrs = VertexAttributes.Usage.Position;
		
		modelBuilder.begin();
		
		MeshPartBuilder meshPartBuilder = modelBuilder.part("stemSide", GL20.GL_TRIANGLES, attrs, material);
		for(int i=0; i<stemSegments; i++) {
			// Wrapping the next index back to 0 closes the last quad between the final and first
			// ring vertices; each quad is split into two triangles.
			int nextIndex = (i+1)%stemSegments;
			Vector3 v0 = stemVertices[i];
			Vector3 v1 = stemVertices[nextIndex];
			
			Vector3 v2 = stemVertices[nextIndex + stemSegments];
			Vector3 v3 = stemVertices[i + stemSegments];
			
			meshPartBuilder.triangle(v0, v1, v2);
			meshPartBuilder.triangle(v2, v3, v0);
		}
		
		
		//STEM BASES
		
		List<Vector3> base = new ArrayList<>();
		// A triangle fan needs the center first and the first ring vertex repeated at the end to
		// close the disk, so 4 segments give 6 vertices and 4 triangles.
		base.add(new Vector3());
		base.addAll(Arrays.asList(Arrays.copyOfRange(stemVertices, 0, stemSegments)));
		base.add(stemVertices[0]);
		
		List<Vector3> top = new ArrayList<>();
		top.add(new Vector3(0,stemLength,0));
		top.addAll(Arrays.asList(Arrays.copyOfRange(stemVertices, stemSegments, stemVertices.length)));
		top.add(stemVertices[stemSegments]);
		
		meshPartBuilder = modelBuilder.part("stemBases", GL20.GL_TRIANGLE_FAN, attrs, material);

		for(Vector3 vertex: base) {
			float[] pos=	{vertex.x, vertex.y, vertex.z};
			// Each vertex gets its own index in order, so the fan is drawn exactly in list order.
			short j = meshPartBuilder.vertex(pos);
			meshPartBuilder.index(j);
		}
		
		meshPartBuilder = modelBuilder.part("stemTop", GL20.GL_TRIANGLE_FAN, attrs, material);
		
		for(Vector3 vertex: top) {
			float[] pos=	{vertex.x, vertex.y, vertex.z};
			short j = meshPartBuilder.vertex(pos);
			meshPartBuilder.index(j);
		}
		
		//CAP
		
		Vector3 capTop = new Vector3(0, capLength+stemLength, 0);

		Vector3 capPointer = new Vector3(capRadius, 0, 0);

		// Holds the apex, capSegments ring points at stem height and the first ring point again,
		// so the fan closes into a cone of capSegments triangles.
		Vector3[] capDisk = new Vector3[capSegments + 2];
		capDisk[0] = capTop;
		angularStep = 360f/capSegments;
		for(int i=0; i<capSegments; i++) {
			capDisk[i+1] =  capPointer.rotate(Vector3.Y, angularStep).cpy().add(0, stemLength, 0);
		}
		capDisk[capSegments+1] = capDisk[1];
		
		meshPartBuilder = modelBuilder.part("cap", GL20.GL_TRIANGLE_FAN, attrs, material);
		
		for(Vector3 vertex: capDisk) {
			float[] pos=	{vertex.x, vertex.y, vertex.z};
			short j = meshPartBuilder.vertex(pos);
			meshPartBuilder.index(j);
		}
		
		
		return modelBuilder.end();
	}
	
	@Override
	public boolean hit(Vector3 localPoint) {
		return false;
	}

	/**
	 * @return the capRadius
	 */
	public float getCapRadius() {
		return capRadius;
	}

	/**
	 * @param capRadius the capRadius to set
	 */
	public void setCapRadius(float capRadius) {
		this.capRadius = capRadius;
	}

	/**
	 * @return the capLength
	 */
	public float getCapLength() {
		return capLength;
	}

	/**
	 * @param capLength the capLength to set
	 */
	public void setCapLength(float capLength) {
		this.capLength = capLength;
	}

	/**
	 * @return the stemLength
	 */
	public float getStemLength() {
		return stemLength;
	}

	/**
	 * @param stemLength the stemLength to set
	 */
	public void setStemLength(float stemLength) {
		this.stemLength = stemLength;
	}

	/**
	 * @return the stemRadius
	 */
	public float getStemRadius() {
		return stemRadius;
	}

	/**
	 * @param stemRadius the stemRadius to set
	 */
	public void setStemRadius(float stemRadius) {
		this.stemRadius = stemRadius;
	}

	/**
	 * @return the material
	 */
	public Material getMaterial() {
		return material;
	}

	/**
	 * @param material the material to set
	 */
	public void setMaterial(Material material) {
		this.material = material;
	}

	
}
