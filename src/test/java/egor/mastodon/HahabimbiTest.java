/*
 * Tests Hahabimbi's dispatch and its vacuum command. Help and an unknown word must print the same
 * command list. Vacuum, run on a gzip file of "uuid seconds" lines, keeps only the recent entries,
 * while -n leaves the file untouched.
 */
package egor.mastodon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egor.Console;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HahabimbiTest {

    @Test
    void helpAndUnknownWordsPrintTheCommandList() throws Exception {
        // The equality below also shows that HELP in capitals gave the list with no error line
        // before it.
        String help = Console.run("", () -> Hahabimbi.main(new String[] { "HELP" }));
        String unknown = Console.run("", () -> Hahabimbi.main(new String[] { "tooot", "-x" }));

        for (String command : List.of("help", "concentrator", "register", "toot", "vacuum", "media")) {
            assertTrue(help.contains("\n" + command + " "), help);
        }
        // An unknown word prints an error, a blank line and then exactly the help text; the extra
        // -x makes no difference.
        assertEquals("ERR: unknown command tooot\n\n" + help, unknown);
    }

    @Test
    void vacuumDropsOldEntriesAndDryRunLeavesTheFile(@TempDir Path dir) throws Exception {
        Path db = dir.resolve("hashes.gz");
        // Stamps are in seconds, with one entry 3 days old and one 1 day old, so a 2-day cutoff
        // separates them.
        long now = System.currentTimeMillis() / 1000;
        UUID old = UUID.randomUUID(), recent = UUID.randomUUID();
        try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(db))))) {
            w.write(old + " " + (now - 3 * 86400) + "\n" + recent + " " + (now - 86400) + "\n");
        }
        byte[] before = Files.readAllBytes(db);

        Hahabimbi.main(new String[] { "vacuum", "-u", db.toString(), "-d", "2", "-n" });
        // The dry run with -n leaves every byte the same.
        assertArrayEquals(before, Files.readAllBytes(db));

        Hahabimbi.main(new String[] { "vacuum", "-u", db.toString(), "-d", "2" });
        try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(db))) {
            // Only the recent line survives, in the same "uuid seconds" form.
            assertEquals(recent + " " + (now - 86400) + "\n", new String(in.readAllBytes()));
        }
    }
}
