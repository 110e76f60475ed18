/*
 * Writes timestamped URL records in the packed, prefix-compressed form that BinaryItemsInput
 * reads. write() remembers the previous URL and stores only how many leading characters the new
 * URL shares with it, followed by the rest. Numbers are encoded by writePack7 in 7-bit groups.
 */
package egor.robot;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BinaryItemsOutput implements ItemsOutputStream {

  private final byte[] wr_buff= {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  private final DataOutputStream dos;
  
  private String lastUrl= "";
  
  public BinaryItemsOutput(String filename) throws FileNotFoundException {
    dos= new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));
  }

  @Override public void write(long timestamp, String url) throws IOException {
    writePack7(timestamp);
    // Counts the leading UTF-16 chars that match the previous URL; the first record compares
    // against the empty string and so stores the whole URL.
    int common = Math.min(lastUrl.length(), url.length());
    for (int x = 0;x<common;x++)
      if (lastUrl.charAt(x)!=url.charAt(x)) {
        common = x;
        break;
      }
    writePack7(common);
    writeString(url.substring(common));
    lastUrl = url;
  }

  @Override public void close () throws IOException {
    dos.close();
  }
  
  /**
   * Fills the buffer from its end: the last byte holds the low 7 bits with the high bit clear, and
   * earlier bytes set that bit to mark continuation, so 300 is written as 0x82 0x2C; negative
   * values shift unsigned and take all ten bytes.
   */
  public final void writePack7(long val) throws IOException {
    if (val >= 128 || val < 0) {
      int len= 9;
      int mask= 0;
      do {
        wr_buff[len--]= (byte) (val & 0x7F | mask);
        val>>>= 7;
        mask= 0x80;
      } while (val > 127);
      wr_buff[len]= (byte) (val | mask);
      dos.write(wr_buff, len, 10 - len);
    } else {
      dos.writeByte((byte) val);
    }
  }

  public final void writeString(String str) throws IOException {
    byte[] utf8= str.getBytes("UTF-8");
    writePack7(dos, utf8.length);
    dos.write(utf8);
  }
  
  public static final void writePack7(OutputStream dos, long val) throws IOException {
    byte[] wr_buff= {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    if (val >= 128 || val < 0) {
      int len= 9;
      int mask= 0;
      do {
        wr_buff[len--]= (byte) (val & 0x7F | mask);
        val>>>= 7;
        mask= 0x80;
      } while (val > 127);
      wr_buff[len]= (byte) (val | mask);
      dos.write(wr_buff, len, 10 - len);
    } else {
      dos.write((byte) val);
    }
  }

  public static final void writeString(OutputStream dos, String str) throws IOException {
    byte[] utf8= str.getBytes("UTF-8");
    writePack7(dos, utf8.length);
    dos.write(utf8);
  }

}
