/*
 * Provides a GLES 2.0 program that draws textured triangles. RGB comes from a per-vertex colour
 * and the vertex alpha is multiplied by the texel alpha. The constructor compiles and links the
 * shaders and caches the uniform and attribute locations, and it throws if any stage fails. A draw
 * sequence is useProgram, setMatrix, then draw. draw binds the texture, points the three
 * attributes at client-side FloatBuffers, issues the triangles and then disables those arrays and
 * unbinds the texture.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class VertexColorTextureProgram {

	String vertexSource = 
			"uniform mat4 u_matrix;\t  \t\t\t\t\t\n"		// A constant representing the combined model/view/projection matrix.
			+ "attribute vec4 a_position;   \t\t\t\t\n"		// Per-vertex x/y/z vertex position information we will pass in.
			+ "attribute vec2 a_texCoord;   \t\t\t\t\n"		// Per-vertex u/v texture information we will pass in.
			+ "attribute vec4 a_Color;\t\t\t\t\t\n"
			+ "varying vec4 v_Color;\t\t\t\t\t\t\n"
			+ "varying vec2 v_texCoord;        \t\t\t\n"		// This will be passed into the fragment shader.
			+ "void main() {                \t\t\t\t\n"
			+ "   gl_Position = u_matrix * a_position;\t\n"
			+ "   v_Color = a_Color;\t\t\t\t\t\t\n"
			+ "   v_texCoord = a_texCoord;  \t\t\t\t\n"
			+ "}                            \t\t\t\t\n";
	/**
	 * RGB comes only from v_Color. For example, a vertex alpha of 0.5 over a texel alpha of 0.4
	 * yields 0.2.
	 */
	String fragmentSource = 
			"precision mediump float;\t\t\t\t\t\t\t\t\t\t\n"		// Set the default precision to medium.
			+ "varying vec4 v_Color;\t\t\t\t\t\t\t\t\t\t\t\n"
			+ "varying vec2 v_texCoord;        \t\t\t\t\t\t\t\t\n"		// This is the texture coordinate passed in from vertex shader.
			+ "uniform sampler2D s_texture;              \t\t\t\t\t\t\n"		// Sample the texture
			+ "void main() {              \t\t\t                        \n"
			+ "  vec4 color = v_Color;\t\t\t\t\t\t\t\t\t\t\n"
			+ "  color.a *= texture2D(s_texture, v_texCoord).a;\t\t\t\t\n"
			+ "  gl_FragColor = color;\t\t\t\t\t\t\t\t\t\t\n"
			+ "}                                                 \t\t\t\t\n";
    
    private int program;
    private int matrixLocation;
    
    private int texCoordLocation;
    private int textureLocation;
	
    private int positionLocation;
    /**
     * a_Color is not bound before linking, so the linker picks its index and this queried value
     * must be used.
     */
    private int colorLocation;

    public VertexColorTextureProgram() {
        int vertexShaderId = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        if (vertexShaderId != 0) {
            GLES20.glShaderSource(vertexShaderId, vertexSource);
            GLES20.glCompileShader(vertexShaderId);

            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(vertexShaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(vertexShaderId);
                vertexShaderId = 0;
            }
        }

        if (vertexShaderId == 0) {
            throw new RuntimeException("Error creating vertex shader.");
        }
        
     // Create the fragment shader
        int fragmentShaderId = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        
        if (fragmentShaderId != 0) {
            GLES20.glShaderSource(fragmentShaderId, fragmentSource);
            GLES20.glCompileShader(fragmentShaderId);
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(fragmentShaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(fragmentShaderId);
                fragmentShaderId = 0;
            }
        }
        if (fragmentShaderId == 0) {
            GLES20.glDeleteShader(vertexShaderId);
            throw new RuntimeException("Error creating fragment shader.");
        }

        program = GLES20.glCreateProgram();
        if (program != 0) {
        	GLES20.glAttachShader(program, vertexShaderId);
            GLES20.glAttachShader(program, fragmentShaderId);
            // Fixes position at 0 and texture coordinates at 1; the colour attribute gets whatever
            // index remains.
            GLES20.glBindAttribLocation(this.program, 0, "a_position");
            GLES20.glBindAttribLocation(this.program, 1, "a_texCoord");
            GLES20.glLinkProgram(program);
            final int[] programStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, programStatus, 0);
            if (programStatus[0] == 0) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }

        GLES20.glDeleteShader(vertexShaderId);
        GLES20.glDeleteShader(fragmentShaderId);

        if (program == 0) {
            throw new RuntimeException("Error creating program.");
        }
        
        matrixLocation = GLES20.glGetUniformLocation(program, "u_matrix");
        positionLocation = GLES20.glGetAttribLocation(program, "a_position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "a_texCoord");
        colorLocation = GLES20.glGetAttribLocation(program, "a_Color");
        textureLocation = GLES20.glGetUniformLocation(program, "s_texture");
		
    }

    /**
     * Points s_texture at unit 0; the texture that draw binds is read through that unit.
     */
    public void useProgram() {
        GLES20.glUseProgram(program);
        GLES20.glUniform1i(textureLocation, 0);
    }

    public void setMatrix(float[] matrix) {
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
    }
    
    /**
     * The first argument counts triangles, because three vertices are drawn per triangle. For
     * example, vertexCount 2 draws 6 vertices, which needs 12 position floats in 2D (18 in 3D), 12
     * texture floats and 24 colour floats. Call useProgram and setMatrix first so the current
     * program and its uniforms are in place.
     */
    public void draw(int vertexCount, boolean use3D, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, FloatBuffer colorBuffer, int textureId) {
    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
    	// Positions are packed x,y or x,y,z per vertex with no stride, which matches the 0 stride
    	// below.
    	int VERTEX_COMPONENT_COUNT = (use3D) ? 3 : 2;
    	
		GLES20.glEnableVertexAttribArray(positionLocation);
		GLES20.glVertexAttribPointer(positionLocation, VERTEX_COMPONENT_COUNT, GLES20.GL_FLOAT, false, 0,
				vertexBuffer);
		
		/*
		 * Texture
		 */
		GLES20.glEnableVertexAttribArray(texCoordLocation);
		GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0,
				textureBuffer);
		
		/*
		 * Colour
		 */
		GLES20.glEnableVertexAttribArray(colorLocation);
		// Four floats per vertex, read as RGBA into a_Color.
		GLES20.glVertexAttribPointer(colorLocation, 4, GLES20.GL_FLOAT, false, 0, colorBuffer);

		// Three vertices per triangle
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount * 3);
		
		// Enabled attribute arrays are global state per index, so they are switched off to keep
		// later draws from reading these client buffers.
		GLES20.glDisableVertexAttribArray(positionLocation);
		GLES20.glDisableVertexAttribArray(texCoordLocation);
		GLES20.glDisableVertexAttribArray(colorLocation);
		
		// Unbinds the texture on the active unit so later calls do not modify it by accident.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

    }
}
