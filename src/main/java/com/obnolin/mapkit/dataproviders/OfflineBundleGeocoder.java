/*
 * Looks up POIs and roads by text in the data provider's SQLite database and turns the matching
 * rows into annotations. The constructor builds two fixed SELECT prefixes once; each search
 * appends a LIKE clause and, when an area is given, a latitude/longitude box, then queryPois or
 * queryRoads runs the SQL and reads each column by name. Layer names come from the styles of the
 * provider's current map file. The preferred-area search sorts the combined results by distance
 * from the centre of that area. Failures are logged, so callers get partial or empty lists instead
 * of exceptions.
 */
package com.obnolin.mapkit.dataproviders;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.FIServerPoiAnnotation;
import com.obnolin.mapkit.FIServerStreetAnnotation;
import com.obnolin.mapkit.GeoPoint;
import com.obnolin.mapkit.GeoRect;

import fim.inMAP.Style;
import fim.projection.Projection;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import unnamed.LogFacade;

class OfflineBundleGeocoder extends FIGeocoder {
    
    private FIOfflineDataProvider dataProvider;
    private String poiQuery, roadQuery;

    OfflineBundleGeocoder(FIOfflineDataProvider provider) {
        this.dataProvider=provider;
        // Must run before any query is built, because buildPoiSql and buildRoadSql prepend
        // poiQuery and roadQuery.
        initQueries();
    }
    
    private final void initQueries() {
        
        String space=" ";
        poiQuery=
         "SELECT"+space+
         "cat"+",";
        
        String columnDelimiter=" ";
        // With both separators a single space, poiQuery ends up as "SELECT cat, id, lat, lon,
        // description, content, icon FROM pois"; every column queryPois reads by name has to
        // appear here.
        poiQuery+=(columnDelimiter+
         "id"+","+columnDelimiter+
         "lat"+","+columnDelimiter+
         "lon"+","+columnDelimiter+
         "description"+","+columnDelimiter+
         "content"+","+columnDelimiter+
         "icon")+space+
         "FROM pois";
        
        // Gives "SELECT name, lat, lon, style FROM roads", which supplies every column queryRoads
        // reads.
        roadQuery=
        "SELECT"+space+
        "name"+","+space+
        "lat"+","+space+
        "lon"+","+space+
        "style"+ 
        " FROM roads";
    }
    
