package com.melvitro.render.objects;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Renderable;

public class RenderableMesh extends Renderable{
	public RenderableMesh(Mesh mesh) {
		this.meshPart.mesh = mesh;
		this.material = new Material();

		//The amount of vertices that are going to be rendered.
		this.meshPart.size = mesh.getMaxVertices();
		//We render a closed loop of lines.
		this.meshPart.primitiveType = GL20.GL_LINE_LOOP;

		//Starts the mesh at the origin.
		this.worldTransform.setToTranslation(0, 0, 0);
	}
}
