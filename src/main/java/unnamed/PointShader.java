/*
 * Compiles a GL ES 2.0 program that renders points as square sprites, each showing one rectangle
 * of a texture at that rectangle's pixel size. Fragments outside the rectangle's aspect are
 * discarded, which trims the shorter side. The vertex shader turns a_texCoords (two opposite
 * corners x1 y1 x2 y2, in texture coordinates) and u_textureSize into a point size and a square
 * texture region. It passes the band to keep to the fragment shader through minX..maxY. The class
 * only builds the program and sets uniforms: after useProgram, callers supply vertex data at the
 * slots from getPositionLocation and getTexCoordsLocation.
 */
package unnamed;

import android.opengl.GLES20;
import android.util.Log;

public class PointShader {
    /**
     * Take a 256x256 texture and corners (0,0) and (0.5,0.25). Width is 128 pixels and height is
     * 64, so gl_PointSize is 128. The y span is widened to dx around its centre 0.125, giving
     * v_texCoords.y 0.375 and .w -0.125, and ratio 0.5 gives minY 0.25 and maxY 0.75. A taller
     * rectangle gets the same treatment on x, without the reversal. When width equals height the
     * coordinates pass through unchanged. Corners may arrive in either order; sorting only feeds
     * the size and centre.
     */
    String vertexShaderSource =
            "uniform mat4 u_matrix;\t  \t\t\t\t\t\t\t\n" +
            "uniform vec2 u_textureSize;  \t\t\t\t\t\t\n" +
            "attribute vec4 a_position;   \t\t\t\t\t\t\n" +
            "attribute vec4 a_texCoords;   \t\t\t\t\t\t\n" +
            "varying vec4 v_texCoords;        \t\t\t\t\t\n" +
            "varying float minX;\t\t  \t\t\t\t\t\t\n" +
            "varying float minY;\t\t  \t\t\t\t\t\t\n" +
            "varying float maxX;\t\t  \t\t\t\t\t\t\n" +
            "varying float maxY;\t\t  \t\t\t\t\t\t\n" +
            "void main() {                \t\t\t\t\t\t\n" +
            "  v_texCoords = a_texCoords;\t\t\t\t\t\t\n" +
            "  minX = 0.0;\t\t\t\t\t\t\t\t\t\t\n" +
            "  minY = 0.0;\t\t\t\t\t\t\t\t\t\t\n" +
            "  maxX = 1.0;\t\t\t\t\t\t\t\t\t\t\n" +
            "  maxY = 1.0;\t\t\t\t\t\t\t\t\t\t\n" +
            "  float x1 = a_texCoords.x;\t\t\t\t\t\t\n" +
            "  float y1 = a_texCoords.y;\t\t\t\t\t\t\n" +
            "  float x2 = a_texCoords.z;\t\t\t\t\t\t\n" +
            "  float y2 = a_texCoords.w;\t\t\t\t\t\t\n" +
            "  if(x2 < x1) {\t\t\t\t\t\t\t\t\t\n" +
            "  \t\tfloat temp = x2;\t\t\t\t\t\t\t\n" +
            "  \t\tx2 = x1;\t\t\t\t\t\t\t\t\t\n" +
            "  \t\tx1 = temp;\t\t\t\t\t\t\t\t\t\n" +
            "  }\t\t\t\t\t\t\t\t\t\t\t\t\n" +
            "  if(y2 < y1) {\t\t\t\t\t\t\t\t\t\n" +
            "  \t\tfloat temp = y2;\t\t\t\t\t\t\t\n" +
            "  \t\ty2 = y1;\t\t\t\t\t\t\t\t\t\n" +
            "  \t\ty1 = temp;\t\t\t\t\t\t\t\t\t\n" +
            "  }\t\t\t\t\t\t\t\t\t\t\t\t\n" +
            "  float dx = abs(x2 - x1);\t\t\t\t\t\t\t\n" +
            "  float dy = abs(y2 - y1);\t\t\t\t\t\t\t\n" +
            "  float width = dx * u_textureSize.x;\t\t\t\t\n" +
            "  float height = dy * u_textureSize.y;\t\t\t\t\n" +
            "  if(width > height) {\t\t\t\t\t\t\t\t\n" +
            "  \t\tgl_PointSize = width;\t\t\t\t\t\t\n" +
            "  \t\tfloat yc = (y1 + y2) / 2.0;\t\t\t\t\t\n" +
            "  \t\tv_texCoords.y = yc + dx / 2.0;\t\t\t\t\n" +
            "  \t\tv_texCoords.w = v_texCoords.y - dx;\t\t\t\n" +
            "  \t\tfloat ratio = height / width;\t\t\t\t\n" +
            "  \t\tminY = (1.0 - ratio) / 2.0;\t\t\t\t\t\n" +
            "  \t\tmaxY = 1.0 - minY;\t\t\t\t\t\t\t\n" +
            "  } else if(width < height) {\t\t\t\t\t\t\n" +
            "  \t\tgl_PointSize = height;\t\t\t\t\t\t\n" +
            "  \t\tfloat xc = (x1 + x2) / 2.0;\t\t\t\t\t\n" +
            "  \t\tv_texCoords.x = xc - dy / 2.0;\t\t\t\t\n" +
            "  \t\tv_texCoords.z = v_texCoords.x + dy;\t\t\t\n" +
            "  \t\tfloat ratio = width / height;\t\t\t\t\n" +
            "  \t\tminX = (1.0 - ratio) / 2.0;\t\t\t\t\t\n" +
            "  \t\tmaxX = 1.0 - minX;\t\t\t\t\t\t\t\n" +
            "  } else {\t\t\t\t\t\t\t\t\t\t\t\n" +
            "  \t\tgl_PointSize = width;\t\t\t\t\t\t\n" +
            "  }\t\t\t\t\t\t\t\t\t\t\t\t\n" +
            "  gl_Position = u_matrix * a_position;\t\t\t\t\n" +
            "}                            \t\t\t\t\t\t\n";

