/*
 * Holds the GL11 context in a static field and mirrors part of its state, so a state change
 * reaches GL only when it differs from the cached value. Every method except reset and
 * setViewportSize calls through gl, so gl must be set first. reset clears the context, the cached
 * flags, colour and viewport, but keeps the queried maximum texture size. setViewportSize only
 * stores a size, which applyViewport later applies with an origin.
 */
package unnamed;

import android.util.Log;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

final class GLState
{
    public static GL11 gl;

    /**
     * These flags match GL only while every change goes through this class; a direct GL call
     * leaves them stale, and a later call may then be skipped.
     */
    static boolean vertexArrayEnabled;
    static boolean texCoordArrayEnabled;
    private static boolean textureEnabled = false;
    
    static int color;
    
    static int viewportWidth;
    static int viewportHeight;
    
    /**
     * Cached after the first query and kept across reset, so a new context is not queried again.
     */
    private static int maxTextureSize;
    private static boolean maxTextureSizeKnown = false;
    
    static void reset()
    {
        gl = null;    
        vertexArrayEnabled = false;
        texCoordArrayEnabled = false;
        textureEnabled = false;        
        color = 0;
        viewportWidth = 0;
        viewportHeight = 0;
    }
    
    static void setTexture2DEnabled(boolean state)
    {
        // glEnable or glDisable is sent only when the requested state differs from the cached
        // flag.
        if (state != textureEnabled)
        {
            textureEnabled = state;
            if (state == true)
            {
                gl.glEnable(GL10.GL_TEXTURE_2D);
            }
            else
            {
                gl.glDisable(GL10.GL_TEXTURE_2D);
            }
        }
    }
    
    static void setClientArrays(boolean vertexArrayEnabled, boolean texCoordArrayEnabled)
    {
        if (GLState.vertexArrayEnabled != vertexArrayEnabled)
        {
            GLState.vertexArrayEnabled = vertexArrayEnabled;
            if (GLState.vertexArrayEnabled)
            {
                gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
            }
            else
            {
                gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
            }
        }
        
        if (GLState.texCoordArrayEnabled != texCoordArrayEnabled)
        {
            GLState.texCoordArrayEnabled = texCoordArrayEnabled;
            if (GLState.texCoordArrayEnabled)
            {
                gl.glEnableClientState(GL11.GL_COLOR_ARRAY);
            }
            else
            {
                gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
            }
        }
    }
    
    static int getMaxTextureSize()
    {
        if (maxTextureSizeKnown)
        {
            return maxTextureSize;
        }
        else
        {
            int[] params = new int[1];
            gl.glGetIntegerv(GL11.GL_MAX_TEXTURE_SIZE, params, 0);
            Log.i("glinfo", "Max texture size = " + params[0]);
            maxTextureSize = params[0];
            maxTextureSizeKnown = true;
            return maxTextureSize;
        }
    }
    
    /**
     * Sets the color used to draw subsequent graphics.
     * 
     * @param newColor
     *        The color in ARGB format.
     */
    static void setColor(int newColor)
    {
        // glColor4f is skipped when the colour is unchanged; the cached colour starts at 0, and
        // reset sets it back to 0.
        if (color != newColor)
        {
            color = newColor;
            
            // ARGB is split into RGBA floats, so 0xFF00FF00 gives (0, 1, 0, 1).
            gl.glColor4f(
                    ((color & 0xff0000) >> 16) / 255f,
                    ((color & 0xff00) >> 8) / 255f, 
                    (color & 0xff) / 255f, 
                    ((color >> 24) & 0xff) / 255f);     
        }
    }

    static void checkError()
    {
        // glGetError returns and clears one error flag per call, so each check logs at most one
        // error.
        int error = gl.glGetError();

        // There is no error to report
        if (error == GL11.GL_NO_ERROR)
            return;

        // Codes outside the listed cases keep this message.
        String errorMsg = "UNKNOWN ERROR";

        switch (error)
        {
            case GL10.GL_INVALID_ENUM:
                errorMsg = "An unacceptable value is specified for an enumerated argument.";
                break;
            case GL10.GL_INVALID_VALUE:
                errorMsg = "A numeric argument is out of range.";
                break;
            case GL10.GL_INVALID_OPERATION:
                errorMsg = "The specified operation is not allowed in the current state.";
                break;
            case GL10.GL_STACK_OVERFLOW:
                errorMsg = "This command would cause a stack overflow.";
                break;
            case GL10.GL_STACK_UNDERFLOW:
                errorMsg = "This command would cause a stack underflow.";
                break;
            case GL10.GL_OUT_OF_MEMORY:
                errorMsg = "There is not enough memory left to execute the command.";
                break;
        }

        Log.e("GL_ERROR", errorMsg);
    }

    static void setViewportSize(int width, int height)
    {
        GLState.viewportWidth = width;
        GLState.viewportHeight = height;
    }
    
    /**
     * Only the origin is passed here; width and height come from the last setViewportSize call.
     */
    static void applyViewport(int x, int y)
    {
        gl.glViewport(x, y, viewportWidth, viewportHeight);
    }
}
