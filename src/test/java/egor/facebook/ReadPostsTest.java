/*
 * Tests ReadPosts against a local Graph API stub built from a JSON file with one page holding two
 * posts, the first with a link and one comment. facebook4j is pointed at the stub through system
 * properties. The page is read once with an app id and secret and once with a user token. A wrong
 * token or secret must throw FacebookException, and giving neither credential must print usage.
 */
package egor.facebook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import egor.Console;

import facebook4j.FacebookException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.GraphServer;

class ReadPostsTest {

    @Test
    void printsThePostsWithTheirCommentsThenThePage(@TempDir Path dir) throws Exception {
        Path pages = dir.resolve("pages.json");
        Files.writeString(pages, "[{\"id\": \"42\", \"name\": \"Club\", \"link\": \"http://127.0.0.1/club\", \"posts\": ["
                + "{\"id\": \"42_1\", \"from\": {\"id\": \"7\", \"name\": \"Egor\"}, \"message\": \"First\","
                + " \"link\": \"http://127.0.0.1/a\", \"created_time\": \"2026-11-01T10:00:00+0000\", \"comments\": ["
                + "{\"id\": \"42_1_1\", \"from\": {\"id\": \"8\", \"name\": \"Ann\"}, \"message\": \"Nice\", \"like_count\": 3}]},"
                + "{\"id\": \"42_2\", \"message\": \"Second\", \"created_time\": \"2026-11-02T10:00:00+0000\"}]}]");
        // The stub accepts the app credentials 123:s3cret and the user token usertoken; port 0
        // picks a free port.
        HttpServer graph = GraphServer.start(0, "123:s3cret", pages, "usertoken");
        String base = "http://localhost:" + graph.getAddress().getPort() + "/";
        // facebook4j reads these properties, so REST calls and token requests go to the stub over
        // plain HTTP.
        System.setProperty("facebook4j.restBaseURL", base);
        System.setProperty("facebook4j.oauth.accessTokenURL", base + "oauth/access_token");
        System.setProperty("facebook4j.http.useSSL", "false");
        try {
            List<String> out = Console.run("", () -> ReadPosts.main(new String[] { "-p", "42", "-a", "123:s3cret" }))
                    .lines().toList();

            assertEquals(10, out.size(), out.toString());
            assertTrue(out.get(0).matches("0 42_1 Egor .* First"), out.get(0));
            assertEquals("[http://127.0.0.1/a]", out.get(1));
            assertTrue(out.get(2).contains("totalCount=1"), out.get(2));
            assertTrue(out.get(3).matches("1 42_1_1 .*name=Ann.* 3 Nice"), out.get(3));
            // The second post has no from field and is printed with the author unknown.
            assertTrue(out.get(5).matches("1 42_2 unknown .* Second"), out.get(5));
            assertEquals("42 http://127.0.0.1/club Club", out.get(9));

            String page = Console.run("", () -> ReadPosts.main(new String[] { "-p", "42", "-t", "usertoken" }));
            // The user-token path still ends with the page line.
            assertTrue(page.endsWith("42 http://127.0.0.1/club Club\n"), page);
            assertThrows(FacebookException.class, () -> ReadPosts.main(new String[] { "-p", "42", "-t", "stolen" }));
            assertThrows(FacebookException.class, () -> ReadPosts.main(new String[] { "-p", "42", "-a", "123:guess" }));
            // Without -a or -t, usage is printed instead of an exception being thrown.
            assertTrue(Console.run("", () -> ReadPosts.main(new String[] { "-p", "42" })).startsWith("usage:"));
        } finally {
            graph.stop(0);
        }
    }
}