    /**
     * Fragments whose gl_PointCoord falls outside minX..maxX or minY..maxY are discarded, and the
     * rest interpolate between the corners. Continuing the vertex example, gl_PointCoord.y 0.25
     * samples y 0.375-0.5*0.25 = 0.25 and 0.75 samples 0.0, so the kept band covers the
     * rectangle's full height. Only u_alpha.a is used, and it scales the texel's alpha.
     */
    String fragmentShaderSource =
            "precision mediump float;\t\t\t\t\t\t\t\n" +
            "uniform sampler2D u_texture;              \t\t\t\n" +
            "uniform vec4 u_alpha;\t\t\t\t\t\t\t\t\n" +
            "varying vec4 v_texCoords;        \t\t\t\t\t\n" +
            "varying float minX;\t\t  \t\t\t\t\t\t\n" +
            "varying float minY;\t\t  \t\t\t\t\t\t\n" +
            "varying float maxX;\t\t  \t\t\t\t\t\t\n" +
            "varying float maxY;\t\t  \t\t\t\t\t\t\n" +
            "void main() {                                      \n" +
            "  if(gl_PointCoord.x < minX || gl_PointCoord.x > maxX) { \n" +
            "  \t\tdiscard;\t\t\t\t\t\t\t\t\t\n" +
            "  }\t\t\t\t\t\t\t\t\t\t\t\t\n" +
            "  if(gl_PointCoord.y < minY || gl_PointCoord.y > maxY) { \n" +
            "  \t\tdiscard;\t\t\t\t\t\t\t\t\t\n" +
            "  }\t\t\t\t\t\t\t\t\t\t\t\t\n" +
            "  float x1 = v_texCoords.x;\t\t\t\t\t\t\n" +
            "  float y1 = v_texCoords.y;\t\t\t\t\t\t\n" +
            "  float x2 = v_texCoords.z;\t\t\t\t\t\t\n" +
            "  float y2 = v_texCoords.w;\t\t\t\t\t\t\n" +
            "  float dx = (x2 - x1) * gl_PointCoord.x;\t\t\t\n" +
            "  float dy = (y2 - y1) * gl_PointCoord.y;\t\t\t\n" +
            "  float x = x1 + dx;\t\t\t\t\t\t\t\t\n" +
            "  float y = y1 + dy;\t\t\t\t\t\t\t\t\n" +
            "  vec2 texPos = vec2(x, y);\t\t\t\t\t\t\n" +
            "  gl_FragColor = texture2D(u_texture, texPos); \t\n" +
            "  gl_FragColor.a *= u_alpha.a;\t\t\t\t\t\t\n" +
            "}                                                  \n";

