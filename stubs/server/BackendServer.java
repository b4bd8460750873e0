// Stand-in for the app's backend: serves the app data, pages of images and the image files from a data folder.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    private static Path dataDir;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        dataDir = Path.of(args.length > 1 ? args[1] : "stubs/server/data").toAbsolutePath().normalize();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app_data", BackendServer::appData);
        server.createContext("/images", BackendServer::images);
        server.createContext("/image/", BackendServer::image);
        server.createContext("/files/", BackendServer::file);
        server.start();
        System.out.println("Backend serving " + dataDir + " on http://127.0.0.1:" + port + "/");
    }

    // The app data: app_data.json with ${BASE} replaced by this server's address.
    private static void appData(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex);
        System.out.println("app_data package_name=" + params.get("package_name") + " fcm_token=" + params.get("fcm_token"));
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        send(ex, 200, "application/json", appDataJson().replace("${BASE}", base).getBytes(StandardCharsets.UTF_8));
    }

    // A page of images: offset and pagesize, allowed only with the category_id and token of the app data.
    private static void images(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex);
        String json = appDataJson();
        if (!jsonString(json, "category_id").equals(params.get("category_id"))
                || !jsonString(json, "token").equals(params.get("token"))) {
            sendJson(ex, "{\"statuscode\":0,\"message\":\"invalid category or token\"}");
            return;
        }
        int offset = toInt(params.get("offset"), 0);
        int pageSize = toInt(params.get("pagesize"), 6);
        File[] files = imageFiles();
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(offset, 0); i < files.length && i < offset + pageSize; i++) {
            BufferedImage img = ImageIO.read(files[i]);
            String name = files[i].getName().replaceFirst("\\.[^.]*$", "");
            if (sb.length() > 0) sb.append(',');
            sb.append("{\"id\":\"").append(i + 1).append("\",\"name\":\"").append(name)
                    .append("\",\"hash\":\"").append(md5(files[i])).append("\",\"width\":\"").append(img.getWidth())
                    .append("\",\"height\":\"").append(img.getHeight()).append("\"}");
        }
        sendJson(ex, "{\"statuscode\":1,\"total_count\":\"" + files.length + "\",\"images\":[" + sb + "]}");
    }

    // One image by id, scaled down to the asked width (keeping its aspect ratio) when that is smaller.
    private static void image(HttpExchange ex) throws IOException {
        File[] files = imageFiles();
        int id = toInt(ex.getRequestURI().getPath().substring("/image/".length()), 0);
        if (id < 1 || id > files.length) {
            send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File f = files[id - 1];
        int width = toInt(params(ex).get("width"), 0);
        BufferedImage img = ImageIO.read(f);
        if (width <= 0 || width >= img.getWidth()) {
            send(ex, 200, contentType(f), Files.readAllBytes(f.toPath()));
            return;
        }
        int height = Math.max(1, img.getHeight() * width / img.getWidth());
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    // Any file of the data folder (icons, meta data images).
    private static void file(HttpExchange ex) throws IOException {
        String rel = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/files/".length()), StandardCharsets.UTF_8);
        Path p = dataDir.resolve(rel).normalize();
        if (!p.startsWith(dataDir) || !Files.isRegularFile(p)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(p.toFile()), Files.readAllBytes(p));
    }

    private static String appDataJson() throws IOException {
        return Files.readString(dataDir.resolve("app_data.json"));
    }

    private static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static File[] imageFiles() {
        File[] files = dataDir.resolve("images").toFile().listFiles((d, n) -> n.matches("(?i).*\\.(png|jpe?g)"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    private static String md5(File f) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String contentType(File f) {
        return f.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
    }

    // Query parameters and form-encoded body parameters (the app may send either GET or POST).
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(key, value);
        }
        return params;
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
