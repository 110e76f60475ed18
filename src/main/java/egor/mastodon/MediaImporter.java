/*
 * Uploads remote media files to a Mastodon server, reading lines of "ref_code url description"
 * from standard input. Server settings come from an optional properties file and are overridden by
 * command-line options. A MediaHashDb keyed by a hash of each URL is loaded first, so URLs
 * uploaded on earlier runs are skipped. Each new upload is recorded in that database and printed
 * to standard output as "ref_code url media_id". The database is saved only when at least one
 * entry was added, even if the upload loop failed partway.
 */
package egor.mastodon;

import com.google.gson.Gson;
import com.sys1yagi.mastodon4j.MastodonClient;
import com.sys1yagi.mastodon4j.api.entity.Attachment;
import com.sys1yagi.mastodon4j.api.exception.Mastodon4jRequestException;
import com.sys1yagi.mastodon4j.api.method.Media;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class MediaImporter {

	private static final Logger LOG = Logger.getLogger(Media.class.getName());

	/**
	 * Entry point.
	 * 
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {

		Options options = new Options();

		Option help = new Option("help", "print this message");

		Option defaults = Option.builder("f").longOpt("config").argName("FILENAME").hasArg().desc("Configuration file")
				.build();

		Option home = Option.builder("h").longOpt("home").argName("HOSTNAME").hasArg().desc("Mastodon server hostname")
				.build();

		Option client_id = Option.builder("c").longOpt("client-id").argName("CLIENT_ID").hasArg().desc("Client id")
				.build();

		Option access_token = Option.builder("a").longOpt("access-token").argName("ACCESS_TOKEN").hasArg()
				.desc("Client access token").build();

		Option hashes = Option.builder("u").longOpt("unique-media-db").argName("FILENAME").hasArg()
				.desc("Media hash database").build();

		options.addOption(help).addOption(defaults).addOption(home).addOption(client_id).addOption(access_token)
				.addOption(hashes);

		try {
			CommandLineParser parser = new DefaultParser();
			CommandLine cli = parser.parse(options, args);

			if (cli.hasOption(help.getOpt())) {
				help(options);
				return;
			}

			String home_s = null;
			String client_id_s = null;
			String access_token_s = null;

			// The file is read before the individual options are checked, so a value given on the
			// command line wins over the same key in the file.
			if (cli.hasOption(defaults.getOpt())) {
				String config_file = cli.getOptionValue(defaults.getOpt());
				Properties prop = new Properties();
				try (Reader r = Files.newBufferedReader(Paths.get(config_file))) {
					prop.load(r);
				} catch (IOException ex) {
					LOG.log(Level.SEVERE, "I/O error on file " + config_file, ex);
					return;
				}
				home_s = prop.getProperty("home");
				client_id_s = prop.getProperty("client_id");
				access_token_s = prop.getProperty("access_token");

			}

			if (cli.hasOption(home.getOpt())) {
				home_s = cli.getOptionValue(home.getOpt());
			}
			if (cli.hasOption(client_id.getOpt())) {
				client_id_s = cli.getOptionValue(client_id.getOpt());
			}
			if (cli.hasOption(access_token.getOpt())) {
				access_token_s = cli.getOptionValue(access_token.getOpt());
			}

			if (home_s == null) {
				LOG.severe("home parameter was not specified");
				return;
			}

			if (client_id_s == null) {
				LOG.severe("client_id parameter was not specified");
				return;
			}

			if (access_token_s == null) {
				LOG.severe("access_token parameter was not specified");
				return;
			}

			// This option is not marked required, so its absence is checked here instead of by the
			// parser.
			String db_file = cli.getOptionValue(hashes.getOpt());
			if (db_file == null) {
				LOG.severe("unique-media-db parameter was not specified");
				return;
			}
			Path db_orig = Paths.get(db_file);
			MediaHashDb db = new MediaHashDb(db_orig);
			db.load();

			// Snapshot of the size before uploading; comparing against it later tells whether
			// anything new was added before a failure.
			long ITEMS = db.size();
			try {
				upload(home_s, client_id_s, access_token_s, db);
			} catch (Throwable th) {
				if (ITEMS == db.size()) {
					LOG.warning("Mastodon import failed and nothing was added, just leaving");
					return;
				} else {
					LOG.warning("Mastodon import failed, but some statuses passed OK, updating hash db with them");
				}
			}

			long added = db.size() - ITEMS;
			LOG.info("Number of statuses added: " + added);

			// Skipping the save when nothing was added leaves the existing file unchanged.
			if (added > 0) {
				Path db_new = Paths.get(db_file + ".new");
				db.save(db_new, db_orig);
			}

		} catch (ParseException ex) {
			help(options);
		}
	}

	private static void upload(String home, String client_id, String access_token, MediaHashDb db)
			throws Mastodon4jRequestException, IOException {

		// Client for downloading the source URLs, with 15-second timeouts and redirects followed;
		// the Mastodon client gets its own builder with only a connect timeout.
		OkHttpClient http = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
				.readTimeout(15, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS).followRedirects(true)
				.followSslRedirects(true).build();

		MastodonClient client = new MastodonClient.Builder(home,
				new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS), new Gson())
				.accessToken(access_token).build();

		Media media = new Media(client);

		// each input line: <ref_code> <url> <description>
		try (LineNumberReader r = new LineNumberReader(new BufferedReader(new InputStreamReader(System.in)))) {
			for (String line; (line = r.readLine()) != null;) {
				// A line with fewer than three space-separated fields is skipped.
				String[] token = line.split(" ", 3);
				if (token.length < 3) {
					LOG.log(Level.WARNING, "line {0} has no description, ignoring", r.getLineNumber());
					continue;
				}
				String ref_code = token[0];
				String url = token[1];
				String desc = token[2];

				// nameUUIDFromBytes builds an MD5-based UUID from the URL bytes, so the same URL
				// always yields the same key.
				UUID hashMD5 = UUID.nameUUIDFromBytes(url.getBytes());

				MediaHashDb.Pair pair = db.get(hashMD5);
				if (pair != null) {
					LOG.log(Level.INFO, "already stored: {0}", url);
					continue;
				}

				// A failed download or upload is logged and skipped without adding an entry, and
				// the loop moves on to the next line.
				try {
					long media_id = addMediaAttachment(http, media, url);
					pair = new MediaHashDb.Pair(media_id, System.currentTimeMillis() / 1000);
					db.put(hashMD5, pair);

					LOG.log(Level.INFO, "newly posted: media_id={0} orig_url={1}",
							new Object[] { media_id, url });
					// The printed line uses the same layout that MediaResolver.load parses.
					MediaResolver.save(ref_code, url, pair.media_id);
				} catch (Mastodon4jRequestException | IOException ex) {
					LOG.log(Level.WARNING, "{0} caused {1}, ignoring", new Object[] { url, ex });
				}
			}
		} catch (IOException ex) {
			LOG.log(Level.WARNING, "I/O error", ex);
			throw ex;
		}
	}

	/**
	 * Downloads the whole resource into memory, then posts it as the multipart field "file" named
	 * "file.tmp" with the content type the download reported, and returns the new attachment id. A
	 * response outside the 2xx range throws IOException before anything is posted.
	 */
	public static long addMediaAttachment(OkHttpClient http, Media media, String url)
			throws IOException, Mastodon4jRequestException {

		MultipartBody.Part part;
		Request request = new Request.Builder().url(url).header("User-Agent", "cyclone/0.0.1").build();

		try (Response resp = http.newCall(request).execute()) {
			if (!resp.isSuccessful()) {
				throw new IOException("fail, status=" + resp.code() + " " + url);
			}

			byte[] data = resp.body().bytes();
			MediaType type = resp.body().contentType();

			part = MultipartBody.Part.createFormData("file", "file.tmp", RequestBody.create(type, data));

		}

		// The part is built inside the try block, so the download response is already closed when
		// the upload runs.
		Attachment attachment = media.postMedia(part).execute();
		return attachment.getId();
	}

	private static void help(Options options) {
		HelpFormatter helpFormatter = new HelpFormatter();
		helpFormatter.printHelp(MediaImporter.class.getName(), options, true);
	}

}
