/*
 * Keeps an in-memory map from UUID to a media id and a timestamp, stored on disk as
 * gzip-compressed lines of "UUID media_id timestamp". Callers construct it with the file path,
 * call load once, use get and put, and then call save with a temporary path and the target path.
 * Load and save failures are logged rather than thrown.
 */
package egor.mastodon;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class MediaHashDb {
    
    private static final Logger LOG = Logger.getLogger(MediaHashDb.class.getName());
    
    
    /**
     * Filled by load and put; save writes every entry in map order, not in file order.
     */
    private HashMap<UUID, Pair> db = new HashMap<>();
    private final Path db_orig;
    
    public MediaHashDb(Path db_orig) {
        this.db_orig = db_orig;
    }

    public void load() {
        if (Files.exists(db_orig)) {
			// Kept outside the loop so the parse-error message can report the line that failed.
			int current_line = 0;
            try (LineNumberReader r = new LineNumberReader(
                    new BufferedReader(new InputStreamReader(new GZIPInputStream(Files.newInputStream(db_orig)))))) {
                for (String line; (line = r.readLine()) != null;) {
                	// Read after readLine, getLineNumber gives the 1-based number of the line just
                	// read.
                	current_line = r.getLineNumber();
                    int delim = line.indexOf(' ');
                    if (delim > 0) {
                        UUID item = UUID.fromString(line.substring(0, delim));
                        // A bad number stops loading midway; entries parsed before it stay in the
                        // map and would be saved later.
                        Pair data = new Pair(line.substring(delim + 1));
                        db.put(item, data);
                    }
                }
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "cannot read media-db-hash file " + db_orig, ex);
                return;
            }
            catch (NumberFormatException nfe) {
                LOG.log(Level.SEVERE, "cannot read media-db-hash file " + db_orig + " syntax error, line " + current_line + ": ", nfe);
                return;				
			}
        } else {
            // A missing file leaves the map empty, and the first successful save creates it.
            LOG.warning(db_orig + " does not exist yet, creating");
        }    }
    
    public int size() {
        return db.size();
    }
    
    /**
     * Writes to tmp_place first, so the target is untouched if writing fails; only after the
     * writer is closed is the file moved over tgt_place.
     */
    public void save(Path tmp_place, Path tgt_place) {
        try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(tmp_place))))) {
            for (Map.Entry<UUID,Pair> item : db.entrySet()) {
                w.write(item.getKey().toString());
                w.write(' ');
                w.write(Long.toString(item.getValue().media_id));
                w.write(' ');
                w.write(Long.toString(item.getValue().timestamp));
                w.newLine();
            }
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "cannot write media-db-hash file " + tmp_place.toString(), ex);
            return;
        }

        try {
            Files.move(tmp_place, tgt_place, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "cannot replace " + tgt_place.toString() + " with " + tmp_place.toString() + " do it yourselves, please", e);
        }
        
    }
    
    public Pair get(UUID key) {
        return db.get(key);
    }
    
    public void put(UUID key, Pair val) {
        db.put(key, val);
    }
    
    final static class Pair {
        final long media_id;
        final long timestamp;

        /**
         * Splits at the first space: "42 1000" gives media_id 42 and timestamp 1000.
         */
        Pair(String input) {
            int space = input.indexOf(' ');
            media_id = Long.parseLong(input.substring(0, space));
            timestamp = Long.parseLong(input.substring(space + 1));
        }
        
        Pair(long media_id, long timestamp) {
            this.media_id = media_id;
            this.timestamp = timestamp;
        }
    }
}
