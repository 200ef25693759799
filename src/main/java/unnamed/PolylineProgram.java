/*
 * Renders wide 2D polylines as triangles whose width stays fixed in screen pixels. Each vertex
 * packs two world points into a_Position: xy is the vertex to place and zw is the segment endpoint
 * it belongs to. The vertex shader projects both points to window pixels through the camera and
 * projection matrices, rebuilds the vertex half a line width away from the endpoint, and maps
 * pixels back to clip space with the orthographic matrix from setViewport. No setter and not draw
 * bind the program, so use() must come first, and the viewport, both matrices, width and color
 * must be set before draw.
 */
package unnamed;

import android.opengl.GLES20;
import android.opengl.Matrix;

public class PolylineProgram {

    private int program;
    private int projectionMatrixLocation;
    private int cameraMatrixLocation;
    private int orthoMatrixLocation;
    private int positionLocation;
    private int colorLocation;
    private int dispWidthLocation;
    private int dispHeightLocation;
    private int lineWidthLocation;
    /**
     * Caches of the last uploaded width and ARGB color. Both start at 0, the value GL gives
     * uniforms after linking, so the first setter calls stay consistent with the GPU.
     */
    private float lineWidth = 0;
    private int color;

    /**
     * In main, both points go through windowPos: camera, then projection, then division by w, then
     * mapping of normalized x from [-1, 1] to [0, dispWidth] and y to [0, dispHeight], so x = 0.5
     * lands at 0.75 * dispWidth. Both inputs get z = 0 first. normalize2D then places the vertex
     * lineWidth / 2 pixels from the endpoint, along their joining line and on the side opposite
     * the extruded point. u_OrthoMatrix turns that pixel position back into clip space.
     */
    final String vertexSource =
            "uniform float dispWidth; \n" +
            "uniform float dispHeight; \n" +
            "uniform mat4 u_CameraMatrix; \n" +
            "uniform mat4 u_ProjectionMatrix; \n" +
            "uniform mat4 u_OrthoMatrix; \n" +
            "attribute vec4 a_Position; \n" +
            "uniform vec4 a_Color; \n" +
            "uniform float a_LineWidth; \n" +
            "varying vec4 v_Color; \n" +
                    "\n" +
                    "vec4 czm_eyeToWindowCoordinates(in vec4 eyeCoords) { \n" +
                    "\t vec4 clipCoords = u_ProjectionMatrix * eyeCoords; \n" +
                    "\t vec4 normalizedCoords = vec4(clipCoords); \n" +
                    "\t normalizedCoords.xyz /= normalizedCoords.w; \n" +
                    "\t vec4 windowCoords = vec4(normalizedCoords.xy, 0.0, 1.0); \n" +
                    "\t windowCoords.x *= dispWidth / 2.0; \n" +
                    "\t windowCoords.x += dispWidth / 2.0; \n" +
                    "\t windowCoords.y *= dispHeight / 2.0; \n" +
                    "\t windowCoords.y += dispHeight / 2.0; \n" +
                    "\t return windowCoords; \n" +
                    "} \n" +
                    "void clipLineSegmentToNearPlane(in vec3 p0, in vec3 p1, out vec4 positionWC, out bool culledByNearPlane) { \n" +
                    "    culledByNearPlane = false;\n" +
                    "    \n" +
                    "    vec3 p1ToP0 = p1 - p0;\n" +
                    "    float magnitude = length(p1ToP0);\n" +
                    "    vec4 czm_currentFrustum;\n" +
                    "    czm_currentFrustum.x = 1.0;\n" +
                    "    float czm_epsilon7 = 0.0000001;\n" +
                    "    vec3 direction = normalize(p1ToP0);\n" +
                    "    float endPoint0Distance =  -(czm_currentFrustum.x + p0.z);\n" +
                    "    float denominator = -direction.z;\n" +
                    "\n" +
                    "    if (endPoint0Distance < 0.0 && abs(denominator) < czm_epsilon7)\n" +
                    "    {\n" +
                    "        // the line segment is parallel to and behind\n" +
                    "        // the near plane\n" +
                    "        culledByNearPlane = true;\n" +
                    "    }\n" +
                    "    else if (endPoint0Distance < 0.0 && abs(denominator) > czm_epsilon7)\n" +
                    "    {\n" +
                    "        // ray-plane intersection:\n" +
                    "        //  t = (-plane distance - dot(plane normal, ray origin))\n" +
                    "        //  t /= dot(plane normal, ray direction);\n" +
                    "        float t = (czm_currentFrustum.x + p0.z) / denominator;\n" +
                    "\n" +
                    "        if (t < 0.0 || t > magnitude)\n" +
                    "        {\n" +
                    "            // the segment intersects the near plane,\n" +
                    "            // but the entire segment is behind the \n" +
                    "            // near plane\n" +
                    "            culledByNearPlane = true;\n" +
                    "        }\n" +
                    "        else\n" +
                    "        {\n" +
                    "            // segment intersects the near plane,\n" +
                    "            // find intersection\n" +
                    "            p0 = p0 + t * direction;\n" +
                    "        }\n" +
                    "    }\n" +
                    "    \n" +
                    "    positionWC = czm_eyeToWindowCoordinates(vec4(p0, 1.0));\n" +
                    "}\n" +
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
                    "\t vec4 eyeCoords = u_CameraMatrix * worldPos; \n" +
                    "\t vec4 clipCoords = u_ProjectionMatrix * eyeCoords; \n" +
                    "\t vec4 normalizedCoords = vec4(clipCoords); \n" +
                    "\t normalizedCoords.xyz /= normalizedCoords.w; \n" +
                    "\t vec4 windowCoords = vec4(normalizedCoords.xy, 0.0, 1.0); \n" +
                    "\t windowCoords.x *= dispWidth / 2.0; \n" +
                    "\t windowCoords.x += dispWidth / 2.0; \n" +
                    "\t windowCoords.y *= dispHeight / 2.0; \n" +
                    "\t windowCoords.y += dispHeight / 2.0; \n" +
                    "\t return windowCoords; \n" +
                    "} \n" +
                    "\n" +
            "void main() {\n" +
            "    v_Color = a_Color; \n" +
                    "\t vec4 extrudedWorldPos = vec4(a_Position.x, a_Position.y, 0.0, 1.0); \n" +
                    "\t vec4 endPointWorldPos = vec4(a_Position.z, a_Position.w, 0.0, 1.0); \n" +
                    "\t vec4 extrudedWindowPos = windowPos(extrudedWorldPos); \n" +
                    "\t vec4 endPointWindowPos = windowPos(endPointWorldPos); \n" +
                    "\t float distance = a_LineWidth / 2.0; \n" +
                    "\t vec2 adjustedExtrudedWindowPos = normalize2D(endPointWindowPos.xy, extrudedWindowPos.xy, distance); \n" +
                    "\t vec4 finalWindowPos = vec4(adjustedExtrudedWindowPos, 0.0, 1.0); \n" +
            "    gl_Position = u_OrthoMatrix * finalWindowPos; \n" +
            "} \n";

