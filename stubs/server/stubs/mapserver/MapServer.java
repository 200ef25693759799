/*
 * Stand-in for the map tile server, its icon resource server and the offline map download (not part of
 * the app). Serves, on 127.0.0.1, the map data of stubs/data/maps/<cityID>.json encoded by MapEncoder:
 *   <any path>/GetServerInfo                    the map file of all cities (not gzipped)
 *   <any path>/GetArea?xc=&yc=&zl=&cf=2         one gzipped tile, cut on request
 *   <any path>/LookupPoi?id=&icon=&cat=&lat=&lon=  the POI's details page
 *   /res/i<id>[_1_5x|_2x|_2_5x].png             a placeholder icon (a small solid shape)
 *   /offline/inmap_<cityID>.db                  the city's offline database
 * The wrappers' common and login parameters (lang, locale, version, u, h) are accepted and not checked.
 * The app reaches it through @string/map_server_url (http://127.0.0.1:18081/osm1) and
 * @string/map_resource_url (http://127.0.0.1:18081/res/).
 */
package stubs.mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class MapServer {
    public static final int DEFAULT_PORT = 18081;
    private static final Pattern ICON = Pattern.compile(".*/i(\\d+)(|_1_5x|_2x|_2_5x)\\.png");
    private static final Pattern OFFLINE = Pattern.compile("/offline/inmap_([^/]+)\\.db");

    private final HttpServer http;
    private final ExecutorService pool;
    private final List<MapEncoder.City> cities = new ArrayList<>();
    private final Map<String, File> databases = new HashMap<>();
    private final File dbDir;
    private byte[] mapFile;

    private MapServer(int port, File dataDir) throws Exception {
        File[] files = dataDir.listFiles((d, n) -> n.endsWith(".json"));
        if (files == null || files.length == 0) throw new IOException("no map data in " + dataDir.getAbsolutePath());
        dbDir = Files.createTempDirectory("mapserver").toFile();
        for (File f : files) {
            MapEncoder.City c = MapEncoder.load(f);
            cities.add(c);
            File db = new File(dbDir, "inmap_" + c.id + ".db");
            MapEncoder.writeDb(c, db);
            databases.put(c.id, db);
        }
        mapFile = MapEncoder.mapFile(cities);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mapserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1:port with the data in stubs/data/maps (or -Dstay.mapdata=DIR). */
    public static MapServer start(int port) throws Exception {
        return new MapServer(port, new File(System.getProperty("stay.mapdata", "stubs/data/maps")));
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        for (File f : databases.values()) f.delete();
        dbDir.delete();
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("map server on http://127.0.0.1:" + (args.length > 0 ? args[0] : DEFAULT_PORT) + "/");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Matcher icon = ICON.matcher(path), offline = OFFLINE.matcher(path);
            if (path.endsWith("/GetServerInfo")) {
                send(ex, 200, "application/octet-stream", mapFile);
            } else if (path.endsWith("/GetArea")) {
                int xc = Integer.parseInt(q.get("xc")), yc = Integer.parseInt(q.get("yc")), zl = Integer.parseInt(q.get("zl"));
                if (!"2".equals(q.get("cf")) || !MapEncoder.isTile(xc, yc, zl))
                    send(ex, 400, "text/plain", "unsupported tile request".getBytes(StandardCharsets.UTF_8));
                else
                    send(ex, 200, "application/octet-stream", MapEncoder.gzip(MapEncoder.tile(cities, xc, yc, zl)));
            } else if (path.endsWith("/LookupPoi")) {
                MapEncoder.Feature poi = poi(Integer.parseInt(q.get("id")), q.get("cat"));
                if (poi == null) send(ex, 404, "text/plain", "no such POI".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "text/html; charset=utf-8", MapEncoder.poiPage(poi).getBytes(StandardCharsets.UTF_8));
            } else if (icon.matches() && knownIcon(Integer.parseInt(icon.group(1)))) {
                send(ex, 200, "image/png", icon(Integer.parseInt(icon.group(1)), icon.group(2)));
            } else if (offline.matches() && databases.containsKey(offline.group(1))) {
                send(ex, 200, "application/octet-stream", Files.readAllBytes(databases.get(offline.group(1)).toPath()));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** The POI with this id, and of this category when one is given (as the offline pois query does). */
    private MapEncoder.Feature poi(int id, String cat) {
        for (MapEncoder.City c : cities)
            for (MapEncoder.Feature f : c.features)
                if (MapEncoder.STYLES[f.style].type == 4 && f.id == id
                    && (cat == null || Integer.parseInt(cat) == MapEncoder.STYLES[f.style].category)) return f;
        return null;
    }

    private boolean knownIcon(int id) {
        for (MapEncoder.City c : cities)
            for (MapEncoder.Feature f : c.features)
                if (MapEncoder.STYLES[f.style].type == 4 && f.icon == id) return true;
        return false;
    }

    /** A placeholder icon: 24 px at 1x, a solid shape (circle, square or diamond by id) in a colour by id/10. */
    private static byte[] icon(int id, String suffix) throws IOException {
        double factor = suffix.isEmpty() ? 1 : suffix.equals("_1_5x") ? 1.5 : suffix.equals("_2x") ? 2 : 2.5;
        int size = (int) (24 * factor), m = (int) (3 * factor), w = size - 2 * m;
        Color[] colors = {Color.GRAY, new Color(0x1565c0), new Color(0xc62828), new Color(0xef6c00)};
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        java.awt.Shape shape;
        switch (id % 3) {
            case 0: shape = new java.awt.geom.Ellipse2D.Double(m, m, w, w); break;
            case 1: shape = new java.awt.Rectangle(m, m, w, w); break;
            default: shape = new Polygon(new int[]{size / 2, size - m, size / 2, m}, new int[]{m, size / 2, size - m, size / 2}, 4);
        }
        g.setColor(colors[id / 10 < colors.length ? id / 10 : 0]);
        g.fill(shape);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke((float) (1.5 * factor)));
        g.draw(shape);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
