package fim.inMAP;

import fim.projection.Projection;
import fim.projection.ProjectionFactory;

import java.util.ArrayList;
import java.util.Vector;

import unnamed.MapTile;
import unnamed.Rect2;

/**
 * Capacity is compared with the summed getSize of the loaded tiles.
 */
class TileCache {
	
	private Vector<CandidateTile> visibleTiles = new Vector<>();
	// The loaded tiles
	Vector<MapTile> tiles = new Vector<>();
	// the tile index
	TileIndex tileGrid = null;

	private int capacity;

	TileCache(int capacity) {
		this.capacity = capacity;
	}

	void initTiles(MapFile mapFile) {
		Projection proj = ProjectionFactory.create(mapFile);
		tileGrid = new TileIndex(mapFile.zoomScales, mapFile.tileSizes, proj, this);
	}

	/**
	 * Clears all tiles
	 */
	void clear(boolean recycleTiles) {
		if (recycleTiles) {
			for (int i = 0; i < tiles.size(); i++) {
				tiles.elementAt(i).reset();
			}
		}
		tiles.removeAllElements();
	}

	/**
	 * Returns the index of the tile with the specified properties
	 * 
	 * @return -1 if not found
	 */
	private int indexOfTile(int n, int col, int row) {
		int result = -1;

		for (int i = 0; i < tiles.size(); i++) {
			MapTile tile = tiles.elementAt(i);

			// The arguments are matched in order against tileX, tileY and zoom.
			if (tile.tileX == n && tile.tileY == col && tile.zoom == row) {
				result = i;
				break;
			}
		}

		return result;
	}

	void collectTiles(Rect2 testBox, int zl, ArrayList<CandidateTile> results) {
		int top = testBox.top;
		int bottom = testBox.bottom;
		// The box is negated and swapped into the tiles' y sign for the test and restored
		// afterwards, so the caller's box is unchanged on return.
		testBox.top *= -1;
		testBox.bottom *= -1;
		int temp = testBox.top;
		testBox.top = testBox.bottom;
		testBox.bottom = temp;
		for (int i = 0; i < tiles.size(); i++) {
			MapTile tile = tiles.elementAt(i);
			if (tile.zoom == zl && testBox.intersects(tile.bounds)) {
				results.add(new CandidateTile(tile));
			}
		}
		testBox.top = top;
		testBox.bottom = bottom;
	}

	MapTile getTile(int n, int col, int row) {
		int tileIndex = indexOfTile(n, col, row);

		return (tileIndex == -1) ? null : tiles.elementAt(tileIndex);
	}

	Vector<CandidateTile> getVisibleTiles(Viewpoint vp) {
		// The same Vector is returned each call; its contents are replaced on the next call.
		visibleTiles.clear();
		if (tileGrid != null) {
			tileGrid.getTiles(vp);
			for (int i = 0; i < tileGrid.count; i++) {
				visibleTiles.add(tileGrid.entries[i]);
			}
		}
		return visibleTiles;
	}

	/**
	 * Locates a tile to evict. Tiles farther from the center of the viewpoint, and
	 * with a different zoom level, are good candidates for eviction
	 * 
	 * @return -1 if no candidate was found
	 */
	private int findEvictionCandidate(float x, float y, int desiredZoomLevel) {
		long bestCandidate = -1;
		int bestDistance = 0;
		int bestIndex = -1;

		for (int i = 0; i < this.tiles.size(); i++) {
			int col = this.tiles.elementAt(i).tileX;
			int row = this.tiles.elementAt(i).tileY;
			int zl = this.tiles.elementAt(i).zoom;
			// Ranking: the largest zoom-level difference wins, and ties go to the largest squared
			// distance from (x, y). The distance is held in long so the squares cannot overflow
			// int.
			if (col != x || row != y || zl != desiredZoomLevel) {
				int zlDistance = Math.abs(zl - desiredZoomLevel);
				long dx = (long) (x - col);
				long dy = (long) (y - row);
				long distance = Math.abs(dx * dx + dy * dy);
				if (zlDistance > bestDistance) {
					bestCandidate = distance;
					bestDistance = zlDistance;
					bestIndex = i;
				} else if (bestDistance == zlDistance && distance > bestCandidate) {
					bestCandidate = distance;
					bestIndex = i;
				}
			}
		}

		return bestIndex;
	}

	/**
	 * Adds a new tile to the collection. Evicts tiles if necessary
	 */
	void addTile(MapTile tile, Viewpoint vp) {
		int tileIndex = indexOfTile(tile.tileX, tile.tileY, tile.zoom);
		// A tile with the same key is removed first so no duplicates are kept.
		if (tileIndex != -1) {
			tiles.removeElementAt(tileIndex);
		}
		// Eviction runs before the add, so the new tile is never evicted and its size is not yet
		// counted. The total can exceed capacity afterwards.
		this.evictTiles(tile, vp);
		tiles.add(tile);
	}

	/**
	 * Ensures the maximum tile size is not exceeded
	 */
	private void evictTiles(MapTile targetTile, Viewpoint vp) {
		if (tileGrid == null) {
			return;
		}
		int desiredZoomLevel = tileGrid.levelForScale(vp.getScaleFactor());

		// Stops at the first candidate that is visible, so capacity can stay exceeded.
		while (totalSize() > capacity) {
			int evictable = findEvictionCandidate(vp.getXLocation(), vp.getYLocation(), desiredZoomLevel);
			if (evictable == -1)
				break;
			if (isTileVisible(evictable, vp)) {
				System.out.println("Skipping tile eviction as it is visible!");
				break;
			}
			this.tiles.remove(evictable);
		}
	}

	private boolean isTileVisible(int tileIdx, Viewpoint vp2){
		boolean isVisible = false;
		MapTile tileToClose = tiles.get(tileIdx);
		int mainLayer = tileToClose.mapFile.zoomLevelFor(vp2.getScaleFactor());
		boolean currentLayer = tileToClose.zoom == mainLayer;
		boolean layerToShow = tileToClose.zoom == mainLayer + 1;
		// Only tiles at the main zoom level or the next one are tested; all others count as not
		// visible.
		boolean activeTile = currentLayer || layerToShow;
		if (activeTile) {
			// Performance branch is here
			// Instead of scanning all visible styles (huge number) we are just doing simple math:
			// Get bounding box of tile
			int size = tileToClose.mapFile.tileSizes[tileToClose.zoom];
			int tileLeft = tileToClose.tileX - size/2;
			int tileTop = -tileToClose.tileY  - size/2;
			Rect2 tileBox = new Rect2(tileLeft, tileTop, tileLeft+size, tileTop + size);
			isVisible = vp2.mayIntersect(tileBox);
		}
		return isVisible;
	}

	/**
	 * Returns the total number of bytes consumed by all the tiles
	 */
	int totalSize() {
		int total = 0;

		for (int i = 0; i < tiles.size(); i++) {
			MapTile tile = tiles.elementAt(i);
			total += tile.getSize();
		}

		return total;
	}
}