    /**
     * Each vertex gets the same uniform color, so the interpolated v_Color makes every triangle
     * flat.
     */
    final String fragmentSource =
            "precision mediump float; \n" +
            "varying vec4 v_Color; \n" +
            "void main() {\n" +
            "    gl_FragColor = v_Color; \n" +
            "} \n";

    /**
     * Compiles the vertex shader and then the fragment shader, and then links. Each failure frees
     * the shader objects made so far and throws RuntimeException. Needs a current GL context on
     * this thread.
     */
    public PolylineProgram() {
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
            // Bindings apply only at link time, so this must precede glLinkProgram to pin
            // a_Position to index 0.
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
        // Runs for both outcomes of the link; attached shaders are only flagged and are freed
        // along with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        if (program == 0) {
            throw new RuntimeException("Error creating program.");
        }
        // Looked up by name after linking. A name the linker dropped gives -1, and GL ignores
        // uploads to location -1.
        this.cameraMatrixLocation = GLES20.glGetUniformLocation(program, "u_CameraMatrix");
        this.positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        this.projectionMatrixLocation = GLES20.glGetUniformLocation(program, "u_ProjectionMatrix");
        this.orthoMatrixLocation = GLES20.glGetUniformLocation(program, "u_OrthoMatrix");
        this.colorLocation = GLES20.glGetUniformLocation(program, "a_Color");
        this.dispWidthLocation = GLES20.glGetUniformLocation(program, "dispWidth");
        this.dispHeightLocation = GLES20.glGetUniformLocation(program, "dispHeight");
        this.lineWidthLocation = GLES20.glGetUniformLocation(program, "a_LineWidth");
    }

    public void use(){
        GLES20.glUseProgram(this.program);
    }

    /**
     * Applied to world points before the projection matrix. Writes to the current program only.
     */
    public void setCameraMatrix(float[] viewMatrix) {
        GLES20.glUniformMatrix4fv(this.cameraMatrixLocation, 1, false, viewMatrix, 0);
    }

    public void setProjectionMatrix(float[] projectionMatrix) {
        GLES20.glUniformMatrix4fv(this.projectionMatrixLocation, 1, false, projectionMatrix, 0);
    }

    /**
     * Width is in window pixels, and each vertex lands width / 2 from its endpoint. With the
     * endpoint at (100, 100), the extruded point at (100, 90) and a width of 8, the projected
     * distance is 10 and the scale is 0.4, so the vertex ends at (100, 104). The exact float
     * comparison uploads any change, however small.
     */
    public void setLineWidth(float lineWidth) {
        if (this.lineWidth != lineWidth){
            GLES20.glUniform1f(lineWidthLocation, lineWidth);
            this.lineWidth = lineWidth;
        }
    }

    /**
     * Unpacks ARGB, so 0xFF336699 gives roughly (0.2, 0.4, 0.6, 1.0). Unlike in draw helpers that
     * bind themselves, this only reaches the program if use() was called first.
     */
    public void setColor(int color) {
        if (this.color != color){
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

    /**
     * length is the viewport width in pixels. orthoM maps x in [0, length] and y in [0, height] to
     * [-1, 1], undoing the shader's pixel mapping: with length 1080, pixel x 540 returns to clip x
     * 0. A new array is allocated on every call.
     */
    public void setViewport(int length, int height) {
        float[] ortho = new float[16];
        Matrix.orthoM(ortho, 0, 0, length, 0, height, -1, 1);
        GLES20.glUniform1f(this.dispWidthLocation, length);
        GLES20.glUniform1f(this.dispHeightLocation, height);
        GLES20.glUniformMatrix4fv(this.orthoMatrixLocation, 1, false, ortho, 0);
    }

    /**
     * Requires the program to be current because it never calls use(). numberOfPoints is tripled
     * into a GL_TRIANGLES vertex count, so 5 draws 15 vertices. The shader reads all four
     * components, so a pointSize of 4 supplies both points; a smaller size leaves z and w at GL's
     * defaults of 0 and 1.
     */
    public void draw(int numberOfPoints, int pointSize, int floatBuffer) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, floatBuffer);
        GLES20.glVertexAttribPointer(positionLocation, pointSize, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, numberOfPoints*3);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
}
