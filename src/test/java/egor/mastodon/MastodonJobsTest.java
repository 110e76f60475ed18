/*
 * Tests the register, media and toot commands of Hahabimbi against a Mastodon stub that logs each
 * upload and each status as one line, plus an HTTP server for two small PNG files. Each test gets
 * fresh servers, a fresh directory and a config made by registering alice with the right password.
 * The assertions count the logged "media" and "status" lines to show which calls were made and
 * which were skipped because a gzip database already held them.
 */
package egor.mastodon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import egor.Console;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.MastodonServer;

class MastodonJobsTest {

    @TempDir
    Path dir;
    HttpServer mastodon;
    HttpServer images;
    /**
     * The stub writes its log here, and logged filters the lines by their first word.
     */
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    Path config;

    @BeforeEach
    void start() throws Exception {
        // The stub accepts user alice with password secret.
        mastodon = MastodonServer.start(0, new PrintStream(log, true), "alice:secret");
        // a.png has 7 bytes and b.png 5, and these sizes in the media log lines tell the two
        // uploads apart.
        Files.write(dir.resolve("a.png"), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
        Files.write(dir.resolve("b.png"), new byte[] { (byte) 0x89, 'P', 'N', 'G', 4 });
        images = Console.serve(dir);
        config = dir.resolve("config");
        // register prints the configuration, and saving that output is what makes the file later
        // commands read with -f.
        Files.writeString(config, register("secret"));
    }

    @AfterEach
    void stop() {
        mastodon.stop(0);
        images.stop(0);
    }

    String register(String password) throws Exception {
        String home = "http://localhost:" + mastodon.getAddress().getPort();
        // home carries a scheme, so the client stub posts to it as given rather than prefixing
        // https.
        return Console.run("", () -> Hahabimbi.main(new String[] { "register", "-h", home, "-u", "alice", "-p", password }));
    }

    String run(String input, String... args) throws Exception {
        return Console.run(input, () -> Hahabimbi.main(args));
    }

    List<String> logged(String kind) {
        // The trailing space keeps a kind from matching a longer first word.
        return log.toString().lines().filter(line -> line.startsWith(kind + " ")).toList();
    }

    @Test
    void registerPrintsTheConfigurationOrNothingOnAWrongPassword() throws Exception {
        String settings = Files.readString(config);

        // Keys are padded to a fixed column, and the scope is read write follow.
        assertTrue(settings.contains("home          = http://localhost:" + mastodon.getAddress().getPort() + "\n"), settings);
        assertTrue(settings.matches("(?s).*client_id     = \\S+\n.*access_token  = \\S+\n.*scope         = read write follow\n.*"),
                settings);
        // A wrong password makes register print nothing.
        assertEquals("", register("wrong"));
    }

    @Test
    void mediaUploadsEachNewUrlOnceAndPrintsTheMediaDb() throws Exception {
        // Refs: r1 points to a.png, r2 to a file the server answers 404, r4 to b.png with no alt
        // text, and r3 to b.png again.
        String refs = "r1 " + Console.url(images, "a.png") + " first pic\nr2 " + Console.url(images, "missing.png")
                + " gone\nr4 " + Console.url(images, "b.png") + "\nr3 " + Console.url(images, "b.png") + " second\n";
        Path db = dir.resolve("media.gz");

        List<String> media = run(refs, "media", "-f", config.toString(), "-u", db.toString()).lines().toList();

        List<String> uploads = logged("media");
        // Two uploads: a.png, then b.png once, although b.png is listed twice and missing.png is
        // never uploaded.
        assertEquals(2, uploads.size(), uploads.toString());
        assertTrue(uploads.get(0).matches("media \\d+ image/png 7") && uploads.get(1).matches("media \\d+ image/png 5"),
                uploads.toString());
        assertEquals(2, media.size(), media.toString());
        assertTrue(media.get(0).matches("r1 " + Console.url(images, "a.png") + " \\d+"), media.get(0));
        // The printed row names r3, not r4, although r4 lists the same URL first.
        assertTrue(media.get(1).matches("r3 " + Console.url(images, "b.png") + " \\d+"), media.get(1));
        assertTrue(Files.exists(db));

        // Rerun with the same database: every URL is known, so nothing is printed.
        assertEquals("", run(refs, "media", "-f", config.toString(), "-u", db.toString()));
        // Without -u nothing is printed either, and the final count shows that no upload was made.
        assertEquals("", run(refs, "media", "-f", config.toString()));
        Files.writeString(config, Files.readString(config).replaceAll("access_token.*", ""));
        Path other = dir.resolve("other.gz");
        // With the access_token line blanked and a new database, nothing is printed and nothing is
        // uploaded.
        assertEquals("", run(refs, "media", "-f", config.toString(), "-u", other.toString()));
        // The three reruns added no upload to the first two.
        assertEquals(2, logged("media").size());
    }

    @Test
    void tootPostsEachNewLineOnceWithItsSettings() throws Exception {
        Path db = dir.resolve("hashes.gz");
        String posts = "First post\nSecond post\n";

        run(posts, "toot", "-f", config.toString(), "-u", db.toString(), "-v", "unlisted", "-s", "-t", "careful");
        run(posts, "toot", "-f", config.toString(), "-u", db.toString());

        List<String> statuses = logged("status");
        // Across both runs only two statuses are logged, so the second run, sharing the database,
        // posts no line again.
        assertEquals(2, statuses.size(), statuses.toString());
        // The first status carries the first run's options: visibility unlisted, sensitive and the
        // spoiler text, with no media.
        assertTrue(statuses.get(0).matches("status \\d+ unlisted sensitive=true spoiler=careful media=\\[\\] First post"),
                statuses.get(0));
        assertTrue(statuses.get(1).endsWith("Second post"), statuses.get(1));
    }

    @Test
    void tootRulesForImagesRepeatsAndOptions() throws Exception {
        String a = Console.url(images, "a.png");
        Path mediaDb = dir.resolve("media.db");
        // Builds a media database by running media for ref1 and saving its printed row.
        Files.writeString(mediaDb, run("ref1 " + a + " pic\n", "media", "-f", config.toString(), "-u",
                dir.resolve("media.gz").toString()));
        // The media id is the last word of the single row.
        long mediaId = Long.parseLong(Files.readString(mediaDb).trim().replaceAll(".* ", ""));
        // A line starting with + names an image for the next post; ref9 is not in the media
        // database, Repeated occurs twice, and ++ stands for a post that starts with a plus.
        String posts = "+ref1 " + a + " pic\nWith known image\n+ref9 " + a + " pic\nWith unknown image\n"
                + "Repeated\nRepeated\n++plus sign\n";

        run(posts, "toot", "-f", config.toString(), "-u", dir.resolve("h1.gz").toString(), "-m", mediaDb.toString());

        List<String> statuses = logged("status");
        // Three statuses: With unknown image is not posted, Repeated is posted once, and ++
        // becomes a single +.
        assertEquals(3, statuses.size(), statuses.toString());
        assertTrue(statuses.get(0).endsWith("media=[" + mediaId + "] With known image"), statuses.get(0));
        assertTrue(statuses.get(1).endsWith("media=[] Repeated"), statuses.get(1));
        assertTrue(statuses.get(2).endsWith("media=[] +plus sign"), statuses.get(2));

        run("+ref1 " + a + " pic\nUploaded image\n", "toot", "-f", config.toString(), "-u",
                dir.resolve("h2.gz").toString());
        // Without -m, ref1's image is uploaded afresh, bringing uploads to two, and its new id is
        // attached.
        assertEquals(2, logged("media").size());
        assertTrue(logged("status").get(3).matches(".*media=\\[\\d+\\] Uploaded image"), logged("status").get(3));

        Path db = dir.resolve("h3.gz");
        // -p records Archived in h3.gz without posting it, so the next run skips it, and -n 1 lets
        // only One be posted.
        run("Archived\n", "toot", "-f", config.toString(), "-u", db.toString(), "-p");
        run("Archived\nOne\nTwo\n", "toot", "-f", config.toString(), "-u", db.toString(), "-n", "1");
        run("Three\n", "toot", "-f", config.toString(), "-u", db.toString(), "-v", "everyone");
        // The run with -v everyone adds no status, so Three is not posted.
        assertEquals(5, logged("status").size());
        assertTrue(logged("status").get(4).endsWith(" One"), logged("status").get(4));
    }
}
