package jp.co.solnevan.rirekisyocamera.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a photo through one OpenGL ES 2.0 shader driven by renderSetting: hue shift, gamma,
 * optional smoothing and eye-bag brightening where the mask is white. The mask is stretched over
 * the whole photo. renderToFBO renders the same picture at the photo's size offscreen.
 */
public class GPUEffect {

	/**
	 * hue is a shift in turns (1 = 360 degrees); gamma above 1 brightens; dnf below 0 turns
	 * smoothing off, from 0 up neighbours whose colour differs by less than about dnf + 0.05 are
	 * averaged; eyePow is how far the masked area is brightened.
	 */
	public static class RenderSetting {
		public float hue = 0f;
		public float gamma = 1f;
		public float dnf = -1f;
		public float eyePow = 0f;
	}

	private static final String VERTEX_SHADER =
			"attribute vec2 a_pos;\n" +
			"uniform float u_flip;\n" +
			"varying vec2 v_tex;\n" +
			"void main() {\n" +
			"	v_tex = vec2(a_pos.x + 1.0, 1.0 - a_pos.y) * 0.5;\n" +
			"	gl_Position = vec4(a_pos.x, a_pos.y * u_flip, 0.0, 1.0);\n" +
			"}\n";

	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			// Texture coordinates need more than mediump's 11 bits across a full-size photo.
			"#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
			"#define TEXP highp\n" +
			"#else\n" +
			"#define TEXP mediump\n" +
			"#endif\n" +
			"uniform sampler2D u_photo;\n" +
			"uniform sampler2D u_mask;\n" +
			"uniform TEXP vec2 u_texel;\n" +
			"uniform float u_hue;\n" +
			"uniform float u_gamma;\n" +
			"uniform float u_dnf;\n" +
			"uniform float u_eyePow;\n" +
			"varying TEXP vec2 v_tex;\n" +
			"const mat3 toYIQ = mat3(0.299, 0.596, 0.211, 0.587, -0.274, -0.523, 0.114, -0.322, 0.312);\n" +
			"const mat3 toRGB = mat3(1.0, 1.0, 1.0, 0.956, -0.272, -1.106, 0.621, -0.647, 1.703);\n" +
			"void main() {\n" +
			"	vec3 c = texture2D(u_photo, v_tex).rgb;\n" +
			"	if (u_dnf >= 0.0) {\n" +
			"		float s = u_dnf + 0.05;\n" +
			"		vec3 sum = vec3(0.0);\n" +
			"		float wsum = 0.0;\n" +
			"		for (int y = -2; y <= 2; y++) {\n" +
			"			for (int x = -2; x <= 2; x++) {\n" +
			"				vec3 n = texture2D(u_photo, v_tex + vec2(float(x), float(y)) * u_texel).rgb;\n" +
			"				vec3 d = n - c;\n" +
			"				float w = exp(-dot(d, d) / (2.0 * s * s));\n" +
			"				sum += n * w;\n" +
			"				wsum += w;\n" +
			"			}\n" +
			"		}\n" +
			"		c = sum / wsum;\n" +
			"	}\n" +
			"	vec3 yiq = toYIQ * c;\n" +
			"	float a = u_hue * 6.2831853;\n" +
			"	yiq.yz = mat2(cos(a), sin(a), -sin(a), cos(a)) * yiq.yz;\n" +
			"	c = clamp(toRGB * yiq, 0.0, 1.0);\n" +
			"	c = pow(c, vec3(1.0 / u_gamma));\n" +
			"	float m = texture2D(u_mask, v_tex).r;\n" +
			"	c = pow(c, vec3(1.0 / (1.0 + m * u_eyePow)));\n" +
			"	gl_FragColor = vec4(c, 1.0);\n" +
			"}\n";

