/*
 * Registers an application with a Mastodon server, logs in with a username and password, and
 * prints the result in properties form. The printed home, client_id and access_token keys are the
 * ones MediaImporter reads from its configuration file. Request failures are only logged.
 */
package egor.mastodon;

import com.google.gson.Gson;
import com.sys1yagi.mastodon4j.MastodonClient;
import com.sys1yagi.mastodon4j.api.Scope;
import com.sys1yagi.mastodon4j.api.entity.auth.AccessToken;
import com.sys1yagi.mastodon4j.api.entity.auth.AppRegistration;
import com.sys1yagi.mastodon4j.api.exception.Mastodon4jRequestException;
import com.sys1yagi.mastodon4j.api.method.Apps;

import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Register {

	private static final Logger LOG = Logger.getLogger(Register.class.getName());

	public static void main(String[] args) {

		Options options = new Options();

		Option help = new Option("help", "print this message");

		// All three options are required, so leaving any one out makes the parser fail and the
		// help text appear.
		Option home = Option.builder("h").required().longOpt("home").argName("HOSTNAME")
		                    .hasArg().desc("Mastodon server hostname").build();

		Option usr  = Option.builder("u").required()
		                    .longOpt("username")
		                    .argName("USERNAME")
		                    .hasArg().desc("Client username")
		                    .build();

		Option psw = Option.builder("p").required().longOpt("password").argName("PASSWORD").hasArg().desc("Client password")
				.build();

		options.addOption(help).addOption(home).addOption(usr).addOption(psw);

		try {
			CommandLineParser parser = new DefaultParser();
			CommandLine cli = parser.parse(options, args);
			if (cli.hasOption(help.getOpt())) {
				help(options);
				return;
			}
			register(cli.getOptionValue(home.getOpt()), cli.getOptionValue(usr.getOpt()), cli.getOptionValue(psw.getOpt()));
		} catch (ParseException ex) {
			help(options);
		}

	}

	private static void help(Options options) {
		HelpFormatter helpFormatter = new HelpFormatter();
		helpFormatter.printHelp(Register.class.getName(), options, true);
	}

	public static void register(String home, String username, String password) {
		MastodonClient client = new MastodonClient.Builder(home, new OkHttpClient.Builder(), new Gson()).build();

		Apps apps = new Apps(client);
		try {
			// The same all-access scope is used for the app registration and for the token
			// request.
			Scope scope = new Scope(Scope.Name.ALL);
			// 'clientId' and 'clientSecret' will be required to authorize the user.
			AppRegistration registration = apps.createApp("sample-client", "urn:ietf:wg:oauth:2.0:oob", scope,
					"https://www.app-home.example/product/tool").execute();

			// The password grant uses the freshly issued client id and secret, so this app is
			// registered again on every run.
			AccessToken accessToken = apps.postUserNameAndPassword(registration.getClientId(),
					registration.getClientSecret(), scope, username, password).execute();

			System.out.printf("# save as your configuration file for later commands%n"
					+ "home          = %s%n" + "client_id     = %s%n"
					+ "client_secret = %s%n" + "access_token  = %s%n"
					+ "created_at    = %s%n" + "scope         = %s%n" + "token_type    = %s%n",
					registration.getInstanceName(), registration.getClientId(), registration.getClientSecret(),
					accessToken.getAccessToken(), accessToken.getCreatedAt(), accessToken.getScope(),
					accessToken.getTokenType());

		} catch (Mastodon4jRequestException e) {
			// On failure nothing is printed to standard output, only the log entry.
			LOG.log(Level.WARNING, "registration", e);
		}
	}

}
