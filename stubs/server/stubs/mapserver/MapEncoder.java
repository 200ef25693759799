/*
 * Stand-in for the map provider's data production (not part of the app). Reads the small vector data
 * files in stubs/data/maps/<cityID>.json (areas, streets, labels and POIs in lat/lon), projects them
 * with spherical Mercator ("sphmer") and writes them in the map kit's own formats: the map file
 * (server info), gzipped tiles cut per zoom level, and the offline database inmap_<cityID>.db.
 * The readers it writes for: fim.inMAP.MapFile, Style, TileIndex, unnamed.MapTile and its layers,
 * FIOfflineDataProvider and OfflineBundleGeocoder.
 */
package stubs.mapserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

final class MapEncoder {
    static final int FILE_MAGIC = -14031977, TILE_MAGIC = -23051975, VERSION = 2 << 16 | 3, BASE_ZOOM = 13;
    static final int BACKGROUND = 0xf8f3e7;
    static final double RADIUS = 6378137;
    /** Zoom records, most detailed first: cell size in metres, scale denominator, coordinate shift.
     *  Each cell spans 32768 tile-local units (cell << shift). */
    static final int[] CELL = {256, 1024, 4096, 16384}, DIV = {2000, 8000, 32000, 128000}, SHIFT = {7, 5, 3, 1};

    /** One style record. Names are the prefixes the app's MapStyle looks for. */
    static final class StyleDef {
        final String name; final int type, priority, maxZl, size, category; final int[] colors, widths;
        StyleDef(String name, int type, int priority, int maxZl, int size, int category, int[] colors, int[] widths) {
            this.name = name; this.type = type; this.priority = priority; this.maxZl = maxZl;
            this.size = size; this.category = category; this.colors = colors; this.widths = widths;
        }
        boolean isRoad() { return type == 2 && !name.equals("canal"); }
    }

    static StyleDef area(String n, int prio, int maxZl, int color) { return new StyleDef(n, 1, prio, maxZl, 0, 0, new int[]{color}, null); }
    static StyleDef line(String n, int prio, int maxZl, int[] colors, int[] widths) { return new StyleDef(n, 2, prio, maxZl, 12, 0, colors, widths); }
    static StyleDef text(String n, int prio, int maxZl, int size, int color) { return new StyleDef(n, 3, prio, maxZl, size, 0, new int[]{color}, null); }
    static StyleDef icon(String n, int prio, int maxZl, int category) { return new StyleDef(n, 4, prio, maxZl, 0, category, null, null); }

    static final StyleDef[] STYLES = {
        area("residential", 10, 3, 0xfff0ebdd),
        area("water", 12, 3, 0xff97bfe6),
        area("forest", 13, 3, 0xff8dc56c),
        area("park", 14, 3, 0xff9bd37f),
        area("building", 16, 1, 0xffd9d0c9),
        line("canal", 20, 2, new int[]{0xff97bfe6}, new int[]{32}),
        line("pedestrian", 22, 1, new int[]{0xffcdcdcd, 0xfff5f0f0}, new int[]{32, 24}),
        line("street", 24, 2, new int[]{0xffcdcdcd, 0xffffffff}, new int[]{40, 32}),
        line("primary", 26, 3, new int[]{0xffd0cc3e, 0xfffff83c}, new int[]{52, 44}),
        text("suburb", 40, 2, 12, 0xff786d53),
        text("city", 42, 3, 16, 0xff254960),
        icon("Transport", 50, 2, 1),
        icon("sights", 51, 1, 2),
        icon("food", 52, 1, 3),
    };

    static int styleIndex(String name) {
        for (int i = 0; i < STYLES.length; i++)
            if (STYLES[i].name.equals(name)) return i;
        throw new IllegalArgumentException("unknown map style " + name);
    }

    /** A feature in projected metres (x east, y north). */
    static final class Feature {
        int style, id, icon; String name, info; boolean oneway;
        double[] xs, ys; double lat, lon;
    }

    static final class City {
        String id, name; double lat, lon, scale;
        final List<Feature> features = new ArrayList<>();
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    }

