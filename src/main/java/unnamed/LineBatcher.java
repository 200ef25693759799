/*
 * Collects line segments so that each run of matching style becomes one GL draw. Each line becomes
 * a quad of two triangles (6 vertices, 12 floats) in heap arrays, plus dash texture coordinates
 * when it has a pattern and two end-cap quads when it has round caps. A batch shares one color,
 * round-cap flag, textured flag and DashPattern, and addLine flushes as soon as a line differs in
 * any of them. flush copies the arrays into direct FloatBuffers, sets the color through GLState,
 * draws the bodies and then the caps, and resets the counts. The arrays, buffers and cap circle
 * texture are created on the first reset(), so reset must run before the first addLine;
 * flushedLines, drawCalls and drawnVertices are running totals that only grow.
 */
package unnamed;

import fim.rendering.Line;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

public class LineBatcher 
{
	private boolean buffersReady = false;
	
	FloatBuffer vertexBuffer;
	FloatBuffer texCoordBuffer;
	FloatBuffer capVertexBuffer;
	FloatBuffer capTexCoordBuffer;
	
	/**
	 * Heap staging arrays: 12 floats per line for bodies and for texture coordinates, 24 per line
	 * for the two cap quads.
	 */
	float[] vertices;
	float[] texCoords;
	float[] capVertices;
	float[] capTexCoords;
	
	/**
	 * Counted in lines, not floats.
	 */
	int capacity;
	int lineCount;
	int vertexCount;
	int texCoordCount;
	int capVertexCount;

	/**
	 * Color of the current batch, taken from its first line.
	 */
	int color;
	/**
	 * Circle texture sampled by the cap quads, not the dash texture.
	 */
	int texture;
	
	/**
	 * Round-cap and dash flags of the current batch; every line in it matches them.
	 */
	boolean capped;
	boolean textured;
	
	public int flushedLines;
	public int drawCalls;
	public int drawnVertices;
	
	/**
	 * Equal patterns resolve to the same DashPattern object, so addLine compares patterns by
	 * reference.
	 */
	PatternCache patternCache = new PatternCache();
	DashPattern pattern = null;
	
