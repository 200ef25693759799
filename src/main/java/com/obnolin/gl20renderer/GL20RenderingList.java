/*
 * Packs per-vertex coordinate arrays into direct, native-order float buffers, uploads them as
 * static GL array buffers, and records each buffer name in a class-wide map. Each buffer can then
 * be deleted on its own through dispose, or all together through deleteAllBuffers. The
 * constructors interleave two or three components per vertex, upload the result, and keep
 * vertexCount, componentCount and the byte size that getLength reports. The static map is not
 * synchronized; the tracking helpers create it on demand, and deleteAllBuffers drops it. The GL
 * calls here need a current GL context on the calling thread.
 */
package com.obnolin.gl20renderer;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import fim.rendering.Path2;

abstract class GL20RenderingList extends Path2 {
	/**
	 * GL buffer name returned by uploadBuffer, or 0 if the upload was skipped.
	 */
	int bufferId;
	/**
	 * Live buffer names, each stored as both key and value. Null until the first buffer is
	 * tracked, and null again after deleteAllBuffers.
	 */
	private static HashMap<Integer, Integer> bufferIds = null;

	int vertexCount;
	int componentCount;
	/**
	 * Written by setScale and read by ListRenderer, which passes it to setZScale.
	 */
	float opacity = 1f;
	
	/**
	 * Bytes of vertex data uploaded; stays 0 for the no-argument constructor.
	 */
	private int byteSize = 0;
	
	GL20RenderingList() {
		
	}
	
	GL20RenderingList(float[] x, float[] y, int vertexCount) {
		// Rejects only counts below one. Each array must hold at least vertexCount entries, or
		// packing throws ArrayIndexOutOfBoundsException.
		if (vertexCount < 1)
			throw new IllegalArgumentException("Attempted to create rendering list with " + vertexCount + ""
					+ " vertices. At least three are required.");

		this.vertexCount = vertexCount;
		componentCount = 2;
		
		FloatBuffer buffer = packVertices2(x, y, vertexCount);
		bufferId = uploadBuffer(buffer);
		
		// Example: 3 vertices with 2 components give a capacity of 6 floats, and 6 * 32 / 8 = 24
		// bytes.
		byteSize = buffer.capacity() * Float.SIZE / Byte.SIZE;
	}
	
	GL20RenderingList(float[] x, float[] y, float[] z, int vertexCount) {
		if (vertexCount < 1)
			throw new IllegalArgumentException("Attempted to create rendering list with " + vertexCount + ""
					+ " vertices. At least three are required.");

		this.vertexCount = vertexCount;
		componentCount = 3;
		
		FloatBuffer buffer = packVertices3(x, y, z, vertexCount);
		bufferId = uploadBuffer(buffer);

		byteSize = buffer.capacity() * Float.SIZE / Byte.SIZE;
	}

