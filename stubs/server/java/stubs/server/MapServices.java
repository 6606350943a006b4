package stubs.server;

/*
 * Stands in for the map hosts the app reads: the OpenStreetMap tile servers (a-c.tile.openstreetmap.org),
 * the kartes.lv tile servers (wms1-4.kartes.lv, layers 15, 15bw, orto), search and search geometry (geodata.example), routing (routing.example),
 * reverse geocoding (maps.atlas-service.example), traffic (maps.example), address geocoding
 * (maps.google.com), the offline map archives (download.example/maps/*.zip), the invite link page
 * (download.example/app) and the update download (updates.example/app.apk, dev.apk). Answers are
 * computed from the request and the places file (stubs/server/places.json: places, roads and map
 * regions); coordinates go out in LKS metres the way the app's Coordinate class projects them
 * (transverse Mercator, GRS80, 24 E, scale 0.9996, false easting 500000, no false northing).
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

import stubs.server.StandInServer.Req;
import stubs.server.StandInServer.Resp;

public class MapServices {

    private static final ObjectMapper M = new ObjectMapper();
    private static final int TILE = 256;
    private static final int MAX_ARCHIVE_TILES = 4000;

    private final JsonNode mData;

    public MapServices(JsonNode pData) {
        mData = pData;
    }

    public static MapServices load(Path pFile) throws IOException {
        return new MapServices(M.readTree(Files.readAllBytes(pFile)));
    }

    /** The answer for a map host's path, or null when the path is none of theirs. */
    Resp serve(Req r) throws IOException {
        String p = r.path;
        if (p.startsWith("/MAPP/wgs/"))
            return tile(p.substring("/MAPP/wgs/".length()).split("/"));
        if (r.host.endsWith(".tile.openstreetmap.org") && p.endsWith(".png"))
            return tile(("osm" + p.substring(0, p.length() - 4)).split("/"));
        if (p.equals("/kijs/server_scripts/search.php"))
            return Resp.json(search(r.param("q"), r.param("bbox")));
        if (p.equals("/kijs/server_scripts/wfs/_layer_set_coords.php"))
            return geometry(r.param("id"));
        if (p.equals("/kijs/server_scripts/route.php"))
            return route(r.param("x"), r.param("y"));
        if (p.equals("/kijs/server_scripts/reverse_geocoding.php"))
            return reverseGeocode(Double.parseDouble(r.param("x")), Double.parseDouble(r.param("y")));
        if (p.equals("/kijs/server_scripts/traffic/get_traffic_info.php"))
            return Resp.json(traffic(LocalTime.now(ZoneId.of("Europe/Riga"))));
        if (p.equals("/maps/api/geocode/json"))
            return Resp.json(geocode(r.param("address")));
        if (p.startsWith("/maps/") && p.endsWith(".zip"))
            return archive(p.substring(6, p.length() - 4));
        if (p.equals("/app.apk") || p.equals("/dev.apk"))
            return update(p.substring(1, p.length() - 4));
        if (p.equals("/app"))
            return Resp.text("text/html; charset=utf-8", "<html><body><a href=\"https://updates.example/app.apk\">"
                    + "Download the app</a></body></html>");
        return null;
    }

    // ---------------------------------------------------------------- tiles

    private Resp tile(String[] pParts) throws IOException {
        if (pParts.length != 4)
            return Resp.status(404, "No such tile");
        try {
            int z = Integer.parseInt(pParts[1]), x = Integer.parseInt(pParts[2]), y = Integer.parseInt(pParts[3]);
            if (z < 0 || z > 22 || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z)
                return Resp.status(404, "No such tile");
            return Resp.bytes("image/png", tilePng(pParts[0], z, x, y));
        } catch (NumberFormatException e) {
            return Resp.status(404, "No such tile");
        }
    }

    /** A plain tile: the layer's ground colour, the tile's border, the roads and the places on it. */
    byte[] tilePng(String pLayer, int z, int x, int y) throws IOException {
        int ground = pLayer.equals("orto") ? 0x8DA86B : pLayer.equals("15bw") ? 0xEEEEEE : 0xF2EFE9;
        int ink = pLayer.equals("15") ? 0xC0392B : 0x333333;
        int[] px = new int[TILE * TILE];
        java.util.Arrays.fill(px, ground);
        for (int i = 0; i < TILE; i++) {
            px[i] = 0xBBBBBB;
            px[i * TILE] = 0xBBBBBB;
        }
        double ox = x * TILE, oy = y * TILE;
        for (JsonNode road : mData.path("roads")) {
            double[] prev = null;
            for (JsonNode point : road.path("points")) {
                double[] cur = pixel(point.get(0).asDouble(), point.get(1).asDouble(), z);
                if (prev != null)
                    line(px, prev[0] - ox, prev[1] - oy, cur[0] - ox, cur[1] - oy, 0xFFFFFF - (ground == 0xF2EFE9 ? 0x203040 : 0));
                prev = cur;
            }
        }
        for (JsonNode place : mData.path("places")) {
            double[] p = pixel(place.get("lat").asDouble(), place.get("lon").asDouble(), z);
            int cx = (int) (p[0] - ox), cy = (int) (p[1] - oy);
            for (int dy = -2; dy <= 2; dy++)
                for (int dx = -2; dx <= 2; dx++)
                    set(px, cx + dx, cy + dy, ink);
        }
        return png(px, TILE, TILE);
    }

    private static double[] pixel(double pLat, double pLon, int z) {
        double size = TILE * (double) (1L << z);
        double lat = Math.toRadians(pLat);
        return new double[] {(pLon + 180) / 360 * size,
                (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size};
    }

    private static void line(int[] px, double x0, double y0, double x1, double y1, int color) {
        int steps = (int) Math.min(4 * TILE, Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) + 1);
        if (Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) > 64 * TILE)
            return;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            int x = (int) Math.round(x0 + (x1 - x0) * t), y = (int) Math.round(y0 + (y1 - y0) * t);
            set(px, x, y, color);
            set(px, x + 1, y, color);
            set(px, x, y + 1, color);
        }
    }

    private static void set(int[] px, int x, int y, int color) {
        if (x >= 0 && y >= 0 && x < TILE && y < TILE)
            px[y * TILE + x] = color;
    }

    static byte[] png(int[] pRgb, int pWidth, int pHeight) throws IOException {
        BufferedImage image = new BufferedImage(pWidth, pHeight, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, pWidth, pHeight, pRgb, 0, pWidth);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- offline archives, update

    /** An osmdroid zip archive (BalticMap/z/x/y.png) of the named region's tiles. */
    private Resp archive(String pName) throws IOException {
        JsonNode region = null;
        for (java.util.Iterator<Map.Entry<String, JsonNode>> it = mData.path("regions").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            if (e.getKey().equalsIgnoreCase(pName))
                region = e.getValue();
        }
        if (region == null)
            return Resp.status(404, "No map of " + pName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int count = 0;
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int z = region.path("minZoom").asInt(6); z <= region.path("maxZoom").asInt(9); z++) {
                double[] nw = pixel(region.get("north").asDouble(), region.get("west").asDouble(), z);
                double[] se = pixel(region.get("south").asDouble(), region.get("east").asDouble(), z);
                for (int x = (int) (nw[0] / TILE); x <= (int) (se[0] / TILE); x++)
                    for (int y = (int) (nw[1] / TILE); y <= (int) (se[1] / TILE); y++) {
                        if (++count > MAX_ARCHIVE_TILES)
                            break;
                        zip.putNextEntry(new ZipEntry("BalticMap/" + z + "/" + x + "/" + y + ".png"));
                        zip.write(tilePng("15", z, x, y));
                        zip.closeEntry();
                    }
            }
        }
        return Resp.bytes("application/zip", bytes.toByteArray());
    }

    /** The update package: a zip naming the build and the version the data file gives for it. */
    private Resp update(String pBuild) throws IOException {
        JsonNode info = mData.path("updates").path(pBuild);
        if (info.isMissingNode())
            return Resp.status(404, "No " + pBuild + " build");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Manifest-Version: 1.0\nBuild: " + pBuild + "\nVersion-Name: "
                    + info.path("versionName").asText() + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return Resp.bytes("application/vnd.android.package-archive", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- search, geometry, geocoding

    /**
     * Places whose name, street or locality hold every word of the query, grouped by their type;
     * those inside the asked LKS box first.
     */
    ArrayNode search(String pQuery, String pBbox) {
        String[] words = pQuery == null ? new String[0] : pQuery.toLowerCase(Locale.ROOT).trim().split("\\s+");
        double[] box = null;
        if (pBbox != null) {
            try {
                String[] b = pBbox.split(",");
                box = new double[] {Double.parseDouble(b[0]), Double.parseDouble(b[1]), Double.parseDouble(b[2]),
                        Double.parseDouble(b[3])};
            } catch (RuntimeException e) {
                box = null;
            }
        }
        List<JsonNode> inside = new ArrayList<>(), outside = new ArrayList<>();
        for (JsonNode place : mData.path("places")) {
            String text = (place.path("name").asText() + " " + place.path("street").asText() + " "
                    + place.path("locality").asText()).toLowerCase(Locale.ROOT);
            boolean all = words.length > 0 && !words[0].isEmpty();
            for (String w : words)
                all &= text.contains(w);
            if (!all)
                continue;
            double[] xy = toLks(place.get("lat").asDouble(), place.get("lon").asDouble());
            boolean in = box == null || (xy[0] >= Math.min(box[0], box[2]) && xy[0] <= Math.max(box[0], box[2])
                    && xy[1] >= Math.min(box[1], box[3]) && xy[1] <= Math.max(box[1], box[3]));
            (in ? inside : outside).add(place);
        }
        inside.addAll(outside);
        Map<String, ObjectNode> groups = new LinkedHashMap<>();
        for (JsonNode place : inside) {
            String type = place.path("type").asText("address");
            ObjectNode group = groups.computeIfAbsent(type, t -> {
                ObjectNode g = M.createObjectNode();
                g.put("name", mData.path("typeNames").path(t).asText(t));
                g.put("type", t);
                g.put("format", place.has("line") ? "line" : "point");
                g.putArray("data");
                return g;
            });
            ObjectNode item = ((ArrayNode) group.get("data")).addObject();
            item.put("id", place.get("id").asInt());
            item.put("name", place.path("name").asText());
            double[] xy = toLks(place.get("lat").asDouble(), place.get("lon").asDouble());
            item.put("x", xy[0]).put("y", xy[1]);
            double[] b = lksBounds(place);
            item.put("min_x", b[0]).put("min_y", b[1]).put("max_x", b[2]).put("max_y", b[3]);
        }
        ArrayNode out = M.createArrayNode();
        groups.values().forEach(out::add);
        return out;
    }

    private double[] lksBounds(JsonNode pPlace) {
        double[] xy = toLks(pPlace.get("lat").asDouble(), pPlace.get("lon").asDouble());
        double[] b = {xy[0] - 100, xy[1] - 100, xy[0] + 100, xy[1] + 100};
        for (JsonNode point : pPlace.path("line")) {
            double[] p = toLks(point.get(0).asDouble(), point.get(1).asDouble());
            b[0] = Math.min(b[0], p[0]);
            b[1] = Math.min(b[1], p[1]);
            b[2] = Math.max(b[2], p[0]);
            b[3] = Math.max(b[3], p[1]);
        }
        return b;
    }

    /** The place's geometry as GeoJSON in WGS84: its line, or its point. */
    private Resp geometry(String pId) {
        for (JsonNode place : mData.path("places")) {
            if (!place.path("id").asText().equals(pId))
                continue;
            ObjectNode g = M.createObjectNode();
            if (place.has("line")) {
                g.put("type", "LineString");
                ArrayNode coordinates = g.putArray("coordinates");
                for (JsonNode point : place.get("line"))
                    coordinates.addArray().add(point.get(1).asDouble()).add(point.get(0).asDouble());
            } else {
                g.put("type", "Point");
                g.putArray("coordinates").add(place.get("lon").asDouble()).add(place.get("lat").asDouble());
            }
            return Resp.json(g);
        }
        return Resp.status(404, "No place " + pId);
    }

    JsonNode nearest(double pLat, double pLon, double pMaxMetres) {
        JsonNode best = null;
        double bestDistance = pMaxMetres;
        for (JsonNode place : mData.path("places")) {
            double d = metres(pLat, pLon, place.get("lat").asDouble(), place.get("lon").asDouble());
            if (d <= bestDistance) {
                best = place;
                bestDistance = d;
            }
        }
        return best;
    }

    private Resp reverseGeocode(double x, double y) {
        double[] ll = fromLks(x, y);
        JsonNode place = nearest(ll[0], ll[1], 5000);
        if (place == null)
            return Resp.status(404, "No address near " + x + "," + y);
        ObjectNode out = M.createObjectNode();
        out.put("name", place.path("name").asText());
        out.put("maja", place.path("house").asText(null));
        out.put("iela", place.path("street").asText(null));
        out.put("apdz_vieta", place.path("locality").asText(null));
        out.put("indekss", place.path("postalCode").asText(null));
        out.put("terit_vien", place.path("area").asText(null));
        out.put("admin_vien", place.path("adminArea").asText(null));
        return Resp.json(out);
    }

    private ObjectNode geocode(String pAddress) {
        ObjectNode out = M.createObjectNode();
        ArrayNode results = out.putArray("results");
        if (pAddress != null) {
            ArrayNode found = search(pAddress.replace(",", " "), null);
            for (JsonNode group : found)
                for (JsonNode item : group.get("data")) {
                    JsonNode place = null;
                    for (JsonNode p : mData.path("places"))
                        if (p.get("id").asInt() == item.get("id").asInt())
                            place = p;
                    ObjectNode r = results.addObject();
                    r.put("formatted_address", place.path("name").asText());
                    ArrayNode components = r.putArray("address_components");
                    component(components, place.path("locality").asText(), "locality");
                    component(components, place.path("adminArea").asText(), "administrative_area_level_1");
                    component(components, place.path("country").asText("Latvia"), "country");
                    r.putObject("geometry").putObject("location").put("lat", place.get("lat").asDouble())
                            .put("lng", place.get("lon").asDouble());
                }
        }
        out.put("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        return out;
    }

    private static void component(ArrayNode pList, String pName, String pType) {
        ObjectNode c = pList.addObject().put("long_name", pName).put("short_name", pName);
        c.putArray("types").add(pType).add("political");
    }

    // ---------------------------------------------------------------- routing, traffic

    /** A straight route through the asked LKS points, driven at 50 km/h. */
    private Resp route(String pX, String pY) {
        if (pX == null || pY == null)
            return Resp.status(400, "x and y are needed");
        String[] xs = pX.split(","), ys = pY.split(",");
        if (xs.length != ys.length || xs.length < 2)
            return Resp.status(400, "x and y must name the same two or more points");
        ObjectNode out = M.createObjectNode();
        ArrayNode points = out.putArray("p");
        ArrayNode info = M.createArrayNode();
        double total = 0;
        double px = 0, py = 0;
        for (int i = 0; i < xs.length; i++) {
            double x = Double.parseDouble(xs[i]), y = Double.parseDouble(ys[i]);
            if (i > 0)
                total += Math.hypot(x - px, y - py);
            points.addArray().add(x).add(y);
            double[] ll = fromLks(x, y);
            JsonNode place = nearest(ll[0], ll[1], 1000);
            ObjectNode w = info.addObject();
            w.put("i", i);
            w.put("real_index", i);
            w.put("address", place == null ? "" : place.path("name").asText());
            w.put("min", minutes(total));
            w.put("km", Math.round(total / 100) / 10.0);
            px = x;
            py = y;
        }
        out.put("l", (int) Math.round(total));
        out.put("t", minutes(total));
        out.set("w", info);
        return Resp.json(out);
    }

    private static int minutes(double pMetres) {
        return (int) Math.ceil(pMetres / 1000 / 50 * 60);
    }

    /** Each road of the data file with its drive time now: slower in the morning and evening rush. */
    ArrayNode traffic(LocalTime pNow) {
        int hour = pNow.getHour();
        double factor = (hour >= 7 && hour < 10) || (hour >= 16 && hour < 19) ? 1.6 : hour >= 10 && hour < 16 ? 1.2 : 1.0;
        ArrayNode out = M.createArrayNode();
        for (JsonNode road : mData.path("roads")) {
            ObjectNode o = out.addObject();
            int normal = road.path("normalDriveTime").asInt(5);
            int now = (int) Math.round(normal * factor);
            o.put("name", road.path("name").asText());
            o.put("drive_time", now);
            o.put("normal_drive_time", normal);
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            ArrayNode data = M.createArrayNode();
            for (JsonNode point : road.path("points")) {
                double[] xy = toLks(point.get(0).asDouble(), point.get(1).asDouble());
                data.addArray().add(xy[0]).add(xy[1]);
                minX = Math.min(minX, xy[0]);
                minY = Math.min(minY, xy[1]);
                maxX = Math.max(maxX, xy[0]);
                maxY = Math.max(maxY, xy[1]);
            }
            o.put("min_x", minX).put("max_y", maxY).put("max_x", maxX).put("min_y", minY);
            double ratio = (double) now / Math.max(1, normal);
            o.put("r", ratio < 1.15 ? 0 : ratio < 1.4 ? 255 : 220);
            o.put("g", ratio < 1.15 ? 170 : ratio < 1.4 ? 165 : 0);
            o.put("b", 0);
            o.set("data", data);
        }
        return out;
    }

    // ---------------------------------------------------------------- geodesy

    private static final double A = 6378137.0, F = 1 / 298.257222101, E2 = F * (2 - F), EP2 = E2 / (1 - E2);
    private static final double K0 = 0.9996, LON0 = Math.toRadians(24), FE = 500000;

    private static double meridian(double phi) {
        double e4 = E2 * E2, e6 = e4 * E2;
        return A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi - (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi) - (35 * e6 / 3072) * Math.sin(6 * phi));
    }

    /** WGS84 degrees to the app's LKS x (easting), y (northing) in metres. */
    static double[] toLks(double pLat, double pLon) {
        double phi = Math.toRadians(pLat);
        double n = A / Math.sqrt(1 - E2 * Math.sin(phi) * Math.sin(phi));
        double t = Math.tan(phi) * Math.tan(phi), c = EP2 * Math.cos(phi) * Math.cos(phi);
        double a = (Math.toRadians(pLon) - LON0) * Math.cos(phi);
        double x = FE + K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6 + (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120);
        double y = K0 * (meridian(phi) + n * Math.tan(phi) * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
        return new double[] {x, y};
    }

    /** The app's LKS x, y in metres to WGS84 {lat, lon} degrees. */
    static double[] fromLks(double x, double y) {
        double e4 = E2 * E2, e6 = e4 * E2;
        double mu = y / K0 / (A * (1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256));
        double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
        double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu) + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
        double sin = Math.sin(phi1), cos = Math.cos(phi1);
        double c1 = EP2 * cos * cos, t1 = Math.tan(phi1) * Math.tan(phi1);
        double n1 = A / Math.sqrt(1 - E2 * sin * sin), r1 = A * (1 - E2) / Math.pow(1 - E2 * sin * sin, 1.5);
        double d = (x - FE) / (n1 * K0);
        double lat = phi1 - (n1 * Math.tan(phi1) / r1) * (d * d / 2 - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * Math.pow(d, 4) / 24
                + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
        double lon = LON0 + (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
                + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;
        return new double[] {Math.toDegrees(lat), Math.toDegrees(lon)};
    }

    static double metres(double pLat1, double pLon1, double pLat2, double pLon2) {
        double dLat = Math.toRadians(pLat2 - pLat1), dLon = Math.toRadians(pLon2 - pLon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(pLat1)) * Math.cos(Math.toRadians(pLat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
