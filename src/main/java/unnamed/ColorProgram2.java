/*
 * Builds an OpenGL ES 2.0 program that draws triangles in one flat colour. Positions come from a
 * vertex attribute, the colour from a uniform, and positions are transformed by an MVP matrix
 * uniform. The constructor compiles both shaders, links them, and throws a RuntimeException on
 * every failure path, so a constructed object holds a linked program. setMvpMatrix needs this
 * program current, through use or setColor, because uniforms go to the current program; draw then
 * takes a float buffer of positions.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class ColorProgram2
{
    final String vertexShaderSource;
    final String fragmentShaderSource;
    
    private int programHandle;
    private int mvpLocation;
    private int positionLocation;
    private int colorLocation;
    
    public ColorProgram2()
    {
        vertexShaderSource = 
            "uniform mat4 u_MVPMatrix; \n" +
            "attribute vec4 a_Position; \n" +
            "uniform vec4 a_Color; \n" +
            "varying vec4 v_Color; \n" +
            "void main() {\n" +
            "    v_Color = a_Color; \n" +
            "    gl_Position = u_MVPMatrix * a_Position; \n" + 
            "} \n";
        
        fragmentShaderSource = 
            "precision mediump float; \n" +
            "varying vec4 v_Color; \n" +
            "void main() {\n" +
            "    gl_FragColor = v_Color; \n" + 
            "} \n";
        
        // A zero handle or a failed compile both end in the exception below; a shader that failed
        // to compile is deleted first.
        int vertexShaderHandle = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        if (vertexShaderHandle != 0)
        {
            GLES20.glShaderSource(vertexShaderHandle, vertexShaderSource);
            GLES20.glCompileShader(vertexShaderHandle);
            int[] status = new int[1];
            GLES20.glGetShaderiv(vertexShaderHandle, GLES20.GL_COMPILE_STATUS, status, 0);
            if (status[0] == 0)
            {
                GLES20.glDeleteShader(vertexShaderHandle);
                vertexShaderHandle = 0;
            }
        }
        if (vertexShaderHandle == 0)
        {
            throw new RuntimeException("Error creating vertex shader.");
        }
        
        int fragmentShaderHandle = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        if (fragmentShaderHandle != 0)
        {
            GLES20.glShaderSource(fragmentShaderHandle, fragmentShaderSource);
            GLES20.glCompileShader(fragmentShaderHandle);
            int[] status = new int[1];
            GLES20.glGetShaderiv(fragmentShaderHandle, GLES20.GL_COMPILE_STATUS, status, 0);
            if (status[0] == 0)
            {
                GLES20.glDeleteShader(fragmentShaderHandle);
                fragmentShaderHandle = 0;
            }
        }
        // The vertex shader is deleted here as well, since the exception ends construction.
        if (fragmentShaderHandle == 0)
        {
            GLES20.glDeleteShader(vertexShaderHandle);
            throw new RuntimeException("Error creating fragment shader.");
        }
        
        // Create a program object and store the handle to it.
        programHandle = GLES20.glCreateProgram();
        if (programHandle != 0)
        {
            // Attach the vertex shader to the program object.
            GLES20.glAttachShader(programHandle, vertexShaderHandle);
 
            // Attach the fragment shader to the program object.
            GLES20.glAttachShader(programHandle, fragmentShaderHandle);
 
            // Bind attributes
            GLES20.glBindAttribLocation(programHandle, 0, "a_Position");
            GLES20.glBindAttribLocation(programHandle, 1, "a_Color");
 
            // Link the two shaders together into a program.
            GLES20.glLinkProgram(programHandle);
 
            // Get the link status.
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
 
            // If the link failed, delete the program.
            if (linkStatus[0] == 0)
            {               
                GLES20.glDeleteProgram(programHandle);
                programHandle = 0;
            }
        }
 
        // Deleting after the link is allowed: GL only flags shaders still attached to a program
        // and frees them when the program goes, and the linked program no longer needs their
        // sources.
        GLES20.glDeleteShader(vertexShaderHandle);
        GLES20.glDeleteShader(fragmentShaderHandle);

        if (programHandle == 0)
        {
            throw new RuntimeException("Error creating program.");
        }        
        
        // a_Color is declared as a uniform in the vertex shader, so it is looked up with
        // glGetUniformLocation like the matrix.
        mvpLocation = GLES20.glGetUniformLocation(programHandle, "u_MVPMatrix");
        positionLocation = GLES20.glGetAttribLocation(programHandle, "a_Position");
        colorLocation = GLES20.glGetUniformLocation(programHandle, "a_Color");
    }
    
    public void use()
    {
        GLES20.glUseProgram(programHandle);
    }
    
    
    /**
     * Writes to whichever program is current, so this one must be in use first; the matrix is read
     * column-major, without transposing.
     */
    public void setMvpMatrix(final float[] mvpMatrix)
    {
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
    }   
    
    /**
     * Last colour uploaded; it starts at 0, and only a change from the cached value reaches GL.
     */
    private int currentColor;
    
    public void setColor(int color)
    {
        // use comes first because glUniform4f writes to the current program.
        if (currentColor != color)
        {
            use();
            currentColor = color;

            // ARGB is split into RGBA floats, so 0x80FF0000 gives (1, 0, 0, 0.502).
            GLES20.glUniform4f(
                    colorLocation, 
                    ((color & 0xff0000) >> 16) / 255f,
                    ((color & 0xff00) >> 8) / 255f, 
                    (color & 0xff) / 255f, 
                    ((color >> 24) & 0xff) / 255f);
        }
    }

    /**
     * data holds numTriangles*3 tightly packed vertices of coordCount floats each, read from its
     * current position; the attribute array is enabled only for this draw.
     */
    public void draw(int numTriangles, int coordCount, FloatBuffer data)
    {
        use();
        
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, coordCount, GLES20.GL_FLOAT, false, 
                0, data);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, numTriangles * 3);
        GLES20.glDisableVertexAttribArray(positionLocation);    
    }
}
