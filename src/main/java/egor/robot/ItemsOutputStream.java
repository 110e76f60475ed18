/*
 * Sink for timestamped URL records, closed once writing is done.
 */
package egor.robot;

import java.io.Closeable;
import java.io.IOException;

public interface ItemsOutputStream extends Closeable {

  public void write(long timestamp, String url) throws IOException;

}
