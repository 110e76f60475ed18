/*
 * Reads statuses from standard input line by line and posts each one to a Mastodon server,
 * skipping any whose content hash is already in the StatusHashDb. main parses command-line
 * options, merges them with an optional properties file, loads the hash db and an optional
 * MediaResolver, and hands everything to upload. upload gathers media lines starting with "+" into
 * buffers that attach to the next plain line, hashes media plus text, posts through mastodon4j and
 * records the hash. After upload returns or throws, main saves the db only when entries were
 * added, so partial progress survives an error.
 */
package egor.mastodon;

import com.google.gson.Gson;
import com.sys1yagi.mastodon4j.MastodonClient;
import com.sys1yagi.mastodon4j.api.entity.Status;
import com.sys1yagi.mastodon4j.api.exception.Mastodon4jRequestException;
import com.sys1yagi.mastodon4j.api.method.Media;
import com.sys1yagi.mastodon4j.api.method.Statuses;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * A simple program which reads text from the stdin and posts them to selected
 * Mastodon server. It also detects already posted texts so it was posted only once
 * (unless removed from the hash db).
 * <p>
 * The program is a valuable when an archive of old posts (saved as a plain text)
 * have to be transtered to a mastodon server.
 */
public class Toot {
    
    private static final Logger LOG = Logger.getLogger(Toot.class.getName());
    
