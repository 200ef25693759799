/*
 * Answers reverse-geocode queries from the map tiles of an AbstractDataProvider. Each query turns
 * a point or a geographic box into a Viewpoint in projected coordinates. A TileIndex built from
 * the current server info then picks the covering tiles, the provider loads them, and
 * TileAnnotationBuilder turns them into annotations, of which only those inside the viewport are
 * kept. The Projection is used as mutable scratch: fromLatLon sets its x and y, which must be read
 * before the next conversion. Progress runs from 10 to 100 while tiles load, and a cancel request
 * ends the tile loop early.
 */
package com.obnolin.mapkit.dataproviders;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.GeoPoint;
import com.obnolin.mapkit.GeoRect;
import com.obnolin.mapkit.layers.FIPolyline;

import fim.inMAP.CandidateTile;
import fim.inMAP.MapFile;
import fim.inMAP.TileIndex;
import fim.inMAP.Viewpoint;
import fim.projection.Projection;

import java.util.ArrayList;
import java.util.List;

import unnamed.MapTile;
import unnamed.Rect2;

class TileReverseGeocoder extends FIReverseGeocoder
{
	private AbstractDataProvider dataProvider;
	/**
	 * Fetched once at construction and reused as conversion scratch by every query.
	 */
	private Projection projection;


	TileReverseGeocoder(final AbstractDataProvider dataProvider)
	{
		this.dataProvider = dataProvider;
		this.projection = dataProvider.getProjection();
	}
	

	@Override
	public List<FIAnnotation> doGetLocations(final GeoPoint position)
	{
		// The point-only form uses a 70 by 70 box.
		return doGetLocations(position, 70, 70);
	}

	@Override
	public List<FIAnnotation> doGetLocations(final GeoPoint position, final int width, final int height)
	{
		// Create a bounding box around you point
		Viewpoint viewpoint = viewportAround(position, width, height);
		
		// Get the tiles
		// Get all of the locations from the tiles
		// Get all of the locations in the candidate area
		return filterToViewport(collectAnnotations(tilesFor(viewpoint)), viewpoint);
	}


	@Override
	public List<FIAnnotation> doGetLocations(GeoRect geoBox)
	{
		Viewpoint viewpoint = viewportOf(geoBox);
		return filterToViewport(collectAnnotations(tilesFor(viewpoint)), viewpoint);
	}
	

	/**
	 * The south-west corner gives x1, y1 and the north-east corner gives x2, y2; for corners
	 * projected to (100,200) and (300,260), the viewpoint is 200 by 60, centred at (200,230).
	 * Unlike viewportAround, no scale factor is set here.
	 */
	private final Viewpoint viewportOf(final GeoRect boundingBox)
	{
		projection.fromLatLon(boundingBox.southWest.latitude, boundingBox.southWest.longitude);
		int x1 = (int)projection.x;
		int y1 = (int)projection.y;
		
		projection.fromLatLon(boundingBox.northEast.latitude, boundingBox.northEast.longitude);
		int x2 = (int)projection.x;
		int y2 = (int)projection.y;

		int centerx = (x1 + x2) / 2;
		int centery = (y1 + y2) / 2;

		Viewpoint vp = new Viewpoint(x2-x1, y2-y1);
		vp.setXLocation(centerx);
		vp.setYLocation(centery);
		
		return vp;
	}


	private final Viewpoint viewportAround(final GeoPoint position, final int width, final int height)
	{
		projection.fromLatLon(position.latitude, position.longitude);
		int lx = (int)projection.x;
		int ly = (int)projection.y;

		// The start of each measured span lies half a width or half a height before the projected
		// point.
		double lx1 = projection.x - (width / 2.0);
		double ly1 = projection.y - (height / 2.0);
		double units_width = projection.getDistance(lx1, ly, lx1 + width, ly);
		double units_height = projection.getDistance(lx, ly1, lx, ly1 + height);
		// Ratio of measured distance to projected span; with width 70 and a distance of 140,
		// scale_x is 2, giving a viewpoint 35 wide.
		double scale_x = units_width / width;
		double scale_y = units_height / height;

		// Create a viewpoint
		Viewpoint vp = new Viewpoint((int)(width / scale_x), (int)(height / scale_y));
		vp.setXLocation(lx);
		vp.setYLocation(ly);
		// The first zoom scale plus one, so 4.0 becomes 5.0.
		vp.setScaleFactor(dataProvider.getCurrentServerInfo().zoomScales[0] + 1);
		
		return vp;
	}


