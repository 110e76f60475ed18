/*
 * Reads RSS and Atom feeds over HTTP, buffers their entries in memory, and writes them to standard
 * output either as formatted text lines or as a merged RSS 2.0 document. main parses the command
 * line and configures one Concentrator. It then calls load for each URL given directly or listed
 * in an index file, and load parses each feed with ROME and appends its entries to the shared
 * items list. flush sorts the buffered entries by link and emits them; it runs when the buffer
 * passes the chunk limit, when the extra tags change between index lines, and on close. Settings
 * must be applied before loading, because flush reads them only at output time.
 */
package egor.core;

import com.rometools.rome.feed.synd.SyndCategory;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.feed.synd.SyndFeedImpl;
import com.rometools.rome.io.FeedException;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.SyndFeedOutput;
import com.rometools.rome.io.XmlReader;

import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Holds the entry buffer and output settings shared by load and flush. close flushes whatever is
 * still buffered, so using an instance in try-with-resources makes the last entries reach the
 * output.
 */
public class Concentrator implements Closeable {

    private static final Logger LOG = Logger.getLogger(Concentrator.class.getName());

    /**
     * load flushes once more than this many entries are buffered, so each chunk holds 10001
     * entries, and sorting by link applies only within a chunk.
     */
    private static final int MAX_CHUNK_SIZE = 10000;

    /**
     * Defaults for the field initializers below, and for main when -fm or -ft is absent.
     */
    private static final int INT_DEFAULT_FORMATTED_LENGTH = 450;
    private static final int INT_DEFAULT_MAX_CATEGORIES = 12;

    /**
     * A null proxy means load connects directly; otherwise the proxy is set on each request's
     * config.
     */
    private final HttpHost proxy;

    /**
     * Entries gathered by load and not yet written; flush empties it after output.
     */
    private final ArrayList<SyndEntry> items = new ArrayList<>();

    /**
     * Limit on a formatted line's length, measured with a 23-character placeholder in place of the
     * real link (see format).
     */
    private int maxFm = INT_DEFAULT_FORMATTED_LENGTH;
    /**
     * One limit shared by user-supplied tags and RSS category tags in each entry's tag list.
     */
    private int catsMax = INT_DEFAULT_MAX_CATEGORIES;
    private boolean extractImgSrc = false;

    /**
     * Stays null unless -r is given; flush saves image references only when it is set.
     */
    private ReferencesDb refsDb = null;

    /**
     * Null selects RSS XML output in flush; otherwise a String.format pattern with positional
     * arguments 1 to 4, built by setOutputFormat.
     */
    private String outputFormat;
    /**
     * Space-separated tags from the current index line, placed before each entry's RSS categories.
     */
    private String extraTags = "";

    /**
     * Receives alias mappings through put and per-entry tags through append; flush calls clear
     * before building each entry's tags.
     */
    private TagsBuilder tagsBuilder = new TagsBuilder();