    /**
     * Caps how many statuses upload records per run; -n overrides it.
     */
    private static final int DEFAULT_MAX_TOOTS = 1000000;
    
    
    public static void main(String[] args) {
        Options options = new Options();
        
        Option help = new Option("help", "print this message");
        
        Option defaults = Option.builder("f").
                                 longOpt("config").
                                 argName("FILENAME").
                                 hasArg().
                                 desc("Configuration file").
                                 build();
        
        
        Option home = Option.builder("h").
                             longOpt("home").
                             argName("HOSTNAME").
                             hasArg().
                             desc("Mastodon server hostname").
                             build();
        
        Option client_id = Option  .builder("c").
                                    longOpt("client-id").
                                    argName("CLIENT_ID").
                                    hasArg().
                                    desc("Client id").
                                    build();

        Option access_token = Option.builder("a").
                                    longOpt("access-token").
                                    argName("ACCESS_TOKEN").
                                    hasArg().
                                    desc("Client access token").
                                    build();
        
        // This is the only required option. If it is missing, the parser throws ParseException and
        // main prints help.
        Option hashes = Option.builder("u").
                               required().
                               longOpt("unique-hash-db").
                               argName("FILENAME").
                               hasArg().
                               desc("Content hash database").
                               build();
    
        Option media = Option.builder("m").
                               longOpt("media-db").
                               argName("FILENAME").
                               hasArg().
                               desc("Media database").
                               build();
        
        Option sensitive = Option.builder("s").
                                  longOpt("sensitive").
                                  desc("Mark the media of the status as NSFW").
                                  build();
        
        Option spoiler_text = Option.builder("t").
                                     longOpt("spoiler-text").
                                     argName("TEXT").
                                     hasArg().
                                     desc("Text to be shown as a warning before the actual content").
                                     build();
        
        Option visibility = Option.builder("v").
                                   longOpt("visibility").
                                   argName("TYPE").
                                   hasArg().
                                   desc("Either private, unlisted or public (default)").
                                   build();
        
        Option aggressive = Option.
                builder("x").
                longOpt("aggressive").
                desc("do not stop on a post issue, send the remaining statuses").
                build();
        
        Option fill = Option.
                builder("p").
                longOpt("no-post").
                desc("do not post anything, only add new hashes").
                build();
        
        // type(Number.class) lets getParsedOptionValue return a parsed Number instead of a string.
        Option max_toots = Option.
                builder("n").
                longOpt("max-toots").
                argName("NUMBER").
                type( Number.class ).
                hasArg().
                desc("max number of inserted toots, default: " + DEFAULT_MAX_TOOTS).
                build();
        
        
        options.addOption(help).
                addOption(defaults).
                addOption(home).
                addOption(client_id).
                addOption(access_token).
                addOption(hashes).
                addOption(fill);
        
        options.addOption(media).
                addOption(sensitive).
                addOption(spoiler_text).
                addOption(visibility).
                addOption(aggressive).
                addOption(max_toots);
        
        try
        {        
            CommandLineParser parser = new DefaultParser();
            CommandLine cli = parser.parse(options, args);

            if (cli.hasOption(help.getOpt())) {
                help(options);
                return;
            }


            String home_s         = null;
            String client_id_s    = null;
            String access_token_s = null;
            
            // is there any config file?
            if (cli.hasOption( defaults.getOpt() )) {
                // The file uses java.util.Properties syntax with the keys home, client_id and
                // access_token. A read failure ends the program before anything is posted.
                String config_file = cli.getOptionValue(defaults.getOpt());
                
                Properties prop = new Properties();
                try ( Reader r = Files.newBufferedReader(Paths.get(config_file))) {
                    prop.load( r );
                } catch(IOException ex) {
                    LOG.log(Level.SEVERE, "I/O error on file " + config_file, ex);
                    return;
                }

                home_s         = prop.getProperty("home"        );
                client_id_s    = prop.getProperty("client_id"   );
                access_token_s = prop.getProperty("access_token");
            }

            // parameter override defaults
            if (cli.hasOption( home.getOpt() )) {
                home_s = cli.getOptionValue( home.getOpt() );
            }
            if (cli.hasOption( client_id.getOpt() )) {
                client_id_s = cli.getOptionValue( client_id.getOpt() );
            }
            if (cli.hasOption( access_token.getOpt() )) {
                access_token_s = cli.getOptionValue( access_token.getOpt() );
            }
            
            // Each of the three connection values must come from the config file or the command
            // line. A missing one logs and exits without touching the db.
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
            
            Status.Visibility visibility_val = Status.Visibility.Public;
            if (cli.hasOption(visibility.getOpt())) {
                String param = cli.getOptionValue(visibility.getOpt());
                // Matching is case-insensitive, so "Private" selects Private. Without -v the
                // status is Public.
                switch (param.toLowerCase()) {
                    case "public":visibility_val = Status.Visibility.Public;break;
                    case "private":visibility_val = Status.Visibility.Private;break;
                    case "unlisted":visibility_val = Status.Visibility.Unlisted;break;
                    default:
                        LOG.severe(param + " visibility is not supported");
                        return;
                }
            }
            
            // Left null when -m is absent; upload then treats media lines as remote URLs instead
            // of looking them up.
            MediaResolver mediaResolver = null;
            if (cli.hasOption(media.getOpt())) {
                mediaResolver = new MediaResolver();
                mediaResolver.load(Paths.get(cli.getOptionValue(media.getOpt())));
            }
            
            String db_file = cli.getOptionValue( hashes.getOpt() );
            Path db_orig = Paths.get(db_file);
            
            StatusHashDb db = new StatusHashDb(db_orig);
            db.load();
            
            // Baseline count used after upload to tell whether anything new was recorded; e.g. 10
            // loaded and 13 after upload gives 3 added.
            long ITEMS = db.size();
            int max_toots_val = DEFAULT_MAX_TOOTS;
            if (cli.hasOption( max_toots.getOpt() ) ) {
                // intValue keeps only the integer part of the parsed Number.
                max_toots_val = ((Number)cli.getParsedOptionValue(max_toots.getOpt())).intValue();
            }
            
            try {
                upload( 
                        max_toots_val,
                        cli.hasOption(aggressive.getOpt()),
                        cli.hasOption(fill.getOpt()),
                        home_s, 
                        client_id_s, 
                        access_token_s, 
                        mediaResolver, 
                        db, 
                        cli.hasOption(sensitive.getOpt()), 
                        cli.getOptionValue(spoiler_text.getOpt(), null),
                        visibility_val);
            }
            catch(Throwable th) {
                // If the failure came before any new hash was recorded, nothing is saved.
                // Otherwise the hashes recorded so far are written, so those statuses are not
                // posted again on the next run.
                if (ITEMS == db.size()) {
                    LOG.warning( "Mastodon import failed and nothing was added, just leaving");
                    return;
                }
                LOG.warning( "Mastodon import failed, but some statuses passed OK, updating hash db with them");
            }
            
            
            long added = db.size() - ITEMS;
            LOG.info( "Number of statuses added: " + added);
            if (added > 0) {
                // The db is first written to the same path with ".new" appended and then moved
                // over the original.
                Path db_new = Paths.get(db_file + ".new");
                db.save(db_new, db_orig);
            }
            
        } catch (ParseException ex) {
            // Any parse error, such as a missing -u or a non-numeric -n, prints usage instead of
            // running.
            help(options);
        }
    }
    
