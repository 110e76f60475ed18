/*
 * Crawls a batch of URLs. main reads three required file names (data, incoming, existing) and an
 * optional user agent from the command line. A Process then writes fetched pages to a dump file.
 * It also merges the incoming text items with the existing binary list into a file named after the
 * existing one plus -new. Each URL is fetched with a pooled HTTP client, optionally through a
 * proxy, and the merge stores the timestamp that process returns. initialize must run before
 * download and close, because both rely on the dump stream it creates.
 */
package egor.robot;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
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

public class Process implements Closeable {

    private static final Logger LOG = Logger.getLogger(Process.class.getName());

    /**
     * Proxy applied to every request; null when built with the no-argument constructor, in which
     * case requests go direct.
     */
    private final HttpHost proxy;
    /**
     * Created by initialize, written for each 2xx response and closed by close.
     */
    private DumpOutputStream dos;
    /**
     * Limit handed to the dump writer with each successful response; 524288 bytes is 512 KiB.
     */
    private static final int MAX_DOCUMENT_LEN = 524288;

    public static void main(String[] args) throws FileNotFoundException, IOException {
        Options options = new Options();
        Option help = new Option("help", "print this message");
        OptionBuilder.isRequired();
        OptionBuilder.withLongOpt("data-file");
        OptionBuilder.withArgName("FILENAME");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("crawler output");
        Option dataFile = OptionBuilder.create("o");
        OptionBuilder.isRequired();
        OptionBuilder.withLongOpt("incoming-urls");
        OptionBuilder.withArgName("FILENAME");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("list of incoming URLs");
        Option incomingFile = OptionBuilder.create("i");
        OptionBuilder.isRequired();
        OptionBuilder.withLongOpt("existing-urls");
        OptionBuilder.withArgName("FILENAME");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("list of crawled URLs");
        Option existingFile = OptionBuilder.create("e");
        OptionBuilder.withLongOpt("user-agent");
        OptionBuilder.withArgName("ID");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("user-agent identification");
        Option userAgent = OptionBuilder.create("u");
        options.addOption(help);
        options.addOption(dataFile);
        options.addOption(incomingFile);
        options.addOption(existingFile);
        options.addOption(userAgent);
        // PosixParser checks required options after parsing, so -help given alone raises a
        // ParseException and still reaches the usage text through the catch below.
        try {
            CommandLineParser parser = new PosixParser();
            CommandLine cli = parser.parse(options, args);
            if (cli.hasOption(help.getOpt())) {
                help(options);
            } else {
                String data = cli.getOptionValue(dataFile.getOpt());
                String incoming = cli.getOptionValue(incomingFile.getOpt());
                String existing = cli.getOptionValue(existingFile.getOpt());
                String user = cli.getOptionValue(userAgent.getOpt());
                // try-with-resources closes the dump stream even when download throws.
                try (var process = new Process()) {
                    process.initialize(data);
                    process.download(incoming, existing, user);
                }
            }
        } catch (ParseException ex) {
            help(options);
        }
    }

    private static void help(Options options) {
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(Process.class.getName(), options, true);
    }

    protected Process(HttpHost proxy) {
        this.proxy = proxy;
    }

    public Process(String proxySpec) {
        this(HttpHost.create(proxySpec));
    }

    public Process() {
        this((HttpHost) null);
    }

    public void initialize(String dataFilename) throws FileNotFoundException {
        dos = new DumpOutputStream(dataFilename);
    }

    public void download(String candidates, String mature, String userAgent) throws IOException {
        final File matureFile = new File(mature);
        // Creates an empty existing-items file when none exists, so the first run can open it for
        // reading; an existing file is left as it is.
        matureFile.createNewFile();
        try (CloseableHttpClient client = open();) {
            try (TextItemsInput incoming = new TextItemsInput(candidates);
                    BinaryItemsInput existing = new BinaryItemsInput(mature);
                    BinaryItemsOutput processed = new BinaryItemsOutput(mature + "-new");) {
                // Merge's process callback is routed to the private process method together with
                // the shared client and the user agent.
                Merge m = new Merge(incoming, existing) {
                    @Override
                    public long process(long timestamp, String url) {
                        return Process.this.process(client, timestamp, url, userAgent);
                    }
                };
                m.merge(processed);
            }
        }
    }

