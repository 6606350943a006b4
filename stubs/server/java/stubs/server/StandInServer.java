package stubs.server;

/*
 * Stands in for every outside host the app talks to, on 127.0.0.1: the app's own server
 * (legacy /server_side/version/1/index.php, REST /api/ and /account/, ACRA reports), the failiem.lv
 * file host, the kartes.lv tile servers, search, routing, reverse geocoding, traffic, offline map
 * archives, the update download, the TCP GPS tracker (gps.fieldtrack.example:60060) and the SNTP
 * time server (UDP 123). stubs/hosts maps the hosts the code spells to 127.0.0.1.
 *
 * One HTTP listener (port 80) and one HTTPS listener (port 443, self-signed certificate from
 * stubs/server/standin-keystore.p12, checked in with standin-truststore.p12, which the tests' JVM
 * trusts) serve all hosts; a request is routed by its path, which is
 * distinct across the hosts. The work is done on AppState (loaded from a JSON state file) and by
 * MapServices (from the places file).
 *
 * Run: java -cp <test classpath> stubs.server.StandInServer [--state FILE] [--places FILE]
 *        [--http PORT] [--https PORT] [--tracker PORT] [--sntp PORT] [--save FILE]
 * A port of 0 binds a free port, -1 leaves that listener off.
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** Directory of this stand-in's data files (stubs/server), from -Dstandin.dir or the working dir. */
    public static final Path DIR = Paths.get(System.getProperty("standin.dir", "stubs/server"));
    public static final Path KEYSTORE = DIR.resolve("standin-keystore.p12");
    public static final String STORE_PASSWORD = "standin";

    /** Bound ports of a started stand-in; -1 for a listener that is off. */
    public static class Ports {
        public int http = -1;
        public int https = -1;
        public int tracker = -1;
        public int sntp = -1;

        @Override
        public String toString() {
            return "http=" + http + " https=" + https + " tracker=" + tracker + " sntp=" + sntp;
        }
    }

    private final AppState mState;
    private final MapServices mMaps;
    private HttpServer mHttp;
    private HttpsServer mHttps;
    private ServerSocket mTracker;
    private DatagramSocket mSntp;
    private ExecutorService mExecutor;
    private volatile boolean mRunning;

    public StandInServer(AppState pState, MapServices pMaps) {
        mState = pState;
        mMaps = pMaps;
    }

    /** A stand-in on the state and places files shipped in stubs/server. */
    public static StandInServer create() throws IOException {
        return create(DIR.resolve("state.json"), DIR.resolve("places.json"));
    }

    public static StandInServer create(Path pStateFile, Path pPlacesFile) throws IOException {
        return new StandInServer(AppState.load(pStateFile), MapServices.load(pPlacesFile));
    }

    public AppState state() {
        return mState;
    }

    public MapServices maps() {
        return mMaps;
    }

    /** Starts on the ports the app's URLs imply: 80, 443, the tracker's 60060 and SNTP's 123. */
    public Ports start() throws IOException {
        return start(80, 443, 60060, 123);
    }

    public synchronized Ports start(int pHttp, int pHttps, int pTracker, int pSntp) throws IOException {
        Ports ports = new Ports();
        mExecutor = Executors.newCachedThreadPool();
        mRunning = true;
        InetAddress local = InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1"));
        try {
            if (pHttp >= 0) {
                mHttp = HttpServer.create(new InetSocketAddress(local, pHttp), 50);
                mHttp.createContext("/", this::handle);
                mHttp.setExecutor(mExecutor);
                mHttp.start();
                ports.http = mHttp.getAddress().getPort();
            }
            if (pHttps >= 0) {
                mHttps = HttpsServer.create(new InetSocketAddress(local, pHttps), 50);
                mHttps.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                mHttps.createContext("/", this::handle);
                mHttps.setExecutor(mExecutor);
                mHttps.start();
                ports.https = mHttps.getAddress().getPort();
            }
            if (pTracker >= 0) {
                mTracker = new ServerSocket();
                mTracker.setReuseAddress(true);
                mTracker.bind(new InetSocketAddress(local, pTracker));
                ports.tracker = mTracker.getLocalPort();
                mExecutor.execute(this::acceptTracker);
            }
            if (pSntp >= 0) {
                mSntp = new DatagramSocket(new InetSocketAddress(local, pSntp));
                ports.sntp = mSntp.getLocalPort();
                mExecutor.execute(this::serveSntp);
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
        return ports;
    }

    public synchronized void stop() {
        mRunning = false;
        if (mHttp != null)
            mHttp.stop(0);
        if (mHttps != null)
            mHttps.stop(0);
        closeQuietly(mTracker);
        if (mSntp != null)
            mSntp.close();
        if (mExecutor != null)
            mExecutor.shutdownNow();
        mHttp = null;
        mHttps = null;
        mTracker = null;
        mSntp = null;
    }

    private static SSLContext sslContext() throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE.toFile())) {
                ks.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    /** One request as the handlers see it. */
    public static class Req {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, List<String>> query;
        public final Headers headers;
        public final byte[] body;

        Req(String pMethod, String pHost, String pPath, String pRawQuery, Headers pHeaders, byte[] pBody) {
            method = pMethod;
            host = pHost;
            path = pPath;
            query = parseForm(pRawQuery);
            headers = pHeaders;
            body = pBody;
        }

        public String param(String pName) {
            List<String> values = query.get(pName);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public Map<String, List<String>> form() {
            return parseForm(bodyText());
        }

        public String cookie(String pName) {
            List<String> cookies = headers.get("Cookie");
            if (cookies != null) {
                for (String line : cookies) {
                    for (String part : line.split(";")) {
                        int eq = part.indexOf('=');
                        if (eq > 0 && part.substring(0, eq).trim().equals(pName))
                            return part.substring(eq + 1).trim();
                    }
                }
            }
            return null;
        }
    }

    /** One answer. */
    public static class Resp {
        public int status = 200;
        public String type = "application/json; charset=utf-8";
        public byte[] body = new byte[0];
        public final Map<String, String> headers = new LinkedHashMap<>();

        public static Resp json(JsonNode pNode) {
            try {
                return bytes("application/json; charset=utf-8", new ObjectMapper().writeValueAsBytes(pNode));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public static Resp text(String pType, String pText) {
            return bytes(pType, pText.getBytes(StandardCharsets.UTF_8));
        }

        public static Resp bytes(String pType, byte[] pBody) {
            Resp r = new Resp();
            r.type = pType;
            r.body = pBody;
            return r;
        }

        public static Resp status(int pStatus, String pText) {
            Resp r = text("text/plain; charset=utf-8", pText);
            r.status = pStatus;
            return r;
        }

        public Resp withStatus(int pStatus) {
            status = pStatus;
            return this;
        }
    }

    private void handle(HttpExchange pExchange) throws IOException {
        Resp resp;
        try {
            byte[] body = readAll(pExchange.getRequestBody());
            String host = pExchange.getRequestHeaders().getFirst("Host");
            Req req = new Req(pExchange.getRequestMethod(), host == null ? "" : host.replaceAll(":\\d+$", ""),
                    pExchange.getRequestURI().getRawPath(), pExchange.getRequestURI().getRawQuery(),
                    pExchange.getRequestHeaders(), body);
            resp = route(req);
        } catch (Exception e) {
            e.printStackTrace();
            resp = Resp.status(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> h : resp.headers.entrySet())
            pExchange.getResponseHeaders().add(h.getKey(), h.getValue());
        pExchange.getResponseHeaders().set("Content-Type", resp.type);
        boolean head = "HEAD".equals(pExchange.getRequestMethod());
        pExchange.sendResponseHeaders(resp.status, head || resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream out = pExchange.getResponseBody()) {
            if (!head)
                out.write(resp.body);
        }
        pExchange.close();
    }

    Resp route(Req r) throws IOException {
        String p = r.path;
        if (p.startsWith("/server_side/version/1/index.php"))
            return mState.legacy(r);
        if (p.startsWith("/server_side/version/1/joined_devices/"))
            return mState.joinedDevicesXml(r);
        if (p.startsWith("/account/"))
            return mState.account(r);
        if (p.equals("/api/log/app"))
            return mState.crashReport(r);
        if (p.startsWith("/api/") && !p.endsWith(".php"))
            return mState.rest(r);
        if (p.equals("/html_to_pdf"))
            return mState.htmlToPdf(r);
        if (p.endsWith(".php") && (p.startsWith("/api/") || p.equals("/save_file.php") || p.equals("/list.php")
                || p.equals("/thumb.php") || p.equals("/down.php")))
            return mState.fileHost(r);
        if (p.startsWith("/u/"))
            return mState.fileHost(r);
        Resp maps = mMaps.serve(r);
        if (maps != null)
            return maps;
        return Resp.status(404, "No stand-in for " + r.method + " " + r.host + p);
    }

    // ---------------------------------------------------------------- TCP tracker

    private void acceptTracker() {
        while (mRunning) {
            try {
                final Socket socket = mTracker.accept();
                mExecutor.execute(() -> serveTracker(socket));
            } catch (IOException e) {
                if (mRunning)
                    e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Reads one packet ('F','B', 7-byte id, type, then the points of a location packet or the
     * length-prefixed dispatcher message, then the checksum) and answers one byte: 1 when the
     * checksum holds and the packet was stored, 0 otherwise.
     */
    private void serveTracker(Socket pSocket) {
        try (Socket socket = pSocket) {
            socket.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            byte[] head = new byte[10];
            in.readFully(head);
            packet.write(head);
            int type = head[9] & 0xff;
            int rest;
            if (type == 5) {
                int count = in.readUnsignedByte();
                packet.write(count);
                rest = count * 20 + 1;
            } else {
                byte[] length = new byte[2];
                in.readFully(length);
                packet.write(length);
                // the whole message is length + 12 bytes, of which 12 are read
                rest = (length[0] & 0xff) | (length[1] & 0xff) << 8;
            }
            byte[] tail = new byte[rest];
            in.readFully(tail);
            packet.write(tail);
            boolean stored = mState.trackerPacket(packet.toByteArray());
            OutputStream out = socket.getOutputStream();
            out.write(stored ? 1 : 0);
            out.flush();
        } catch (IOException e) {
            // a broken packet gets no answer; the app retries later
        }
    }

    // ---------------------------------------------------------------- SNTP

    private void serveSntp() {
        byte[] buf = new byte[512];
        while (mRunning) {
            try {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                mSntp.receive(request);
                if (request.getLength() < 48)
                    continue;
                byte[] reply = new byte[48];
                reply[0] = 0x24; // no leap warning, version 4, mode 4 (server)
                reply[1] = 1;    // stratum 1
                reply[3] = (byte) 0xEC;
                System.arraycopy(buf, 40, reply, 24, 8); // originate = the client's transmit time
                long now = System.currentTimeMillis();
                writeNtpTime(reply, 16, now);
                writeNtpTime(reply, 32, now);
                writeNtpTime(reply, 40, now);
                mSntp.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (SocketException e) {
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void writeNtpTime(byte[] pBuf, int pOffset, long pMillis) {
        long seconds = pMillis / 1000 + 2208988800L;
        long fraction = (pMillis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            pBuf[pOffset + i] = (byte) (seconds >>> (24 - 8 * i));
            pBuf[pOffset + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, List<String>> parseForm(String pText) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (pText == null || pText.isEmpty())
            return result;
        for (String pair : pText.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return result;
    }

    static String decode(String pText) {
        try {
            return URLDecoder.decode(pText, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            // a value the app did not encode (a raw %) stays as it is
            return pText;
        }
    }

    static byte[] readAll(InputStream pIn) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = pIn.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void closeQuietly(ServerSocket pSocket) {
        try {
            if (pSocket != null)
                pSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    public static void main(String[] args) throws Exception {
        Path state = DIR.resolve("state.json");
        Path places = DIR.resolve("places.json");
        Path save = null;
        int http = 80, https = 443, tracker = 60060, sntp = 123;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--state": state = Paths.get(args[i + 1]); break;
                case "--places": places = Paths.get(args[i + 1]); break;
                case "--save": save = Paths.get(args[i + 1]); break;
                case "--http": http = Integer.parseInt(args[i + 1]); break;
                case "--https": https = Integer.parseInt(args[i + 1]); break;
                case "--tracker": tracker = Integer.parseInt(args[i + 1]); break;
                case "--sntp": sntp = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        final StandInServer server = create(state, places);
        Ports ports = server.start(http, https, tracker, sntp);
        final Path saveTo = save;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            if (saveTo != null) {
                try {
                    server.state().save(saveTo);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }));
        System.out.println("Stand-in server listening: " + ports);
        Thread.currentThread().join();
    }
}
