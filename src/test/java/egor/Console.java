package egor;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs a program's main with standard input and output set, and serves files to it from
 * 127.0.0.1.
 */
public class Console {

    /**
     * The body a test runs with the streams swapped; any exception it throws passes out of run.
     */
    public interface Main {
        void run() throws Exception;
    }

    /** Runs main with the given standard input and answers what it printed to standard output. */
    public static String run(String input, Main main) throws Exception {
        // The real streams are kept so the finally block restores them even when main throws;
        // otherwise later output would go into this buffer.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            // Flushes anything main printed without a line end before the stream is swapped back.
            System.out.flush();
            System.setIn(in);
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** Serves the files of dir at a free port of 127.0.0.1; a missing file answers 404. */
    public static HttpServer serve(Path dir) throws Exception {
        // Port 0 takes a free port, which url reads back; backlog 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The leading slash is dropped so the path resolves under dir and not from the root.
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1));
            String name = file.getFileName().toString();
            boolean found = Files.isRegularFile(file);
            byte[] data = found ? Files.readAllBytes(file) : new byte[0];
            // Names that end in neither .html nor .png are served as XML, as the feeds are.
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=UTF-8"
                    : name.endsWith(".png") ? "image/png" : "application/xml");
            // Length -1 means no body, while 0 would switch to chunked, so a 404 or an empty file
            // sends headers only.
            exchange.sendResponseHeaders(found ? 200 : 404, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }
}