    /**
     * Fetches url and returns the timestamp to store: the current time in milliseconds on a 2xx
     * response, otherwise a negative failure count. A non-negative input becomes -1 and a negative
     * one drops by one, so a URL stamped 5000 that fails becomes -1, then -2 on its next failure.
     */
    private long process(CloseableHttpClient client, final long timestamp, String url, String userAgent) {
        LOG.log(Level.INFO, "process {0} {1}", new Object[]{timestamp, url});
        HttpGet httpRequest;
        try {
            // HttpGet rejects a malformed URL with IllegalArgumentException, which is handled as a
            // failed fetch.
            httpRequest = new HttpGet(url);
        } catch (IllegalArgumentException ex) {
            LOG.log(Level.INFO, "process failed stamp={0} reason={1}", new Object[]{timestamp, ex});
            return timestamp < 0 ? timestamp - 1 : -1;
        }
        if (proxy != null) {
            RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
            httpRequest.setConfig(config);
        }
        // Without -u the built-in agent string is sent.
        if (userAgent == null) {
            httpRequest.setHeader("User-Agent", "egothor-cyclone/0.0.3");
        } else {
            httpRequest.setHeader("User-Agent", userAgent);
        }
        try (CloseableHttpResponse httpResponse = client.execute(httpRequest)) {
            int status = httpResponse.getStatusLine().getStatusCode();
            LOG.log(Level.INFO, "Status {0} on {1}", new Object[]{status, url});
            // Integer division accepts 200 through 299; every other code returns the failure value
            // without writing anything.
            if (status / 100 == 2) {
                dos.write(url, status, httpResponse, MAX_DOCUMENT_LEN);
            } else {
                LOG.log(Level.INFO, "retry next time");
                return timestamp < 0 ? timestamp - 1 : -1;
            }
        } catch (IOException ex) {
            // Network errors from execute end here as a failed fetch; the response is closed by
            // the try either way.
            LOG.log(Level.INFO, "process failed stamp={0} reason={1}", new Object[]{timestamp, ex});
            return timestamp < 0 ? timestamp - 1 : -1;
        }
        // The success stamp is the wall-clock time taken after the page was written.
        return new Date().getTime();
    }

    /**
     * Logs and returns null when the SSL setup fails.
     */
    private CloseableHttpClient open() {
        LOG.log(Level.INFO, "Discarded initialize()");
        try {
            return createHttpClient();
        } catch (KeyStoreException | NoSuchAlgorithmException | KeyManagementException ex) {
            LOG.log(Level.SEVERE, "cannot create HTTP client", ex);
            return null;
        }
    }

    /**
     * Serves both the http and https schemes through one pooling connection manager, so
     * connections are reused across all requests of a single merge.
     */
    private CloseableHttpClient createHttpClient() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        LOG.log(Level.INFO, "Discarded acceptsUntrustedCertsHttpClient");
        HttpClientBuilder b = HttpClientBuilder.create();

        // setup an SSL context that uses the platform's default trust material.
        SSLContext sslContext = SSLContexts.custom().build();
        b.setSSLContext(sslContext);

        // check Hostnames with the default verifier.
        HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();

        // here's the special part:
        //      -- need to create an SSL Socket Factory, to use our SSL context;
        //      -- and create a Registry, to register it.
        SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);
        Registry<ConnectionSocketFactory> socketFactoryRegistry
                = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sslSocketFactory)
                .build();

        // now, we create connection-manager using our Registry.
        //      -- allows multi-threaded use
        PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        b.setConnectionManager(connMgr);

        // finally, build the HttpClient
        return b.build();
    }

    /**
     * Closes only the dump stream; the HTTP client is closed when download returns.
     */
    @Override
    public void close() throws IOException {
        dos.close();
    }
}