    /**
     * Attribute slot of a_position, bound to 0 before linking; callers point their position array
     * here.
     */
    private int positionLocation;
    public int getPositionLocation() {
        return positionLocation;
    }

    /**
     * Attribute slot of a_texCoords, bound to 1 before linking; each vertex supplies both corners
     * of its texture rectangle here.
     */
    private int texCoordsLocation;
    public int getTexCoordsLocation() {
        return texCoordsLocation;
    }

    private int matrixLocation;
    private int textureLocation;
    private int alphaLocation;
    private int textureSizeLocation;
    private int program;

    /**
     * Needs a current GL ES context. It compiles and links, and throws RuntimeException at the
     * first failure after deleting the shader objects already created.
     */
    public PointShader() {
        int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        if(vertexShader != 0) {
            GLES20.glShaderSource(vertexShader, vertexShaderSource);
            GLES20.glCompileShader(vertexShader);
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(vertexShader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if(compileStatus[0] == 0) {
                String log = GLES20.glGetShaderInfoLog(vertexShader);
                Log.e("PointTextureShader", log);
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
            // Binding before linking fixes these slots, so the locations read back after linking
            // are 0 and 1 for the active attributes.
            GLES20.glBindAttribLocation(program, 0, "a_position");
            GLES20.glBindAttribLocation(program, 1, "a_texCoords");
            GLES20.glLinkProgram(program);
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if(linkStatus[0] == 0) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // Linked programs keep their shaders alive. GL only flags attached shaders for deletion
        // here and frees them with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        if(program == 0) {
            throw new RuntimeException("Error creating program.");
        }

        positionLocation = GLES20.glGetAttribLocation(program, "a_position");
        texCoordsLocation = GLES20.glGetAttribLocation(program, "a_texCoords");
        matrixLocation = GLES20.glGetUniformLocation(program, "u_matrix");
        textureLocation = GLES20.glGetUniformLocation(program, "u_texture");
        alphaLocation = GLES20.glGetUniformLocation(program, "u_alpha");
        textureSizeLocation = GLES20.glGetUniformLocation(program, "u_textureSize");
    }

    /**
     * Points u_texture at unit 0 and activates unit 0, so a texture bound afterwards is the one
     * the sprites sample.
     */
    public void useProgram() {
        GLES20.glUseProgram(program);
        GLES20.glUniform1i(textureLocation, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    /**
     * The setters need useProgram first, since glUniform writes to the current program. The matrix
     * is 16 floats in column-major order and takes a_position straight to clip space.
     */
    public void setMatrix(float[] matrix) {
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
    }

    public void setTextureSize(int width, int height) {
        // Pixel size of the sampled texture. The vertex shader multiplies the corners' spans by it
        // to get the point size: a 512-wide texture and an x span of 0.25 give 128 pixels.
        GLES20.glUniform2f(textureSizeLocation, width, height);
    }

    // alpha is clamped to 0..255
    public void setAlpha(int alpha) {
        alpha = Math.max(0, Math.min(  255, alpha));
        // For example, 128 becomes about 0.502. All four components get that value, though the
        // shader reads only .a.
        float a = alpha / 255f;
        GLES20.glUniform4f(alphaLocation, a, a, a, a);
    }

}
