/*
 * Storage contract for tile blobs keyed by x, y and zoom, plus one server-info blob.
 */
package com.obnolin.mapkit.dataproviders;

public interface TileCache 
{	
	void open(Object context);
	void close();
	boolean isOpen();
	
	byte[] getTile(int xc, int yc, int zl);
	void putTile(byte[] data, int xc, int yc, int zl);
	
	void clear();
	
	byte[] getServerInfo();
	void putServerInfo(byte[] data);
}
