/*
 * Prunes a gzip-compressed text database of "UUID seconds" lines, keeping only entries newer than
 * a cutoff a given number of days before now. The command line is parsed first, then the whole
 * file is read into a map of surviving entries, and the totals are logged. Unless dry-run is set,
 * the survivors are written to a sibling ".new" file that then replaces the original. Each failure
 * is logged and ends the run without an exception, except a malformed UUID or number, which is not
 * caught here.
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
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class GarbageCollector {

	private static final Logger LOG = Logger.getLogger(GarbageCollector.class.getName());

	private static final int DEFAULT_DAYS = 14;

	public static void main(String[] args) {

		Options options = new Options();

		Option help = new Option("help", "print this message");

		// Because this option is required, parsing without it throws ParseException, so even a
		// bare "-help" reaches the help text through the catch at the end of main.
		Option hashes = Option.builder("u").required().longOpt("unique-hash-db").argName("FILENAME").hasArg()
				.desc("Content hash database").build();

		Option max = Option.builder("d").longOpt("dead-line").argName("DAYS").type(Number.class).hasArg()
				.desc("number of days, default: " + DEFAULT_DAYS).build();

		Option dryrun = Option.builder("n").longOpt("dry-run").desc("Read-only simulation mode").build();

		options.addOption(help).addOption(hashes).addOption(max).addOption(dryrun);

		try {
			CommandLineParser parser = new DefaultParser();
			CommandLine cli = parser.parse(options, args);

			if (cli.hasOption(help.getOpt())) {
				help(options);
				return;
			}

			String db_file = cli.getOptionValue(hashes.getOpt());
			Path db_orig = Paths.get(db_file);
			HashMap<UUID, Long> db = new HashMap<>();
			int total = 0;

			if (!Files.exists(db_orig)) {
				LOG.warning(db_orig + " does not exist yet");
				return;
			}

			// The value is parsed as a Number and truncated with intValue, so "2.9" becomes 2
			// days.
			long days = (cli.hasOption(max.getOpt()) ? ((Number) cli.getParsedOptionValue(max.getOpt())).intValue() : DEFAULT_DAYS);

			// The cutoff is in epoch seconds, matching the stored values; with the default of 14
			// days it is now minus 1,209,600 seconds.
			long deadline = (System.currentTimeMillis() / 1000) - (days * 24 * 60 * 60);

			try (LineNumberReader r = new LineNumberReader(
					new BufferedReader(new InputStreamReader(new GZIPInputStream(Files.newInputStream(db_orig)))))) {

				for (String line; (line = r.readLine()) != null;) {
					int delim = line.indexOf(' ');
					// Lines with no space, or starting with a space, are skipped and not counted
					// in total.
					if (delim > 0) {
						UUID item = UUID.fromString(line.substring(0, delim));
						Long date = Long.parseUnsignedLong(line.substring(delim + 1));

						total++;

						// An entry exactly at the deadline is dropped. A repeated UUID is counted
						// once per line but kept once, with the value of the last kept line, so
						// duplicates show up as to-be-removed.
						if (date > deadline) {
							db.put(item, date);
						}
					}
				}
			} catch (IOException ex) {
				LOG.log(Level.SEVERE, "cannot read db-hash file " + db_file, ex);
				return;
			}

			LOG.log(Level.INFO, "Statuses total: {0}, live: {1}, to-be-removed: {2}, saving...",
					new Object[] { total, db.size(), total - db.size() });

			// Dry-run stops before any file is created, so the database stays untouched.
			if (cli.hasOption(dryrun.getOpt())) {
				LOG.log(Level.INFO, "dry-run mode ends");
				return;
			}

			// Writing to a separate file first means a failed write leaves the original intact; if
			// the move fails, the ".new" file stays behind for manual replacement.
			Path db_new = Paths.get(db_file + ".new");
			try (BufferedWriter w = new BufferedWriter(
					new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(db_new))))) {
				for (Map.Entry<UUID, Long> item : db.entrySet()) {
					w.write(item.getKey().toString());
					w.write(' ');
					w.write(item.getValue().toString());
					w.newLine();
				}
			} catch (IOException ex) {
				LOG.log(Level.SEVERE, "cannot write db-hash file " + db_new.toString(), ex);
				return;
			}

			try {
				Files.move(db_new, db_orig, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				LOG.log(Level.WARNING,
						"cannot replace " + db_orig.toString() + " with " + db_new.toString()
								+ " do it yourselves, please",
						e);
			}

		} catch (ParseException ex) {
			help(options);
		}
	}

	private static void help(Options options) {
		HelpFormatter helpFormatter = new HelpFormatter();
		helpFormatter.printHelp(GarbageCollector.class.getName(), options, true);
	}

}