    static double projectX(double lon) { return RADIUS * Math.toRadians(lon); }
    static double projectY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return RADIUS / 2 * Math.log((1 + s) / (1 - s));
    }
    static double latOf(double y) { return Math.toDegrees(Math.PI / 2 - 2 * Math.atan(Math.exp(-y / RADIUS))); }
    static double lonOf(double x) { return Math.toDegrees(x / RADIUS); }

    @SuppressWarnings("unchecked")
    static City load(File file) throws IOException {
        Map<String, Object> m = (Map<String, Object>) new Json(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).value();
        City c = new City();
        c.id = file.getName().replace(".json", "");
        c.name = (String) m.get("name");
        c.lat = num(m.get("lat"));
        c.lon = num(m.get("lon"));
        c.scale = num(m.get("scale"));
        for (String kind : new String[]{"areas", "streets", "labels", "pois"}) {
            for (Object o : (List<Object>) m.get(kind)) {
                Map<String, Object> f = (Map<String, Object>) o;
                Feature ft = new Feature();
                ft.style = styleIndex((String) f.get("style"));
                ft.name = (String) f.get("name");
                ft.info = (String) f.get("info");
                ft.oneway = Boolean.TRUE.equals(f.get("oneway"));
                if (f.get("id") != null) ft.id = (int) num(f.get("id"));
                if (f.get("icon") != null) ft.icon = (int) num(f.get("icon"));
                List<Object> pts = f.get("points") != null ? (List<Object>) f.get("points") : List.of(f.get("at"));
                ft.xs = new double[pts.size()];
                ft.ys = new double[pts.size()];
                for (int i = 0; i < pts.size(); i++) {
                    List<Object> p = (List<Object>) pts.get(i);
                    ft.xs[i] = projectX(num(p.get(1)));
                    ft.ys[i] = projectY(num(p.get(0)));
                    c.minX = Math.min(c.minX, ft.xs[i]); c.maxX = Math.max(c.maxX, ft.xs[i]);
                    c.minY = Math.min(c.minY, ft.ys[i]); c.maxY = Math.max(c.maxY, ft.ys[i]);
                }
                // The search position: the point itself, or the middle of a street's vertices.
                List<Object> a = (List<Object>) pts.get((pts.size() - 1) / 2), b = (List<Object>) pts.get(pts.size() / 2);
                ft.lat = (num(a.get(0)) + num(b.get(0))) / 2;
                ft.lon = (num(a.get(1)) + num(b.get(1))) / 2;
                c.features.add(ft);
            }
        }
        return c;
    }

    static double num(Object o) { return ((Number) o).doubleValue(); }

    // ---------------------------------------------------------------- map file

    /** The map file (server info) covering the given cities: header, zoom records, style records. */
    static byte[] mapFile(List<City> cities) throws IOException {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (City c : cities) {
            minX = Math.min(minX, c.minX); minY = Math.min(minY, c.minY);
            maxX = Math.max(maxX, c.maxX); maxY = Math.max(maxY, c.maxY);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(FILE_MAGIC);
        out.writeInt(0); // offset of the zoom records, patched below
        out.writeInt(VERSION);
        out.writeInt(BASE_ZOOM);
        out.writeInt(BACKGROUND);
        // Bounding box in tile space: left, top (least northing), right, bottom (greatest northing).
        out.writeInt((int) Math.floor(minX));
        out.writeInt((int) Math.floor(minY));
        out.writeInt((int) Math.ceil(maxX));
        out.writeInt((int) Math.ceil(maxY));
        text(out, "sphmer");
        out.writeByte(CELL.length);
        out.writeByte(STYLES.length);
        text(out, "UTF-8");
        int zoomOffset = out.size();
        for (int z = 0; z < CELL.length; z++) {
            out.writeInt(CELL[z]);
            out.writeInt(DIV[z]);
            out.writeByte(SHIFT[z]);
        }
        for (StyleDef s : STYLES) style(out, s);
        byte[] data = bytes.toByteArray();
        data[4] = (byte) (zoomOffset >> 24); data[5] = (byte) (zoomOffset >> 16);
        data[6] = (byte) (zoomOffset >> 8); data[7] = (byte) zoomOffset;
        return data;
    }

    private static void style(DataOutputStream out, StyleDef s) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(head);
        h.writeByte(s.type);
        h.writeByte(s.priority);
        // Visible from the most detailed scale down to the scale of the last zoom level carrying it.
        h.writeInt(0);
        h.writeInt(s.maxZl == CELL.length - 1 ? 0 : DIV[s.maxZl]);
        h.writeInt(0); // sizes interpolate over the whole scale range
        h.writeInt(0);
        text(h, s.name);
        if (s.type == 2) { // one metadata value per street path: byte "oneway"
            h.writeShort(1);
            h.writeByte('b');
            text(h, "oneway");
        } else {
            h.writeShort(0);
        }
        out.writeInt(4 + h.size());
        out.write(head.toByteArray());
        if (s.type == 1) {
            out.writeInt(9);
            out.writeInt(s.colors[0]);
            out.writeByte(1); // smooth edges
        } else if (s.type == 4) {
            out.writeInt(8);
            out.writeInt(s.category);
        } else {
            byte[] font = "sans-serif".getBytes(StandardCharsets.US_ASCII);
            out.writeInt(4 + 1 + font.length + 1 + 1 + 4 + 1);
            text(out, "sans-serif");
            out.writeByte(s.size);
            out.writeByte(0); // font flags
            out.writeInt(s.type == 2 ? 0xff555555 : s.colors[0]);
            if (s.type == 3) {
                out.writeByte(0); // no rotation, anchor 0
            } else {
                out.writeByte(s.colors.length);
                for (int i = 0; i < s.colors.length; i++) {
                    out.writeInt(16);
                    out.writeInt(s.colors[i]);
                    out.writeByte(s.widths[i]); // quarter pixels
                    out.writeInt(0); // no dash pattern
                    out.writeByte(0);
                    out.writeByte(1); // round ends
                    out.writeByte(1); // antialiased
                }
            }
        }
    }

    /** u8 length and bytes (UTF-8, the encoding the map file names), at most 255 bytes. */
    static void text(DataOutputStream out, String s) throws IOException {
        byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(b.length, 255);
        out.writeByte(n);
        out.write(b, 0, n);
    }

    // ---------------------------------------------------------------- tiles

    /** Whether (xc, yc) is a tile centre at zoom index zl. */
    static boolean isTile(int xc, int yc, int zl) {
        return zl >= 0 && zl < CELL.length && Math.floorMod(xc - CELL[zl] / 2, CELL[zl]) == 0
            && Math.floorMod(yc - CELL[zl] / 2, CELL[zl]) == 0;
    }

    /** The tile body before gzip: header, then one layer per style with data in this tile, in style order. */
    static byte[] tile(List<City> cities, int xc, int yc, int zl) throws IOException {
        int size = CELL[zl];
        double west = xc - size / 2, north = yc + size / 2, f = 1 << SHIFT[zl];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int layers = 0;
        for (int s = 0; s < STYLES.length; s++) {
            if (STYLES[s].maxZl < zl) continue;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(body);
            int count = 0;
            for (City c : cities) {
                if (c.maxX < west || c.minX > west + size || c.maxY < north - size || c.minY > north) continue;
                for (Feature ft : c.features) {
                    if (ft.style != s) continue;
                    double[] lx = new double[ft.xs.length], ly = new double[ft.xs.length];
                    for (int i = 0; i < lx.length; i++) {
                        lx[i] = (ft.xs[i] - west) * f;
                        ly[i] = (north - ft.ys[i]) * f;
                    }
                    count += feature(b, STYLES[s], ft, lx, ly, size * f,
                        Math.floor(ft.xs[0] / size) * size == west && Math.floor(ft.ys[0] / size) * size + size == north);
                }
            }
            if (count == 0) continue;
            if (count > 0xffff) throw new IOException("too many features in one tile layer");
            out.writeByte(s);
            out.writeShort(count);
            body.writeTo(out);
            layers++;
        }
        ByteArrayOutputStream tile = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(tile);
        t.writeInt(TILE_MAGIC);
        t.writeInt(VERSION);
        t.writeInt(BASE_ZOOM);
        t.writeByte(layers);
        bytes.writeTo(t);
        return tile.toByteArray();
    }

    /** Writes the feature's part inside the tile (local box [0,len]²) and returns how many items it wrote. */
    private static int feature(DataOutputStream b, StyleDef s, Feature ft, double[] lx, double[] ly, double len,
                               boolean pointInCell) throws IOException {
        if (s.type == 1) { // area: u16 rings, per ring u16 base x, y, u16 n, n absolute points, the last closing
            List<double[]> ring = clipPolygon(lx, ly, len);
            if (ring.size() < 3) return 0;
            b.writeShort(1);
            b.writeShort(local(ring.get(0)[0]));
            b.writeShort(local(ring.get(0)[1]));
            b.writeShort(ring.size());
            for (int i = 1; i <= ring.size(); i++) {
                double[] p = ring.get(i % ring.size());
                b.writeShort(local(p[0]));
                b.writeShort(local(p[1]));
            }
            return 1;
        }
        if (s.type == 2) { // street: name, i16 paths, per path metadata, u16 font size, base, u16 n, n absolute points
            List<List<double[]>> paths = clipLine(lx, ly, len);
            if (paths.isEmpty()) return 0;
            text(b, ft.name);
            b.writeShort(paths.size());
            for (List<double[]> path : paths) {
                b.writeByte(ft.oneway ? 1 : 0);
                b.writeShort(s.size);
                b.writeShort(local(path.get(0)[0]));
                b.writeShort(local(path.get(0)[1]));
                b.writeShort(path.size() - 1);
                for (int i = 1; i < path.size(); i++) {
                    b.writeShort(local(path.get(i)[0]));
                    b.writeShort(local(path.get(i)[1]));
                }
            }
            return 1;
        }
        if (!pointInCell) return 0;
        b.writeShort(local(lx[0]));
        b.writeShort(local(ly[0]));
        if (s.type == 3) { // label: x, y, angle, text
            b.writeShort(0);
        } else { // icon: x, y, icon id, POI id, name
            b.writeShort(ft.icon);
            b.writeInt(ft.id);
        }
        text(b, ft.name);
        return 1;
    }

    static int local(double v) { return (int) Math.max(0, Math.min(0xffff, Math.round(v))); }

    /** Sutherland-Hodgman clip of a ring (open or closed) to [0,len]². */
    static List<double[]> clipPolygon(double[] xs, double[] ys, double len) {
        List<double[]> poly = new ArrayList<>();
        int n = xs.length;
        if (n > 1 && xs[0] == xs[n - 1] && ys[0] == ys[n - 1]) n--;
        for (int i = 0; i < n; i++) poly.add(new double[]{xs[i], ys[i]});
        for (int edge = 0; edge < 4 && !poly.isEmpty(); edge++) {
            List<double[]> in = poly;
            poly = new ArrayList<>();
            for (int i = 0; i < in.size(); i++) {
                double[] p = in.get(i), q = in.get((i + 1) % in.size());
                double dp = inside(p, edge, len), dq = inside(q, edge, len);
                if (dp >= 0) poly.add(p);
                if ((dp >= 0) != (dq >= 0)) {
                    double t = dp / (dp - dq);
                    poly.add(new double[]{p[0] + t * (q[0] - p[0]), p[1] + t * (q[1] - p[1])});
                }
            }
        }
        return poly;
    }

    /** Signed distance inside one tile edge: x >= 0, x <= len, y >= 0, y <= len. */
    private static double inside(double[] p, int edge, double len) {
        switch (edge) {
            case 0: return p[0];
            case 1: return len - p[0];
            case 2: return p[1];
            default: return len - p[1];
        }
    }

    /** Liang-Barsky clip of a polyline to [0,len]², split into the runs that stay inside. */
    static List<List<double[]>> clipLine(double[] xs, double[] ys, double len) {
        List<List<double[]>> paths = new ArrayList<>();
        List<double[]> current = null;
        for (int i = 0; i + 1 < xs.length; i++) {
            double x0 = xs[i], y0 = ys[i], dx = xs[i + 1] - x0, dy = ys[i + 1] - y0;
            double t0 = 0, t1 = 1;
            double[] p = {-dx, dx, -dy, dy}, q = {x0, len - x0, y0, len - y0};
            boolean visible = true;
            for (int k = 0; k < 4 && visible; k++) {
                if (p[k] == 0) {
                    visible = q[k] >= 0;
                } else {
                    double r = q[k] / p[k];
                    if (p[k] < 0) t0 = Math.max(t0, r); else t1 = Math.min(t1, r);
                    visible = t0 <= t1;
                }
            }
            if (!visible) { current = null; continue; }
            if (current == null || t0 > 0) {
                current = new ArrayList<>();
                current.add(new double[]{x0 + t0 * dx, y0 + t0 * dy});
                paths.add(current);
            }
            current.add(new double[]{x0 + t1 * dx, y0 + t1 * dy});
            if (t1 < 1) current = null;
        }
        return paths;
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(bytes)) {
            z.write(data);
        }
        return bytes.toByteArray();
    }

    /** The tiles of one city at every zoom level, keyed "xc,yc,zl"; tiles with no layer are left out. */
    static Map<String, byte[]> tiles(City c) throws IOException {
        Map<String, byte[]> tiles = new LinkedHashMap<>();
        List<City> one = List.of(c);
        for (int zl = 0; zl < CELL.length; zl++) {
            int size = CELL[zl];
            for (long ix = (long) Math.floor(c.minX / size); ix <= (long) Math.floor(c.maxX / size); ix++) {
                for (long iy = (long) Math.floor(c.minY / size); iy <= (long) Math.floor(c.maxY / size); iy++) {
                    int xc = (int) (ix * size + size / 2), yc = (int) (iy * size + size / 2);
                    byte[] t = tile(one, xc, yc, zl);
                    if (t[12] != 0) tiles.put(xc + "," + yc + "," + zl, gzip(t));
                }
            }
        }
        return tiles;
    }

    /** The POI details page that LookupPoi answers and the offline pois.content column holds. */
    static String poiPage(Feature p) {
        String name = html(p.name), info = html(p.info == null ? "" : p.info);
        return "<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1><p>" + info
            + "</p><p>" + p.lat + ", " + p.lon + "</p></body></html>";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- offline database

    /** Writes the offline database of one city: serverinfo (six rows), tiles, pois, roads. */
    static void writeDb(City c, File file) throws Exception {
        Files.deleteIfExists(file.toPath());
        try (Connection db = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getAbsolutePath(), new Properties())) {
            db.setAutoCommit(false);
            try (Statement st = db.createStatement()) {
                st.executeUpdate("CREATE TABLE android_metadata (locale TEXT)");
                st.executeUpdate("INSERT INTO android_metadata VALUES ('en_US')");
                st.executeUpdate("CREATE TABLE serverinfo (key TEXT PRIMARY KEY, value)");
                st.executeUpdate("CREATE TABLE tiles (xc INTEGER, yc INTEGER, zl INTEGER, data BLOB)");
                st.executeUpdate("CREATE UNIQUE INDEX tiles_xyz ON tiles (xc, yc, zl)");
                st.executeUpdate("CREATE TABLE pois (id INTEGER, cat INTEGER, lat REAL, lon REAL, description TEXT,"
                    + " icon INTEGER, content BLOB, online INTEGER)");
                st.executeUpdate("CREATE TABLE roads (name TEXT, lat REAL, lon REAL, style INTEGER)");
            }
            try (PreparedStatement ps = db.prepareStatement("INSERT INTO serverinfo VALUES (?, ?)")) {
                Object[][] rows = {{"data", mapFile(List.of(c))}, {"startLat", c.lat}, {"startLon", c.lon},
                    {"startScale", 1 / c.scale}, {"areaName", c.name}, {"areaType", 1}};
                for (Object[] row : rows) {
                    ps.setString(1, (String) row[0]);
                    ps.setObject(2, row[1]);
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = db.prepareStatement("INSERT INTO tiles VALUES (?, ?, ?, ?)")) {
                for (Map.Entry<String, byte[]> e : tiles(c).entrySet()) {
                    String[] k = e.getKey().split(",");
                    ps.setInt(1, Integer.parseInt(k[0]));
                    ps.setInt(2, Integer.parseInt(k[1]));
                    ps.setInt(3, Integer.parseInt(k[2]));
                    ps.setBytes(4, e.getValue());
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement pois = db.prepareStatement("INSERT INTO pois VALUES (?, ?, ?, ?, ?, ?, ?, 0)");
                 PreparedStatement roads = db.prepareStatement("INSERT INTO roads VALUES (?, ?, ?, ?)")) {
                for (Feature ft : c.features) {
                    StyleDef s = STYLES[ft.style];
                    if (s.type == 4) {
                        pois.setInt(1, ft.id);
                        pois.setInt(2, s.category);
                        pois.setDouble(3, ft.lat);
                        pois.setDouble(4, ft.lon);
                        pois.setString(5, ft.name);
                        pois.setInt(6, ft.icon);
                        pois.setBytes(7, poiPage(ft).getBytes(StandardCharsets.UTF_8));
                        pois.executeUpdate();
                    } else if (s.isRoad() && ft.name != null) {
                        roads.setString(1, ft.name);
                        roads.setDouble(2, ft.lat);
                        roads.setDouble(3, ft.lon);
                        roads.setInt(4, ft.style);
                        roads.executeUpdate();
                    }
                }
            }
            db.commit();
        }
    }

    // ---------------------------------------------------------------- JSON

    /** A small JSON reader for the data files: objects, arrays, strings, numbers, true, false, null. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip();
                    i++; // ':'
                    m.put(key, value());
                    if (skip() == ',') i++;
                }
                i++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                while (skip() != ']') {
                    l.add(value());
                    if (skip() == ',') i++;
                }
                i++;
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d == '\\') {
                        d = s.charAt(++i);
                        if (d == 'u') { d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                        else if (d == 'n') d = '\n';
                        else if (d == 't') d = '\t';
                    }
                    b.append(d);
                }
                i++;
                return b.toString();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return Double.valueOf(s.substring(start, i));
        }

        private char skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }
    }
}