	private void allocate()
	{
		// Room for 2000 lines: 24,000 floats for bodies and 48,000 for caps.
		capacity = 500 * 4;

		vertices = new float[capacity * 12];
		texCoords = new float[capacity * 12];
		capVertices = new float[capacity * 24];
		capTexCoords = new float[capacity * 24];		
		
		// Direct buffers in native byte order for glVertexPointer; the byte size is floats times
		// 4, e.g. 2000 * 12 * 4 = 96,000 bytes.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect( capacity * 12 * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuf.asFloatBuffer();
        
        byteBuf = ByteBuffer.allocateDirect( capacity * 12 * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        texCoordBuffer = byteBuf.asFloatBuffer();
        
        byteBuf = ByteBuffer.allocateDirect(capacity*8*3 * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        capVertexBuffer = byteBuf.asFloatBuffer();
        
        byteBuf = ByteBuffer.allocateDirect( capacity*8*3 * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        capTexCoordBuffer = byteBuf.asFloatBuffer();
        
        // Cap texture coordinates are the same for every line, so they are written here for every
        // slot and never in addLine.
        fillCapTexCoords();
        
	    texture = GLUtil.createCircleTexture(512);
		// The flag belongs to this instance and each new LineBatcher starts with it cleared, so
		// its first reset() allocates, including a new circle texture.
		buffersReady = true;
	}
	
	private void grow()
	{
		// Adds room for 2000 more lines; the arrays keep their contents, while the direct buffers
		// are new and empty, because uploadBuffers refills them from the arrays at each flush.
		capacity += 2000; 
		vertices = copyArray(vertices, capacity * 12);
		texCoords = copyArray(texCoords, capacity * 12);
		capVertices = copyArray(capVertices, capacity * 24);
		capTexCoords = copyArray(capTexCoords, capacity * 24);
        
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(capacity * 12 * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuf.asFloatBuffer();
        
		byteBuf = ByteBuffer.allocateDirect(capacity * 12 * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		texCoordBuffer = byteBuf.asFloatBuffer();
        
		byteBuf = ByteBuffer.allocateDirect(capacity * 8 * 3 * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		capVertexBuffer = byteBuf.asFloatBuffer();
        
		byteBuf = ByteBuffer.allocateDirect(capacity * 8 * 3 * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		capTexCoordBuffer = byteBuf.asFloatBuffer();
        
		// Rewrites the cap coordinates for all slots, covering the new ones.
		fillCapTexCoords();
}

	private void uploadBuffers()
	{
		vertexBuffer.put(vertices, 0, vertexCount);
		texCoordBuffer.put(texCoords, 0, texCoordCount);
		capVertexBuffer.put(capVertices, 0, capVertexCount);
		// Cap texture coordinates use capVertexCount because they pair one to one with the cap
		// vertex floats.
		capTexCoordBuffer.put(capTexCoords, 0, capVertexCount);
		// put advanced each position; rewinding to 0 makes GL read from the start. The writes
		// above assume reset left the positions at 0.
		vertexBuffer.position(0);
		texCoordBuffer.position(0);
		capVertexBuffer.position(0);
		capTexCoordBuffer.position(0);		
	}
	
	
	private static final float[] copyArray(float[] original, int length)  
	{  
	    float[] copy = new float[length];  
	    // Copies up to the shorter length, so growing keeps all old data and the new tail stays
	    // zero.
	    System.arraycopy(original, 0, copy, 0, Math.min(length, original.length));  
	    return copy;  
	}  
	
    void fillCapTexCoords()
    {
    	int count = capacity;
    	int i = 0;
		// Each slot gets 24 floats, two cap quads of six (u,v) pairs in the vertex order addLine
		// uses. The outer cap edge gets u = 1 and the edge at the line end gets u = 0.5, while v
		// is 1 on the a side and 0 on the b side.
		while( count > 0 )
		{
			capTexCoords[i++] = 1f;
			capTexCoords[i++] = 1f;
			capTexCoords[i++] = 1f;
			capTexCoords[i++] = 0f;
			capTexCoords[i++] = 0.5f;
			capTexCoords[i++] = 1f;
			capTexCoords[i++] = 0.5f;
			capTexCoords[i++] = 1f;
			capTexCoords[i++] = 0.5f;
			capTexCoords[i++] = 0f;
			capTexCoords[i++] = 1f;
			capTexCoords[i++] = 0f;
			capTexCoords[i++] = 1f;
			capTexCoords[i++] = 1f;
			capTexCoords[i++] = 1f;
			capTexCoords[i++] = 0f;
			capTexCoords[i++] = 0.5f;
			capTexCoords[i++] = 1f;
			capTexCoords[i++] = 0.5f;
			capTexCoords[i++] = 1f;
			capTexCoords[i++] = 0.5f;
			capTexCoords[i++] = 0f;
			capTexCoords[i++] = 1f;
			capTexCoords[i++] = 0f;
			count--;
	
		}
    }
	
	void addLine(Line line, int height)
	{
		// endStyle 1 adds round caps as separate quads, and 2 adds square caps that lengthen the
		// quad; any other value draws no cap.
		boolean capped1 = line.endStyle == 1;
		boolean capped2 = line.endStyle == 2;
		
		// width / 4 is the drawn width, so lines under 8 width units (2 drawn units) get no caps
		// of either kind.
		if(line.width < 8)
		{
			capped1 = false;
			capped2 = false;	
		}
		
		// A null or empty pattern array counts as a solid line.
		boolean textured = line.pattern != null && line.pattern.length > 0;
		
		// The first line sets the batch style. Only capped1 is part of that style, because square
		// caps change geometry, not the draw call.
		if( lineCount == 0 )
		{
			color = line.color;
			capped = capped1;			
			this.textured = textured;
			if(textured)
			{
				pattern = patternCache.getPattern(line.pattern, line.pattern.length);				
			}
		}
		else
		{
			// A mismatch in color, round caps, dash use or pattern object flushes the batch;
			// flush's reset sets lineCount to 0 before the new style is stored.
			boolean flush = false;
			flush |= color != line.color;			
			flush |= capped != capped1;
			flush |= textured != this.textured;
			
			DashPattern p = null;
			if(textured)
			{
				p = patternCache.getPattern(line.pattern, line.pattern.length);
				flush |= this.pattern != p;
			}
			
			if(flush)
			{
				flush();
				this.color = line.color;
				this.capped = capped1;
				this.textured = textured;
				if( this.textured )
				{
					pattern = p;
				}
			}			
		}
		
		
    	// Checked after any flush, so a batch that was just emptied does not grow.
    	if (lineCount >= capacity)
        {
    		grow();
        }
    	
		// At most one recalculation runs per call: calculateXyXy is considered only when
		// alfaLengthValid was already set.
		if (!line.alfaLengthValid) { line.calculateAlfaLength(); } else
		{
			if (!line.xyxyValid) { line.calculateXyXy(); }
		}
		
        float lineLen = line.length;
		boolean multiStroke = line.isMultiWidthLine;
		float heightOr2;           		
		
		// A multi-width line with equal start and end widths is drawn as a single-width line of
		// that width.
		if( multiStroke && line.startWidth == line.endWidth )
		{
		    heightOr2 = line.startWidth;
		    multiStroke = false;               		    
		}
		else
		{
		    heightOr2 = line.width;               		    
		} 
		
		// Offsets along the line direction that extend its ends for end caps
		float lineDeltaX = 0;
		float lineDeltaY = 0;
		float rightOffsetX = 0;
		float rightOffsetY = 0;
		
		if( capped1 || capped2 )
		{
    		// Converted to floats with the same divisor used for cos2 and sin2 below.
    		float fcos = line.cosAlfa / 32758f;
    		float fsin = line.sinAlfa / 32758f;
    		
    		if( multiStroke )
    		{
    			float w0 = line.startWidth / 8f;
    			float w1 = line.endWidth / 8f;
    			
    			rightOffsetX = w1 * fcos;
    			rightOffsetY = -(w0 * fsin);

    			lineDeltaX = w0 * fcos;
    			lineDeltaY = -(w1 * fsin);
    			
    			if(capped1 || capped2)
    			{
    				lineLen += w0 + w1; 
    			}
    		}
    		else
    		{
    			// Caps reach half the drawn width beyond each end: width 16 gives w = 2 and a
    			// drawn width of 4, and lineLen grows by 4.
    			float w = heightOr2 / 8f;
    			rightOffsetX = w * fcos;
    			rightOffsetY = -(w * fsin); 

    			lineDeltaX = rightOffsetX;
    			lineDeltaY = rightOffsetY;
    			if(capped1 || capped2)
    			{
    				lineLen += w + w;     			
    			}
    		}
		}
		
		// Side vectors across the line at its start and end
		int cos2 = FixedMath.cos(51472 + line.alfa);
		int sin2 = FixedMath.sin(51472 + line.alfa);
		float cos3 = cos2 / 32758f;
		float sin3 = sin2 / 32758f;
		
		float startSideX;
		float startSideY;
		float startHalfX;
		float startHalfY;
		float endSideX;
		float endSideY;
		float endHalfX;
		float endHalfY;
		
		if( multiStroke )
		{
			float startQuarter = line.startWidth / 4f;
			float endQuarter = line.endWidth / 4f;
			
			startSideX = cos3 * startQuarter;
			startSideY = -sin3 * startQuarter;
			startHalfX = startSideX * 0.5f;
			startHalfY = startSideY * 0.5f;
			
			endSideX = cos3 * endQuarter;
			endSideY = -sin3 * endQuarter;
			endHalfX = endSideX * 0.5f;
			endHalfY = 0.5f * endSideY;
		}
		else
		{
			float heightOr4 = heightOr2 / 4f;
			
			endSideX = cos3 * heightOr4;
			endSideY = -sin3 * heightOr4;
			endHalfX = endSideX * 0.5f;
			endHalfY = 0.5f * endSideY;
			
			// Single-width lines use one side vector at both ends.
			startSideY = endSideY;
			startSideX = endSideX;
			startHalfY = endHalfY;
			startHalfX = endHalfX;
		}
		
		// Corners of the line quad
		float x0a = line.x0 - startHalfX;
		float y0a = line.y0 - startHalfY;
		float x0b = startSideX + x0a;
		float y0b = startSideY + y0a;
		float x1a = line.x1 - endHalfX;
		float y1a = line.y1 - endHalfY;
		float x1b = x1a + endSideX;
		float y1b = y1a + endSideY;
		
		if( capped2 )
		{
			// Square caps lengthen the quad itself
			y1b += lineDeltaY;
			x1b += rightOffsetX;
			x0a -= lineDeltaX;
			y1a += lineDeltaY;
			x1a += rightOffsetX;
			y0b -= rightOffsetY;
			x0b -= lineDeltaX;
			y0a -= rightOffsetY;
		}
		
		// Two triangles per line, (0a, 0b, 1b) and (1b, 1a, 0a), with y flipped against height:
		// y0a = 100 in an 800-unit view is stored as 700.
		vertices[vertexCount++] = x0a;
		vertices[vertexCount++] = height - y0a;
		vertices[vertexCount++] = x0b;
		vertices[vertexCount++] = height - y0b;
		vertices[vertexCount++] = x1b;
		vertices[vertexCount++] = height - y1b;
		vertices[vertexCount++] = x1b;
		vertices[vertexCount++] = height - y1b;
		vertices[vertexCount++] = x1a;
		vertices[vertexCount++] = height - y1a;
		vertices[vertexCount++] = x0a;
		vertices[vertexCount++] = height - y0a;
		
		// Texture coordinates are written only in dashed batches, so texCoordCount stays 0 in
		// solid ones.
		if( this.textured )
		{
			// A texture coordinate of 1 covers 64 units: u runs along the line from 0 to lineLen /
			// 64 (a 128-unit line gives 2), and v runs across it from 0 to width / 4 / 64.
			float texWidth = heightOr2 / 4f / 64f;
			float texLen = lineLen / 64f;
			
			texCoords[texCoordCount++] = 0f;
			texCoords[texCoordCount++] = 0f;
			texCoords[texCoordCount++] = 0f;
			texCoords[texCoordCount++] = texWidth;
			texCoords[texCoordCount++] = texLen;
			texCoords[texCoordCount++] = texWidth;
			texCoords[texCoordCount++] = texLen;
			texCoords[texCoordCount++] = texWidth;
			texCoords[texCoordCount++] = texLen;
			texCoords[texCoordCount++] = 0f;
			texCoords[texCoordCount++] = 0f;
			texCoords[texCoordCount++] = 0f;
		}
		
		// Every line in a round-cap batch adds exactly 24 cap floats, which drawCaps relies on
		// when it draws lineCount * 12 vertices.
		if( capped1 )
		{
			// Round caps: one quad before the start and one after the end
			float startCapX = x0b - lineDeltaX;
			float startCapY = y0b - rightOffsetY;
			
			capVertices[capVertexCount++] = x0a - lineDeltaX;
			capVertices[capVertexCount++] = height - (y0a - rightOffsetY);
			capVertices[capVertexCount++] = startCapX;
			capVertices[capVertexCount++] = height - startCapY;
			capVertices[capVertexCount++] = x0a;
			capVertices[capVertexCount++] = height - y0a;
			capVertices[capVertexCount++] = x0a;
			capVertices[capVertexCount++] = height - y0a;
			capVertices[capVertexCount++] = x0b;
			capVertices[capVertexCount++] = height - y0b;
			capVertices[capVertexCount++] = startCapX;
			capVertices[capVertexCount++] = height - startCapY;
			
			float endCapX = rightOffsetX + x1b;
			float endCapY = lineDeltaY + y1b;
			
			capVertices[capVertexCount++] = x1a + rightOffsetX;
			capVertices[capVertexCount++] = height - (y1a + lineDeltaY);
			capVertices[capVertexCount++] = endCapX;
			capVertices[capVertexCount++] = height - endCapY;
			capVertices[capVertexCount++] = x1a;
			capVertices[capVertexCount++] = height - y1a;
			capVertices[capVertexCount++] = x1a;
			capVertices[capVertexCount++] = height - y1a;
			capVertices[capVertexCount++] = x1b;
			capVertices[capVertexCount++] = height - y1b;
			capVertices[capVertexCount++] = endCapX;
			capVertices[capVertexCount++] = height - endCapY;
		}
        lineCount++;
	}

	void flush()
	{
		// Everything is uploaded first, because the body and cap draws below read the direct
		// buffers.
		uploadBuffers();
		
		// One color for the whole batch, bodies and caps alike.
		GLState.setColor(color);
		
		flushedLines += lineCount;
		
		if( textured )
		{
			drawTextured();
		}
		else
		{
			drawPlain();
		}
		
		// Caps are drawn after the bodies, so they paint over them where they overlap.
		if( capped )
		{
			drawCaps();
		}
		// Clears the counts and buffer positions so the next addLine starts a new batch.
		reset();
	}
	
	void drawTextured()
	{
		GL11 gl = GLState.gl;
		GLState.setClientArrays(true, false);
		// pattern.hash is the dash texture built by DashPattern; it is unbound after the draw so
		// it is not left bound for later draws.
		gl.glBindTexture(GL11.GL_TEXTURE_2D, pattern.hash);
		gl.glVertexPointer(2, GL11.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, texCoordBuffer);
		// 6 vertices per line, e.g. 10 lines draw 60.
		int vCnt = lineCount * 6;
		gl.glDrawArrays(GL11.GL_TRIANGLES, 0, vCnt);
		drawCalls++;
		drawnVertices += vCnt;
		gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);
	}
	
	void drawPlain()
	{
		GL11 gl = GLState.gl;
		// Solid lines send vertex positions only.
		GLState.setClientArrays(false, false);
		gl.glVertexPointer(2, GL11.GL_FLOAT, 0, vertexBuffer);
		int vCnt = lineCount * 6;
		gl.glDrawArrays(GL11.GL_TRIANGLES, 0, vCnt);
		drawCalls++;
		drawnVertices += vCnt;
	}
	
	void drawCaps()
	{
		GL11 gl = GLState.gl;
		GLState.setClientArrays(true, false);
		gl.glBindTexture(GL11.GL_TEXTURE_2D, texture);
		gl.glVertexPointer(2, GL11.GL_FLOAT, 0, capVertexBuffer);
		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, capTexCoordBuffer);
		// 12 vertices per line for its two cap quads, sampled with the prefilled cap texture
		// coordinates.
		int vCnt = lineCount * 12; 
		gl.glDrawArrays(GL11.GL_TRIANGLES, 0, vCnt);	
		drawCalls++;
		drawnVertices += vCnt;
		gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);
	}

	void reset()
	{		
		// Allocation waits for the first reset, so the arrays and buffers are null until then.
		if( !buffersReady )
		{
			allocate();
		}
		lineCount = 0;
		vertexCount = 0;
		texCoordCount = 0;
		capVertexCount = 0;
		// Positions go back to 0 so the next uploadBuffers writes from the start.
		vertexBuffer.position(0);
		texCoordBuffer.position(0);
		capVertexBuffer.position(0);
		capTexCoordBuffer.position(0);
	}
	
	boolean hasLines()
	{
		return lineCount > 0;
	}
	
    public LineBatcher()
	{
		buffersReady = false;
	}
}