    /**
     * Interleaves x and y in native byte order so GL reads the floats correctly. The returned
     * buffer's position is at its end; uploadBuffer rewinds it.
     */
    protected static FloatBuffer packVertices2(float[] x, float[] y,
            int vertexCount) {
        if (vertexCount < 1) {
            throw new IllegalArgumentException(
                    "Attempted to create rendering list buffer with "
                            + vertexCount + " vertices. At least three are required.");
        }
        // Example: 4 vertices need 4 * 2 * 32 / 8 = 32 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertexCount
                * 2 * Float.SIZE / Byte.SIZE);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = byteBuffer.asFloatBuffer();
        buffer.position(0);
        for (int i = 0; i < vertexCount; i++) {
            buffer.put(x[i]);
            buffer.put(y[i]);
        }
        return buffer;
    }
    
    /**
     * Same layout as packVertices2 with a third component per vertex, giving a stride of 12 bytes.
     */
    protected static FloatBuffer packVertices3(float[] x, float[] y, float[] z,
                                               int vertexCount) {
        if (vertexCount < 1) {
            throw new IllegalArgumentException(
                    "Attempted to create rendering list buffer with "
                            + vertexCount + " vertices. At least three are required.");
        }
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertexCount
                * 3 * Float.SIZE / Byte.SIZE);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = byteBuffer.asFloatBuffer();
        buffer.position(0);
        for (int i = 0; i < vertexCount; i++) {
            buffer.put(x[i]);
            buffer.put(y[i]);
            buffer.put(z[i]);
        }
        return buffer;
    }
    
    /**
     * Four components per vertex, giving a stride of 16 bytes.
     */
    protected static FloatBuffer packVertices4(float[] x, float[] y, float[] z, float[] w,
                                               int vertexCount) {
        if (vertexCount < 1) {
            throw new IllegalArgumentException(
                    "Attempted to create rendering list buffer with "
                            + vertexCount + " vertices. At least three are required.");
        }
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertexCount
                * 4 * Float.SIZE / Byte.SIZE);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = byteBuffer.asFloatBuffer();
        buffer.position(0);
        for (int i = 0; i < vertexCount; i++) {
            buffer.put(x[i]);
            buffer.put(y[i]);
            buffer.put(z[i]);
            buffer.put(w[i]);
        }
        return buffer;
    }
    
    /**
     * Uploads the whole buffer into a new GL_ARRAY_BUFFER with GL_STATIC_DRAW, unbinds the target,
     * and tracks the new name for release. Null or empty input logs a warning with a stack trace
     * and returns 0 without tracking anything.
     */
    protected static int uploadBuffer(FloatBuffer buffer) {
		int[] ref = new int[1];

		if (buffer == null) {
			Log.w("GL20RenderingList", "null attempted uploaded to the GPU");
			// Thrown and caught at once only to print the current stack trace.
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		} else
			buffer.position(0);

		if (!buffer.hasRemaining()) {
			Log.w("GL20RenderingList", "Empty data attempted uploaded to the GPU");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		int target = GLES20.GL_ARRAY_BUFFER;
		int usage = GLES20.GL_STATIC_DRAW;

		GLES20.glGenBuffers(1, ref, 0);
		GLES20.glBindBuffer(target, ref[0]);
		// The size comes from capacity, not remaining, so the full buffer is sent.
		GLES20.glBufferData(target, buffer.capacity() * Float.SIZE
				/ Byte.SIZE, buffer, usage);
		// Leaves GL_ARRAY_BUFFER bound to 0 for whatever runs next.
		GLES20.glBindBuffer(target, 0);
		
		track(ref[0]);
		
		return ref[0];
	}
	
	/**
	 * Deletes only names tracked here, so disposing the same list a second time does nothing.
	 */
	protected static void releaseBuffer(int bufferId) {
		if (isTracked(bufferId)) {
			deleteGlBuffer(bufferId);
			untrack(bufferId);
		}
	}
	
	private static void deleteGlBuffer(int bufferId) {
		int[] ids = new int[] { bufferId };
		GLES20.glDeleteBuffers(ids.length, ids, 0);
		GL20Renderer.logGlError("Deleting buffer with id " + bufferId);
	}

	/**
	 * Deletes every tracked buffer and discards the map; GL20ResourceLoader calls this from
	 * performRelease on its own thread.
	 */
	static void deleteAllBuffers() {
		if (bufferIds != null) {
			
			for (Map.Entry<Integer, Integer> entry : bufferIds.entrySet()) {
				deleteGlBuffer(entry.getKey());
			}
			
			bufferIds = null;
		}
	}
	
	/**
	 * Each tracking helper creates the map on demand, so tracking works again after
	 * deleteAllBuffers has nulled it.
	 */
	private static final boolean isTracked(int bufferId) {
		if (bufferIds == null)
			bufferIds = new HashMap<Integer, Integer>();
		
		return bufferIds.containsKey(bufferId);
	}

	private static final void untrack(int bufferId) {
		if (bufferIds == null)
			bufferIds = new HashMap<Integer, Integer>();
		
		bufferIds.remove(bufferId);
	}

	private static final void track(int bufferId) {
		if (bufferIds == null)
			bufferIds = new HashMap<Integer, Integer>();
		
		bufferIds.put(bufferId, bufferId);
	}

	/**
	 * Frees this list's GL buffer. bufferId keeps its value, but releaseBuffer ignores it from
	 * then on.
	 */
	@Override
	public void dispose() {
		releaseBuffer(bufferId);
	}
	
	/**
	 * The scale value is stored as opacity.
	 */
	@Override
	public void setScale(float scale) {
		opacity = scale;
	}
	
	public float getOpacity() {
		return opacity;
	}
	
	/**
	 * Returns the uploaded size in bytes, not the number of vertices.
	 */
	@Override
	public int getLength() {
		return byteSize;
	}
}
