/*
 * Wraps a GLES 2.0 program in which every point of a draw shares one pixel size, one matrix and
 * one color. The constructor compiles and links both shaders, throws RuntimeException on failure,
 * then caches the attribute and uniform locations. The class issues no draw call itself: a caller
 * binds it with bind(), sets the uniforms, and uses getPositionLocation to attach its own vertex
 * data to a_position before drawing. No setter binds the program, so each takes effect only after
 * bind().
 */
package unnamed;

import android.opengl.GLES20;

/**
 * Point rendering program with a uniform point size, matrix and color.
 */
public class PointProgram {

    /**
     * gl_PointSize takes u_size in pixels and only has an effect when the caller draws GL_POINTS.
     */
    final String vertexSource =
            "uniform float u_size;"+
                    "uniform mat4 u_matrix;"+
                    "attribute vec4 a_position;"+
                    "void main() {"+
                    "  gl_PointSize = u_size;"+
                    "  gl_Position = u_matrix * a_position;"+
                    "}";

    final String fragmentSource =
            "precision mediump float;"+
                    "uniform vec4 u_color;"+
                    "void main() {"+
                    "  gl_FragColor = u_color;"+
                    "}";

    private int program = 0;
    private int positionLocation;
    private int matrixLocation;
    private int sizeLocation;
    private int colorLocation;
    /**
     * Last uploaded ARGB color. Starting at 0 matches the all-zero uniform GL sets at link, so a
     * first setColor(0) needs no upload.
     */
    private int color = 0;

    /**
     * Compiles the vertex shader and then the fragment shader, and then links. Any failure deletes
     * what was created so far and throws. Requires a current GL context.
     */
    public PointProgram () {
        int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        if (vertexShader != 0) {
            GLES20.glShaderSource(vertexShader, vertexSource);
            GLES20.glCompileShader(vertexShader);
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(vertexShader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(vertexShader);
                vertexShader = 0;
            }
        }
        if (vertexShader == 0) {
            throw new RuntimeException("Error creating vertex shader.");
        }
        int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        if (fragmentShader != 0) {
            GLES20.glShaderSource(fragmentShader, fragmentSource);
            GLES20.glCompileShader(fragmentShader);
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(fragmentShader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(fragmentShader);
                fragmentShader = 0;
            }
        }
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            throw new RuntimeException("Error creating fragment shader.");
        }
        program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            // Bound before linking so that a_position sits at index 0, which getPositionLocation
            // then reports.
            GLES20.glBindAttribLocation(program, 0, "a_position");
            GLES20.glLinkProgram(program);
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] == 0) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // Deleting after the link only flags the attached shaders; they are freed together with
        // the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        if (program == 0) {
            throw new RuntimeException("Error creating program.");
        }

        positionLocation = GLES20.glGetAttribLocation(program, "a_position");

        matrixLocation = GLES20.glGetUniformLocation(program, "u_matrix");

        sizeLocation = GLES20.glGetUniformLocation(program, "u_size");

        colorLocation = GLES20.glGetUniformLocation(program, "u_color");

    }

    /**
     * Lets the caller run glVertexAttribPointer and glEnableVertexAttribArray against this
     * program's position input.
     */
    public int getPositionLocation() {
        return positionLocation;
    }

    public boolean bind () {
        if (program == 0)   return false;
        GLES20.glUseProgram(program);
        return true;
    }

    public void setMatrix (float[] matrix) {
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
    }

    public void setSize (float size) {
        GLES20.glUniform1f(sizeLocation, size);
    }

    /**
     * Uploads only when the color differs from the cache, and only reaches this program if it is
     * current. For example, 0xFF00FF00 gives (0, 1, 0, 1).
     */
    public void setColor (int _color) {
        if (color != _color) {
            color = _color;
            GLES20.glUniform4f(colorLocation,
                    ((_color & 0x00FF0000) >> 16) / 255f,   // red
                    ((_color & 0x0000FF00) >> 8) / 255f,  // green
                    (_color & 0x000000FF) / 255f,   // blue
                    ((_color >> 24) & 0xFF) / 255f  // alpha
            );
        }
    }

}
