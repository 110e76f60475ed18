/*
 * Keeps already-posted status hashes in memory, each a UUID mapped to a long timestamp, and
 * persists them as a gzip-compressed text file with one "uuid timestamp" line per entry. The
 * constructor only records the file path. load fills the map from that file, containsKey and put
 * serve lookups and additions during a run, and save writes the whole map to a temporary file and
 * then moves it over the target. save writes only what the map holds, so load must run before save
 * for earlier entries to be kept.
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

/**
 * This class loads, stores and serves hashes of posted statuses
 */
public class StatusHashDb {
    
    private static final Logger LOG = Logger.getLogger(StatusHashDb.class.getName());

    /** map of hashes of posted statuses */
    final HashMap<UUID, Long> db = new HashMap<>();
    
    final Path db_orig;

    public StatusHashDb( Path db_orig ) {
        this.db_orig = db_orig;
    }
    
    public void load() {
        if (Files.exists(db_orig)) {
            try (LineNumberReader r = new LineNumberReader( new BufferedReader( new InputStreamReader(
                       new GZIPInputStream(Files.newInputStream(db_orig)))))) {
                String line;
                while ( (line = r.readLine()) != null) {
                    int delim = line.indexOf(' ');
                    // The key text comes before the first space and the timestamp after it. Lines
                    // with no space, or that start with a space, are skipped.
                    if (delim > 0) {
                        UUID item = UUID.fromString( line.substring(0, delim));
                        Long date = Long.parseUnsignedLong(line.substring(delim + 1));
                        
                        db.put( item, date );
                    }
                }
                
            } catch(IOException ex) {
                // Entries parsed before the read error stay in the map.
                LOG.log(Level.SEVERE, "cannot read db-hash file " + db_orig, ex);
                return;
            }
        }
        else {
            LOG.warning( db_orig + " does not exist yet, creating" );
        }
    }
    
    public int size() {
        return db.size();
    }
    
    /**
     * Writing to tmp_place first means a failed write leaves tgt_place untouched; only a completed
     * file is moved over it. Lines come out in HashMap iteration order.
     */
    public void save( Path tmp_place, Path tgt_place ) {
        try (BufferedWriter w = new BufferedWriter(
                new OutputStreamWriter(
                        new GZIPOutputStream(Files.newOutputStream(tmp_place))))) {
            
            for (Map.Entry<UUID, Long> item : db.entrySet()) {
                w.write( item.getKey().toString() );
                w.write( ' ' );
                w.write( item.getValue().toString() );
                w.newLine();
            }
        } catch(IOException ex) {
            LOG.log(Level.SEVERE, "cannot write db-hash file " + tmp_place.toString() + ".new", ex);
            return;
        }
        
        try {
            Files.move(tmp_place, tgt_place, StandardCopyOption.REPLACE_EXISTING);
        } catch(IOException e) {
            LOG.log(Level.WARNING, "cannot replace " + tgt_place.toString() + " with " + tmp_place.toString() +
                                   " do it yourselves, please", e);
        }
    }
    
    public boolean containsKey(UUID key) {
        return db.containsKey(key);
    }
    
    public void put(UUID key, long timestamp) {
        db.put(key, timestamp);
    }
}
