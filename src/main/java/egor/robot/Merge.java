/*
 * Merges a stream of incoming URLs into a stream of existing ones, both expected in ascending
 * String order, and writes one stream that stays in that order when both inputs are. A URL found
 * in both keeps only the existing record. The subclass's process() supplies new timestamps for
 * incoming URLs and for existing ones marked with a negative timestamp.
 */
package egor.robot;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Merge {

  private static final Logger LOG= Logger.getLogger(Merge.class.getName());

  private final ItemsInputStream incoming;
  private final ItemsInputStream existing;

  public Merge(ItemsInputStream incoming, ItemsInputStream existing) {
    this.incoming= incoming;
    this.existing= existing;
  }

  public void merge(ItemsOutputStream o) throws IOException {
    // Both streams are advanced once before comparing, and each process step returns its stream's
    // next() result, so the flags always say whether the current item is valid.
    boolean imore= incoming.next();
    boolean emore= existing.next();
    while (imore && emore) {
      int cmp= existing.getUrl().compareTo(incoming.getUrl());
      if (cmp < 0) {
        LOG.log(Level.INFO, "passthrough {0} before {1}", new Object[] { existing.getUrl(), incoming.getUrl() });
        emore= processExisting(o);
      } else if (cmp > 0) {
        LOG.log(Level.INFO, "insert {0} before {1}", new Object[] { incoming.getUrl(), existing.getUrl() });
        imore= processIncoming(o);
      } else {
        LOG.log(Level.INFO, "known {0}", existing.getUrl());
        emore= processExisting(o);
        imore= incoming.next();
      }
    }
    // At most one of the streams has items left here.
    if (imore) {
      while (processIncoming(o));
    }
    if (emore) {
      while (processExisting(o));
    }
  }

  private boolean processIncoming(ItemsOutputStream o) throws IOException {
    LOG.log(Level.INFO, "incoming {0}", incoming.getUrl());
    long timestamp= process(incoming.getTimestamp(), incoming.getUrl());
    o.write(timestamp, incoming.getUrl());
    return incoming.next();
  }

  private boolean processExisting(ItemsOutputStream o) throws IOException {
    if (existing.getTimestamp() < 0) {
      LOG.log(Level.INFO, "reload {0}", existing.getUrl());
      long timestamp= process(existing.getTimestamp(), existing.getUrl());
      // Results of -3 or below drop the URL from the output; for example, -2 is written and kept
      // for another retry.
      if (timestamp > -3) {
        o.write(timestamp, existing.getUrl());
      } else {
        LOG.log(Level.INFO, "too many failures, excluding {0}", existing.getUrl());
      }
    } else {
      LOG.log(Level.INFO, "stay {0}", existing.getUrl());
      o.write(existing.getTimestamp(), existing.getUrl());
    }
    return existing.next();
  }

  protected abstract long process(long timestamp, String url);

}
