/*
 * Extracts links from HTML pages stored in a crawler dump and prints each one as a line holding
 * zero and the URL on standard output, while logging each page's status and URL to standard error.
 * main() walks the dump records in order and takes the charset and the HTML type from the
 * Content-Type header. It hands the decoded body of complete HTML records to extract(), which runs
 * the NekoHTML parser with a LinkExtractor filter and resolves the collected links against the
 * page or its base element.
 */
package egor.robot;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.http.Header;
import org.apache.xerces.xni.parser.XMLDocumentFilter;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParserConfiguration;
import org.cyberneko.html.HTMLConfiguration;

public class HtmlParser {

  private static final Logger LOG= Logger.getLogger(HtmlParser.class.getName());

  /**
   * Parses the whole document first, then resolves the base href against baseURL and each
   * collected link against the result; links that fail to resolve are logged and left out, and the
   * set drops duplicates.
   */
  public static HashSet<String> extract(String baseURL, Reader in, boolean ahref, boolean imgsrc) throws IOException,
      URISyntaxException {
    XMLParserConfiguration parser= new HTMLConfiguration();
    LinkExtractor extr= new LinkExtractor(ahref, imgsrc);
    parser.setProperty("http://cyberneko.org/html/properties/filters", new XMLDocumentFilter[] { new Simplifier(), extr });
    // The reader already decodes the bytes, so a charset declared inside the page is ignored.
    parser.setFeature("http://cyberneko.org/html/features/scanner/ignore-specified-charset", true);
    XMLInputSource source= new XMLInputSource(null, baseURL, null, in, null);
    parser.parse(source);
    URI uri= new URI(baseURL);
    if (extr.getBaseUri() != null) {
      try {
        uri= uri.resolve(extr.getBaseUri());
      } catch (Exception e) {
        LOG.log(Level.INFO, "cannot resolve {0} with base {1}", new Object[] { baseURL, extr.getBaseUri() });
      }
    }
    HashSet<String> result= new HashSet<>();
    for (String s : extr.items()) {
      try {
        result.add(uri.resolve(s).toString());
      } catch (Exception e) {
        LOG.log(Level.INFO, "cannot resolve {0} with href {1}", new Object[] { baseURL, s });
      }
    }
    return result;
  }

  public static void main(String[] args) throws IOException, URISyntaxException {
    Options options= new Options();
    Option help= new Option("help", "print this message");
    OptionBuilder.isRequired();
    OptionBuilder.withLongOpt("data-file");
    OptionBuilder.withArgName("FILENAME");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("input from the crawler");
    Option dataFile= OptionBuilder.create("i");
    OptionBuilder.withLongOpt("extract-ahrefs");
    OptionBuilder.withDescription("extract A-HREFs");
    Option aHrefs= OptionBuilder.create("a");
    OptionBuilder.withLongOpt("extract-imgsrc");
    OptionBuilder.withDescription("extract IMG-SRCs");
    Option imgSrc= OptionBuilder.create("m");
    options.addOption(help);
    options.addOption(dataFile);
    options.addOption(aHrefs);
    options.addOption(imgSrc);
    try {
      CommandLineParser parser= new PosixParser();
      CommandLine cli= parser.parse(options, args);
      if (cli.hasOption(help.getOpt())) {
        help(options);
        return;
      }
      String dataF= cli.getOptionValue(dataFile.getOpt());
      boolean extractAhrefs= cli.hasOption(aHrefs.getOpt());
      boolean extractImgSrc= cli.hasOption(imgSrc.getOpt());
      try (DumpInputStream dis= new DumpInputStream(dataF)) {
        while (true) {
          String url= dis.readUrl();
          // Arguments are evaluated left to right, so the URL is read before the status as the
          // record order requires, while the format prints the status first.
          System.err.printf("%2$d %1$s%n", url, dis.readStatus());
          boolean html= false;
          // UTF-8 is assumed unless the Content-Type header names a supported charset.
          String charset= "UTF-8";
          // Headers and body are read for every record, HTML or not, to move the stream on to the
          // next record.
          for (Header h : dis.readHeaders()) {
            if ("Content-Type".equalsIgnoreCase(h.getName())) {
              // For example, "text/html; charset=ISO-8859-1" sets html and gives the charset
              // "iso-8859-1".
              for (String part : h.getValue().split(";")) {
                part= part.trim();
                if ("text/html".equalsIgnoreCase(part)) {
                  html= true;
                } else {
                  part= part.toLowerCase();
                  if (part.startsWith("charset=")) charset= part.substring(8);
                }
              }
            }
          }
          byte[] data= dis.readData();
          // Incomplete and non-HTML bodies are skipped entirely.
          if (data != null && html) {
            Reader in;
            try {
              in= new InputStreamReader(new ByteArrayInputStream(data), charset);
            } catch (UnsupportedEncodingException e) {
              LOG.log(Level.INFO, "unsupported charset {0} on {1}", new Object[] { charset, url });
              in= new InputStreamReader(new ByteArrayInputStream(data), "UTF-8");
            }
            Set<String> links= extract(url, in, extractAhrefs,
                extractImgSrc);
            for (String link : links) {
              // The leading 0 fills the timestamp field of the same "timestamp URL" line format
              // that BinaryItemsInput prints.
              System.out.printf("0 %s%n", link);
            }
          }
        }
      } catch (EOFException e) {
        // end of the dump file
      }
    } catch (ParseException ex) {
      help(options);
    }
  }

  private static void help(Options options) {
    HelpFormatter helpFormatter= new HelpFormatter();
    helpFormatter.printHelp(HtmlParser.class.getName(), options, true);
  }

}
