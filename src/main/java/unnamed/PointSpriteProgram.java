/*
 * Builds a GLES 2.0 program that draws each point as a square sprite. Its size comes from u_size,
 * its colour from u_color and its alpha from a texture sampled at gl_PointCoord. The constructor
 * compiles and links the shaders, caches the locations and creates that texture once. bindProgram
 * makes the program current and binds the texture on unit 0. setMatrix, setPointSize and setColor
 * then fill the uniforms, and setColor skips a colour it uploaded last time.
 */
package unnamed;

import android.opengl.GLES20;

import com.obnolin.gl20renderer.TextureFactory;

public class PointSpriteProgram {
    
    final String vertexSource = 
    		"uniform float u_size;"
    		+ "uniform mat4 u_matrix;"
    		+ "attribute vec4 a_position;"
    		+ "void main() {"
    		+ "  gl_PointSize = u_size;"
    		+ "  gl_Position = u_matrix * a_position;"
    		+ "}";
    /**
     * RGB comes from u_color while alpha is replaced by the texture's alpha, so the alpha byte
     * passed to setColor has no visible effect.
     */
    final String fragmentSource = 
    		"precision mediump float;"
    		+ "uniform sampler2D u_texture;"
    		+ "uniform vec4 u_color;"
    		+ "void main() {"
    		+ "  float alpha = texture2D(u_texture, gl_PointCoord).a;"
    		+ "  vec4 rgba = u_color;"
    		+ "  rgba.a = alpha;"
    		+ "  gl_FragColor = rgba;"
    		+ "}";
    
    private int program = 0;
    private int positionLocation;
    private int matrixLocation;
    private int sizeLocation;
    private int colorLocation;
    
    private int textureId;
    
    /**
     * Last colour sent to the GPU. It starts at 0, so a first call with 0 sends nothing.
     */
    private int cachedColor = 0;

    public PointSpriteProgram() {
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
            // Only the position attribute exists, so it alone is fixed at index 0 before linking.
            GLES20.glBindAttribLocation(this.program, 0, "a_position");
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
        
        positionLocation = GLES20.glGetAttribLocation(program, "a_position");
        matrixLocation = GLES20.glGetUniformLocation(program, "u_matrix");
        sizeLocation = GLES20.glGetUniformLocation(program, "u_size");
        colorLocation = GLES20.glGetUniformLocation(program, "u_color");
        
        // One texture per instance, made after linking; its id is bound in bindProgram.
        textureId = TextureFactory.createCircleTexture(128);
    }
    
    public int getPositionLocation() {
        return positionLocation;
    }
    
    /**
     * u_texture is never set here, so it keeps its link-time default of unit 0, which matches the
     * GL_TEXTURE0 binding below.
     */
    public boolean bindProgram() {
    	if(program == 0) {
    		return false;
    	}
    	else {
	        GLES20.glUseProgram(program);
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
	        return true;
    	}
    }
    
    public void setMatrix(float[] matrix) {
    	GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
    }
    
    /**
     * Sets the point size in pixels; the GPU clamps it to its supported point size range.
     */
    public void setPointSize(float size) {
    	GLES20.glUniform1f(sizeLocation, size);
    }
    
    /**
     * Unpacks an ARGB int into four 0..1 floats. For example, 0x80FF0000 gives r=1.0, g=0, b=0,
     * a=128/255≈0.502. The alpha uses the shift before the mask because >> on a negative int fills
     * with ones.
     */
    public void setColor(int color) {
    	if(cachedColor != color) {
	    	cachedColor = color;
	    	GLES20.glUniform4f(
	                colorLocation,
	                ((0x00ff0000 & color) >> 16) / 255.0F,
	                ((0x0000ff00 & color) >> 8) / 255.0F,
	                (0x000000ff & color) / 255.0F,
	                ((color >> 24) & 0xff) / 255.0F);
    	}
    }

}
