package egor.core;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Collects unique hash-tags into one space separated string; aliases survive clear(), the
 * collected tags do not.
 */
public class TagsBuilder {

    private final HashMap<String, String> aliases = new HashMap<>();
    private final StringBuilder tags = new StringBuilder();
    private final HashSet<String> added = new HashSet<>();

    /**
     * Aliases are kept, so one builder can be reused for several tag lines.
     */
    public void clear() {
        tags.setLength(0);
        added.clear();
    }

    @Override
    public String toString() {
        return tags.toString();
    }

    /**
     * Creates an alias between mutation and stem. A tag built by append() that matches the mutation (ignoring case)
     * is replaced by the stem, e.g. "proxies" to "proxy".
     */
    public void put(String mutation, String stem) {
        aliases.put(mutation.toLowerCase(), stem);
    }

    /**
     * Number of tags added
     */
    public int size() {
        return added.size();
    }

    /**
     * Adds '#tag' (hash-tag for Twitter) from input 'sentence'.
     *
     * Makes a mixed-case tag. E.g. sentence="zero delay gateway" generates "#zeroDelayGateway".
     *
     * Non-letter and non-digit characters are dropped and the character following them is upper-cased. Tags that
     * were already added (ignoring case) are skipped.
     *
     * @param sentence text to build the tag from
     */
    public void append(String sentence) {
        String tag = createTag(sentence);

        if (!tag.isEmpty()) {
            // Alias lookup uses the lower-cased tag, and the stem replaces it exactly as stored.
            tag = aliases.getOrDefault(tag.toLowerCase(), tag);
            String tag_lowercase = tag.toLowerCase();
            // Duplicates are detected after aliasing and ignoring case, so "Proxies" and "proxy"
            // yield one tag.
            if (added.contains(tag_lowercase)) {
                return;
            }

            added.add(tag_lowercase);

            // The set already holds the new tag here, so a separator is added before every tag but
            // the first.
            if (added.size() > 1) {
                tags.append(' ');
            }
            tags.append('#').append(tag);
        }
    }

    private String createTag(String sentence) {
        StringBuilder sb = new StringBuilder();
        // Starts false so the first character keeps its case: "zero delay" gives "zeroDelay", not
        // "ZeroDelay".
        boolean capitalize = false;
        for (int i = 0; i < sentence.length(); ++i) {
            char ch = sentence.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                sb.append(capitalize ? Character.toUpperCase(ch) : ch);
                capitalize = false;
            } else {
                // Runs of separators still capitalize only the next kept character; a sentence
                // with no letters or digits gives an empty tag, which append() skips.
                capitalize = true;
            }
        }

        return sb.toString();
    }
}
