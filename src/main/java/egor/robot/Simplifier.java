/*
 * Configures a NekoHTML element filter that reduces pages to basic structure, headings, text
 * formatting, tables, lists, links and images, and drops scripts, styles and frames.
 */
package egor.robot;

import org.cyberneko.html.filters.ElementRemover;

class Simplifier extends ElementRemover {

    /**
     * Elements accepted with null keep no attributes, and those given an array keep only the
     * listed ones; elements not named here lose their tags but keep their content.
     */
    Simplifier() {
        acceptElement("html", null);
        acceptElement("head", null);
        acceptElement("base", null);
        acceptElement("title", null);
        acceptElement("body", null);
        acceptElement("h1", null);
        acceptElement("h2", null);
        acceptElement("h3", null);
        acceptElement("h4", null);
        acceptElement("h5", null);
        acceptElement("b", null);
        acceptElement("i", null);
        acceptElement("u", null);
        acceptElement("hr", null);
        acceptElement("table", null);
        acceptElement("tr", null);
        acceptElement("th", null);
        acceptElement("td", null);
        acceptElement("tbody", null);
        acceptElement("thead", null);
        acceptElement("ul", null);
        acceptElement("ol", null);
        acceptElement("li", null);
        acceptElement("small", null);
        acceptElement("font", null);
        acceptElement("p", null);
        acceptElement("br", null);
        acceptElement("span", null);
        acceptElement("div", null);
        acceptElement("blockquote", null);
        // Registering base again with href replaces the earlier attribute-less entry.
        acceptElement("base", new String[]{"href",});
        acceptElement("a", new String[]{"href",});
        acceptElement("area", new String[]{"href",});
        acceptElement("img", new String[]{"src", "alt",});
        // Removed elements are dropped together with everything inside them.
        removeElement("frame");
        removeElement("script");
        removeElement("style");
    }
}
