/*
 * main requires an object id plus either an app id:secret pair or a user access token, and
 * authenticates a facebook4j client with whichever was given. It prints up to 50 feed posts, each
 * with its link, comment summary and numbered comments, and then the page's id, link and name.
 */
package egor.facebook;

import facebook4j.Comment;
import facebook4j.Facebook;
import facebook4j.FacebookException;
import facebook4j.FacebookFactory;
import facebook4j.PagableList;
import facebook4j.Page;
import facebook4j.Post;
import facebook4j.Reading;
import facebook4j.ResponseList;
import facebook4j.auth.AccessToken;

import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Prints the feed of a Facebook page/object with its comments, then the page itself.
 */
public class ReadPosts {

    public static void main(String[] args) throws FacebookException {

        Options options = new Options();
        Option help = new Option("help", "print this message");
        Option accessToken = Option.builder("t")
                .required()
                .longOpt("token-string")
                .argName("TOKEN")
                .hasArg()
                .desc("Facebook access token")
                .build();
        Option pageId = Option.builder("p")
                .required()
                .longOpt("object-id")
                .argName("ID")
                .hasArg()
                .desc("Facebook page/object id")
                .build();
        Option appId = Option.builder("a")
                .required()
                .longOpt("app-id")
                .argName("ID:SECRET")
                .hasArg()
                .desc("Facebook application id and secret")
                .build();

        options.addOption(help);
        options.addOption(pageId);
        // The group makes exactly one of -a and -t mandatory; giving both or neither raises a
        // ParseException, which prints usage.
        OptionGroup group = new OptionGroup();
        group.setRequired(true);
        group.addOption(appId);
        group.addOption(accessToken);
        options.addOptionGroup(group);

        try {
            CommandLineParser parser = new DefaultParser();
            CommandLine cli = parser.parse(options, args);

            // Because -p and the -a/-t group are required, "-help" on its own fails parsing and
            // reaches help through the catch block instead of this branch.
            if (cli.hasOption(help.getOpt())) {
                help(options);
            } else {
                Facebook facebook = new FacebookFactory().getInstance();
                if (cli.hasOption(appId.getOpt())) {
                    String appIdSpec = cli.getOptionValue(appId.getOpt());
                    // A limit of 2 splits at the first colon only, e.g. "123:ab:cd" gives id "123"
                    // and secret "ab:cd"; without a colon there is one part and usage is printed.
                    String[] part = appIdSpec.split(":", 2);
                    if (part.length < 2) {
                        help(options);
                        return;
                    }
                    facebook.setOAuthAppId(part[0], part[1]);

                    // Requests an app access token from the id and secret; the returned value is
                    // not stored in this method.
                    facebook.getOAuthAppAccessToken();
                } else {
                    // With the token option the app id and secret are set to empty strings, and
                    // only the user token given on the command line is used.
                    facebook.setOAuthAppId("", "");

                    String accessTokenString = cli.getOptionValue(accessToken.getOpt());
                    AccessToken token = new AccessToken(accessTokenString);
                    facebook.setOAuthAccessToken(token);
                }

                String id = cli.getOptionValue(pageId.getOpt());

                // One request fetches up to 50 posts with only the listed fields and the comments
                // embedded; no further pages are read.
                Reading reading = new Reading().limit(50)
                        .fields("comments,from,message,link,created_time");

                ResponseList<Post> feeds = facebook.getFeed(id, reading);

                for (int i = 0; i < feeds.size(); ++i) {
                    Post post = feeds.get(i);
                    String message = post.getMessage();
                    Date date = post.getCreatedTime();

                    // Posts without an author print as "unknown".
                    String name = post.getFrom() == null ? "unknown" : post.getFrom().getName();
                    String postid = post.getId();

                    // Line format: zero-based index, post id, author name, creation date, message.
                    System.out.printf("%d %s %s %s %s%n", i, postid, name, date, message);
                    System.out.printf("[%s]%n", post.getLink());

                    PagableList<Comment> comments = post.getComments();
                    System.out.printf("%s%n", comments.getSummary());
                    // Comment numbering restarts at 1 for each post.
                    int num = 1;
                    for (Comment comment : comments) {
                        // The comment author is printed through its string form, whereas the post
                        // author prints only its name.
                        System.out.printf("%d %s %s %d %s%n", num++, comment.getId(), comment.getFrom(), comment.getLikeCount(), comment.getMessage());
                    }
                    System.out.println();
                }

                // A separate request reads the page itself, asking only for name and link; the id
                // is printed alongside them.
                reading = new Reading()
                        .limit(25)
                        .fields("name,link");
                Page page = facebook.getPage(id, reading);
                System.out.printf("%s %s %s%n", page.getId(), page.getLink(), page.getName());
            }
        } catch (ParseException ex) {
            help(options);
        }
    }

    private static void help(Options options) {
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(ReadPosts.class.getName(), options, true);
    }
}