    private static void help(Options options) {
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(Toot.class.getName(), options, true);
    }
    
    /**
     * Shared client with 15-second timeouts that follows redirects, passed to MediaImporter for
     * each remote media URL. The MastodonClient in upload is built separately.
     */
    static OkHttpClient http = new OkHttpClient.Builder().
                                     connectTimeout(15, TimeUnit.SECONDS).
                                     readTimeout(15, TimeUnit.SECONDS).
                                     writeTimeout(15, TimeUnit.SECONDS).
                                     followRedirects(true).
                                     followSslRedirects(true).
                                     build();
    
    
    public static void upload(int max_toots,
                              boolean aggressive,
                              boolean nopost,
                              String home, 
                              String client_id, 
                              String access_token,
                              MediaResolver mediaResolver,
                              StatusHashDb db,
                              boolean sensitive,
                              String spoiler_text,
                              Status.Visibility visibility) throws Mastodon4jRequestException, IOException {

        // Only the connect timeout is set on this builder. The Statuses and Media APIs both go
        // through this client.
        MastodonClient client = new MastodonClient.Builder(home, 
                                                           new OkHttpClient.Builder().
                                                                   connectTimeout(15, TimeUnit.SECONDS),
                                                           new Gson()).
                                   accessToken(access_token).
                                   build();
        
        
        Statuses statuses = new Statuses(client);
        
        // Counts statuses recorded in the db this run, whether posted or, with nopost, only
        // hashed.
        int toots = 0;
        
        try {
            try (LineNumberReader r = new LineNumberReader( new BufferedReader( new InputStreamReader( System.in)))) {
                String status;
                // mediaId, mediaStr and sb gather state from "+" lines until the next plain line.
                // Each handled plain line clears all three.
                ArrayList<Long>   mediaId  = new ArrayList<>();
                ArrayList<String> mediaStr = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                
                while ( (status = r.readLine()) != null) {
                    // Once the limit is reached, the rest of stdin is still read but ignored, so
                    // the loop ends only at end of input.
                    if (toots >= max_toots) {
                        continue;
                    }
                    
                    // Lines starting with "+" are media references. "++text" is an escape that
                    // posts the literal line "+text".
                    if (status.startsWith("+")) {
                        String ref_code = status.substring(1);
                        if (ref_code.startsWith("+")) {
                            status = ref_code;
                        }
                        else if (mediaResolver == null) {
                            /* here are non-local urls */
                            int sp1 = ref_code.indexOf(' ');
                            // In remote form the URL is the text between the first and second
                            // space, so "+x u1 y" yields "u1". Lines without a second space fall
                            // through to the warning below.
                            if (sp1 > 0) {
                                int sp2 = ref_code.indexOf(' ', sp1 + 1);
                                if (sp2 > sp1) {
                                    String url = ref_code.substring( sp1 + 1, sp2);
                                    
                                    // At most four URLs are kept per status; extra references are
                                    // logged and dropped.
                                    if (mediaStr.size() == 4) {
                                         LOG.log(Level.INFO, "media url {0} requested, but ignored (only 4 allowed)", url);
                                         continue;
                                    }
                                    
                                    LOG.log(Level.INFO, "media url {0} requested", url);
                                    // The URL goes into sb so it becomes part of the status hash.
                                    sb.append(url);
                                    mediaStr.add(url);
                                    continue;
                                }
                            }
                            
                           LOG.log(Level.WARNING, "media reference requested, but -m parameter is missing, ignoring");
                           continue;
                        }
                        else {
                            // at most 4 media per status, further references are dropped
                            if (mediaId.size() < 4) {
                                // In resolver form only the text before the first space is the
                                // lookup code, so "+pic7 caption" looks up "pic7".
                                int sp1 = ref_code.indexOf(' ');
                                if (sp1 > 0) {
                                   ref_code = ref_code.substring(0, sp1);
                                }
                                Long media_id = mediaResolver.get(ref_code);
                                if (media_id == null) {
                                    LOG.log(Level.INFO, "medium {0} requested, not found", ref_code);
                                    // A missing medium appends a space, leaving sb non-empty but
                                    // blank. If every reference failed, the blank check below
                                    // skips the status.
                                    sb.append(' ');
                                }
                                else {
                                    LOG.log(Level.INFO, "medium {0} requested, found {1}", new Object[]{ref_code,  media_id} );
                                    // The resolved id is appended to sb, so the hash covers media
                                    // ids as well as text; e.g. id 42 before "Hello" hashes
                                    // "42Hello".
                                    sb.append(media_id);
                                    mediaId.add(media_id);
                                }
                            }
                            
                            continue;
                        }
                    }
                    
                    
                    /* all media missing, skip this status */
                    if ( (sb.length() > 0) && sb.toString().trim().isEmpty()) {
                        // Reached only when sb holds nothing but spaces from unresolved media, so
                        // the status text is dropped along with them.
                        LOG.log(Level.WARNING, "all media missing: {0}", status);
                        sb.setLength(0);
                        mediaId.clear();
                        mediaStr.clear();
                        continue;
                    }
                    
                    sb.append(status);
                    // nameUUIDFromBytes gives a name-based MD5 UUID of the media prefix plus text,
                    // encoded with the platform default charset. The same input always gives the
                    // same key.
                    UUID hashMD5 = UUID.nameUUIDFromBytes(sb.toString().getBytes());
                    
                    // A repeated status is skipped, including one repeated within the same input,
                    // because put on its earlier line already recorded it.
                    if ( db.containsKey(hashMD5)) {
                        LOG.log(Level.INFO, "already posted: {0}", status );
                        sb.setLength(0);
                        mediaId.clear();
                        mediaStr.clear();
                        continue;
                    }
                    
                    try {
                        // In no-post mode nothing is sent, yet the hash is still recorded below,
                        // so existing content can be marked as posted.
                        if (nopost) {
                            LOG.log(Level.INFO, "not posting {0}", status );
                        }
                        else {
                            // Remote URLs are uploaded only now, after the duplicate check. Their
                            // returned ids replace mediaId.
                            if (!mediaStr.isEmpty()) {
                                mediaId.clear();
                                
                                mediaId.addAll(addMediaAttachments(client, mediaStr));
                            }
                            if (mediaId.isEmpty()) {
                                // execute sends the request; passing null media ids posts text
                                // only.
                                statuses.postStatus( status, null, null, sensitive, spoiler_text, visibility).execute();
                                LOG.log(Level.INFO, "newly posted: {0}", status );
                            }
                            else {
                                statuses.postStatus( status, null, mediaId, sensitive, spoiler_text, visibility).execute();
                                LOG.log(Level.INFO, "newly posted with media: {0}", status );
                            }
                        }
                        
                        // The hash is recorded only after a successful post or in no-post mode,
                        // with the time in seconds since the epoch.
                        db.put(hashMD5, System.currentTimeMillis() / 1000L);
                        ++toots;
                    } catch(Mastodon4jRequestException e1) {
                        // With -x a failed request is logged and the next line is processed;
                        // without it the exception ends upload. IOException, including one from a
                        // media upload, is not caught here and always ends upload.
                        if (aggressive) {
                            LOG.log(Level.WARNING, "aggressive mode activated, {0} caused {1}, ignoring", new Object[]{status, e1});
                        }
                        else {
                            throw( e1);
                        }
                    }
                    finally {
                        // Runs on success and on failure, so media gathered for this status never
                        // carries over to the next.
                        sb.setLength(0);
                        mediaId.clear();
                        mediaStr.clear();
                    }
                }
            }
        }
        catch(Mastodon4jRequestException e) {
            // Both handlers only log and rethrow; main then decides whether to save partial
            // progress.
            LOG.log(Level.WARNING, "Mastodon", e);
            throw( e );
        }
        catch(IOException e) {
            LOG.log(Level.WARNING, "I/O error", e);
            throw( e );
        }
    }
    
    /**
     * Uploads each URL in order through MediaImporter with the shared http client and returns the
     * ids in the same order. The first failure aborts the rest.
     */
    private static ArrayList<Long> addMediaAttachments(MastodonClient client, ArrayList<String> mediaStr) throws IOException, Mastodon4jRequestException {
        ArrayList<Long> result = new ArrayList<>();
        
        Media media = new Media( client );

        for (String url : mediaStr) {
            LOG.log(Level.INFO, "adding media from {0}", url);
            result.add( MediaImporter.addMediaAttachment( http, media, url));
        }
        
        return( result );
    }
}
