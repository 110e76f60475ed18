package egor.robot;

import java.io.Closeable;

/**
 * Yields items as (timestamp, url) pairs.
 */
public interface ItemsInputStream extends Closeable {

  /**
   * move to the next item in underlying input
   * @return true if the move is successful so the input values may be used,
   * false if input is over, and all values are undefined
   */
  public boolean next();

  /**
   * return timestamp of last successful call to @next
   */
  public long getTimestamp();

  /**
   * return url string of the last successful call to @next
   * @return url 
   */
  public String getUrl();

}
