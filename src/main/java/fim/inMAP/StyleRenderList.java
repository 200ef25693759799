/*
 * Builds the ordered list of map layers to draw for one view. collectStyles resets the count,
 * gathers qualifying layers from each candidate tile that has a loaded source, and then sorts them
 * in place. The styles array is reused between calls and grows in steps of 64, so only the first
 * count entries are meaningful afterwards.
 */
package fim.inMAP;

import unnamed.MapLayer;
import unnamed.MapTile;

public class StyleRenderList {
	// styles to render:
	int count;
	/**
	 * Backing store kept across calls; slots past count may still hold layers from an earlier
	 * call.
	 */
	MapLayer[] styles;

	public StyleRenderList() {
		this.styles = new MapLayer[64];
	}

	/**
	 * Only the first count entries of tiles are read, and candidates without a source tile are
	 * skipped.
	 */
	void collectStyles(CandidateTile[] tiles, int count, Viewpoint vp) {
		this.count = 0;
		for (int i = 0; i < count; i++) {
			MapTile tile = tiles[i].source;
			if (tile != null) {
				addStyles(tile, vp);
			}
		}
		sortStyles();
	}

	private void addStyles(MapTile tile, Viewpoint vp) {
		int mainZL = tile.mapFile.zoomLevelFor(vp.getScaleFactor());
		int tempId = tile.zoom;
		for (int i = 0; i < tile.layers.length; i++) {
			Style s = tile.layers[i].getStyle(vp);
			if (s.enabled && (!isLayerVisible(tempId, mainZL, s.layerType)
					|| s.visibleAtScale(vp.getScaleFactor()) && tile.layers[i].isVisible(vp))) {
				if (this.count >= this.styles.length) {
					this.growStyles();
				}
				styles[this.count++] = tile.layers[i];
			}
		}
	}

	/**
	 * Any layer type passes on a tile at the main zoom level. A coarser tile (lower zoom number)
	 * passes only for line and icon layers, and a finer one never passes; e.g. with main level 5,
	 * a zoom-3 tile passes a line layer but no other type.
	 */
	private final boolean isLayerVisible(int id, int mainZL, int layerType) {
		boolean visible = false;
		if (id == mainZL) {
			visible = true;
		} else if (id < mainZL) {
			visible = layerType == Style.LAYER_TYPE_LINE || layerType == Style.LAYER_TYPE_ICON;
		}
		return visible;
	}

	/**
	 * Copies the styles into a new array with higher capacity
	 */
	private void growStyles() {
		// Adds a fixed 64 slots, e.g. 64 to 128, keeping entries in order.
		MapLayer[] arr1 = new MapLayer[this.styles.length + 64];
		System.arraycopy(this.styles, 0, arr1, 0, this.styles.length);
		this.styles = arr1;
	}

	/**
	 * Sorts the styles. They are sorted first by zoom-level in descending order,
	 * and then in ascending order of visPriority
	 */
	private void sortStyles() {
		// There are four insertion-sort passes, and this one orders by zoom descending. Each later
		// pass only swaps neighbours that tie on every earlier key, which works because earlier
		// passes already made those ties contiguous. The final order is zoom descending, then
		// priority, index and layer type ascending.
		for (int i = 0; i < count; i++) {
			for (int k = i; k > 0; k--) {
				if (styles[k].tile.zoom > styles[k - 1].tile.zoom) {
					swap(k, k - 1);
				} else {
					break;
				}
			}
		}
		for (int i = 0; i < count; i++) {
			int visPriority = styles[i].priority;
			for (int k = i; k > 0; k--) {
				if (styles[k].tile.zoom == styles[k - 1].tile.zoom && visPriority < styles[k - 1].priority) {
					swap(k, k - 1);
				} else {
					break;
				}
			}
		}
		for (int i = 0; i < count; i++) {
			for (int k = i; k > 0; k--) {
				if (styles[k].priority == styles[k - 1].priority && styles[k].tile.zoom == styles[k - 1].tile.zoom
						&& styles[k].index < styles[k - 1].index) {
					swap(k, k - 1);
				} else {
					break;
				}
			}
		}
		for (int i = 0; i < count; i++) {
			for (int k = i; k > 0; k--) {
				if (styles[k].priority == styles[k - 1].priority && styles[k].tile.zoom == styles[k - 1].tile.zoom
						&& styles[k].index == styles[k - 1].index
						&& styles[k].getLayerType() < styles[k - 1].getLayerType()) {
					swap(k, k - 1);
				} else {
					break;
				}
			}
		}
	}

	private void swap(int i, int j) {
		MapLayer ms = styles[i];
		styles[i] = styles[j];
		styles[j] = ms;
	}

	/**
	 * Summarizes the number of layers per zoom level
	 */
	public String toString() {
		String result;
		int[] numStyles = new int[10];

		// add available styles count for each level
		for (int i = 0; i < this.count; i++) {
			// A zoom outside 0 to 9 throws ArrayIndexOutOfBoundsException.
			numStyles[this.styles[i].tile.zoom]++;
		}

		result = "";
		for (int i = 0; i < 10; i++) {
			if (numStyles[i] > 0) {
				result += "zl " + i + ": " + numStyles[i] + " layers. ";
			}
		}

		return result;
	}
}
