/*
 * Compiles and drives a GL ES 2.0 program that draws thick lines in screen space as textured
 * triangles. Each vertex carries a segment's two world-space end points, an extruded world
 * position, a vertex index and a start/end flag. The vertex shader projects these to window pixels
 * with the MVP matrix and places the extruded corner half the line width from its end point. It
 * then maps the result back to clip space with an orthographic matrix. Callers bind the program
 * with useProgram, set matrices, display size, texture size, width and color, then call draw with
 * a buffer in the layout draw reads.
 */
package unnamed;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

public class LineShader {
    /**
     * Vertex shader. windowPos turns a world point into pixels: after the divide by w, x in -1..1
     * maps to 0..dispWidth. normalize2D returns the point idealDistance from origin, on the line
     * through beingNormalized and on the far side of origin, so each corner lands a_LineWidth/2
     * pixels from its end point at any zoom. It divides by their distance, so the two must not
     * project to the same pixel. The index arrives as a float and is rounded with +0.5. For
     * indices 0..5 the first texture coordinate runs 0..lineLength/texHeight (a 100-pixel line
     * with texHeight 20 gives 5) and the second runs 0..lineWidth/texWidth.
     */
    final String vertexShaderSource =
            "uniform float dispWidth; \n" +
            "uniform float dispHeight; \n" +
            "uniform float texWidth; \n" +
            "uniform float texHeight; \n" +
            "uniform mat4 u_MVPMatrix; \n" +

            "uniform mat4 u_OrthoMatrix; \n" +

            "attribute vec4 a_PositionAndIndex; \n" +

            "attribute vec4 a_LinePoints; \n" +

            "uniform vec4 a_Color; \n" +
            "uniform float a_LineWidth; \n" +

