/*
 * Builds a GLES 2.0 program that fills triangles from a vertex buffer with one color, scaling each
 * vertex's z by a uniform before the combined MVP matrix is applied. The constructor compiles,
 * links and caches locations, and throws RuntimeException on any failure, so a constructed
 * instance holds a linked program. setColor, setZScale and draw bind the program themselves, but
 * setMvpMatrix writes to whichever program is current, so use() must precede it. Color and z scale
 * are cached to skip repeat uploads; both caches start at 0, matching the zero GL gives uniforms
 * after linking.
 */
package unnamed;

import android.opengl.GLES20;

public class ColorProgram {

    private int program;

    /**
     * z is multiplied by a_Z_Scale before the MVP transform, so with the initial scale of 0 every
     * vertex is flattened onto z = 0; a_Color is a uniform, so all vertices share it.
     */
    final String vertexSource =
            "uniform mat4 u_MVPMatrix; \n" +
                    "attribute vec4 a_Position; \n" +
                    "uniform vec4 a_Color; \n" +
                    "uniform float a_Z_Scale; \n" +
                    "varying vec4 v_Color; \n" +
                    "void main() {\n" +
                    "    v_Color = a_Color; \n" +
                    "    vec4 m_Position = a_Position; \n\t" +
                    " m_Position.z *= a_Z_Scale; \n" +
                    "    gl_Position = u_MVPMatrix * m_Position; \n" +
                    "} \n";

    final String fragmentSource =
            "precision mediump float; \n" +
                    "varying vec4 v_Color; \n" +
                    "void main() {\n" +
                    "    gl_FragColor = v_Color; \n" +
                    "} \n";
    private int color;
    private int colorLocation;
    private int mvpMatrixLocation;
    private int positionLocation;
    private int zScaleLocation;
    private float zScale = 0;

    /**
     * Steps run in order: compile vertex, compile fragment, link. Each failure frees the shader
     * objects made so far before throwing. Needs a current GL context on the calling thread.
     */
    public ColorProgram(){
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
            // Attribute bindings only apply at the next link, so they must come before
            // glLinkProgram; this pins a_Position to index 0.
            GLES20.glBindAttribLocation(program, 0, "a_Position");
            GLES20.glBindAttribLocation(program, 1, "a_Color");
            GLES20.glLinkProgram(program);
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] == 0) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // Shaders are deleted whether or not linking worked; attached shaders are only flagged and
        // are freed with the program, which keeps its linked code.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        if (program == 0) {
            throw new RuntimeException("Error creating program.");
        }
        this.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        this.positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        this.colorLocation = GLES20.glGetUniformLocation(program, "a_Color");
        this.zScaleLocation = GLES20.glGetUniformLocation(program, "a_Z_Scale");
    }

    public void use(){
        GLES20.glUseProgram(program);
    }

    public void setMvpMatrix(float[] pMatrix) {
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, pMatrix, 0);
    }

    /**
     * Unpacks an ARGB int, so 0x80FF0000 gives red 1.0, green 0, blue 0 and alpha 128/255 ≈ 0.502.
     * Alpha shifts before masking because >> keeps the sign bit. use() comes first since glUniform
     * writes to the bound program.
     */
    public void setColor(int color) {
        if (this.color != color){
            use();
            this.color = color;
            // also update the uniform color
            GLES20.glUniform4f(colorLocation,
                    ((color & 0x00FF0000) >> 16) / 255f,
                    ((color & 0x0000FF00) >> 8) / 255f,
                    (color & 0x000000FF) / 255f,
                    ((color >> 24) & 0xFF) / 255f
            );
        }
    }

    public void setZScale(float scale) {
        // Changes under 0.001 upload nothing and keep the old cache: from 1.0, setZScale(1.0005)
        // is ignored.
        if (Math.abs(zScale - scale) < 0.001) return;

        use();
        GLES20.glUniform1f(zScaleLocation, scale);
        zScale = scale;
    }

    /**
     * numberOfPoints counts triangles and is tripled into a vertex count, so 4 draws 12 vertices.
     * Each vertex reads pointSize tightly packed floats from offset 0 of buffer floatBuffer; the
     * attribute is disabled and the buffer unbound afterwards so later draws do not inherit them.
     */
    public void draw(int numberOfPoints, int pointSize, int floatBuffer) {
        use();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, floatBuffer);
        GLES20.glVertexAttribPointer(positionLocation, pointSize, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, numberOfPoints *3);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
}
