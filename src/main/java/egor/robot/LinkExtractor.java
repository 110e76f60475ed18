/*
 * Collects link targets and the base href as the NekoHTML parser reports element start events. The
 * parser calls startElement for each tag, and emptyElement is routed through it so self-closing
 * tags count too. HtmlParser reads getBaseUri() and items() after parsing ends.
 */
package egor.robot;

import java.net.URISyntaxException;
import java.util.HashSet;

import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XNIException;
import org.cyberneko.html.HTMLElements;
import org.cyberneko.html.filters.DefaultFilter;

class LinkExtractor extends DefaultFilter {

  String foundBaseURI;
  HashSet<String> links= new HashSet<>();
  boolean ahref;
  boolean imgsrc;

  LinkExtractor(boolean ahref, boolean imgsrc) throws URISyntaxException {
    this.ahref= ahref;
    this.imgsrc= imgsrc;
  }

  public String getBaseUri() {
    return foundBaseURI;
  }

  public HashSet<String> items() {
    return links;
  }

  @Override public void emptyElement(QName element, XMLAttributes attrs, Augmentations augs) throws XNIException {
    startElement(element, attrs, augs);
    endElement(element, augs);
  }

  @Override public void startElement(QName el, XMLAttributes atr, Augmentations augs) throws XNIException {
    String href;
    HTMLElements.Element tag= HTMLElements.getElement(el.rawname);
    switch (tag.code) {
      case HTMLElements.A:
        if (!ahref) break;
        href= atr.getValue("href");
        if (href != null) addLink(href);
        break;
      case HTMLElements.BASE:
        href= atr.getValue("href");
        // A later base element overwrites an earlier one.
        if (href != null) foundBaseURI= href;
        break;
      case HTMLElements.IMG:
        if (!imgsrc) break;
        String src= atr.getValue("src");
        if (src != null) addLink(src);
        break;
    }
  }

  /**
   * Drops the fragment so "page.html#top" is stored as "page.html", and skips links made only of a
   * fragment, such as "#top".
   */
  private void addLink(String link) {
    int i= link.indexOf('#');
    if (i == 0) return;
    if (i == -1) {
      links.add(link);
    } else {
      links.add(link.substring(0, i));
    }
  }
}