	private final CandidateTile[] tilesFor(final Viewpoint viewpoint)
	{
		// Get all of the candidate tiles
		MapFile sinfo = dataProvider.getCurrentServerInfo();
		float[] zoomScales = sinfo.zoomScales;
		int[] tileSizes = sinfo.tileSizes;
		
		// A new index is built for every query, so changes to the server info take effect on the
		// next call.
		TileIndex index = new TileIndex(zoomScales, tileSizes, projection);
		CandidateTile[] candidates =  index.getTilesCopy(viewpoint);

		return candidates;
	}

	
	private List<FIAnnotation> collectAnnotations(final CandidateTile[] candidateTiles)
	{
		// 10% progress at this stage
		notifyProgress(10);
		
		// build list of annotations from these tiles
		ArrayList<FIAnnotation> annotations = new ArrayList<FIAnnotation>();
		// Cancellation is checked before each tile; annotations already collected are still
		// returned and filtered.
		for(int i = 0; i < candidateTiles.length && !this.cancelRequested(); i++)
		{
			// A tile the provider cannot supply comes back null and is skipped.
			MapTile tile = dataProvider.tileAt(candidateTiles[i].x, candidateTiles[i].y, candidateTiles[i].zoom);
			if(tile != null)
				TileAnnotationBuilder.addTileAnnotations(annotations, tile, dataProvider);
			
			// With 4 tiles this reports 10, 32.5, 55 and 77.5, then 100 after the loop.
			notifyProgress(90.0 * i / candidateTiles.length + 10.0);
		}
		
		// 100% - done
		notifyProgress(100);
		
		return annotations;
	}

	private List<FIAnnotation> filterToViewport(final List<FIAnnotation> candidateAnnotations, Viewpoint viewpoint)
	{
		// filter annotations into a viewport-specific list
		List<FIAnnotation> envelopedAnnotations = new ArrayList<FIAnnotation>();
		boolean accept;
		
		Projection projection = dataProvider.getProjection();
		Rect2 annotationBounds = new Rect2(0, 0, 0, 0);

		// These edges are read once for the point test; polylines use the box's intersects
		// instead.
		int x1 = viewpoint.getBoundingBox().left;
		int y1 = viewpoint.getBoundingBox().top;
		int x2 = viewpoint.getBoundingBox().right;
		int y2 = viewpoint.getBoundingBox().bottom;
		
		for(int a = 0; a < candidateAnnotations.size(); a++)
		{
			accept = false;
			FIAnnotation annotation = candidateAnnotations.get(a);
			if(annotation instanceof FIPolyline)
			{
				FIPolyline polyline = (FIPolyline)annotation;
				
				double[] points = polyline.getPoints();
				projection.fromLatLon(points[0], points[1]);
				double prev_x = projection.x;
				double prev_y = projection.y;
				
				// Each pair of consecutive vertices forms a segment whose bounding box is tested;
				// a polyline with one point never enters the loop and is rejected.
				for(int p = 1; p < polyline.getNumPoints(); p++)
				{
					projection.fromLatLon(points[2*p], points[2*p + 1]);
					
					annotationBounds.left = (int)Math.min(projection.x, prev_x);
					annotationBounds.top = (int)Math.min(projection.y, prev_y);
					annotationBounds.right = (int)Math.max(projection.x, prev_x);
					annotationBounds.bottom = (int)Math.max(projection.y, prev_y);
					if (viewpoint.getBoundingBox().intersects(annotationBounds)) {
						accept = true;
						break;
					}
					prev_x = projection.x;
					prev_y = projection.y;
				}				
			}
			else
			{
				projection.fromLatLon(annotation.getPosition().latitude, annotation.getPosition().longitude);
				// The test is half-open: a point on the left or top edge is kept, but one on the
				// right or bottom edge is dropped.
				accept = (projection.x >= x1 && projection.x < x2 && projection.y >= y1 && projection.y < y2);
			}

			if(accept)
				envelopedAnnotations.add(annotation);
		}
		
		return envelopedAnnotations;
	}
}
