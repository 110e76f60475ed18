/*
 * Tests the crawler parts. Process merges an incoming text list with an existing binary list,
 * fetches new and earlier failed URLs from a local HTTP server into a dump, and writes the merged
 * list beside the existing one as existing-new. HtmlParser reads a dump and prints the links it
 * finds. BinaryItemsInput prints a binary list, and writeList and list are the helpers that build
 * and read such lists.
 */
package egor.robot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import egor.Console;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RobotTest {

    @TempDir
    Path dir;

    /**
     * Stamps pair with URLs by index, so stamps must be at least as long as urls.
     */
    static void writeList(Path file, long[] stamps, String... urls) throws Exception {
        try (BinaryItemsOutput out = new BinaryItemsOutput(file.toString())) {
            for (int i = 0; i < urls.length; i++) {
                out.write(stamps[i], urls[i]);
            }
        }
    }

    static List<String> list(Path file) throws Exception {
        // Each printed line is a stamp and a URL.
        return Console.run("", () -> BinaryItemsInput.main(new String[] { "-i", file.toString() })).lines().toList();
    }

    @Test
    void crawlMergesListsFetchesNewAndFailedUrlsAndParsesTheDump() throws Exception {
        // The base href resolves relative links under sub/. The page also has a link written
        // inside a script string, a fragment-only link, an image and a root-relative link.
        Files.writeString(dir.resolve("a.html"), "<html><head><base href=\"sub/\"><script>document.write("
                + "'<a href=\"script.html\">')</script></head><body><a href=\"one.html#part\">1</a> <a href=\"#top\">t</a>"
                + "<img src=\"pic.png\"><a href=\"/abs.html\">2</a></body></html>");
        HttpServer server = Console.serve(dir);
        Path dump = dir.resolve("dump");
        Path incoming = dir.resolve("incoming");
        Path existing = dir.resolve("existing");
        try {
            // Four new URLs with stamp 0: c.html is never written and so answers 404, m bad.html
            // has a space, and missing.html answers 404.
            Files.writeString(incoming, "0 " + Console.url(server, "a.html") + "\n0 " + Console.url(server, "c.html")
                    + "\n0 " + Console.url(server, "m bad.html") + "\n0 " + Console.url(server, "missing.html") + "\n");
            // b-kept has stamp 5, c.html -3 and d-failed -1.
            writeList(existing, new long[] { 5, -3, -1 }, Console.url(server, "b-kept.html"),
                    Console.url(server, "c.html"), Console.url(server, "d-failed.html"));

            Process.main(new String[] { "-o", dump.toString(), "-i", incoming.toString(), "-e", existing.toString() });
        } finally {
            server.stop(0);
        }

        List<String> merged = list(dir.resolve("existing-new"));
        assertEquals(5, merged.size(), merged.toString());
        // a.html was fetched and stamped with a 13-digit number starting with 1, a current time in
        // milliseconds.
        assertTrue(merged.get(0).matches("1\\d{12} " + Console.url(server, "a.html")), merged.get(0));
        // b-kept keeps 5, d-failed goes from -1 to -2, the bad and missing URLs get -1, and
        // c.html, listed in both lists with -3, is absent.
        assertEquals(List.of("5 " + Console.url(server, "b-kept.html"), "-2 " + Console.url(server, "d-failed.html"),
                "-1 " + Console.url(server, "m bad.html"), "-1 " + Console.url(server, "missing.html")), merged.subList(1, 5));

        String sub = Console.url(server, "sub/");
        // With -a and -m, links from anchors and media are printed. The fragment is cut from
        // one.html#part, #top yields nothing, the script link is not found, and relative links
        // resolve against the base; a set ignores order.
        Set<String> links = Console.run("", () -> HtmlParser.main(new String[] { "-i", dump.toString(), "-a", "-m" }))
                .lines().collect(Collectors.toSet());
        assertEquals(Set.of("0 " + sub + "one.html", "0 " + sub + "pic.png", "0 " + Console.url(server, "abs.html")),
                links);
        String anchors = Console.run("", () -> HtmlParser.main(new String[] { "-i", dump.toString(), "-a" }));
        // Without -m the image is left out.
        assertTrue(!anchors.contains("pic.png") && anchors.contains("one.html"), anchors);
    }

    @Test
    void parseSkipsNonHtmlBodiesAndReadsAnUnknownCharsetAsUtf8() throws Exception {
        Path dump = dir.resolve("dump");
        try (DumpOutputStream out = new DumpOutputStream(dump.toString())) {
            // Only the text/html record may give a link, and its unknown charset must not stop the
            // page from being read.
            String[][] records = { { "http://host/text/", "text/plain" }, { "http://host/page/", "text/html; charset=x-unknown" } };
            for (String[] record : records) {
                BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
                response.setHeader("Content-Type", record[1]);
                response.setEntity(new StringEntity("<a href=\"x.html\">x</a>"));
                out.write(record[0], 200, response, 1000);
            }
        }

        assertEquals(List.of("0 http://host/page/x.html"),
                Console.run("", () -> HtmlParser.main(new String[] { "-i", dump.toString(), "-a" })).lines().toList());
    }

    @Test
    void listPrintsPrefixCodedItemsWithLargeAndNegativeStamps() throws Exception {
        Path file = dir.resolve("list");
        writeList(file, new long[] { 1797054474585L, -1, 127 }, "http://host/a", "http://host/ab/c", "https://x");

        assertEquals(List.of("1797054474585 http://host/a", "-1 http://host/ab/c", "127 https://x"), list(file));
    }
}
