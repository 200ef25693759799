/*
 * Turns a decoded map tile into annotation objects for a data provider. addTileAnnotations walks
 * the tile's layers in order and dispatches each by runtime type. Icon and point-label layers
 * become FIServerPoiAnnotation points at the layer's stored positions. Street layers become one
 * FIPolyline per label path, with vertices converted to latitude and longitude through the
 * provider's projection. Results are appended to the caller's list, which collectAnnotations
 * shares across all tiles of a query.
 */
package com.obnolin.mapkit.dataproviders;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.FIServerPoiAnnotation;
import com.obnolin.mapkit.layers.FIPolyline;

import fim.inMAP.MapFile;
import fim.inMAP.Style;
import fim.projection.Projection;

import java.util.ArrayList;

import unnamed.AreaLayer;
import unnamed.IconLayer;
import unnamed.LabelPath;
import unnamed.MapLayer;
import unnamed.MapTile;
import unnamed.PointLabelLayer;
import unnamed.Rect2;
import unnamed.StreetLayer;
import unnamed.TextLabel;

class TileAnnotationBuilder
{
	/**
	 * Only appends to the list and never clears it, so repeated calls accumulate annotations.
	 */
	static void addTileAnnotations(ArrayList<FIAnnotation> annotations, MapTile mapTile, FIDataProvider mapView)
	{
		for(int l = 0; l < mapTile.layers.length; l++) {
			addLayer(annotations, mapTile.layers[l], mapView);
		}
	}

	/**
	 * A layer of any other type is ignored and adds nothing.
	 */
	private static void addLayer(ArrayList<FIAnnotation> annotations, MapLayer mapLayer, FIDataProvider mapView)	
	{
		// add POI icon annotations
		if(mapLayer instanceof IconLayer) {
			addPoiLayer(annotations, (IconLayer)mapLayer, mapView);
		}
		// add POI label annotations
		else if(mapLayer instanceof PointLabelLayer) {
			addPointLabelLayer(annotations, (PointLabelLayer)mapLayer, mapView);
		}
		// area layers yield no annotations
		else if(mapLayer instanceof AreaLayer) {
			addAreaLayer(annotations, (AreaLayer)mapLayer, mapView);
		}
		// add street annotations
		else if(mapLayer instanceof StreetLayer) {
			addStreetLayer(annotations, (StreetLayer)mapLayer, mapView);
		}
	}

	private static void addPoiLayer(ArrayList<FIAnnotation> annotations, IconLayer mapIconLayer, FIDataProvider mapView)
	{
		MapTile tile = mapIconLayer.tile;
		Rect2 bounds = tile.bounds;
		MapFile styles = tile.mapFile;
		int scale = tile.zoom;
		// The layer's index selects one style from the map file, shared by every icon in the
		// layer.
		Style[] styleArray = mapIconLayer.tile.mapFile.styles;

		for(int i = 0; i < mapIconLayer.iconCount; i++)	
		{
			String name = null;
			// name stays null for a missing or empty name array, so both cases look the same
			// downstream.
			if(mapIconLayer.iconNames[i] != null && mapIconLayer.iconNames[i].length > 0) {
				name = new String(mapIconLayer.iconNames[i]);
			}

			Style s = styleArray[mapIconLayer.index];
			int id = mapIconLayer.iconIds[i];
			int flags = mapIconLayer.iconFlags[i];			
			// The POI category comes from the layer's style, not from the individual icon.
			int type = s.poiCategory;

			// The icon layer has already turned its positions into world x and northing.
			int ix = (int)mapIconLayer.xs[i];
			int iy = (int)mapIconLayer.ys[i];

			// Get the true x and y for this icon
			int pixel_x = ix;
			int pixel_y = iy;

			FIServerPoiAnnotation annotation = new FIServerPoiAnnotation(mapView);
			annotation.setPosition(pixel_x, pixel_y);
			// Flags and id come from the per-icon arrays; every icon gets a fixed 40 by 40 size.
			annotation.setServerFields(flags, id, type, name, s.name, null, 40, 40);
			
			annotations.add(annotation);
		}
	}

