/*
 * Draws every renderable with one GLSL program. init compiles it, begin binds it and sets the
 * per-frame camera uniforms and depth state, and render sets each object's transform, color,
 * opacity, texture and blending before drawing its mesh part. The light points along the camera
 * direction, so faces turned toward the viewer are brightest; subclasses switch lighting off
 * through isFlat. init must run before begin, and begin before its render calls, because render
 * relies on the bound program and on the context begin saves.
 */
package melrorio.shaders;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.utils.GdxRuntimeException;

/** one shader for every renderable: diffuse color or texture, lit by a head light and an ambient term */
public class DiffuseShader implements Shader {

	/**
	 * Positions pass through the world transform and then projection-view; normals pass through
	 * the normal matrix so they follow the object's rotation and scale.
	 */
	protected static final String VERTEX = "attribute vec3 a_position;\n" + "attribute vec3 a_normal;\n"
			+ "attribute vec2 a_texCoord0;\n" + "uniform mat4 u_projViewTrans;\n" + "uniform mat4 u_worldTrans;\n"
			+ "uniform mat3 u_normalMatrix;\n" + "varying vec3 v_normal;\n" + "varying vec2 v_texCoord;\n"
			+ "void main() {\n" + "  v_normal = normalize(u_normalMatrix * a_normal);\n"
			+ "  v_texCoord = a_texCoord0;\n" + "  gl_Position = u_projViewTrans * u_worldTrans * vec4(a_position, 1.0);\n"
			+ "}\n";

	/**
	 * Light factor is 0.45 + 0.55 * |n·(-l)|: a face square to the view gets 1.0 and an edge-on
	 * face 0.45; for a dot of 0.5 it is 0.725. The abs lights both sides alike, matching the
	 * disabled culling.
	 */
	protected static final String FRAGMENT = "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
			+ "uniform vec4 u_diffuseColor;\n" + "uniform sampler2D u_diffuseTexture;\n" + "uniform int u_hasTexture;\n"
			+ "uniform vec3 u_lightDir;\n" + "uniform int u_flat;\n" + "varying vec3 v_normal;\n"
			+ "varying vec2 v_texCoord;\n" + "void main() {\n" + "  vec4 color = u_diffuseColor;\n"
			+ "  if (u_hasTexture == 1) color *= texture2D(u_diffuseTexture, v_texCoord);\n"
			+ "  float light = u_flat == 1 ? 1.0 : 0.45 + 0.55 * abs(dot(normalize(v_normal), -u_lightDir));\n"
			+ "  gl_FragColor = vec4(color.rgb * light, color.a);\n" + "}\n";

	protected ShaderProgram program;
	protected Camera camera;
	protected RenderContext context;
	/**
	 * Reused by every render call so no matrix is allocated per object.
	 */
	private final Matrix3 normalMatrix = new Matrix3();

	@Override
	public void init() {
		program = new ShaderProgram(VERTEX, FRAGMENT);
		// Stops at once with the compiler log instead of drawing with a broken program.
		if (!program.isCompiled())
			throw new GdxRuntimeException("shader not compiled: " + program.getLog());
	}

	public ShaderProgram getProgram() {
		return program;
	}

	@Override
	public int compareTo(Shader other) {
		// Every instance compares equal, so ordering by shader never reorders renderables.
		return 0;
	}

	@Override
	public boolean canRender(Renderable instance) {
		return true;
	}

	/** whether surfaces are drawn unlit */
	protected boolean isFlat() {
		return false;
	}

	@Override
	public void begin(Camera camera, RenderContext context) {
		this.camera = camera;
		this.context = context;
		program.bind();
		program.setUniformMatrix("u_projViewTrans", camera.combined);
		program.setUniformf("u_lightDir", camera.direction);
		program.setUniformi("u_flat", isFlat() ? 1 : 0);
		// LEQUAL lets a surface drawn again at the same depth pass the test; cull face 0 turns
		// culling off so both sides of thin surfaces show.
		context.setDepthTest(GL20.GL_LEQUAL);
		context.setDepthMask(true);
		context.setCullFace(0);
	}

	@Override
	public void render(Renderable renderable) {
		program.setUniformMatrix("u_worldTrans", renderable.worldTransform);
		// Inverse transpose of the world transform's 3x3 part keeps normals perpendicular to
		// surfaces under non-uniform scale.
		program.setUniformMatrix("u_normalMatrix", normalMatrix.set(renderable.worldTransform).inv().transpose());
		ColorAttribute diffuse = renderable.material == null ? null
				: (ColorAttribute) renderable.material.get(ColorAttribute.Diffuse);
		BlendingAttribute blending = renderable.material == null ? null
				: (BlendingAttribute) renderable.material.get(BlendingAttribute.Type);
		// Opacity comes from the blending attribute, not from the color's alpha; with no blending
		// attribute the object is opaque.
		float alpha = blending != null ? blending.opacity : 1f;
		if (diffuse != null)
			program.setUniformf("u_diffuseColor", diffuse.color.r, diffuse.color.g, diffuse.color.b, alpha);
		else
			program.setUniformf("u_diffuseColor", 0.8f, 0.8f, 0.8f, alpha);
		TextureAttribute texture = renderable.material == null ? null
				: (TextureAttribute) renderable.material.get(TextureAttribute.Diffuse);
		if (texture != null && texture.textureDescription.texture != null) {
			Texture t = texture.textureDescription.texture;
			// textureBinder.bind returns the texture unit it used, which is what the sampler
			// uniform needs.
			program.setUniformi("u_diffuseTexture", context.textureBinder.bind(t));
			program.setUniformi("u_hasTexture", 1);
		} else {
			program.setUniformi("u_hasTexture", 0);
		}
		// Blending is enabled only for alpha below 1; opaque objects explicitly turn it off so
		// state left by a transparent one does not carry over.
		if (alpha < 1f)
			context.setBlending(true, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		else
			context.setBlending(false, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		renderable.meshPart.render(program);
	}

	@Override
	public void end() {
	}

	@Override
	public void dispose() {
		if (program != null)
			program.dispose();
	}
}
