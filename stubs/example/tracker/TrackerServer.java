// Stands in for the app's own web server (ServerAPI, https://tracker.example/): keeps what the app uploads in a folder and answers from it.
package example.tracker;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.telvitix.monetal.models.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The folder holds: rates.txt (put there by the user), exports/CODE.txt, invitations/CODE (a sync
 * path), sync/PATH/version and sync/PATH/DEVICE.txt (that device's T lines), reports/, and the
 * HTTPS key (tracker.p12, made with keytool on the first start) with its certificate alone in
 * trust.p12 for the clients. Requests are answered one at a time.
 */
public class TrackerServer {
    /**
     * Serves the app's tracker addresses over HTTPS from a folder on this machine. handle splits
     * each request into a path and one map of query and form parameters, answer maps the path to
     * reads and writes of files under dir, and send writes the plain-text reply. The constructor
     * makes or loads the key, writes trust.p12, and makes every HttpsURLConnection in this JVM
     * trust that certificate before the server starts. Each sync folder keeps a version number
     * that each device upload, rename and delete raises, so a client can tell whether anything
     * changed since the version it holds.
     */
    public static final String PASSWORD = "tracker";
    /**
     * Every parameter that becomes a file name must match this, so it can't hold a slash or a dot
     * and always names a file directly inside its folder.
     */
    static final String NAME = "[A-Za-z0-9]+";
    final File dir;
    final HttpsServer server;
    /**
     * Draws the names of new sync folders and invitation codes in code.
     */
    final SecureRandom random = new SecureRandom();
    /**
     * Set only by main, so a server made through start prints nothing per request.
     */
    boolean log;

    /** `mvn -q compile exec:java@server`: serves the folder given (default tracker/) on monetal.server's port (default 8443). */
    public static void main(String[] args) throws Exception {
        TrackerServer s = start(new File(args.length > 0 ? args[0] : "tracker"), port());
        s.log = true;
        System.out.println("Serving https://localhost:" + s.server.getAddress().getPort() + "/ from " + s.dir.getAbsolutePath()
                + "; clients trust " + new File(s.dir, "trust.p12") + " (password " + PASSWORD + ")");
        // Joining its own thread keeps main waiting for ever while the server's thread answers
        // requests.
        Thread.currentThread().join();
    }

    /** The port of the monetal.server setting, which ServerAPI reads as its base address. */
    public static int port() {
        int port = URI.create(System.getProperty("monetal.server", "https://localhost:8443/")).getPort();
        return port < 0 ? 443 : port;
    }

    /** Starts serving dir; this JVM's HttpsURLConnections trust it from then on (the app in-process). */
    public static TrackerServer start(File dir, int port) throws Exception {
        return new TrackerServer(dir, port);
    }

    TrackerServer(File dir, int port) throws Exception {
        this.dir = dir;
        dir.mkdirs();
        File keys = new File(dir, "tracker.p12");
        // Keys are made only once; later starts load the same tracker.p12, so the certificate
        // stays the same.
        if (!keys.exists()) makeKeys(keys);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) { keyStore.load(in, PASSWORD.toCharArray()); }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load(null, null) makes an empty store, which must be done before setCertificateEntry can
        // be called.
        trust.load(null, null);
        trust.setCertificateEntry("tracker", keyStore.getCertificate("tracker"));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "trust.p12"))) { trust.store(out, PASSWORD.toCharArray()); }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        // The server side needs only the key and the client side only the trust; the null
        // arguments take the platform defaults for the rest.
        serverContext.init(kmf.getKeyManagers(), null, null);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);
        // From here on, each HttpsURLConnection that uses the default factory trusts only this
        // certificate, so other HTTPS hosts reached that way fail the handshake.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        // Bound to localhost, so only this machine can connect; a backlog of 0 takes the system
        // default.
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        // This context takes every path; the report address below has its own, longer context,
        // which HttpServer chooses over "/" for that path.
        server.createContext("/", this::handle);
        // The report upload asks for Basic auth, as the app's Authenticator expects.
        server.createContext("/monetal/uploadReport.php", this::handle).setAuthenticator(new BasicAuthenticator("monetal") {
            @Override
            public boolean checkCredentials(String user, String password) {
                // The expected name and password come from the system properties tracker.user and
                // tracker.password, with the defaults shown; a mismatch is refused with 401 before
                // handle runs.
                return user.equals(System.getProperty("tracker.user", "USERNAME")) && password.equals(System.getProperty("tracker.password", "PASSWORD"));
            }
        });
        server.start();
    }

    public void stop() {
        // A delay of 0 closes the server at once, without waiting for exchanges still running.
        server.stop(0);
    }

    static void makeKeys(File keys) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "tracker",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keys.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        // inheritIO shows keytool's own output; a non-zero exit stops the constructor.
        if (p.waitFor() != 0) throw new IOException("keytool failed");
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            // Read as sent.
            String[] uri = ex.getRequestURI().toString().split("\\?", 2);
            // Only the first ? splits, and nothing is decoded, e.g. /monetal/rates.txt?x=1 gives
            // the path /monetal/rates.txt and the query x=1.
            String path = uri[0];
            Map<String, String> p = form(uri.length > 1 ? uri[1] : null);
            // Body pairs are added after the query pairs, so a key given in both takes the body's
            // value.
            if (ex.getRequestMethod().equals("POST")) p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String answer = answer(path, p);
            if (log) System.out.println(ex.getRequestMethod() + " " + path + (answer == null ? " 404" : " 200"));
            // A null answer, for an unknown path or a sync folder that doesn't exist, becomes 404.
            if (answer == null) send(ex, 404, "notFound");
            else send(ex, 200, answer);
        } catch (RuntimeException e) {
            // A missing or malformed parameter surfaces here as IllegalArgumentException from
            // name, NullPointerException from a missing key or NumberFormatException from bump,
            // and each gets 400; an IOException from the files is not caught.
            send(ex, 400, "error");
        }
    }

    /** The answer to one request, or null for an unknown address or sync folder. */
    synchronized String answer(String path, Map<String, String> p) throws IOException {
        // Because the method is synchronized, one call at a time touches the folder, so the read
        // and write of version in bump can't interleave with another call.
        switch (path) {
            case "/monetal/rates.txt":
                File rates = new File(dir, "rates.txt");
                // Without rates.txt the answer is 404, not an empty text.
                return rates.exists() ? read(rates) : null;
            case "/monetal/uploadBackup.php":
                // The code must match NAME; data comes already decoded by form, and without data
                // the file is empty.
                write(new File(dir, "exports/" + name(p, "code") + ".txt"), p.get("data"));
                return "uploaded";
            case "/monetal/getExportFile.php": {
                File f = new File(dir, "exports/" + p.get("name") + ".txt");
                // The missing-name check runs first: without name the call throws and gets 400,
                // while a name outside NAME or with no file answers error with status 200.
                return p.get("name").matches(NAME) && f.exists() ? read(f) : "error";
            }
            case "/monetal/enableSync.php": {
                // The new folder's name, 20 lower-case letters or digits, is the whole answer, and
                // the folder starts at version 0.
                String folder = code("abcdefghijklmnopqrstuvwxyz0123456789", 20, "sync/");
                write(new File(dir, "sync/" + folder + "/version"), "0");
                return folder;
            }
            case "/monetal/uploadInvitation.php": {
                File folder = folder(p);
                if (folder == null) return null;
                // A folder that already holds Constants.maxDevices device files or more can't
                // invite another device.
                if (devices(folder).length >= Constants.maxDevices) return "tooManyDevices";
                // The code letters leave out I, O, 0 and 1; the code's file holds the sync
                // folder's name.
                String code = code("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6, "invitations/");
                write(new File(dir, "invitations/" + code), folder.getName());
                return code;
            }
            case "/monetal/getSyncFolderFromCode.php": {
                File f = new File(dir, "invitations/" + p.get("code"));
                // Unlike a missing folder elsewhere, an unknown code answers notFound with status
                // 200.
                if (!p.get("code").matches(NAME) || !f.exists()) return "notFound";
                File folder = new File(dir, "sync/" + read(f));
                if (!folder.isDirectory()) return "notFound";
                // The device count is checked again, as devices may have joined after the
                // invitation was made.
                return devices(folder).length >= Constants.maxDevices ? "tooManyDevices" : folder.getName();
            }
            case "/monetal/getSyncDevicesFromPath.php": {
                File folder = folder(p);
                // Device names in sorted order, joined by tabs and ending in a newline; a folder
                // with no devices gives just the newline.
                return folder == null ? null : String.join("\t", devices(folder)) + "\n";
            }
            case "/monetal/uploadSync.php": {
                File folder = folder(p);
                if (folder == null) return null;
                // Each device has one file, which each upload replaces whole; the answer is the
                // folder's new version.
                write(new File(folder, name(p, "devicename") + ".txt"), p.get("data"));
                return String.valueOf(bump(folder));
            }
            case "/monetal/renameSyncDevice.php": {
                File folder = folder(p);
                if (folder == null) return null;
                File to = new File(folder, name(p, "newName") + ".txt");
                // The new name is checked first, so a taken name changes nothing; after that the
                // old file is deleted whether it exists or not, and the new one gets data.
                if (to.exists()) return "nameTaken";
                new File(folder, name(p, "oldName") + ".txt").delete();
                write(to, p.get("data"));
                bump(folder);
                return "success";
            }
            case "/monetal/deleteSyncFile.php": {
                File folder = folder(p);
                if (folder == null) return null;
                // delete gives false when the file is absent; then the answer is notFound and the
                // version stays.
                if (!new File(folder, name(p, "file") + ".txt").delete()) return "notFound";
                bump(folder);
                return "deleted";
            }
            case "/monetal/getSyncTransactions.php": {
                File folder = folder(p);
                if (folder == null) return null;
                String version = read(new File(folder, "version"));
                // storageState is the version the client last saw; if it matches, no device has
                // changed anything since.
                if (version.equals(p.get("storageState"))) return "no changes";
                StringBuilder sb = new StringBuilder();
                // Other devices' files, in sorted order, each after a D line with its name, then a
                // closing v line, e.g. D, tab, phone, newline, phone's lines, then v, tab, 3; the
                // caller's own file is left out.
                for (String device : devices(folder))
                    if (!device.equals(p.get("deviceName")))
                        sb.append("D\t").append(device).append("\n").append(read(new File(folder, device + ".txt")));
                return sb.append("v\t").append(version).append("\n").toString();
            }
            case "/monetal/uploadReport.php":
                // No mail server here: the report is kept with its address and language.
                String file = System.currentTimeMillis() + "-" + p.get("filename").replaceAll("[^\\w.-]", "_");
                write(new File(dir, "reports/" + file), "To: " + p.get("email") + "\nLang: " + p.get("lang") + "\n\n" + p.get("data"));
                return "mailSended";
            default:
                return null;
        }
    }

    /** key=value pairs split on & and =; only data and email are URL-decoded, as the app encodes only those. */
    static Map<String, String> form(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null) return map;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            // A pair without = is skipped; only the first = splits, so a value may hold further =
            // signs.
            if (i < 0) continue;
            String key = pair.substring(0, i), value = pair.substring(i + 1);
            // Other values keep their escapes, e.g. name=a%20b stays a%20b.
            map.put(key, key.equals("data") || key.equals("email") ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
        }
        return map;
    }

    /** A parameter that names a file: letters and digits only. */
    static String name(Map<String, String> p, String key) {
        String v = p.get(key);
        // A missing or malformed value throws, which handle answers with 400.
        if (v == null || !v.matches(NAME)) throw new IllegalArgumentException(key);
        return v;
    }

    File folder(Map<String, String> p) {
        File f = new File(dir, "sync/" + name(p, "path"));
        // null makes answer return null, which handle answers with 404.
        return f.isDirectory() ? f : null;
    }

    static String[] devices(File folder) {
        // Only .txt files are devices, so version is never listed; the ending is cut off, e.g.
        // phone.txt gives phone.
        String[] names = folder.list((d, n) -> n.endsWith(".txt"));
        // list gives null when the folder can't be read.
        if (names == null) return new String[0];
        for (int i = 0; i < names.length; i++) names[i] = names[i].substring(0, names[i].length() - 4);
        Arrays.sort(names);
        return names;
    }

    int bump(File folder) throws IOException {
        // Reads the stored number and writes it back plus one, e.g. 4 becomes 5; text that is not
        // a number throws NumberFormatException.
        int version = Integer.parseInt(read(new File(folder, "version"))) + 1;
        write(new File(folder, "version"), String.valueOf(version));
        return version;
    }

    /** A new random code of letters and digits that names no file yet under prefix. */
    String code(String chars, int length, String prefix) {
        // Draws again until the name is free under prefix; there are 36^20 or 32^6 possible codes,
        // so a second draw is rare.
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
            if (!new File(dir, prefix + sb).exists()) return sb.toString();
        }
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File f, String text) throws IOException {
        // Missing parent folders are made first; null text writes an empty file.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        // The exact length is declared before the body is written; closing the body stream ends
        // the exchange.
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
