package com.obnolin.gl20renderer;

import android.opengl.GLES20;
import android.opengl.Matrix;

import fim.rendering.Line;

import unnamed.ColorProgram2;
import unnamed.LineShader;
import unnamed.PointProgram;
import unnamed.PointSpriteProgram;
import unnamed.PolylineProgram;

/**
 * Draws prebuilt line meshes: optional end caps first, then either a dash-patterned or a solid
 * body over them. The camera and projection arrays are held by reference, so values the owner later
 * copies into them are seen here without any setter.
 */
class LinePainter {

    private PolylineProgram solidBatch;

    private ColorProgram2 stripBatch;

    private PointProgram roundCapBatch;

    private PointSpriteProgram squareCapBatch;

    private LineShader patternBatch;

    private PatternCache patternCache;

    private float[] mvpMatrix = new float[16]; // this only gets allocated once

    private float[] cameraMatrix, projectionMatrix;

    /**
     * When true, no end caps are drawn, whatever line.endStyle says.
     */
    private boolean noEndCaps;

    LinePainter(float[] cameraMatrix, float[] projectionMatrix, boolean noEndCaps) {

        this.cameraMatrix = cameraMatrix;

        this.projectionMatrix = projectionMatrix;

        this.noEndCaps = noEndCaps;

        solidBatch = new PolylineProgram();

        stripBatch = new ColorProgram2();

        roundCapBatch = new PointProgram();

        squareCapBatch = new PointSpriteProgram();

        patternBatch = new LineShader();

        patternCache = new PatternCache();

    }

    void setSize(int width, int height) {

        solidBatch.use();

        solidBatch.setViewport(width, height);

        patternBatch.useProgram();

        patternBatch.setDisplaySize(width, height);

    }

    void drawLine(LineMesh lineMesh, Line line) {

        // Computed before the caps because both cap paths read mvpMatrix; multiplyMM puts projection on
        // the left and camera on the right.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, cameraMatrix, 0);

        if (!noEndCaps) {

            // endStyle 2 gives round caps and 1 gives flat caps; any other value draws no caps.
            if (line.endStyle == 2) {

                drawRoundEndCaps(lineMesh.getPlainMesh(), line);

            } else if (line.endStyle == 1) {

                drawFlatEndCaps(lineMesh.getPlainMesh(), line);

            }

        }

        // A non-null pattern picks the textured dash path, which uses a separate mesh built on
        // first use.
        if (line.pattern != null) {

            drawPatternLine(lineMesh.getPatternMesh(), line);

        } else {

            drawSolidLine(lineMesh, line);

        }

    }

    private void drawPatternLine(PatternMesh patternMesh, Line line) {

        // get the pattern entry and texture

        PatternEntry entry = patternCache.getOrCreate(line.pattern, line.pattern.length);

        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, cameraMatrix, 0);

        patternBatch.useProgram();

        // 64 matches the texture size PatternEntry passes to TextureFactory, so the shader samples
        // the pattern at the size it was made.
        patternBatch.setTextureSize(64, 64);

        patternBatch.setColor(line.color);

        patternBatch.setLineWidth(lineHalfWidth(line));

        patternBatch.setMvpMatrix(mvpMatrix);

        // The value createPatternTexture returned is what identifies this pattern's texture to the
        // draw call.
        patternBatch.draw(patternMesh.bufferId, patternMesh.vertexCount, entry.hash);

    }

    private void drawSolidLine(LineMesh lineMesh, Line line) {

        solidBatch.use();

        solidBatch.setColor(line.color);

        solidBatch.setCameraMatrix(cameraMatrix);

        solidBatch.setProjectionMatrix(projectionMatrix);

        solidBatch.setLineWidth(lineHalfWidth(line));

        // Two end points per segment, e.g. 10 segments give 20.
        solidBatch.draw(lineMesh.segmentCount * 2, lineMesh.componentCount, lineMesh.bufferId);

    }

    private void drawRoundEndCaps(PointMesh mesh, Line line) {

        int vertices = mesh.pointCount * 2;

        // we're drawing a set of GL_POINTS, they're already laid out in
        // modelspace
        // so all we need to do is bind the buffer, then set up the project
        // matrix

        roundCapBatch.bind();

        // send the buffer object to OpenGl with a 0-offset

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.bufferId);

        // Two tightly packed floats per point, starting at byte 0 of the bound buffer.
        GLES20.glVertexAttribPointer(roundCapBatch.getPositionLocation(), 2, GLES20.GL_FLOAT, false, 0, 0);

        GLES20.glEnableVertexAttribArray(roundCapBatch.getPositionLocation());

        roundCapBatch.setSize(lineHalfWidth(line));

        roundCapBatch.setColor(line.color);

        roundCapBatch.setMatrix(mvpMatrix);

        // One GL point per end point, so each segment gets a cap at both ends.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, vertices);

        // tidy up

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    }

    private void drawFlatEndCaps(PointMesh mesh, Line line) {

        int vertices = mesh.pointCount * 2;

        // we are drawing a set of GL_POINTS
        squareCapBatch.bindProgram();

        // send the buffer object to OpenGl with a 0-offset
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.bufferId);

        GLES20.glVertexAttribPointer(squareCapBatch.getPositionLocation(), 2, GLES20.GL_FLOAT, false, 0, 0);

        GLES20.glEnableVertexAttribArray(squareCapBatch.getPositionLocation());

        squareCapBatch.setPointSize(lineHalfWidth(line));

        squareCapBatch.setColor(line.color);

        squareCapBatch.setMatrix(mvpMatrix);

        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, vertices);

        // tidy up
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    }

    private float lineHalfWidth(Line line) {

        // The same value sets both the body width and the cap point size, e.g. width 30 gives (30
        // + 0.5) / 4 = 7.625.
        return (line.width + 0.5f) / 4.0f;

    }

}
