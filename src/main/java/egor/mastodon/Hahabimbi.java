/*
 * Command dispatcher that picks a tool by its first argument and runs that tool's main with the
 * remaining arguments. "help", an unknown command or no arguments at all end by printing the list
 * of commands.
 */
package egor.mastodon;

import egor.core.Concentrator;

import java.util.Arrays;

public class Hahabimbi {

	public static void main(String[] args) {

		if (args.length >= 1) {
			// Lower-casing makes the match case-insensitive, so "Toot" runs the toot command.
			switch (args[0].toLowerCase()) {
			case "help":
				break;
			case "concentrator":
				Concentrator.main(Arrays.copyOfRange(args, 1, args.length));
				return;
			case "register":
				Register.main(Arrays.copyOfRange(args, 1, args.length));
				return;
			case "toot":
				Toot.main(Arrays.copyOfRange(args, 1, args.length));
				return;
			case "vacuum":
				GarbageCollector.main(Arrays.copyOfRange(args, 1, args.length));
				return;
			case "media":
				MediaImporter.main(Arrays.copyOfRange(args, 1, args.length));
				return;
			default:
				// An unknown command falls out of the switch and also prints the command list
				// below.
				System.out.printf("ERR: unknown command %s%n%n", args[0]);
			}
		}
		System.out.printf("%s supported commands%n%n"
                                + "help           This help page%n"
                                + "concentrator   Fetch RSS%n"
                                + "register       Register this application to Mastodon instance%n"
                                + "toot           Upload your posts%n"
                                + "vacuum         Garbage collector%n"
                                + "media          Media uploader%n%n%n", Hahabimbi.class.getName());
	}
}
