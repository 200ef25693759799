/*
 * Wraps a GLES 2.0 shader program that draws a texture through a matrix and scales only the texel
 * alpha by a uniform. The constructor compiles both shaders, links them with a_position fixed at
 * attribute 0 and a_texCoord at 1, frees the shader objects and caches every location. It throws
 * on any compile or link failure. Callers then call useProgram, then setMatrix and setAlpha, and
 * feed vertex data through the attribute locations from the getters. All methods issue GL calls,
 * so they need the GL context current on the calling thread.
 */
package unnamed;

import android.opengl.GLES20;
import android.util.Log;

public class AlphaTextureProgram {

    String vertexSource =
            "uniform mat4 u_matrix;"
            + "attribute vec4 a_position;"
            + "attribute vec2 a_texCoord;"
            + "varying vec2 v_texCoord;"
            + "void main() {"
            + "gl_Position = u_matrix * a_position;"
            + "v_texCoord = a_texCoord;"
            + "}";
    /**
     * Only the alpha component of u_alpha is read, so texel RGB passes through unchanged and only
     * opacity is scaled.
     */
    String fragmentSource =
            "precision mediump float;"
            + "varying vec2 v_texCoord;"
            + "uniform sampler2D u_texture;"
            + "uniform vec4 u_alpha;"
            + "void main() {" +
            "  gl_FragColor = texture2D(u_texture, v_texCoord);" +
            "  gl_FragColor.a *= u_alpha.a;"
            + "}";
    
    private int program;
    private int matrixLocation;
    
    private int texCoordLocation;
    private int textureLocation;
    private int alphaLocation;
	
    private int positionLocation;

    public AlphaTextureProgram() {
        int vertexShaderId = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        if (vertexShaderId != 0) {
            GLES20.glShaderSource(vertexShaderId, vertexSource);
            GLES20.glCompileShader(vertexShaderId);

            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(vertexShaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // On failure the id is deleted and reset to 0, so the single check below covers both a
            // failed glCreateShader and a failed compile.
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(vertexShaderId);
                vertexShaderId = 0;
            }
        }

        if (vertexShaderId == 0) {
            throw new RuntimeException("Error creating vertex shader.");
        }
        
        // checkGlError only logs, so a pending GL error does not stop construction.
        checkGlError();
        
     // Create the fragment shader
        int fragmentShaderId = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        checkGlError();

        if (fragmentShaderId != 0) {
            GLES20.glShaderSource(fragmentShaderId, fragmentSource);
            checkGlError();
            GLES20.glCompileShader(fragmentShaderId);
            checkGlError();

            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(fragmentShaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            checkGlError();
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(fragmentShaderId);
                fragmentShaderId = 0;
            }
        }
        checkGlError();
        if (fragmentShaderId == 0) {
            // The compiled vertex shader is released before throwing so it does not outlive the
            // failed constructor.
            GLES20.glDeleteShader(vertexShaderId);
            throw new RuntimeException("Error creating fragment shader.");
        }

        program = GLES20.glCreateProgram();
        if (program != 0) {
        	GLES20.glAttachShader(program, vertexShaderId);
            GLES20.glAttachShader(program, fragmentShaderId);
            // Attribute bindings take effect at link time, so they must come before glLinkProgram
            // for positions 0 and 1 to hold.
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

        // Deleting attached shaders only marks them, and the linked program keeps working; these
        // calls also run when linking failed.
        GLES20.glDeleteShader(vertexShaderId);
        GLES20.glDeleteShader(fragmentShaderId);

        if (program == 0) {
            throw new RuntimeException("Error creating program.");
        }
        
        // glGetUniformLocation returns -1 for a name that is not active, and uniform calls on -1
        // are silently ignored.
        matrixLocation = GLES20.glGetUniformLocation(program, "u_matrix");
        positionLocation = GLES20.glGetAttribLocation(program, "a_position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "a_texCoord");
        textureLocation = GLES20.glGetUniformLocation(program, "u_texture");
        alphaLocation = GLES20.glGetUniformLocation(program, "u_alpha");
		
    }
    
    public int getPositionLocation() {
        return positionLocation;
    }
    
    public int getTexCoordLocation() {
        return texCoordLocation;
    }

    /**
     * The sampler is pointed at texture unit 0, so the caller must bind its texture on
     * GL_TEXTURE0.
     */
    public void useProgram() {
        GLES20.glUseProgram(program);
        GLES20.glUniform1i(textureLocation, 0);
    }

    /**
     * The array needs 16 floats from index 0 in column-major order, and the program must already
     * be current.
     */
    public void setMatrix(float[] matrix) {
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
    }

    /**
     * The input is clamped to 0..255 and then scaled, so 128 gives about 0.502, 300 gives 1.0 and
     * -5 gives 0.
     */
    public void setAlpha(int alpha) {
        float a = (float) Math.max(0, Math.min(255, alpha)) / 255;
        GLES20.glUniform4f(alphaLocation, a, a, a, a);
    }
    
    /**
     * Reads one pending error code per call and logs a readable message under the GL_ERROR tag;
     * any other code is logged as an unknown error.
     */
    private void checkGlError() {
        int errorCode = GLES20.glGetError();
        if (errorCode != GLES20.GL_NO_ERROR) {
            String errorMessage = "UNKNOWN ERROR";
            switch (errorCode) {
                case GLES20.GL_INVALID_ENUM:
                    errorMessage = "An unacceptable value is specified for an enumerated argument.";
                    break;
                case GLES20.GL_INVALID_VALUE:
                    errorMessage = "A numeric argument is out of range.";
                    break;
                case GLES20.GL_INVALID_OPERATION:
                    errorMessage = "The specified operation is not allowed in the current state.";
                    break;
                case GLES20.GL_OUT_OF_MEMORY:
                    errorMessage = "There is not enough memory left to execute the command.";
                    break;
            }
            Log.e("GL_ERROR", errorMessage);
        }
    }
}
