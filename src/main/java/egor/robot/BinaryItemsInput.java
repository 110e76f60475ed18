/*
 * Reads timestamped URL records back from a binary file and, when run as a program, prints each
 * record as a timestamp and a URL on one line. Each record holds a packed timestamp, a packed
 * count of leading characters shared with the previous URL, and the remaining characters as a
 * length-prefixed UTF-8 string. next() rebuilds the full URL in a buffer kept across calls, so
 * records must be read in order from the start of the file.
 */
package egor.robot;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class BinaryItemsInput implements ItemsInputStream {

  private static final Logger LOG= Logger.getLogger(BinaryItemsInput.class.getName());

  long timestamp;
  /**
   * Holds the previous URL between calls to next(), since each record stores only the part that
   * differs from it.
   */
  StringBuffer url= new StringBuffer();

  DataInputStream dis;

  public static void main(String[] args) throws FileNotFoundException, IOException {
    Options options= new Options();
    Option help= new Option("help", "print this message");
    OptionBuilder.isRequired();
    OptionBuilder.withLongOpt("file");
    OptionBuilder.withArgName("FILENAME");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("input file in binary format");
    Option dataFile= OptionBuilder.create("i");
    options.addOption(help);
    options.addOption(dataFile);
    try {
      CommandLineParser parser= new PosixParser();
      CommandLine cli= parser.parse(options, args);
      if (cli.hasOption(help.getOpt())) {
        help(options);
        return;
      }
      String filename= cli.getOptionValue(dataFile.getOpt());
      try (BinaryItemsInput input= new BinaryItemsInput(filename)) {
        // Stops at the first record that cannot be fully read, which includes the normal end of
        // the file.
        while (input.next()) {
          System.out.printf("%d %s%n", input.getTimestamp(), input.getUrl());
        }
      }
    } catch (ParseException ex) {
      help(options);
    }
  }

  private static void help(Options options) {
    HelpFormatter helpFormatter= new HelpFormatter();
    helpFormatter.printHelp(BinaryItemsInput.class.getName(), options, true);
  }

  public BinaryItemsInput(String filename) throws FileNotFoundException {
    dis= new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
  }

  @Override public boolean next() {
    try {
      timestamp= readPack7();
      int commonlen= (int) readPack7();
      url.setLength(commonlen);
      url.append(readString());
      return true;
    } catch (IOException ex) {
      return false;
    }
  }

  @Override public long getTimestamp() {
    return timestamp;
  }

  @Override public String getUrl() {
    return url.toString();
  }

  @Override public void close() throws IOException {
    dis.close();
  }

  /**
   * Decodes big-endian 7-bit groups: a first byte below 128 is the value itself, otherwise each
   * byte with its high bit set adds 7 bits and the first byte with that bit clear ends the value;
   * for example 0x82 0x2C gives (2 << 7) | 44 = 300.
   */
  public final long readPack7() throws IOException {
    long i= (dis.readByte() & 0xFF);
    if (i < 128) {
      return i;
    }
    byte b;
    i&= 0x7f;
    for (b= dis.readByte(); b < 0; b= dis.readByte()) {
      i= (i << 7) | (b & 0x7f);
    }
    i= (i << 7) | (b & 0x7f);
    return i;
  }

  public static final long readPack7(DataInputStream dis) throws IOException {
    long i= (dis.readByte() & 0xFF);
    if (i < 128) {
      return i;
    }
    byte b;
    i&= 0x7f;
    for (b= dis.readByte(); b < 0; b= dis.readByte()) {
      i= (i << 7) | (b & 0x7f);
    }
    i= (i << 7) | (b & 0x7f);
    return i;
  }

  public final String readString() throws IOException {
    int i= (int) readPack7();
    byte[] utf8= new byte[i];
    dis.readFully(utf8);
    return new String(utf8, "UTF-8");
  }

}
