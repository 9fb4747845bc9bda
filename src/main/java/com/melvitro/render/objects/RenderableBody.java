/*
 * Draws a Body as a textured sphere whose pose follows the body's spin. The constructor fixes the
 * spin axis once: it uses the body's own axis if one is set, and otherwise the normal of the plane
 * through its position and velocity. Each updatePos call first has the superclass compute the
 * scaled position, then rebuilds the whole transform from the spin angle, the axis tilt and the
 * radius. For that reason updatePos has to run before drawPhysical in every frame.
 */
package com.melvitro.render.objects;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.math.Vector3;
import com.melvitro.physics.Vector;
import com.melvitro.physics.simobject.Body;

public class RenderableBody extends RenderableSimObject{

	private ModelInstance modelInstance;
	public float r;

	private Body body;
	public Vector3 rotAxis;
	private Vector3 fixAxis;

	public RenderableBody(Body body, Model model) {
		super(body);
		this.body = body;
		modelInstance = new ModelInstance(model);
		// Render radius, kept equal to body.radius times the current scale; the inherited scale is
		// still 1 at this point.
		r = (float) body.radius * scale;

		if (body.rotAxis == null) {
			Vector pos = body.getPos();
			Vector vel = body.getVel();
			Vector3 pos3 = new Vector3((float) pos.x, (float) pos.y, (float) pos.z);
			Vector3 vel3 = new Vector3((float) vel.x, (float) vel.y, (float) vel.z);
			// The cross product of position and velocity is the orbit normal. If the two vectors
			// are parallel or zero, the product is zero and the axis is left zero.
			rotAxis = pos3.crs(vel3).nor();
		} else {
			rotAxis = new Vector3((float) body.rotAxis.x, (float) body.rotAxis.y, (float) body.rotAxis.z);
		}

		fixAxis = new Vector3(1,0,0);
	}

	@Override
	public void setScale(float scale) {
		// Divides out the old scale before applying the new one, so r tracks the radius. For
		// example, radius 6.4e6 with scale going 1 to 1e-8 gives 0.064.
		r /= this.scale;
		super.setScale(scale);
		r *= this.scale;
	}

	public void setTexture(Texture tex) {
		Material mat = new Material(TextureAttribute.createDiffuse(tex));
		modelInstance.nodes.get(0).parts.get(0).material.set(mat);
	}

	@Override
	public void updatePos(Vector origin) {
		super.updatePos(origin);

		// setToRotation resets the matrix: it spins by the body's angle plus 180 degrees about
		// rotAxis and then translates to the render position.
		modelInstance.transform.setToRotation(rotAxis, body.rotation + 180).trn(pos);
		modelInstance.calculateTransforms();
		Vector3 up = Vector3.Z.cpy();
		Vector3 tiltAxis = up.crs(rotAxis);
		// atan2(|Z×a|, a.z) is the angle between Z and the unit axis a, so this tilt carries Z
		// onto rotAxis. For a = Z the angle is 0.
		double angle = Math.toDegrees(Math.atan2(tiltAxis.len(), rotAxis.z));
		modelInstance.transform.rotate(tiltAxis, (float) angle);
		modelInstance.calculateTransforms();
		// Each rotate post-multiplies, so vertices are scaled first, turned 90° about X, then
		// tilted, then spun, then translated.
		modelInstance.transform.rotate(fixAxis, 90);
		modelInstance.transform.scale(r, r, r);
		modelInstance.calculateTransforms();
	}

	@Override
	public void drawPhysical(ModelBatch batch, Environment env) {
		batch.render(modelInstance, env);
	}

}
