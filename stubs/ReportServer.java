/*
 * Stand-in for the app's report server, the backend that base_url names: it is not here, so this
 * small server on plain JDK takes its place on this machine and in the tests. It answers the
 * four POST paths of strings.xml from a data file of regions, constituencies and polling stations
 * (stubs/data.tsv), and stores each report with its photo in a folder.
 *
 * Start it on its own from the project's root with:
 *     java stubs/ReportServer.java [port, 8765] [data file, stubs/data.tsv] [reports folder, stubs/reports]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportServer {

    /** Rows of the data file by kind: region (id, name), constituency (region id, code, name),
     * station (constituency code, id, name). */
    final List<String[]> regions = new ArrayList<>();
    final List<String[]> constituencies = new ArrayList<>();
    final List<String[]> stations = new ArrayList<>();
    final File reports;
    HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port, new File(args.length > 1 ? args[1] : "stubs/data.tsv"),
                new File(args.length > 2 ? args[2] : "stubs/reports"));
        System.out.println("Report server listening on http://localhost:" + port);
    }

    ReportServer(File data, File reports) throws IOException {
        this.reports = reports;
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            String[] row = line.split("\t");
            if (row[0].equals("region")) regions.add(new String[]{row[1], row[2]});
            if (row[0].equals("constituency")) constituencies.add(new String[]{row[1], row[2], row[3]});
            if (row[0].equals("station")) stations.add(new String[]{row[1], row[2], row[3]});
        }
    }

    public static ReportServer start(int port, File data, File reports) throws IOException {
        ReportServer reportServer = new ReportServer(data, reports);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", reportServer::handle);
        server.start();
        reportServer.server = server;
        return reportServer;
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String reply;
        if (path.equals("/regions")) {
            reply = list(regions, null, 0, 1, "id", "region");
        } else if (path.startsWith("/constituencies/")) {
            String region = path.substring("/constituencies/".length());
            reply = find(regions, 0, region) == null ? error("Unknown region id " + region)
                    : list(constituencies, region, 1, 2, "const_code", "constituency");
        } else if (path.startsWith("/polling_stations/")) {
            String code = path.substring("/polling_stations/".length());
            reply = find(constituencies, 1, code) == null ? error("Unknown constituency code " + code)
                    : list(stations, code, 1, 2, "id", "ps_name");
        } else if (path.equals("/reports")) {
            reply = report(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        } else {
            reply = error("Unknown path " + path);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The rows whose first column is parent (all of them for null), as id and name fields. */
    String list(List<String[]> rows, String parent, int id, int name, String idField, String nameField) {
        StringBuilder data = new StringBuilder();
        for (String[] row : rows) {
            if (parent == null || row[0].equals(parent)) {
                String idValue = idField.equals("id") ? row[id] : quote(row[id]);
                data.append(data.length() == 0 ? "" : ",").append("{\"").append(idField).append("\":")
                        .append(idValue).append(",\"").append(nameField).append("\":").append(quote(row[name])).append("}");
            }
        }
        return "{\"error\":\"false\",\"msg\":\"OK\",\"data\":[" + data + "]}";
    }

    /** Checks and stores a multipart report: its fields in report-N.txt, its photo beside it. */
    synchronized String report(String contentType, byte[] body) throws IOException {
        Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            return error("A report is a multipart form");
        }
        Map<String, String> fields = new TreeMap<>();
        String photoName = null;
        byte[] photo = null;
        // ISO-8859-1 keeps each byte as one char, so the file parts come back unchanged
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) continue;
            String content = part.substring(headersEnd + 4, part.length() - 2);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headersEnd));
            if (filename.find()) {
                photoName = new File(filename.group(1)).getName();
                photo = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }

        for (String field : new String[]{"region", "constituency", "polling_station"}) {
            if (fields.getOrDefault(field, "").isEmpty()) return error(field.replace('_', ' ') + " is required");
        }
        String[] region = find(regions, 1, fields.get("region"));
        String[] constituency = find(constituencies, 2, fields.get("constituency"));
        String[] station = find(stations, 2, fields.get("polling_station"));
        if (region == null) {
            return error("Unknown region: " + fields.get("region"));
        } else if (constituency == null || !constituency[0].equals(region[0])) {
            return error("Constituency " + fields.get("constituency") + " is not in region " + region[1]);
        } else if (station == null || !station[0].equals(constituency[1])) {
            return error("Polling station " + fields.get("polling_station") + " is not in constituency " + constituency[2]);
        }

        reports.mkdirs();
        int number = 1;
        while (new File(reports, "report-" + number + ".txt").exists()) number++;
        StringBuilder lines = new StringBuilder();
        fields.forEach((key, value) -> lines.append(key).append('=').append(value.replace("\n", "\\n")).append('\n'));
        if (photo != null) {
            String stored = "report-" + number + "-" + photoName;
            Files.write(new File(reports, stored).toPath(), photo);
            lines.append("photo=").append(stored).append('\n');
        }
        Files.write(new File(reports, "report-" + number + ".txt").toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
        return "{\"error\":\"false\",\"msg\":" + quote("Report " + number + " received from " + station[2]) + "}";
    }

    static String[] find(List<String[]> rows, int column, String value) {
        for (String[] row : rows) {
            if (row[column].equals(value)) return row;
        }
        return null;
    }

    static String error(String message) {
        return "{\"error\":\"true\",\"msg\":" + quote(message) + "}";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