    /**
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        Options options = new Options();

        Option help    = new Option("help", "print this message");
        
        Option rssUrl = Option.builder("u").longOpt("rss-url")
                .argName("URL").hasArg().desc("input RSS URL").build();
        
        Option rssIndex = Option.builder("i").longOpt("rss-index")
                .argName("FILENAME").hasArg().desc("file with RSS URLs").build();

        Option userAgent = Option.builder("a").longOpt("user-agent")
                .argName("ID").hasArg().desc("user-agent identification").build();

        Option format = Option.builder("f").longOpt("format")
                .argName("FORMAT_STRING").hasArg().desc("TITLE, DESC, LINK, TAGS variables and any text").build();

        // type(Number.class) makes getParsedOptionValue return a Number, which main converts with
        // intValue.
        Option max = Option.builder("fm").longOpt("formatted-max-len")
                .argName("LENGTH").type(Number.class).hasArg().desc("maximum length of one item output after formatting, default: " + INT_DEFAULT_FORMATTED_LENGTH).build();

        Option cats = Option.builder("ft").longOpt("formatted-max-tags")
                .argName("COUNT").type(Number.class).hasArg().desc("maximum number of tags extracted from RSS categories, default: " + INT_DEFAULT_MAX_CATEGORIES).build();

        Option aliases = Option.builder("fc").longOpt("formatted-category-aliases")
                .argName("FILENAME").hasArg().desc("category aliases table").build();

        Option refsDb = Option.builder("r").longOpt("refs-db")
                .argName("FILENAME").hasArg().desc("output file with references to extracted media attachments").build();

        // A flag with no argument; only its presence is checked.
        Option media = Option.builder("ri").longOpt("extract-img-src")
                .desc("extract media attachments from img src of item description").build();

        options.addOption(help);
        options.addOption(rssUrl);
        options.addOption(rssIndex);
        options.addOption(userAgent);
        options.addOption(format);
        options.addOption(max);
        options.addOption(cats);
        options.addOption(aliases);
        options.addOption(refsDb);
        options.addOption(media);
        
        try {
            CommandLineParser parser = new DefaultParser();
            // An unknown option or a non-numeric -fm or -ft value raises ParseException, which
            // prints usage instead of running.
            CommandLine cli = parser.parse(options, args);
            if (cli.hasOption(help.getOpt())) {
                help(options);
                return;
            }
            String[] url = cli.getOptionValues(rssUrl.getOpt());
            String index = cli.getOptionValue(rssIndex.getOpt());
            String user = cli.getOptionValue(userAgent.getOpt());
            int maxFm = cli.hasOption(max.getOpt()) ? ((Number) cli.getParsedOptionValue(max.getOpt())).intValue() : INT_DEFAULT_FORMATTED_LENGTH;
            int catsNum = cli.hasOption(cats.getOpt()) ? ((Number) cli.getParsedOptionValue(cats.getOpt())).intValue() : INT_DEFAULT_MAX_CATEGORIES;
            // close flushes the remaining entries and closes the references database, even when
            // individual loads have failed.
            try (Concentrator fr = new Concentrator()) {
                // Length, tag limit, image extraction, references database and aliases are
                // configured only together with -f; without -f the output is RSS XML and these
                // options are ignored.
                if (cli.hasOption(format.getOpt())) {
                    fr.setOutputFormat(cli.getOptionValue(format.getOpt()));
                    fr.setMaxFormattedLineLength(maxFm);
                    fr.setMaxExtractedCategories(catsNum);
                    fr.setExtractImgSrc(cli.hasOption(media.getOpt()));
                    // If the file cannot be created, the IOException reaches the catch at the end
                    // of this try, which logs an I/O error.
                    if (cli.hasOption(refsDb.getOpt())) {
                        fr.setReferencesDb(cli.getOptionValue(refsDb.getOpt()));
                    }
                    if (cli.hasOption(aliases.getOpt())) {
                        String aliases_file = cli.getOptionValue(aliases.getOpt());
                        // A read failure logs and returns from main; the try-with-resources above
                        // still runs close.
                        try (LineNumberReader lnr = new LineNumberReader(new FileReader(aliases_file))) {
                            String line = lnr.readLine();
                            while (line != null) {
                                fr.addAliasConfigLine(line);
                                line = lnr.readLine();
                            }
                        } catch (IOException ex) {
                            LOG.severe("cannot process file of aliases " + aliases_file);
                            return;
                        }
                    }
                }
                String defaultUrl = "http://feeds.reuters.com/reuters/technologyNews?format=xml";
                // The built-in default feed is loaded only when neither -u nor -i is given.
                if (url == null && index == null) {
                    try {
                        fr.load(defaultUrl, user);
                    } catch (IOException | FeedException x) {
                        LOG.log(Level.WARNING, defaultUrl, x);
                    }
                }

                if (url != null) {
                    // Each URL is loaded on its own, so a failing feed is logged and the rest
                    // still load.
                    for (String u : url) {
                        try {
                            fr.load(u, user);
                        } catch (IOException | FeedException x) {
                            LOG.log(Level.WARNING, u, x);
                        }
                    }
                }
                if (index != null) {
                    try (LineNumberReader lnr = new LineNumberReader(new FileReader(index))) {
                        String line = lnr.readLine();
                        while (line != null) {
                            try {
                                // After trimmize, words are separated by exactly one space and
                                // there is no leading space, so indexOf finds the separator
                                // between URL and tags, and field is never 0.
                                line = trimmize(line);
                                if (!line.isEmpty()) {
                                    int field = line.indexOf(' ');
                                    if (field > 0) {
                                        // setExtraTags may flush the entries buffered under the
                                        // previous tags, which is why its exceptions are caught
                                        // here as well.
                                        fr.setExtraTags(line.substring(field + 1));
                                        line = line.substring(0, field);
                                    } else {
                                        // A line without tags resets the tags to empty, which also
                                        // flushes the buffer if the previous line had tags.
                                        fr.setExtraTags("");
                                    }
                                    LOG.log(Level.INFO, "loading RSS URL: {0}", line);
                                    fr.load(line, user);
                                }
                            } catch (IOException | FeedException x) {
                                LOG.log(Level.WARNING, line, x);
                            }
                            // The next line is read after the catch, so one bad URL does not end
                            // the index.
                            line = lnr.readLine();
                        }
                    }
                }
            } catch (IOException e) {
                LOG.log(Level.SEVERE, "I/O error", e);
            }
        } catch (ParseException ex) {
            help(options);
        }
    }

    /**
     * Logs and rethrows, leaving refsDb null on failure.
     */
    private void setReferencesDb(String filename) throws IOException {
        try {
            this.refsDb = new ReferencesDb(Paths.get(filename));
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "cannot create new file {0} in write-mode", filename);
            throw ex;
        }
    }

    private void setExtractImgSrc(boolean extractImgSrc) {
        this.extractImgSrc = extractImgSrc;
    }

    private void setMaxExtractedCategories(int catsMax) {
        this.catsMax = catsMax;
    }

    /**
     * The first word is the canonical tag and each later word an alias for it. For "Java jdk JVM"
     * this calls put("java","Java"), put("jdk","Java") and put("jvm","Java"). The first word is
     * mapped only when it has upper-case letters, since an all-lower-case word would map to
     * itself.
     */
    private void addAliasConfigLine(String line) {
        line = trimmize(line);
        if (line.isEmpty()) {
            return;
        }
        String base = null;
        for (int first = 0, next; first < line.length(); first = next + 1) {
            if (first < 0) {
                break;
            }
            // trimmize leaves single spaces between words, so next + 1 starts the following word,
            // and the loop ends once next reaches the line's length.
            next = line.indexOf(' ', first);
            if (next == -1) {
                next = line.length();
            }
            String word = line.substring(first, next);
            if (first == 0) {
                base = word;
                if (!word.equals(word.toLowerCase())) {
                    tagsBuilder.put(word.toLowerCase(), base);
                }
            } else {
                LOG.log(Level.FINE, "mapping {0} to {1}", new Object[]{word.toLowerCase(), base});
                tagsBuilder.put(word.toLowerCase(), base);
            }
        }
    }

    private void setMaxFormattedLineLength(int maxFm) {
        this.maxFm = maxFm;
    }

    private void setOutputFormat(String format) {
        // Turns placeholder names into positional specifiers, e.g. "TITLE - LINK" becomes "%1$s -
        // %3$s". The replacement needs "\\$" because replaceAll treats a bare $ as a group
        // reference. Any other % in the text is still interpreted by String.format.
        this.outputFormat = format
                .replaceAll("TITLE", "%1\\$s")
                .replaceAll("DESC", "%2\\$s")
                .replaceAll("LINK", "%3\\$s")
                .replaceAll("TAGS", "%4\\$s");
        LOG.info("format set to: " + this.outputFormat);
    }

    private static void help(Options options) {
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(Concentrator.class.getName(), options, true);
    }

    /**
     * A null proxy is accepted and means direct connections.
     */
    protected Concentrator(HttpHost proxy) {
        this.proxy = proxy;
    }

    /**
     *
     * @param proxySpec like <code>https://user@password:203.0.113.10:2828</code>
     */
    public Concentrator(String proxySpec) {
        // HttpHost.create parses the scheme, host and port from the given string.
        this(HttpHost.create(proxySpec));
    }

    public Concentrator() {
        this((HttpHost) null);
    }

    // trim-mize
    //
    // replace all consequent spaces with a single SP,
    // remove any leading and trailing whitespaces,
    // keep output single-line even if CR/LF/TAB used
    //
    private static String trimmize(String s) {

        // Characters below space, such as TAB, CR and LF, become spaces, and each run of spaces
        // collapses to one. For example "\t a  b \n" yields "a b".
        StringBuilder sb = new StringBuilder();

        boolean consume_ws = true; // ensure to cut leading spaces

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch < ' ') {
                ch = ' ';
            }
            if (Character.isSpaceChar(ch)) {
                if (!consume_ws) {
                    sb.append(' ');
                    consume_ws = true;
                }
            } else {
                sb.append(ch);
                consume_ws = false;
            }
        }
        // A single trailing space can remain, because a space is appended before it is known
        // whether more text follows; this loop trims it.
        int i = sb.length();
        while (i > 0 && sb.charAt(i - 1) == ' ') {
            i--;
        }

        return sb.substring(0, i);
    }

    private String removeLastWord(String s) {
        // Cuts off the text after the last space and appends "...", e.g. "one two three" becomes
        // "one two...". On the next call "one two..." becomes "one...". A string with no space,
        // including an empty one, becomes "" without an ellipsis.
        int lastSP = s.lastIndexOf(' ');
        return lastSP < 0 ? "" : s.substring(0, lastSP) + "...";
    }

    private void setExtraTags(String extraTags) throws IOException, FeedException {

        // A null value counts as empty, and normalizing it makes "a  b" equal to "a b" for the
        // comparison below.
        extraTags = extraTags == null ? "" : trimmize(extraTags);

        if (this.extraTags.equals(extraTags)) {
            return;
        }

        // flush reads extraTags when it writes, so entries loaded under the old tags must be
        // written before the field changes.
        if (!items.isEmpty()) {
            flush();
        }

        LOG.log(Level.INFO, "extra tags redefined; {0}", extraTags);

        this.extraTags = extraTags;
    }

    private void flush() throws IOException, FeedException {

        LOG.log(Level.INFO, "flushing");

        // Entries are ordered by link, and a missing link sorts as an empty string, so ahead of
        // all others.
        items.sort(new Comparator<SyndEntry>() {
            @Override
            public int compare(SyndEntry o1, SyndEntry o2) {
                String link1 = o1.getLink() == null ? "" : o1.getLink();
                String link2 = o2.getLink() == null ? "" : o2.getLink();
                return link1.compareTo(link2);
            }
        });

        if (outputFormat != null) {

            for (SyndEntry entry : items) {

                // Clearing per entry keeps one entry's tags out of the next one's.
                tagsBuilder.clear();

                // user supplied tags first

                StringTokenizer st = new StringTokenizer(extraTags);

                while (st.hasMoreTokens()) {
                    tagsBuilder.append(st.nextToken());
                    // User tags and RSS categories share the catsMax limit, and user tags fill it
                    // first. The check uses ==, so a catsMax of 0 or less never stops the loop.
                    if (tagsBuilder.size() == catsMax) {
                        break;
                    }
                }

                // followed by tags from RSS
                
                for (SyndCategory cat : entry.getCategories()) {
                    // Checked before appending, so no RSS category is added once user tags have
                    // already reached the limit.
                    if (tagsBuilder.size() == catsMax) {
                        break;
                    }
                    tagsBuilder.append(cat.getName());
                }

                String title;

                try {
                     // Jsoup's text() strips markup and decodes entities into plain text. A
                     // NullPointerException here gives an empty title.
                     title = Jsoup.parseBodyFragment(entry.getTitle()).text();
                } catch (NullPointerException ex) {
                     title = "";
                }

                String desc;

                try {
                     // An entry without a description makes getValue throw NullPointerException,
                     // which yields an empty description.
                     desc = Jsoup.parseBodyFragment(entry.getDescription().getValue()).text();
                } catch (NullPointerException ex) {
                     desc = "";
                }

                if (extractImgSrc) {
                    try {
                        for (Element e : Jsoup.parseBodyFragment(entry.getDescription().getValue()).select("img")) {
                            // The fragment is parsed without a base URI, so relative src values
                            // resolve to an empty string and are skipped.
                            String url = e.absUrl("src");
                            if (url.isEmpty()) {
                                continue;
                            }
                            String alt = e.attr("alt");                            
                            // A name-based UUID of alt, "$" and url, so the same image with the
                            // same alt text always gets the same code; getBytes uses the platform
                            // default charset.
                            String ref_code = UUID.nameUUIDFromBytes((alt + "$" + url).getBytes()).toString();
                            if (refsDb != null) {
                                refsDb.save(ref_code, url, alt);
                            }
                            // Reference lines start with "+" followed directly by the code.
                            System.out.printf("+%s %s %s%n", ref_code, url, alt);
                        }
                    } catch (NullPointerException ex) {
                        // NOP
                    }
                }

                String link = entry.getLink() == null ? "" : entry.getLink();

                String item = format(title, desc, link);

                // A formatted item that itself starts with "+" gets a second "+", e.g. "+news"
                // prints as "++news". This keeps it apart from the reference lines above.
                if (item.startsWith("+")) {
                    System.out.printf("+%s%n", item);
                } else {
                    System.out.println(item);
                }

            }
        } else {
            // Each flush in XML mode writes a separate RSS document, so a run that flushes several
            // times prints several documents one after another.
            SyndFeed feed = new SyndFeedImpl();

            feed.setFeedType("rss_2.0");
            feed.setTitle("Import feed");
            feed.setLink("https://concentrator.example/concentrator.xml");
            feed.setDescription("Concentrated sorted import");
            feed.setEntries(items);

            SyndFeedOutput output = new SyndFeedOutput();
            // The final true argument asks ROME for pretty-printed XML.
            output.output(feed, new OutputStreamWriter(System.out, StandardCharsets.UTF_8), true);
        }

        // Clearing prevents entries from being written twice; the chunk limit in load and the tag
        // change in setExtraTags rely on this.
        items.clear();
    }

    private String format(String title, String desc, String link) {

        // Lengths are measured with this placeholder instead of the link, so the real link's
        // length never counts toward maxFm.
        final String FAKE_LINK = "12345678901234567890123"; // 23 characters

        String TAGS = tagsBuilder.toString();

        String item = trimmize(String.format(this.outputFormat, title, desc, FAKE_LINK, TAGS));

        if (item.length() > maxFm) {

            // The fixed part of a line: the format text, tags and placeholder with an empty title
            // and description.
            String min_item = trimmize(String.format(this.outputFormat, "", "", FAKE_LINK, TAGS));

            int min_len = min_item.length();

            // Shortening is tried only when at least 60 characters (23 + 20 + 17) remain for title
            // and description. For example, maxFm 450 and min_len 100 leave 350, so reduction
            // proceeds; otherwise the full item is kept and a warning is logged.
            if (maxFm - min_len >= (23 + 20 + 17)) {

                boolean modified = false;

                // If the description repeats the title for more than 30 leading characters, the
                // shared prefix is replaced by "...". For example, a first difference at index 40
                // gives "..." plus the description from index 40. A description that matches the
                // title to the shorter one's end is left unchanged.
                for (int i = 0; i < Math.min(title.length(), desc.length()); i++) {
                    if (title.charAt(i) != desc.charAt(i)) {
                        if (i > 30) {
                            desc = "..." + desc.substring(i).trim();
                            modified = true;
                        }
                        break;
                    }
                }
                if (modified) {
                    item = trimmize(String.format(this.outputFormat, title, desc, FAKE_LINK, TAGS));
                }

                // Each round, the longer of title and description loses its last word, with ties
                // going to the description, until the placeholder-based line fits.
                while (item.length() > maxFm) {

                    if (title.length() > desc.length()) {
                        title = removeLastWord(title);
                    } else {
                        desc = removeLastWord(desc);
                    }

                    item = trimmize(String.format(this.outputFormat, title, desc, FAKE_LINK, TAGS));

                }

            } else {
                LOG.warning("cannot effectively reduce: " + item);
            }
        }

        // The real link replaces the placeholder only here, so the returned line can exceed maxFm
        // by the link's length minus 23.
        return trimmize(String.format(this.outputFormat, title, desc, link, TAGS));

    }

    private void load(String url, String userAgent) throws IOException, FeedException {
        // A new client is built for every feed and closed when the feed has been read.
        try (CloseableHttpClient client = open()) {
            HttpGet httpRequest = new HttpGet(url);

            // Five seconds each for connecting, leasing a pooled connection and waiting between
            // data packets.
            final int TIMEOUT = 5_000;

            RequestConfig.Builder builder = RequestConfig.custom()
                    .setConnectTimeout(TIMEOUT)
                    .setConnectionRequestTimeout(TIMEOUT)
                    .setSocketTimeout(TIMEOUT);

            if (proxy != null) {
                builder.setProxy(proxy);
            }

            httpRequest.setConfig(builder.build());

            if (userAgent == null) {
                // Used when no -a value is given.
                httpRequest.setHeader("User-Agent", "egothor-cyclone/0.0.3");
            } else {
                httpRequest.setHeader("User-Agent", userAgent);
            }

            try (CloseableHttpResponse httpResponse = client.execute(httpRequest)) {
                int status = httpResponse.getStatusLine().getStatusCode();
                // The status is only logged; the body is parsed whatever the status code.
                LOG.log(Level.INFO, "Status {0} on {1}", new Object[]{status, url});
                try (InputStream stream = httpResponse.getEntity().getContent()) {
                    SyndFeedInput input = new SyndFeedInput();
                    SyndFeed feed = input.build(new XmlReader(stream));
                    // The feed title goes to standard error, so standard output carries only
                    // entries and reference lines.
                    System.err.println(feed.getTitleEx());
                    for (Iterator<SyndEntry> it = feed.getEntries().iterator(); it.hasNext();) {
                        SyndEntry sn = it.next();
                        items.add(sn);
                        // Flushing inside the loop can split one feed's entries across two sorted
                        // chunks.
                        if (items.size() > MAX_CHUNK_SIZE) {
                            flush();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null after logging when SSL setup throws.
     */
    private CloseableHttpClient open() {

        LOG.log(Level.INFO, "Discarded initialize()");

        try {
            return createHttpClient();
        } catch (KeyStoreException | NoSuchAlgorithmException | KeyManagementException ex) {
            LOG.log(Level.SEVERE, "cannot create HTTP client", ex);
        }

        return null;
    }

    private CloseableHttpClient createHttpClient() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {

        // Builds a client whose https connections use the platform's default trust material and
        // hostname checking, while plain http uses an unencrypted socket factory.
        LOG.log(Level.INFO, "Discarded acceptsUntrustedCertsHttpClient");

        HttpClientBuilder b = HttpClientBuilder.create();

        // use the default SSL context backed by the platform trust store.
        //
        SSLContext sslContext = SSLContexts.createDefault();
        b.setSSLContext(sslContext);

        // check Hostnames against the server certificates.
        HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();

        // here's the special part:
        // -- need to create an SSL Socket Factory, to use this SSL context and verifier;
        // -- and create a Registry, to register it.
        //
        SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sslSocketFactory)
                .build();

        // now, we create connection-manager using our Registry.
        //      -- allows multi-threaded use
        PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        b.setConnectionManager(connMgr);

        // finally, build the HttpClient;
        //      -- done!
        return b.build();

    }

    /**
     * FeedException is wrapped because Closeable.close may throw only IOException. The references
     * database is closed after the final flush, so references saved during that flush are still
     * written.
     */
    @Override
    public void close() throws IOException {
        try {
            flush();
        } catch (FeedException ex) {
            throw new IOException(ex);
        }
        if (refsDb != null) {
            refsDb.close();
        }
    }

}
