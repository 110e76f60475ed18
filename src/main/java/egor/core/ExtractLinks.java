/*
 * Reads RSS or Atom feeds from local files or http/https URLs and writes one "timestamp link" line
 * per entry link to standard output. main parses the -f option and passes each value in turn to
 * load. load either opens the file or builds a pooled HTTP client, routes the request through the
 * configured proxy if there is one, and hands the body to loadStream. loadStream parses the stream
 * with ROME and prints the feed title to standard error, so standard output holds only link lines.
 * The proxy is the only state shared across loads; each HTTP load creates and closes its own
 * client.
 */
package egor.core;

import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.feed.synd.SyndLink;
import com.rometools.rome.io.FeedException;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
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

public class ExtractLinks implements Closeable {

    private static final Logger LOG = Logger.getLogger(ExtractLinks.class.getName());

    /**
     * Proxy applied to every HTTP request, or null for direct connections; fixed at construction.
     */
    private final HttpHost proxy;

    public static void main(String[] args) throws IOException, FeedException {

        Options options = new Options();
        Option help = new Option("help", "print this message");
        Option rssFile = Option.builder("f")
                .longOpt("rss-file")
                .argName("FILENAME/URL")
                .hasArg()
                .desc("input RSS URL/filename")
                .build();

        options.addOption(help);
        options.addOption(rssFile);

        try {
            CommandLineParser parser = new DefaultParser();
            // An unknown option or -f without a value throws ParseException, which leads to the
            // usage text instead of a stack trace.
            CommandLine cli = parser.parse(options, args);
            if (cli.hasOption(help.getOpt())) {
                help(options);
                return;
            }

            // Holds every value of a repeated -f, e.g. "-f a.xml -f b.xml" gives two entries
            // loaded in that order; null when -f is absent.
            String[] files = cli.getOptionValues(rssFile.getOpt());
            // One extractor serves all inputs and is closed after the last load.
            try (ExtractLinks extractor = new ExtractLinks()) {
                if (files == null) {
                    // test code: nothing defined on command line
                    // download some example
                    extractor.load("http://stackoverflow.com/feeds/tag?tagnames=rome");
                } else {
                    for (String f : files) {
                        extractor.load(f);
                    }
                }
            }

        } catch (ParseException ex) {
            help(options);
        }
    }

    private static void help(Options options) {
        HelpFormatter helpFormatter = new HelpFormatter();
        // The true flag makes the formatter also print a generated usage line listing the options.
        helpFormatter.printHelp(ExtractLinks.class.getName(), options, true);
    }

    /**
     * A null proxy means direct requests; load checks for null before attaching a RequestConfig.
     */
    protected ExtractLinks(HttpHost proxy) {
        this.proxy = proxy;
    }

    public ExtractLinks(String proxySpec) {
        this(HttpHost.create(proxySpec));
    }

    public ExtractLinks() {
        this((HttpHost) null);
    }

    /**
     * Loads a feed from a local file or from an http/https URL (through the proxy, if any) and prints its links.
     */
    public void load(String url) throws IOException, FeedException {
        // The prefix test is case-sensitive, so anything not starting with exactly "http:" or
        // "https:" is opened as a local path.
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            try (InputStream stream = new BufferedInputStream(new FileInputStream(url))) {
                loadStream(stream);
            }
            // Returning here keeps the file branch from also creating an HTTP client.
            return;
        }
        // A new client with its own connection pool is built for each call and closed when the
        // request finishes.
        try (CloseableHttpClient client = open()) {
            HttpGet httpRequest = new HttpGet(url);

            if (proxy != null) {
                // The proxy is set on the request rather than the client, so the client build
                // stays the same with or without a proxy.
                RequestConfig config = RequestConfig.custom()
                                              .setProxy(proxy)
                                              .build();
                httpRequest.setConfig(config);
            }

            try (CloseableHttpResponse httpResponse = client.execute(httpRequest)) {
                int status = httpResponse.getStatusLine().getStatusCode();

                // The status is only logged; the body is passed to the parser whatever the code
                // is.
                LOG.log(Level.INFO, "Status {0} on {1}", new Object[]{status, url});

                // The inner try closes the entity stream before the response itself is closed.
                try (InputStream stream = httpResponse.getEntity().getContent()) {
                    loadStream(stream);
                }
            }
        }
    }

    private void loadStream(InputStream stream) throws IllegalArgumentException, FeedException, IOException {
        SyndFeedInput input = new SyndFeedInput();
        // XmlReader works out the character encoding from the stream's byte order mark and XML
        // prolog before ROME builds the feed.
        SyndFeed feed = input.build(new XmlReader(stream));

        // The title goes to standard error so it does not mix with the link lines on standard
        // output.
        System.err.println(feed.getTitleEx());

        for (SyndEntry entry : feed.getEntries()) {
            // Entries without an updated date get timestamp 0, so they still print as "0 "
            // followed by the link.
            long timestamp = entry.getUpdatedDate() == null ? 0 : entry.getUpdatedDate().getTime();
            String link = entry.getLink();
            if (link != null) {
                System.out.println(timestamp + " " + link);
            }
            // Every href in the links list is printed as well as the primary link, so one URL can
            // appear twice with the same timestamp.
            List<SyndLink> links = entry.getLinks();
            if (links != null) {
                for (SyndLink syndLink : links) {
                    System.out.println(timestamp + " " + syndLink.getHref());
                }
            }
        }
    }

    /**
     * Initialize Apache HttpClient
     */
    private CloseableHttpClient open() {
        LOG.log(Level.INFO, "Discarded initialize()");

        try {
            // Checked security exceptions from client setup are logged and turned into a null
            // return.
            return createHttpClient();
        } catch (KeyStoreException | NoSuchAlgorithmException | KeyManagementException ex) {
            LOG.log(Level.SEVERE, "cannot create HTTP client", ex);
            return null;
        }
    }

    private CloseableHttpClient createHttpClient() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        LOG.log(Level.INFO, "Discarded acceptsUntrustedCertsHttpClient");
        HttpClientBuilder builder = HttpClientBuilder.create();

        // SSL context with the default trust material
        SSLContext sslContext = SSLContexts.createDefault();
        builder.setSSLContext(sslContext);

        // standard host name verification
        HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();

        // The https socket factory pairs the default-trust context with standard hostname
        // verification.
        SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);

        // The registry maps each URL scheme to its socket factory; only http and https are
        // registered.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                                                                          .register("http", PlainConnectionSocketFactory.getSocketFactory())
                                                                          .register("https", sslSocketFactory)
                                                                          .build();
        // The pooling manager creates its connections through the registry, so the scheme of each
        // request URL selects the socket factory.
        PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        builder.setConnectionManager(connMgr);

        return builder.build();
    }

    /**
     * Nothing to release here: clients and streams are opened and closed inside each load call.
     */
    @Override
    public void close() throws IOException {
    }
}
