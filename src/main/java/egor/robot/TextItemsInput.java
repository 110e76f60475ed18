/*
 * Reads a text list of items with one per line, each a numeric timestamp, a space and a URL; next
 * advances one line and the getters return the fields of the current line.
 */
package egor.robot;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TextItemsInput implements ItemsInputStream {

    private static final Logger LOG = Logger.getLogger(TextItemsInput.class.getName());

    long timestamp;
    String url;

    LineNumberReader lnr;

    public TextItemsInput(String filename) throws FileNotFoundException {
        lnr = new LineNumberReader(new FileReader(filename));
    }

    @Override
    public boolean next() {
        try {
            String line = lnr.readLine();
            if (line == null) {
                return false;
            }
            // The limit of 2 splits at the first space only, so a URL with spaces stays whole; a
            // line with no space ends the iteration instead of being skipped.
            String[] part = line.split(" ", 2);
            if (part.length != 2) {
                return false;
            }
            // A non-numeric first field throws NumberFormatException out of next.
            timestamp = Long.parseLong(part[0]);
            url = part[1];
            return true;
        } catch (IOException ex) {
            // Read errors are logged and treated as the end of input.
            LOG.log(Level.SEVERE, "read error", ex);
        }
        return false;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void close() throws IOException {
        lnr.close();
    }
}
