/*
 * Appends one record per fetched page to a dump file: the URL, the status, the headers, and the
 * body copied as length-prefixed chunks. The body is closed by a zero length and a flag telling
 * whether the whole body was read.
 */
package egor.robot;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class DumpOutputStream implements Closeable {

  private static final Logger LOG= Logger.getLogger(DumpOutputStream.class.getName());

  private final DataOutputStream dos;

  public DumpOutputStream(String filename) throws FileNotFoundException {
    dos= new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename, true)));
  }

  @Override public void close() throws IOException {
    dos.close();
  }

  public void write(String url, int status, HttpResponse httpResponse, int max_document_len) throws IOException {
    dos.writeUTF(url);
    BinaryItemsOutput.writePack7(dos, status);
    Header[] headers= httpResponse.getAllHeaders();
    if (headers == null) {
      BinaryItemsOutput.writePack7(dos, 0);
    } else {
      BinaryItemsOutput.writePack7(dos, headers.length);
      for (Header header : headers) {
        dos.writeUTF(header.getName());
        dos.writeUTF(header.getValue());
      }
    }
    boolean complete= false;
    try (InputStream stream= httpResponse.getEntity().getContent()) {
      byte[] buff= new byte[16000];
      long totalLen= 0;
      for (int r= stream.read(buff); r >= 0; r= stream.read(buff)) {
        // Zero-length reads are skipped because a zero length would end the body for the reader.
        if (r > 0) {
          BinaryItemsOutput.writePack7(dos, r);
          dos.write(buff, 0, r);
          totalLen+= r;
          // Chunks already written stay in the file; with 16000-byte reads and a limit of 100000,
          // seven chunks (112000 bytes) are kept before this stops the copy.
          if (totalLen > max_document_len) throw new IOException(url + " longer than " + max_document_len);
        }
      }
      complete= true;
    } catch (IOException x) {
      LOG.log(Level.WARNING, "loading doc", x);
    } finally {
      // Written in every case so the record stays readable; a body cut short by an error or by the
      // limit is marked incomplete.
      BinaryItemsOutput.writePack7(dos, 0);
      dos.writeBoolean(complete);
    }
  }

}
