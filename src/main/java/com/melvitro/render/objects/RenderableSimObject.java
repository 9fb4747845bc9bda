/*
 * Keeps the render-space position and the orbit-line meshes for one SimObject. updatePos turns the
 * absolute position into an offset from an origin, scaled into render units, and stores that
 * origin for later orbit refreshes. Each conic section gets its own RenderableMesh, created lazily
 * in list order through getMesh. The public updateMesh recalculates and uploads only the first
 * conic. drawOrbit filters conics by scaled size and re-uploads those whose parent differs from
 * the given object before rendering them.
 */
package com.melvitro.render.objects;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.melvitro.physics.Vector;
import com.melvitro.physics.conic.Conic;
import com.melvitro.physics.simobject.SimObject;

import java.util.ArrayList;
import java.util.List;

public class RenderableSimObject {
	public SimObject object;
	protected Vector3 pos;
	/**
	 * Render units per simulation distance unit; it multiplies every position and orbit path.
	 */
	protected float scale = 1;

	/**
	 * Origin from the last updatePos call, reused when drawOrbit refreshes a mesh.
	 */
	private Vector origin;

	// One mesh per conic: ModelBatch draws at flush, so conics sharing a mesh would all show the last.
	private List<RenderableMesh> rMeshes = new ArrayList<>();

	public RenderableSimObject(SimObject ob) {
		this.object = ob;
		this.createMesh();
		pos = new Vector3();
		origin = new Vector(0, 0, 0);
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void updatePos(Vector origin) {
		this.origin = origin;
		// For example, absolute (2e11,0,0) minus origin (1.5e11,0,0) is (5e10,0,0), which at scale
		// 1e-8 becomes (500,0,0).
		Vector unscaledPos = object.getAbsolutePos().subtract(origin);
		unscaledPos.multiply(scale);
		pos.x = (float) unscaledPos.x;
		pos.y = (float) unscaledPos.y;
		pos.z = (float) unscaledPos.z;
	}

	public void getTranslation(Vector3 tmp) {
		tmp.x = pos.x;
		tmp.y = pos.y;
		tmp.z = pos.z;
	}

	private void createMesh() {
		if (object.getConicSections() != null) {

			// Indexing by rMeshes.size() builds the mesh for the next conic in order. The list
			// must hold more conics than meshes, or get throws.
			Conic c = object.getConicSections().get(rMeshes.size());

			float[] vertices = c.getPath();

			VertexAttributes attr = new VertexAttributes(
					new VertexAttribute(VertexAttributes.Usage.Position, 3, ShaderProgram.POSITION_ATTRIBUTE),
					new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, ShaderProgram.COLOR_ATTRIBUTE));
			// Each path vertex takes 7 floats (3 position plus 4 colour), so a 700-float path
			// holds 100 vertices. The mesh has no indices.
			Mesh mesh = new Mesh(false, true, vertices.length / 7, 0, attr);
			rMeshes.add(new RenderableMesh(mesh));
		}
	}

	private RenderableMesh getMesh(Conic c) {
		// A conic that is not in the list gives index -1; the loop then doesn't run and get(-1)
		// throws.
		int index = object.getConicSections().indexOf(c);
		while (rMeshes.size() <= index)
			createMesh();
		return rMeshes.get(index);
	}

	private void updateMesh(Vector origin, Conic c) {
		// The mesh is placed at the conic parent's offset from the origin, so the orbit is drawn
		// around its parent.
		Vector offset = c.getParent().getAbsolutePos().subtract(origin).multiply(scale);

		float[] path = c.getPath();
		RenderableMesh rMesh = getMesh(c);

		rMesh.meshPart.mesh.setVertices(path, 0, path.length);
		rMesh.worldTransform.setTranslation((float) offset.x, (float) offset.y, (float) offset.z);
		// mesh.scale rewrites the vertex data just uploaded by setVertices, so the scale is
		// applied exactly once per upload. Reversing these two steps would lose it.
		rMesh.meshPart.mesh.scale(scale, scale, scale);

	}

	public void updateMesh(Vector origin) {
		if (object.getConicSections() != null) {
			// Only the first conic is recalculated here; the others are re-uploaded in drawOrbit
			// without recalculation.
			Conic c = object.getConicSections().get(0);
			c.recalculate();
			updateMesh(origin, c);
		}
	}


	public void drawOrbit(ModelBatch batch, SimObject focus, Conic c) {
		// A conic whose parent is the given object keeps the mesh from its last update. Every
		// other conic is re-uploaded at each draw using the stored origin.
		if(c.getParent() != focus) {
			updateMesh(origin, c);
		}
		batch.render(getMesh(c));
	}

	public boolean drawOrbit(ModelBatch batch, SimObject focus) {
		// Bounds of 0 with alwaysDraw true draw every conic.
		return drawOrbit(batch, focus, 0, 0, true);
	}

	public boolean drawOrbit(ModelBatch batch, SimObject focus, float minSize, float maxSize, boolean alwaysDraw) {
		boolean drawn = false;
		if (object.getConicSections() != null) {
			for (Conic c : object.getConicSections()) {
				float size = c.getSize()*scale;
				// Without alwaysDraw, a conic is drawn only if its scaled size lies strictly
				// between the bounds.
				if (alwaysDraw || (minSize < size && size < maxSize)) {
					drawOrbit(batch, focus, c);
					drawn = true;
				}
			}
		}
		return drawn;
	}

	/**
	 * No-op here; RenderableBody overrides it to draw the sphere.
	 */
	public void drawPhysical(ModelBatch batch, Environment env) {} // Dummy Method

	public void dispose() {
		for (RenderableMesh m : rMeshes)
			m.meshPart.mesh.dispose();
	}
}