	private static void addPointLabelLayer(ArrayList<FIAnnotation> annotations, PointLabelLayer mapPointLabelLayer, FIDataProvider mapView)
	{
		MapTile tile = mapPointLabelLayer.tile;
		Rect2 bounds = tile.bounds;
		MapFile styles = tile.mapFile;
		int scale = tile.zoom;
		Style[] styleArray = mapPointLabelLayer.tile.mapFile.styles;

		for(int i = 0; i < mapPointLabelLayer.count; i++)
		{
			String name = null;
			if(mapPointLabelLayer.texts[i] != null && mapPointLabelLayer.texts[i].length > 0) {
				name = new String(mapPointLabelLayer.texts[i]);
			}

			Style s = styleArray[mapPointLabelLayer.index];
			// transform() has already turned the positions into world x and northing.
			int ix = mapPointLabelLayer.xs[i];
			int iy = mapPointLabelLayer.ys[i];

			// Get the true x and y for this label
			int pixel_x = ix;
			int pixel_y = iy;

			FIServerPoiAnnotation annotation = new FIServerPoiAnnotation(mapView);
			annotation.setPosition(pixel_x, pixel_y);
			// Labels carry -1 for flags, id and type; size is fontSize times the text length by
			// fontSize, so fontSize 12 with a 5-element text gives 60 by 12, and a null text gives
			// width 0.
			annotation.setServerFields(-1, -1, -1, name, s.name, null, mapPointLabelLayer.texts[i] != null ? s.fontSize * mapPointLabelLayer.texts[i].length : 0, s.fontSize);
			
			annotations.add(annotation);
		}
	}

	private static void addAreaLayer(ArrayList<FIAnnotation> annotations, AreaLayer mapAreaLayer, FIDataProvider mapView)
	{
	}
	
	
	private static void addStreetLayer(ArrayList<FIAnnotation> annotations, StreetLayer mapStreetLayer, FIDataProvider mapView) {
		Style style = mapStreetLayer.tile.mapFile.styles[mapStreetLayer.index];
		// The cast requires mapView to be an AbstractDataProvider, otherwise a ClassCastException
		// is thrown.
		Projection projection = ((AbstractDataProvider)mapView).getProjection();

		for (int i = 0; i < mapStreetLayer.streetCount; i++) {
			TextLabel label = mapStreetLayer.streets[i];

			for (int p = 0; p < label.pathCount; p++) {
				LabelPath labelPath = label.paths[p];

				// Each path holds pointCount + 1 vertices, so pointCount 3 means 4 vertices and 8
				// doubles.
				double[] points = new double[(labelPath.pointCount + 1) * 2];
				for (int j = 0; j < labelPath.pointCount + 1; j++) {
					// The projection is mutable scratch: x and y are set first, and toLatLon then
					// reads them, overwriting the shared projection's state.
					projection.x = labelPath.points[j * 2];
					projection.y = labelPath.points[j * 2 + 1];
					double[] latLon = projection.toLatLon();
					// Pairs are stored in toLatLon's order; filterToViewport passes them back to
					// fromLatLon as latitude and longitude.
					points[j * 2] = latLon[0];
					points[j * 2 + 1] = latLon[1];
				}
				
				FIPolyline poly = new FIPolyline();
				// Each path becomes its own polyline, so a street split into several paths yields
				// several annotations with the same title.
				poly.setPoints(points, labelPath.pointCount + 1);
				if (label.text != null && label.text.length > 0) {
					poly.setTitle(new String(label.text));
				}
				// The subtitle carries the style name, which fills the same role as the style name
				// in POI annotations.
				poly.setSubtitle(style.name);
				annotations.add(poly);
			}
		}
		
	
	}
	
}
