/*
 * Writes references to a text file as one line per save call, giving code, URL and description
 * separated by single spaces. The file is created or truncated on construction and must be closed
 * to flush it.
 */
package egor.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.Logger;

public class ReferencesDb implements Closeable {

    private static final Logger LOG = Logger.getLogger(ReferencesDb.class.getName());

    private final PrintStream out;

    public ReferencesDb(Path filename) throws IOException {
        out = new PrintStream(Files.newOutputStream(filename, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING));
    }

    public void save(String ref_code, String url, String desc) {
        out.printf("%s %s %s%n", ref_code, url, desc);
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
