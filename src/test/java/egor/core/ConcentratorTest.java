/*
 * Tests the concentrator command and ExtractLinks end to end. Three RSS feeds are written once
 * into a temp directory shared by the whole class and served over HTTP from 127.0.0.1. The command
 * runs through Hahabimbi.main with its standard output captured, and the assertions check the
 * merged RSS, the formatted text lines, and the image reference lines and file. The server starts
 * before all tests and stops after them, so every test reads the same feeds, while each test
 * writes its other files under names of its own.
 */
package egor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import egor.Console;
import egor.mastodon.Hahabimbi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConcentratorTest {

    @TempDir
    static Path dir;
    static HttpServer server;

    /**
     * Values are concatenated without escaping, so callers pass markup already escaped: Zeta's img
     * tag is written with &lt; and &gt; and reaches the program as description text, not as XML
     * elements.
     */
    static String item(String title, String link, String desc, String... categories) {
        StringBuilder sb = new StringBuilder("<item><title>" + title + "</title><link>" + link + "</link><description>"
                + desc + "</description>");
        for (String category : categories) {
            sb.append("<category>").append(category).append("</category>");
        }
        return sb.append("</item>").toString();
    }

    /**
     * The channel title is the file name, and the whole document is one line of RSS 2.0.
     */
    static void feed(String name, String... items) throws Exception {
        Files.writeString(dir.resolve(name), "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + name
                + "</title><link>http://127.0.0.1/</link><description>d</description>" + String.join("", items)
                + "</channel></rss>");
    }

    @BeforeAll
    static void feeds() throws Exception {
        server = Console.serve(dir);
        String site = Console.url(server, "");
        // a.xml lists Zeta before Alpha, so a sorted result shows that the command reorders items;
        // Zeta carries the image and two categories, Alpha one.
        feed("a.xml", item("Zeta", site + "z.html", "Zeta text &lt;img src=\"" + site + "z.png\" alt=\"zed pic\"&gt;",
                "Machine Learning", "proxies"), item("Alpha", site + "a.html", "Alpha text", "news"));
        feed("b.xml", item("Middle", site + "m.html", "Middle text"));
        // Long enough that the 100-character limit in the tagging test must cut both the title and
        // the description.
        feed("long.xml", item("A title of many words that goes on and on for quite a while", site + "l.html",
                "A description that is even longer than its title and keeps going with word after word after word"));
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Prepends the command word so that callers pass only the options; standard input is empty.
     */
    static String concentrator(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "concentrator";
        System.arraycopy(args, 0, command, 1, args.length);
        return Console.run("", () -> Hahabimbi.main(command));
    }

    @Test
    void feedsBecomeOneRssDocumentSortedByLink() throws Exception {
        String rss = concentrator("-u", Console.url(server, "a.xml"), "-u", Console.url(server, "b.xml"));

        // The number of pieces from split minus one counts the occurrences of "<rss"; exactly one
        // means both feeds went into a single document.
        assertEquals(1, rss.split("<rss").length - 1, rss);
        int a = rss.indexOf("<link>" + Console.url(server, "a.html"));
        int m = rss.indexOf("<link>" + Console.url(server, "m.html"));
        int z = rss.indexOf("<link>" + Console.url(server, "z.html"));
        // 0 < a also proves that a.html was found, since indexOf gives -1 when it is missing.
        assertTrue(0 < a && a < m && m < z, rss);
    }

    @Test
    void postsAreCutAndTaggedWithExtraTagsAndAliases() throws Exception {
        Path index = dir.resolve("index");
        // Each index line is a feed URL followed by extra tags separated by whitespace, here news
        // and Tech for a.xml; the blank line must not become a feed.
        Files.writeString(index, Console.url(server, "a.xml") + "  news  Tech\n\n" + Console.url(server, "long.xml")
                + "\n");
        Path aliases = dir.resolve("aliases");
        // Each alias line starts with the tag to print, followed by the spellings that map to it;
        // the expected output shows the category "Machine Learning" printed as #AI.
        Files.writeString(aliases, "AI ml machineLearning\nTech technology\n");

        List<String> lines = concentrator("-i", index.toString(), "-f", "TITLE: DESC LINK TAGS", "-fm", "100", "-ft",
                "3", "-fc", aliases.toString()).lines().toList();

        // Alpha comes before Zeta by link. Alpha's own category news appears once beside the extra
        // news. Zeta prints only three tags with -ft 3, so proxies is dropped, and its img markup
        // is gone from the description.
        assertEquals(List.of("Alpha: Alpha text " + Console.url(server, "a.html") + " #news #Tech",
                "Zeta: Zeta text " + Console.url(server, "z.html") + " #news #Tech #AI"), lines.subList(0, 2));
        String cut = lines.get(2);
        assertTrue(cut.startsWith("A title of many words") && cut.contains("...: A description")
                && cut.endsWith("... " + Console.url(server, "l.html")), cut);
        // The bound allows 77 characters besides the link, as if the link took 23 of the 100
        // characters whatever its real length.
        assertTrue(cut.length() <= 100 - 23 + Console.url(server, "l.html").length(), cut);
    }

    @Test
    void imagesArePrintedBeforeTheirItemAndSavedAsReferences() throws Exception {
        Path refs = dir.resolve("refs");

        // -ri prints image lines and -r names the file where the references are saved.
        List<String> lines = concentrator("-u", Console.url(server, "a.xml"), "-f", "TITLE LINK", "-ri", "-r",
                refs.toString()).lines().toList();

        String png = Console.url(server, "z.png");
        // Alpha's line, then Zeta's image line, then Zeta: an image line precedes the item that
        // carries it.
        assertEquals(3, lines.size(), lines.toString());
        // An image line is "+", a 36-character reference of hex digits and dashes, the image URL
        // and its alt text.
        assertTrue(lines.get(1).matches("\\+[0-9a-f-]{36} " + png + " zed pic"), lines.get(1));
        assertEquals("Zeta " + Console.url(server, "z.html"), lines.get(2));
        // The refs file holds the image line without its leading plus.
        assertEquals(List.of(lines.get(1).substring(1)), Files.readAllLines(refs));
    }

    @Test
    void extractLinksPrintsEachEntryWithItsTimestamp() throws Exception {
        Path atom = dir.resolve("atom.xml");
        // The expected stamp below is the entry's updated time in milliseconds since the epoch.
        Files.writeString(atom, "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>t</title>"
                + "<id>urn:f</id><updated>2026-01-02T03:04:05Z</updated><entry><title>e</title><id>urn:e</id>"
                + "<updated>2026-01-02T03:04:05Z</updated><link href=\"http://127.0.0.1/e.html\"/></entry></feed>");

        String out = Console.run("", () -> ExtractLinks.main(new String[] { "-f", atom.toString() }));

        // allMatch is true on an empty stream, which is why the output is also required to be
        // non-empty.
        assertTrue(out.lines().allMatch("1767323045000 http://127.0.0.1/e.html"::equals) && !out.isEmpty(), out);
    }
}