	private static final float[] QUAD = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };

	private final Context context;
	private Bitmap[] textures;
	private int width;
	private int height;
	public GLSurfaceView glSurfaceView;
	public RenderSetting renderSetting = new RenderSetting();
	public EffectRenderer renderer = new EffectRenderer();
	/** Runs on the GL thread once renderer.renderBitmap holds the offscreen result. */
	public Runnable onFBOFinish;

	public GPUEffect(Context context) {
		this.context = context;
	}

	/**
	 * [0] is the photo, [1] the eye-bag mask. They are uploaded whenever the GL context is
	 * created, so they must stay unrecycled.
	 */
	public void setTextures(Bitmap[] textures) {
		this.textures = textures;
	}

	/** Size of the offscreen render and of renderer.renderBitmap. */
	public void setSize(int w, int h) {
		this.width = w;
		this.height = h;
	}

	public void init() {
		this.glSurfaceView = new GLSurfaceView(this.context);
		this.glSurfaceView.setEGLContextClientVersion(2);
		this.glSurfaceView.setRenderer(this.renderer);
		this.glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * The render happens on the GL thread at the next frame, so only once the surface exists;
	 * onFBOFinish then runs there.
	 */
	public void renderToFBO() {
		this.renderer.fboRequested = true;
		this.glSurfaceView.requestRender();
	}

	public class EffectRenderer implements GLSurfaceView.Renderer {

		/** The last offscreen render, upright, at the size given to setSize. */
		public Bitmap renderBitmap;
		private volatile boolean fboRequested = false;
		private int program;
		private final int[] textureIds = new int[2];
		private int viewWidth;
		private int viewHeight;
		private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			this.program = GLES20.glCreateProgram();
			GLES20.glAttachShader(this.program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
			GLES20.glAttachShader(this.program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
			GLES20.glLinkProgram(this.program);
			
			GLES20.glGenTextures(2, this.textureIds, 0);
			for (int n = 0; n < 2; ++n) {
				bindNewTexture(this.textureIds[n]);
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textures[n], 0);
			}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			this.viewWidth = width;
			this.viewHeight = height;
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			if (this.fboRequested) {
				this.fboRequested = false;
				renderFBO();
				if (onFBOFinish != null) {
					onFBOFinish.run();
				}
			}
			GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
			draw(1f);
		}

		/**
		 * Drawn upside down into the framebuffer, so that glReadPixels, which starts at the
		 * bottom row, gives the rows top first.
		 */
		private void renderFBO() {
			int[] ids = new int[2];
			GLES20.glGenFramebuffers(1, ids, 0);
			GLES20.glGenTextures(1, ids, 1);
			bindNewTexture(ids[1]);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
					GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
					GLES20.GL_TEXTURE_2D, ids[1], 0);
			GLES20.glViewport(0, 0, width, height);
			draw(-1f);
			
			ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
			GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			pixels.rewind();
			bitmap.copyPixelsFromBuffer(pixels);
			this.renderBitmap = bitmap;
			
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			GLES20.glDeleteFramebuffers(1, ids, 0);
			GLES20.glDeleteTextures(1, ids, 1);
		}

		private void draw(float flip) {
			GLES20.glUseProgram(this.program);
			for (int n = 0; n < 2; ++n) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + n);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[n]);
			}
			GLES20.glUniform1i(uniform("u_photo"), 0);
			GLES20.glUniform1i(uniform("u_mask"), 1);
			GLES20.glUniform1f(uniform("u_flip"), flip);
			GLES20.glUniform2f(uniform("u_texel"), 1f / textures[0].getWidth(), 1f / textures[0].getHeight());
			GLES20.glUniform1f(uniform("u_hue"), renderSetting.hue);
			GLES20.glUniform1f(uniform("u_gamma"), renderSetting.gamma);
			GLES20.glUniform1f(uniform("u_dnf"), renderSetting.dnf);
			GLES20.glUniform1f(uniform("u_eyePow"), renderSetting.eyePow);
			
			int pos = GLES20.glGetAttribLocation(this.program, "a_pos");
			this.quad.position(0);
			GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, this.quad);
			GLES20.glEnableVertexAttribArray(pos);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}

		private int uniform(String name) {
			return GLES20.glGetUniformLocation(this.program, name);
		}

		private int compile(int type, String source) {
			int shader = GLES20.glCreateShader(type);
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			return shader;
		}

		/** Binds a new texture to unit 0 with linear filtering and clamped edges (any size). */
		private void bindNewTexture(int id) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
	}
}