            "varying vec4 v_Color; \n" +
            "varying vec2 v_texCoord;        \t\t\t\n" +
            "\n" +
            "vec2 normalize2D(in vec2 origin, in vec2 beingNormalized, in float idealDistance) { \n" +
            "\t float projectedDistance = distance(origin, beingNormalized); \n" +
            "\t float scaleFactor = idealDistance / projectedDistance; \n" +
            "\t float dx = origin.x - beingNormalized.x; \n" +
            "\t float dy = origin.y - beingNormalized.y; \n" +
            "\t dx *= scaleFactor; \n" +
            "\t dy *= scaleFactor; \n" +
            "\t float x = origin.x + dx; \n" +
            "\t float y = origin.y + dy; \n" +
            "\t return vec2(x, y); \n" +
            "} \n" +
            "\n" +
            "vec4 windowPos(in vec4 worldPos) { \n" +
            "\t vec4 screenPos = u_MVPMatrix * worldPos; \n" +
            "\t screenPos.x /= screenPos.w; \n" +
            "\t screenPos.y /= screenPos.w; \n" +
            "\t screenPos.z /= screenPos.w; \n" +
            "\t screenPos.x *= dispWidth / 2.0; \n" +
            "\t screenPos.y *= dispHeight / 2.0; \n" +
            "\t screenPos.x += dispWidth / 2.0; \n" +
            "\t screenPos.y += dispHeight / 2.0; \n" +
            "\t screenPos.z = (1.0 + screenPos.z) * 0.5; \n" +
            "\t screenPos.w = 1.0; \n" +
            "\t return screenPos; \n" +
            "} \n" +
            "\n" +
            "bool visible(in vec4 windowPos) { \n" +
            "\t if(windowPos.z < -1.0 || windowPos.z > 1.0) { \n" +
            "        return false; \n" +
            "\t } else if(windowPos.x < 0.0 || windowPos.x >= dispWidth) { \n" +
            "        return false; \n" +
            "\t } else if(windowPos.y < 0.0 || windowPos.y >= dispHeight) { \n" +
            "        return false; \n" +
            "\t } \n" +
            "    return true; \n" +
            "} \n" +
            "\n" +
            "vec2 textureCoordinates(in int verticeIndex, in float lineWidth, in float lineLength) { \n" +
            "    float extensionOfPattern = lineWidth / texWidth; \n" +
            "    float numRepeat = lineLength / texHeight; \n" +
            "\t if(verticeIndex == 0) { \n" +
            "        return vec2(0.0, 0.0); \n" +
            "\t } else if(verticeIndex == 1) { \n" +
            "        return vec2(0.0, extensionOfPattern); \n" +
            "\t } else if(verticeIndex == 2) { \n" +
            "        return vec2(numRepeat, extensionOfPattern); \n" +
            "\t } else if(verticeIndex == 3) { \n" +
            "        return vec2(numRepeat, extensionOfPattern); \n" +
            "\t } else if(verticeIndex == 4) { \n" +
            "        return vec2(numRepeat, 0.0); \n" +
            "\t } else if(verticeIndex == 5) { \n" +
            "        return vec2(0.0, 0.0); \n" +
            "\t } else { \n" +
            "        return vec2(2.0, 2.0); \n" +
            "\t } \n" +
            "} \n" +
            "\n" +
            "void main() {\n" +
            "    v_Color = a_Color; \n" +
            "\t vec4 lineStartWorldPos = vec4(a_LinePoints.xy, 0.0, 1.0); \n" +
            "\t vec4 lineEndWorldPos = vec4(a_LinePoints.zw, 0.0, 1.0); \n" +
            "\t vec4 extrudedWorldPos = vec4(a_PositionAndIndex.xy, 0.0, 1.0); \n" +
            "\t int verticeIndex = int(a_PositionAndIndex.z + 0.5); \n" +
            "\t bool isStartPoint = a_PositionAndIndex.w > 0.5; \n" +
            "\t vec4 endPointWorldPos = isStartPoint ? lineStartWorldPos : lineEndWorldPos; \n" +
            "\t vec4 extrudedWindowPos = windowPos(extrudedWorldPos); \n" +
            "\t vec4 endPointWindowPos = windowPos(endPointWorldPos); \n" +
            "\t vec2 adjustedExtrudedWindowPos = normalize2D(endPointWindowPos.xy, extrudedWindowPos.xy, a_LineWidth / 2.0); \n" +
            "\t vec4 finalWindowPos = vec4(adjustedExtrudedWindowPos, 0.0, 1.0); \n" +
            "\t vec2 p1Window = windowPos(lineStartWorldPos).xy; \n" +
            "\t vec2 p2Window = windowPos(lineEndWorldPos).xy; \n" +
            "\t float lineLength = distance(p1Window, p2Window); \n" +
            "\t v_texCoord = textureCoordinates(verticeIndex, a_LineWidth, lineLength); \n" +
            "    gl_Position = u_OrthoMatrix * finalWindowPos; \n" +
            "} \n";

    /**
     * Fragment shader: RGB comes from the a_Color uniform, and alpha comes only from the texture's
     * alpha at v_texCoord. The texture therefore acts as a coverage mask, and the color's own
     * alpha does not reach the output.
     */
    final String fragmentShaderSource =
            "precision mediump float; \n" +
                    "varying vec4 v_Color; \n" +
                    "varying vec2 v_texCoord; \t\t\t\t\t\t       \t\t\t\n" +
                    "uniform sampler2D s_texture;              \t\t\t\t\t\t\n" +
                    "void main() {\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                    "    vec4 color = v_Color;\t\t\t\t\t\t\t\t\t\t\n" +
                    "    color.a = texture2D(s_texture, v_texCoord).a;\t\t\t\t\n" +
                    "    gl_FragColor = color;\t\t\t\t\t\t\t\t\t\t\n" +
                    "} \n";

