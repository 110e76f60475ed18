/*
 * Maps reference codes to Mastodon media ids, read from lines of "ref_code url media_id". The load
 * method fills the map from a file and get looks codes up; the static save prints one line in that
 * same format to standard output.
 */
package egor.mastodon;

import java.io.IOException;
import java.io.LineNumberReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediaResolver {

	private static final Logger LOG = Logger.getLogger(MediaResolver.class.getName());

	HashMap<String, Long> db = new HashMap<>();

	public void load(Path filename) {
		if (Files.exists(filename)) {
			try (LineNumberReader r = new LineNumberReader(Files.newBufferedReader(filename))) {
				for (String line; (line = r.readLine()) != null;) {
					int delim = line.indexOf(' ');
					if (delim > 0) {
						// A line needs two spaces to be used; the URL between them is not kept.
						int second_delim = line.indexOf(' ', delim + 1);
						if (second_delim > delim) {
							String ref_code = line.substring(0, delim);
							// Everything after the second space is taken as the media id.
							long media_id = Long.parseLong(line.substring(second_delim + 1));
							db.put(ref_code, media_id);
						}
					}
				}
			} catch (IOException ex) {
				LOG.log(Level.SEVERE, "cannot read media-db file " + filename, ex);
			}
		}
	}

	public Long get(String ref_code) {
		return db.get(ref_code);
	}

	public static void save(String ref_code, String url, long media_id) {
		System.out.printf("%s %s %d%n", ref_code, url, media_id);
	}

}
