/*
 * Compiles and links a GLSL ES 2.0 program that draws triangles in one flat color, using a bound
 * texture only as an alpha mask. The constructor builds the program and caches its uniform and
 * attribute locations, so it must run on a thread with a current GL context. Callers then use
 * useProgram, setMatrix and setColor to fill the uniforms, and draw to submit vertex and
 * texture-coordinate buffers. Because glUniform calls write to whichever program is current, the
 * program has to be in use before the matrix or color is set.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class TextureShaderProgram {

	private int programId;
	
	private int matrixLocation;
	private int positionLocation;
	private int texCoordLocation;
	private int textureLocation;
	private int colorLocation;

	/**
	 * Transforms each position by u_matrix and passes the uniform color and the texture coordinate
	 * on to the fragment stage unchanged.
	 */
	String vertexShaderSource = 
			"uniform mat4 u_matrix;\t  \t\t\t\t\t\n" +
			"attribute vec4 a_position;   \t\t\t\t\n" +
			"attribute vec2 a_texCoord;   \t\t\t\t\n" +
			"uniform vec4 a_Color;\t\t\t\t\t\t\n" +
			"varying vec4 v_Color;\t\t\t\t\t\t\n" +
			"varying vec2 v_texCoord;        \t\t\t\n" +
			"void main() {                \t\t\t\t\n" +
			"   gl_Position = u_matrix * a_position;\t\n" +
			"   v_Color = a_Color;\t\t\t\t\t\t\n" +
			"   v_texCoord = a_texCoord;  \t\t\t\t\n" +
			"}                            \t\t\t\t\n";
	
	/**
	 * Takes RGB from the uniform color and alpha only from the texture, so the texture controls
	 * coverage and never tints the result.
	 */
	String fragmentShaderSource =
			"precision mediump float;\t\t\t\t\t\t\t\t\t\t\n" +
			"varying vec4 v_Color;\t\t\t\t\t\t\t\t\t\t\t\n" +
			"varying vec2 v_texCoord;        \t\t\t\t\t\t\t\t\n" +
			"uniform sampler2D s_texture;              \t\t\t\t\t\t\n" +
			"void main() {              \t\t\t                        \n" +
			"  vec4 color = v_Color;\t\t\t\t\t\t\t\t\t\t\n" +
			"  color.a = texture2D(s_texture, v_texCoord).a;\t\t\t\t\n" +
			"  gl_FragColor = color;\t\t\t\t\t\t\t\t\t\t\n" +
			"}                                                 \t\t\t\t\n";

	public TextureShaderProgram() {
		int vert = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
		if (vert != 0) {
			GLES20.glShaderSource(vert, vertexShaderSource);
			GLES20.glCompileShader(vert);
			final int[] compile = new int[1];
			GLES20.glGetShaderiv(vert, GLES20.GL_COMPILE_STATUS, compile, 0);
			// A status of 0 means compilation failed; the handle is zeroed so the check below
			// throws.
			if (compile[0] == 0) {
				GLES20.glDeleteShader(vert);
				vert = 0;
			}
		}
		if (vert == 0) {
			throw new RuntimeException("Error creating vertex shader.");
		}
		int frag = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
		if (frag != 0) {
			GLES20.glShaderSource(frag, fragmentShaderSource);
			GLES20.glCompileShader(frag);
			final int[] compile = new int[1];
			GLES20.glGetShaderiv(frag, GLES20.GL_COMPILE_STATUS, compile, 0);
			if (compile[0] == 0) {
				GLES20.glDeleteShader(frag);
				frag = 0;
			}
		}
		if (frag == 0) {
			GLES20.glDeleteShader(vert);
			throw new RuntimeException("Error creating fragment shader.");
		}
		programId = GLES20.glCreateProgram();
		if (programId != 0) {
			GLES20.glAttachShader(programId, vert);
			GLES20.glAttachShader(programId, frag);
			// Attribute bindings take effect only at link time, so they must come before
			// glLinkProgram.
			GLES20.glBindAttribLocation(programId, 0, "a_position");
			GLES20.glBindAttribLocation(programId, 1, "a_texCoord");
			GLES20.glLinkProgram(programId);
			final int[] link = new int[1];
			GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, link, 0);
			if (link[0] == 0) {
				GLES20.glDeleteProgram(programId);
				programId = 0;
			}
		}
		// The shaders can be deleted after linking because GL keeps attached shaders until their
		// program is deleted; on a failed link this also frees them.
		GLES20.glDeleteShader(vert);
		GLES20.glDeleteShader(frag);

		if (programId == 0) {
			throw new RuntimeException("Error creating program.");
		}
		matrixLocation = GLES20.glGetUniformLocation(programId, "u_matrix");
		positionLocation = GLES20.glGetAttribLocation(programId, "a_position");
		texCoordLocation = GLES20.glGetAttribLocation(programId, "a_texCoord");
		textureLocation = GLES20.glGetUniformLocation(programId, "s_texture");
		colorLocation = GLES20.glGetUniformLocation(programId, "a_Color");
	}

	public void useProgram() {
		GLES20.glUseProgram(programId);
		// Points the sampler at texture unit 0.
		GLES20.glUniform1i(textureLocation, 0);
	}

	public void setMatrix(float[] matrix) {
		GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
	}

	private int cachedColor;
	/**
	 * Skips the upload when the color is unchanged; useProgram runs first so the uniform lands in
	 * this program.
	 */
	public void setColor(int color) {
		if (cachedColor != color) {
			useProgram();
			cachedColor = color;
			// Color is packed ARGB, e.g. 0x80FF0000 gives red 1.0, green 0, blue 0, alpha 128/255
			// ≈ 0.502.
			float red = (float)((color & 0x00FF0000) >> 16) / 255.0f;
			float green = (float)((color & 0x0000FF00) >> 8) / 255.0f;
			float blue = (float)(color & 0x000000FF) / 255.0f;
			float alpha = (float)((color >> 24) & 0xFF) / 255.0f;
			GLES20.glUniform4f(colorLocation, red, green, blue, alpha);
		}
	}

	public void draw(int length, boolean stripAware, FloatBuffer text, FloatBuffer textureCoordinates, int texture) {
		// we want to construct it using texturing only
		// bind texture
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		// Both the position buffer and the texture-coordinate buffer are read with this number of
		// floats per vertex.
		final int mask = stripAware ? 3 : 2;

		// draw it using vertex and texture coordinates
		GLES20.glEnableVertexAttribArray(positionLocation);
		GLES20.glVertexAttribPointer(positionLocation, mask, GLES20.GL_FLOAT, false, 0, text);
		GLES20.glEnableVertexAttribArray(texCoordLocation);
		GLES20.glVertexAttribPointer(texCoordLocation, mask, GLES20.GL_FLOAT, false, 0, textureCoordinates);
		// length counts triangles, so 4 triangles submit 12 vertices.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, length * 3);
		GLES20.glDisableVertexAttribArray(positionLocation);
		GLES20.glDisableVertexAttribArray(texCoordLocation);
		// set texture to null again to prevent side effects
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);	
	}
}
