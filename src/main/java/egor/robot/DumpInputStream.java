/*
 * Reads back the per-page records appended by DumpOutputStream: the URL, the packed status, the
 * headers, and the body as length-prefixed chunks. For each record the four read methods must be
 * called in that order, since nothing marks where a field begins.
 */
package egor.robot;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class DumpInputStream implements Closeable {

  private final DataInputStream dis;

  public DumpInputStream(String filename) throws FileNotFoundException {
    dis= new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
  }

  @Override public void close() throws IOException {
    dis.close();
  }

  public String readUrl() throws IOException {
    return dis.readUTF();
  }

  public int readStatus() throws IOException {
    return (int) BinaryItemsInput.readPack7(dis);
  }

  public Header[] readHeaders() throws IOException {
    Header[] result= new Header[(int) BinaryItemsInput.readPack7(dis)];
    for (int i= 0; i < result.length; i++ ) {
      String key= dis.readUTF();
      String value= dis.readUTF();
      result[ i ]= new BasicHeader(key, value);
    }
    return result;
  }

  /**
   * Joins chunks until a zero length, then returns null when the trailing flag says the body was
   * not loaded completely.
   */
  public byte[] readData() throws IOException {
    ByteArrayOutputStream bos= new ByteArrayOutputStream();
    for (int i= (int) BinaryItemsInput.readPack7(dis) ; i > 0; i= (int) BinaryItemsInput.readPack7(dis)) {
      byte[] b= new byte[ i ];
      dis.readFully(b);
      bos.write(b);
    }
    if (dis.readBoolean()) return bos.toByteArray();
    else return null;
  }

}