    @Override
    protected List<FIAnnotation> doGetLocations(String location, GeoRect area, int locationType,int matchType) {
                
        // The lowered text is passed on to both queries, so callers' input is matched in lower
        // case.
        location=location.toLowerCase();

        ArrayList<FIAnnotation> results=new ArrayList<FIAnnotation>();
        
        //If specified, query for POIS as requested by the caller
        if ((locationType & 1)!=0) {
            results.addAll(queryPois(location, matchType,area));
        }
        //If specified, query for roads as requested by the caller
        if ((locationType & 2)!=0) {
            results.addAll(queryRoads(location, matchType,area));        
        }
        return results;
    }
    
    
    private ArrayList<FIAnnotation> queryPois(String location, int matchType,GeoRect area) {
        Cursor cursor=null;
        
        SQLiteDatabase database=dataProvider.getDatabase();
        String query=buildPoiSql(location,area,matchType);
        ArrayList<FIAnnotation> results=new ArrayList<FIAnnotation>();
            
        try {
            // Passing null as the selection arguments means the whole WHERE clause, including the
            // user's text, is built into the SQL string.
            cursor=database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {

                    int cat=cursor.getInt(cursor.getColumnIndex("cat"));
                    int icon=cursor.getInt(cursor.getColumnIndex("icon"));
                    int id=cursor.getInt(cursor.getColumnIndex("id"));
                    double lat=cursor.getDouble(cursor.getColumnIndex("lat"));
                    double lon=cursor.getDouble(cursor.getColumnIndex("lon"));
                    String description=readString(cursor, "description");
                    String userData=readString(cursor, "content");

                    FIServerPoiAnnotation annotation=new FIServerPoiAnnotation(dataProvider);
                    annotation.setPosition(lat,lon);    
                    // The layer name is looked up for each row, so each POI scans the style array
                    // again.
                    annotation.setServerFields(id,icon,cat,description,layerNameForCategory(cat),userData,40,40);

                    results.add(annotation);
                    
                } while (cursor.moveToNext());
            }
        }
        catch (Throwable ignore) {
            LogFacade.log("FIOfflineBundleGeocoder fail during geocoding of "+location);
            ignore.printStackTrace();
        }
        finally {
            // The inner catch lets this run even when rawQuery failed and cursor is still null.
            try {cursor.close();} catch (Throwable ignore) {}
        }
        return results;
    }
    
    private String readString(Cursor cursor,String column) {
        String result=null;
        try {
            byte[] bytes=cursor.getBlob(cursor.getColumnIndex(column));
            // A null or empty blob gives null straight away, without decoding.
            if (bytes==null || bytes.length<1) {
                result=null;
            }
            else {
                
                String value;
                try {
                    value=new String(bytes,"UTF-8");
                }
                catch (UnsupportedEncodingException ignore) {
                    value=new String();
                }
                // NUL characters are stripped before trimming, so a blob holding only NULs and
                // spaces becomes null, not an empty string.
                value=value.replace("\000", "");
                value=value.trim();
                result=value.equals("")?null:value;
                
            }
        }
        catch (Throwable ignore) {}
        
        return result;
    }
    
    private String layerNameForCategory(int category) {
        String layerName=null;
        try {
            Style[] styles=dataProvider.si.styles;
            // Only the first icon-layer style with a matching category counts; a null style array
            // lands in the catch, and the result stays null.
            for (int i=0;i<styles.length;i++) {
                Style s=styles[i];
                if (s.layerType==Style.LAYER_TYPE_ICON && s.poiCategory==category) {
                    layerName=s.name;
                    break;
                }
            }
        }
        catch (Throwable ignore) {}
        
        return layerName;
    }

    private ArrayList<FIAnnotation> queryRoads(String location, int matchType,GeoRect area) {

        SQLiteDatabase database=dataProvider.getDatabase();
        String query=buildRoadSql(location,area,matchType);
            
        ArrayList<FIAnnotation> results=new ArrayList<FIAnnotation>();
        Cursor cursor = null;
        try {
            cursor=database.rawQuery(query, null);
            if(cursor.moveToFirst()){
                do {
                    double lat=cursor.getDouble(cursor.getColumnIndex("lat"));
                    double lon=cursor.getDouble(cursor.getColumnIndex("lon"));
                    byte[] data=cursor.getBlob(cursor.getColumnIndex("name"));

                    int styleId=cursor.getInt(cursor.getColumnIndex("style"));

                    String result=null;
                    try {
                        result=new String(data,"UTF-8");
                    }
                    catch (UnsupportedEncodingException ignore) {
                        result=new String(data);
                    }
                    GeoPoint pt=new GeoPoint(lat,lon);
                    
                    String layerName=null;
                    try {
                        // The road's style value is used directly as an index into the styles; an
                        // out-of-range value is only logged, and the annotation gets a null layer
                        // name.
                        layerName=dataProvider.si.styles[styleId].name;
                    }
                    catch (Throwable ignore) {
                        LogFacade.log("getting street layername style id "+styleId);
                    }
                    FIAnnotation roadAnnotation=new FIServerStreetAnnotation(result, layerName, pt );
                    results.add(roadAnnotation);
                } while (cursor.moveToNext());
            }

        }
        catch (Throwable ignore) {
            LogFacade.log("FIOfflineBundleGeocoder fail during geocoding of "+location);
            ignore.printStackTrace();
        }
        finally {
            try {cursor.close();} catch (Throwable ignore) {}
        }
        return results;
    }


    @Override
    protected List<FIAnnotation> doGetLocations(String location) {
        ArrayList<FIAnnotation> results=new ArrayList<FIAnnotation>();

        try {
            // Match type 2 matches the text anywhere in the column, and the null area leaves out
            // the lat/lon box.
            results.addAll(queryPois(location, 2,null));
        }
        catch (Throwable ignore) {
            LogFacade.log("FIOfflineGeocoder unable to add POIs when geocoding "+location);
        }
        
        // Each query has its own try, so a failure in the POI query still lets roads be added.
        try {
            results.addAll(queryRoads(location, 2,null));
        }
        catch (Throwable ignore) {
            LogFacade.log("FIOfflineGeocoder unable to add streets when geocoding "+location);
        }
       
        return results;
    }
    
    @Override
    protected List<FIAnnotation> doGetLocations(String location, GeoRect preferredArea) {
        
        //First get the results
        List<FIAnnotation> annotations=doGetLocations(location);
        
        //Sort them in ascending order of distance
        int size=annotations.size();
        ArrayList<FIAnnotation> sortedList=new ArrayList<FIAnnotation>();
        // Insertion sort: each pass takes the current head of the unsorted list and inserts it
        // before the first sorted entry that is not nearer. With distances 5, 3, 5 the list
        // becomes [5], then [3, 5], then the second 5 goes in at index 1, ahead of the first 5, so
        // equal distances end up in reverse of their input order.
        for (int i=0;i<size;i++) {
            FIAnnotation annotation=annotations.get(0);
            annotations.remove(0);
            double distanceToLoc=distanceTo(preferredArea,annotation);
            int indexToAddAt=0;
            // Distances to entries already sorted are worked out again on each comparison; nothing
            // is cached.
            while (indexToAddAt<sortedList.size() && distanceToLoc>distanceTo(preferredArea,sortedList.get(indexToAddAt))) {
                indexToAddAt++;
            }
            sortedList.add(indexToAddAt,annotation);
        }
        
        //Add them in the order of distance, and return 
        return sortedList;
    }
    
    private double distanceTo(GeoRect rect,FIAnnotation annotation) {
        // Each distance runs from the centre of the rectangle to the annotation, so a point just
        // inside a large area can still sort after a point outside a small one.
        double diff=Projection.getDistance(
                rect.latCenter(), rect.lonCenter(),
                annotation.getPosition().latitude,annotation.getPosition().longitude,
                6.378135E06
        );
        return diff;
    }
    
    private String buildPoiSql(String query,GeoRect preferredArea,int matchType) {
        // The matched column differs by table: description for POIs, name for roads.
        String poiWhereClause="WHERE "+buildLikeClause(query,"description",matchType);
        
        String areaClause=buildAreaClause(preferredArea);
        String additionalClause=null;
        // Without an area, no AND is added, so the SQL ends with the LIKE clause.
        if (areaClause!=null) {
            additionalClause=poiWhereClause+" AND "+areaClause;
        }
        else {
            additionalClause=poiWhereClause;
        }
        
        return poiQuery+" "+additionalClause;
    }
    
    private String buildRoadSql(String query,GeoRect preferredArea,int matchType) {
        String roadWhereClause="WHERE "+buildLikeClause(query,"name",matchType);
        
        String areaClause=buildAreaClause(preferredArea);
        String additionalClause=null;
        if (areaClause!=null) {
            additionalClause=roadWhereClause+" AND "+areaClause;
        }
        else {
            additionalClause=roadWhereClause;
        }
        
        return roadQuery+" "+additionalClause;
    }
    
    private static final String buildAreaClause(GeoRect area) {
        String result=null;
        if (area!=null) {
            double centerLat=area.latCenter();
            double centerLon=area.lonCenter();
            
            // The box is rebuilt from centre and span. For a centre latitude of 10 and a span of
            // 2, minLat is 9 and maxLat is 11, giving lat < 11 AND lat >= 9.
            double minLat=centerLat-area.latSpan()/2;
            double minLon=centerLon-area.lonSpan()/2;
            
            double maxLat=minLat+area.latSpan();
            double maxLon=minLon+area.lonSpan();
            
            // The lower bounds are inclusive and the upper bounds exclusive, so a point exactly on
            // the northern or eastern edge is left out.
            String latClause="lat < "+maxLat+" AND lat >= "+minLat;
            String lonClause="lon < "+maxLon+" AND lon >= "+minLon;
            
            result=latClause+" AND "+lonClause;
        }
        
        return result;
    }
    
    //Match type 2 matches anywhere, 1 matches the start, anything else matches the end
    private static final String buildLikeClause(String query,String columnName,int matchType) {
        //Quotes are doubled so the query can't end the SQL string literal
        String escapedQuery=(query==null)?null:query.replace("'", "''");
        
        String clause=null;
        // For the query o'neil on column name, type 1 gives name LIKE 'o''neil%%' and type 2 gives
        // name LIKE '%%o''neil%%'. In SQL LIKE, two % signs in a row work like one.
        if (matchType==2) {
            clause=columnName+" LIKE '%%"+escapedQuery+"%%'";
        }
        else if (matchType==1) {
            clause=columnName+" LIKE '"+escapedQuery+"%%'";
        }
        else {
            clause=columnName+" LIKE '%%"+escapedQuery+"'";
        }
        
        return clause;
    }
}