    /**
     * Handle of the linked program. Every glUniform call in the setters writes to whichever
     * program is current, so the setters need useProgram first.
     */
    private int program;
    private int orthoMatrixLocation;
    private int mvpMatrixLocation;
    private int dispWidthLocation;
    private int dispHeightLocation;
    private int positionAndIndexLocation;
    private int linePointsLocation;

    private int colorLocation;
    /**
     * Last width sent to the shader, cached so unchanged widths are not uploaded again. It starts
     * at 0, matching the uniform's value right after linking, so a first setLineWidth(0) uploads
     * nothing. The cache assumes this program was current at every earlier upload.
     */
    private float lineWidth = 0;
    private int lineWidthLocation;

    private int textureLocation;
    private int texWidthLocation;
    private int texHeightLocation;
    /**
     * texWidth and texHeight cache the last texture size uploaded; like lineWidth they start at 0.
     */
    private int texWidth;
    private int texHeight;

    /**
     * Last ARGB color uploaded. It starts at 0, so a first setColor(0) sends nothing and the
     * uniform keeps its all-zero linked value.
     */
    private int color;

    /**
     * Needs a current GL ES context on the calling thread. It compiles both shaders and links
     * them, and throws RuntimeException at the first failure after deleting the shader objects it
     * has already created. Compile errors go to the log.
     */
    public LineShader() {
        int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        if(vertexShader != 0) {
            GLES20.glShaderSource(vertexShader, vertexShaderSource);
            GLES20.glCompileShader(vertexShader);
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(vertexShader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if(compileStatus[0] == 0) {
                logShaderError("Compile:vertex", vertexShader);
                GLES20.glDeleteShader(vertexShader);
                vertexShader = 0;
            }
        }
        if(vertexShader == 0) {
            throw new RuntimeException("Error creating vertex shader.");
        }

        int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        if(fragmentShader != 0) {
            GLES20.glShaderSource(fragmentShader, fragmentShaderSource);
            GLES20.glCompileShader(fragmentShader);
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(fragmentShader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if(compileStatus[0] == 0) {
                logShaderError("Compile:fragment", fragmentShader);
                GLES20.glDeleteShader(fragmentShader);
                fragmentShader = 0;
            }
        }
        if(fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            throw new RuntimeException("Error creating fragment shader.");
        }

        program = GLES20.glCreateProgram();
        if(program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            // Attribute bindings only take effect when the program is linked, so they must come
            // before glLinkProgram.
            GLES20.glBindAttribLocation(program, 0, "a_Position");
            GLES20.glBindAttribLocation(program, 1, "a_Color");
            GLES20.glLinkProgram(program);
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if(linkStatus[0] == 0) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // Deleting is allowed once linking is done: GL only flags attached shaders for deletion
        // and frees them together with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        if(program == 0) {
            throw new RuntimeException("Error creating program.");
        }

        // Locations are read after linking. A name the compiler dropped as unused yields -1, and
        // GL ignores uniform calls at location -1.
        positionAndIndexLocation = GLES20.glGetAttribLocation(program, "a_PositionAndIndex");
        linePointsLocation = GLES20.glGetAttribLocation(program, "a_LinePoints");
        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        orthoMatrixLocation = GLES20.glGetUniformLocation(program, "u_OrthoMatrix");
        colorLocation = GLES20.glGetUniformLocation(program, "a_Color");
        dispWidthLocation = GLES20.glGetUniformLocation(program, "dispWidth");
        dispHeightLocation = GLES20.glGetUniformLocation(program, "dispHeight");
        lineWidthLocation = GLES20.glGetUniformLocation(program, "a_LineWidth");
        textureLocation = GLES20.glGetUniformLocation(program, "s_texture");
        texWidthLocation = GLES20.glGetUniformLocation(program, "texWidth");
        texHeightLocation = GLES20.glGetUniformLocation(program, "texHeight");
    }

    private static void logShaderError(final String name, final int shaderHandle) {
        Log.e("SHADER_COMPILE_ERROR", name + ": " + GLES20.glGetShaderInfoLog(shaderHandle));
    }

    /**
     * Also points s_texture at texture unit 0. draw binds its texture to whichever unit is active,
     * so that unit must be unit 0 for the sampler to read it.
     */
    public void useProgram() {
        GLES20.glUseProgram(program);
        GLES20.glUniform1i(textureLocation, 0);
    }

    /**
     * Takes 16 floats in column-major order, as android.opengl.Matrix produces. It maps world
     * coordinates to clip space before windowPos converts them to pixels.
     */
    public void setMvpMatrix(float[] matrix) {
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, matrix, 0);
    }

    public void setLineWidth(final float width) {
        if(lineWidth != width) {
            GLES20.glUniform1f(lineWidthLocation, width);
            lineWidth = width;
        }
    }

    // color is packed as ARGB
    public void setColor(int color) {
        if(this.color != color) {
            this.color = color;
            float r = ((color & 0x00ff0000) >> 16) / 255f;
            float g = ((color & 0x0000ff00) >> 8) / 255f;
            float b = (color & 0x000000ff) / 255f;
            // The shift comes before the mask because a set top bit makes color negative and >>
            // copies the sign. For 0x80FF0000 this gives r 1.0, g 0, b 0 and a 0x80/255, about
            // 0.502.
            float a = ((color >> 24) & 0x000000ff) / 255f;
            GLES20.glUniform4f(colorLocation, r, g, b, a);
        }
    }

    /**
     * The orthographic matrix over 0..width by 0..height undoes windowPos's pixel mapping. With
     * width 800, pixel x 600 becomes clip x 2*600/800-1 = 0.5, the same place the MVP put it. The
     * same sizes feed dispWidth and dispHeight, so call this again whenever the surface size
     * changes.
     */
    public void setDisplaySize(int width, int height) {
        float[] viewMatrix = new float[16];
        Matrix.orthoM(viewMatrix, 0, 0, width, 0, height, -1, 1);
        GLES20.glUniform1f(dispWidthLocation, width);
        GLES20.glUniform1f(dispHeightLocation, height);
        GLES20.glUniformMatrix4fv(orthoMatrixLocation, 1, false, viewMatrix, 0);
    }

    /**
     * Pixel size of the line texture. With texWidth 8 and a line width of 8, the across-line
     * coordinate runs 0..1. Both values must be non-zero because the shader divides by them.
     */
    public void setTextureSize(int width, int height) {
        if(texWidth != width || texHeight != height) {
            GLES20.glUniform1f(texWidthLocation, width);
            GLES20.glUniform1f(texHeightLocation, height);
            texWidth = width;
            texHeight = height;
        }
    }

    /**
     * Draws numVertices as GL_TRIANGLES from bufferId with textureId bound. Afterwards it disables
     * both attribute arrays and unbinds the buffer and texture, so later draws do not inherit
     * them. numVertices should be a multiple of three, and the texture indexing in the shader
     * assumes six vertices, indices 0..5, per segment.
     */
    public void draw(final int bufferId, final int numVertices, final int textureId) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
        GLES20.glEnableVertexAttribArray(positionAndIndexLocation);
        GLES20.glEnableVertexAttribArray(linePointsLocation);
        // Each vertex holds 8 floats: the line's end points first, then position and index
        int stride = 32;
        int posIndexOffset = 16;
        int linePtsOffset = 0;
        GLES20.glVertexAttribPointer(positionAndIndexLocation, 4, GLES20.GL_FLOAT, false, stride, posIndexOffset);
        GLES20.glVertexAttribPointer(linePointsLocation, 4, GLES20.GL_FLOAT, false, stride, linePtsOffset);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, numVertices);
        GLES20.glDisableVertexAttribArray(positionAndIndexLocation);
        GLES20.glDisableVertexAttribArray(linePointsLocation);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

}
