/*
 * Local stand-in for the app's servers (maps.example, api.maps.example, mt.appdata.example,
 * api.mt.appdata.example, catalog.example) and for the Bing and Yandex geocoders. It is not part of
 * the app: the start command and the tests run it on 127.0.0.1 and point those host names at it
 * with -Djdk.net.hosts.file=stubs/server/hosts. Every answer is computed from the data files in
 * stubs/server: the content database main.sqlite is built from main.sql, the map OBB holds a
 * GraphHopper graph built from map.osm, and the lists come from regions.txt and gazetteer.txt.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.graphhopper.GraphHopper;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class StubServer {

    public static final String APP_ID = "1900";
    public static final String PACKAGE = "com.beldario.appid1900";
    public static final String OBB_NAME = "main.173." + PACKAGE + ".obb";
    public static final String SQLITE_PATH = "/files/sqliteForAll/" + APP_ID + "/main.sqlite";
    public static final String OBB_PATH = "/files/obb/" + APP_ID + "/" + OBB_NAME;

    private static final Pattern CATALOG = Pattern.compile("/appsRelations/api/getlist/lang/(\\w+)/module/5868/v/2/?");
    private static final Pattern THUMB = Pattern.compile("/files/jsonsGuidePreview/(\\d+)/pics/(\\d+)/204x204\\.jpg");

    private final File dataDir = new File("stubs/server");
    private final File workDir = new File("target/stubserver");
    private HttpServer server;
    private ExecutorService executor;
    private File sqliteFile;
    private File obbFile;
    private String sqliteHash;
    // minLat, minLon, maxLat, maxLon of map.osm's <bounds>
    private double[] bounds;

    /** Builds main.sqlite and the map OBB (when their sources changed), then serves on 127.0.0.1. */
    public void start(int port) throws Exception {
        // Registers the driver with DriverManager from this class's own loader (e.g. a test sandbox).
        Class.forName("org.sqlite.JDBC");
        workDir.mkdirs();
        buildSqlite();
        buildObb();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    /** The map OBB the start command and the tests put where Play would deliver it. */
    public File getObbFile() {
        return obbFile;
    }

    public File getSqliteFile() {
        return sqliteFile;
    }

    private void route(HttpExchange ex) throws Exception {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        System.out.println("StubServer: " + ex.getRequestMethod() + " " + host + ex.getRequestURI());
        Matcher catalog = CATALOG.matcher(path);
        Matcher thumb = THUMB.matcher(path);
        if (host.equals("api.maps.example") && path.equals("/api.php") && "getMainMenuV2".equals(q.get("action"))) {
            // SplashActivity checks the server with appId=7 and reads only the status.
            JsonObject menu = mainMenu(q.get("appId"));
            sendJson(ex, menu == null ? new JsonObject() : menu);
        } else if (host.equals("mt.appdata.example") && path.startsWith("/appsRelations/api/getList/module/35561/v/1")) {
            sendJson(ex, relations());
        } else if (host.equals("api.mt.appdata.example") && path.equals("/api.php") && "getRelation".equals(q.get("action"))) {
            sendJson(ex, relations());
        } else if (host.equals("mt.appdata.example") && path.equals("/api/GetDetailsJ")) {
            JsonObject config = mainMenu(q.get("appId"));
            if (config == null) send(ex, 404, "text/plain", new byte[0]); else sendJson(ex, config);
        } else if (host.equals("catalog.example") && catalog.matches()) {
            sendJson(ex, catalog());
        } else if (host.equals("mt.appdata.example") && thumb.matches()) {
            byte[] jpg = APP_ID.equals(thumb.group(1)) ? thumbnail(thumb.group(2)) : null;
            if (jpg == null) send(ex, 404, "text/plain", new byte[0]); else send(ex, 200, "image/jpeg", jpg);
        } else if (host.equals("maps.example") && path.equals(SQLITE_PATH)) {
            sendFile(ex, sqliteFile);
        } else if (host.equals("maps.example") && path.equals(OBB_PATH)) {
            sendFile(ex, obbFile);
        } else if (host.equals("dev.virtualearth.net") && path.equals("/REST/v1/Locations")) {
            // Unlike the real Bing Locations service, which turns away a request without a valid
            // key, this branch ignores the key and every parameter but query. Results come only
            // from gazetteer.txt, and each resource carries just name and geocodePoints, with none
            // of the bounding box, address or confidence fields the real service returns.
            sendJson(ex, bing(q.get("query")));
        } else if (host.equals("geocode-maps.yandex.ru") && path.startsWith("/1.x")) {
            // Unlike the real Yandex geocoder, which needs an API key and answers in XML unless
            // format=json is asked for, this branch ignores every parameter but geocode. It always
            // answers JSON holding only the name, the GeocoderMetaData text and the Point of each
            // match.
            sendJson(ex, yandex(q.get("geocode")));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- answers ----

    /**
     * Region data of getMainMenuV2 and GetDetailsJ, in the fields RegionLoader reads: for 1900 the
     * build dates, sizes and hash of the files built here and the borders and centre of map.osm;
     * for another region of regions.txt its borders; null for an unknown id.
     */
    private JsonObject mainMenu(String appId) throws IOException {
        JsonObject o = new JsonObject();
        if (APP_ID.equals(appId)) {
            Properties p = properties();
            o.addProperty("map_build_date", p.getProperty("map_build_date"));
            o.addProperty("db_build_date", p.getProperty("db_build_date"));
            o.addProperty("db_hash", sqliteHash);
            o.addProperty("map_file_size", obbFile.length());
            o.addProperty("db_file_size", sqliteFile.length());
            addBorders(o, bounds[1], bounds[0], bounds[3], bounds[2]);
            o.addProperty("latitude_center", (bounds[0] + bounds[2]) / 2);
            o.addProperty("longitude_center", (bounds[1] + bounds[3]) / 2);
            o.addProperty("admob_number", p.getProperty("admob_number"));
            o.addProperty("admob_number_banner", p.getProperty("admob_number_banner"));
            o.addProperty("admob_number_native_offline", p.getProperty("admob_number_native_offline"));
            return o;
        }
        for (String[] r : rows("regions.txt")) {
            if (r[0].equals(appId)) {
                addBorders(o, Double.parseDouble(r[4]), Double.parseDouble(r[5]), Double.parseDouble(r[6]), Double.parseDouble(r[7]));
                return o;
            }
        }
        return null;
    }

    private static void addBorders(JsonObject o, double left, double bottom, double right, double top) {
        o.addProperty("border_left", left);
        o.addProperty("border_bottom", bottom);
        o.addProperty("border_right", right);
        o.addProperty("border_top", top);
    }

    /** Regions in the shape RegionBindHelper.matchRegion reads. */
    private JsonArray relations() throws IOException {
        JsonArray list = new JsonArray();
        for (String[] r : rows("regions.txt")) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r[0]);
            o.addProperty("name", r[2]);
            o.addProperty("package", r[3]);
            o.addProperty("coordinate_1", Double.parseDouble(r[4]));
            o.addProperty("coordinate_2", Double.parseDouble(r[5]));
            o.addProperty("coordinate_3", Double.parseDouble(r[6]));
            o.addProperty("coordinate_4", Double.parseDouble(r[7]));
            list.add(o);
        }
        return list;
    }

    /** Regions grouped by country, as NewBindActivity.parseRegions reads them. */
    private JsonArray catalog() throws IOException {
        Map<String, JsonArray> countries = new LinkedHashMap<String, JsonArray>();
        for (String[] r : rows("regions.txt")) {
            if (!countries.containsKey(r[1])) countries.put(r[1], new JsonArray());
            JsonObject city = new JsonObject();
            city.addProperty("name", r[2]);
            city.addProperty("package", r[3]);
            countries.get(r[1]).add(city);
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonArray> e : countries.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("country_name", e.getKey());
            o.add("country_array", e.getValue());
            list.add(o);
        }
        return list;
    }

    private JsonObject bing(String query) throws IOException {
        JsonArray resources = new JsonArray();
        for (String[] g : gazetteer(query)) {
            JsonArray coordinates = new JsonArray();
            coordinates.add(Double.parseDouble(g[1]));
            coordinates.add(Double.parseDouble(g[2]));
            JsonObject point = new JsonObject();
            point.addProperty("type", "Point");
            point.add("coordinates", coordinates);
            JsonArray points = new JsonArray();
            points.add(point);
            JsonObject resource = new JsonObject();
            resource.addProperty("name", g[0]);
            resource.add("geocodePoints", points);
            resources.add(resource);
        }
        JsonObject set = new JsonObject();
        set.addProperty("estimatedTotal", resources.size());
        set.add("resources", resources);
        JsonArray sets = new JsonArray();
        sets.add(set);
        JsonObject o = new JsonObject();
        o.add("resourceSets", sets);
        o.addProperty("statusCode", 200);
        return o;
    }

    private JsonObject yandex(String query) throws IOException {
        JsonArray members = new JsonArray();
        for (String[] g : gazetteer(query)) {
            JsonObject meta = new JsonObject();
            meta.addProperty("text", g[0]);
            JsonObject metaData = new JsonObject();
            metaData.add("GeocoderMetaData", meta);
            JsonObject point = new JsonObject();
            point.addProperty("pos", g[2] + " " + g[1]);
            JsonObject geo = new JsonObject();
            geo.addProperty("name", g[0].split(",")[0]);
            geo.add("metaDataProperty", metaData);
            geo.add("Point", point);
            JsonObject member = new JsonObject();
            member.add("GeoObject", geo);
            members.add(member);
        }
        JsonObject collection = new JsonObject();
        collection.add("featureMember", members);
        JsonObject response = new JsonObject();
        response.add("GeoObjectCollection", collection);
        JsonObject o = new JsonObject();
        o.add("response", response);
        return o;
    }

    private List<String[]> gazetteer(String query) throws IOException {
        List<String[]> found = new ArrayList<String[]>();
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (String[] g : rows("gazetteer.txt")) {
            // Unlike a real geocoder, which resolves free-form addresses, a query here only
            // matches gazetteer names that contain it as a case-insensitive substring. A null or
            // blank query finds nothing, so both geocoder answers then carry an empty list.
            if (!needle.isEmpty() && g[0].toLowerCase(Locale.ROOT).contains(needle)) found.add(g);
        }
        return found;
    }

    /** A plain 204x204 JPEG coloured after the place's name, for a server_id of main.sqlite. */
    private byte[] thumbnail(String serverId) throws Exception {
        String name = null;
        Connection c = DriverManager.getConnection("jdbc:sqlite:" + sqliteFile.getPath());
        try {
            PreparedStatement st = c.prepareStatement("SELECT name FROM markers WHERE server_id = ?");
            st.setString(1, serverId);
            ResultSet rs = st.executeQuery();
            if (rs.next()) name = rs.getString(1);
        } finally {
            c.close();
        }
        if (name == null) return null;
        BufferedImage img = new BufferedImage(204, 204, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color color = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.5f, 0.8f);
        g.setColor(color);
        g.fillRect(0, 0, 204, 204);
        g.setColor(color.brighter());
        g.fillOval(42, 42, 120, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // ---- builds ----

    /** main.sqlite from main.sql, rebuilt when main.sql is newer. */
    private void buildSqlite() throws Exception {
        File sql = new File(dataDir, "main.sql");
        sqliteFile = new File(workDir, "main.sqlite");
        if (!sqliteFile.isFile() || sqliteFile.lastModified() < sql.lastModified()) {
            File tmp = new File(workDir, "main.sqlite.tmp");
            tmp.delete();
            String text = new String(Files.readAllBytes(sql.toPath()), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            Connection c = DriverManager.getConnection("jdbc:sqlite:" + tmp.getPath());
            try {
                Statement st = c.createStatement();
                for (String statement : text.split(";\\s*(\\n|$)")) {
                    if (!statement.trim().isEmpty()) st.execute(statement);
                }
            } finally {
                c.close();
            }
            Files.move(tmp.toPath(), sqliteFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        sqliteHash = md5(sqliteFile);
    }

    /**
     * The map OBB: a zip of offlineMap1900-gh/ holding the GraphHopper graph of map.osm (car and
     * foot, CH prepared for fastest), a placeholder offlineMap1900.map and a .md5 file for each
     * file, as StartHelper.copyMap and checkIsMapFilesValid expect. Rebuilt when map.osm is newer.
     */
    private void buildObb() throws IOException {
        File osm = new File(dataDir, "map.osm");
        bounds = osmBounds(osm);
        obbFile = new File(workDir, OBB_NAME);
        if (obbFile.isFile() && obbFile.lastModified() >= osm.lastModified()) return;
        String folder = "offlineMap" + APP_ID + "-gh";
        File graphDir = new File(workDir, folder);
        File[] old = graphDir.listFiles();
        if (old != null) for (File f : old) f.delete();
        GraphHopper hopper = new GraphHopperOSM().setOSMFile(osm.getPath()).forServer();
        hopper.setGraphHopperLocation(graphDir.getPath());
        hopper.setEncodingManager(EncodingManager.create("car,foot"));
        hopper.importOrLoad();
        hopper.close();
        Files.write(new File(graphDir, "offlineMap" + APP_ID + ".map").toPath(),
                "Placeholder of the vector map: the stub map view renders nothing.\n".getBytes(StandardCharsets.UTF_8));
        File tmp = new File(workDir, OBB_NAME + ".tmp");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmp));
        try {
            zip.putNextEntry(new ZipEntry(folder + "/"));
            File[] files = graphDir.listFiles();
            Arrays.sort(files);
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(folder + "/" + f.getName()));
                Files.copy(f.toPath(), zip);
                zip.putNextEntry(new ZipEntry(folder + "/" + f.getName() + ".md5"));
                zip.write(md5(f).getBytes(StandardCharsets.US_ASCII));
            }
        } finally {
            zip.close();
        }
        Files.move(tmp.toPath(), obbFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private static double[] osmBounds(File osm) throws IOException {
        String text = new String(Files.readAllBytes(osm.toPath()), StandardCharsets.UTF_8);
        Matcher tag = Pattern.compile("<bounds[^>]*>").matcher(text);
        if (!tag.find()) throw new IOException("no <bounds> in " + osm);
        Map<String, Double> values = new HashMap<String, Double>();
        Matcher attr = Pattern.compile("(\\w+)=\"([-0-9.]+)\"").matcher(tag.group());
        while (attr.find()) values.put(attr.group(1), Double.valueOf(attr.group(2)));
        return new double[]{values.get("minlat"), values.get("minlon"), values.get("maxlat"), values.get("maxlon")};
    }

    // ---- helpers ----

    /** Lowercase 32-digit hex, the form StartHelper.calculateMD5 compares with. */
    static String md5(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
            } finally {
                in.close();
            }
            return String.format("%32s", new BigInteger(1, digest.digest()).toString(16)).replace(' ', '0');
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private Properties properties() throws IOException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(new File(dataDir, "server.properties"));
        try {
            p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
        return p;
    }

    /** The '|'-separated lines of a data file, without '#' comments and blank lines. */
    private List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.trim().split("\\|"));
        }
        return rows;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static void sendJson(HttpExchange ex, Object json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange ex, File file) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, file.length());
        OutputStream out = ex.getResponseBody();
        Files.copy(file.toPath(), out);
        out.close();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
