/*
 * Checks a Twitter handle or Facebook link sent by a user and stores it. The user's step picks the
 * path: the onboarding step advances the flow through FlowController, while the later step adds
 * Config.bonusAmount or Config.penaltyAmount to the balance and sets step 15.
 */
package galdatia;

import java.net.URL;

public class SocialLinkHandler {

	public static void handleTwitterUsername(long userId, String msg) {
		msg = msg.trim();
		msg = msg.toLowerCase();
		// An empty message throws at charAt, and manageMessage catches and logs the exception.
		if (msg.charAt(0) != '@') { // Attempt to fix
			msg = "@" + msg;
		}
		// Example: "ab" becomes "@ab", 3 characters, and is rejected.
		if (msg.length() < 4) {
			Messages.sendTwitterInvalid(userId, UserDatabase.getLang(userId));
			return;
		}
		if (UserDatabase.isTwitterTaken(userId, msg)) {
			Messages.sendTwitterInUse(userId);
			return;
		}
		UserDatabase.setTwitter(userId, msg);
		// The following flag is only ever set here, never cleared for an unlisted handle.
		if (TwitterFollowers.isFollowerListed(msg)) {
			UserDatabase.setFollowing(userId, true);
		}
		if (UserDatabase.getStep(userId) == 9) {
			FlowController.advanceStage(userId);
		} else {
			UserDatabase.addBalance(userId, Config.bonusAmount);
			UserDatabase.setStep(userId, 15);
			FlowController.handleBalance(userId);
		}
	}
	
	public static void handleFacebookLink(long userId, String msg) {
		// Only level 1 checks the link; level 0 and any other value leave the message unhandled
		// and the step unchanged.
		switch (Config.requiredLevel) {
		case 0:
			break;

		case 1:
				msg = msg.trim();
				if (urlContainsDomain(msg.trim(), "facebook")) {
					UserDatabase.setFacebook(userId, msg.trim());
					if (UserDatabase.getStep(userId) == 8) {
						FlowController.advanceStage(userId);
					} else {
						UserDatabase.addBalance(userId, Config.penaltyAmount);
						UserDatabase.setStep(userId, 15);
						FlowController.handleBalance(userId);
					}
				} else {
					Messages.sendInvalidLink(userId, UserDatabase.getLang(userId));
					FlowController.handleFacebook(userId);
				}
				break;
		}
	}
	
	private static boolean urlContainsDomain(String input, String domain) {
	    input = input.trim();
		input = input.toLowerCase();
	    boolean containsDomain = false;
	    try {
	        new URL(input).toURI();
	    } catch (Exception exception) {
	        return false;
	    }
	    if (input.contains("https")) {
	    	input = input.substring(input.indexOf("https://") + 8);
	    } else if (input.contains("http")) {
	    	input = input.substring(input.indexOf("http://") + 7);
	    } else if (input.contains("//")) {
	    	input = input.substring(input.indexOf("//") + 2);
	    }
	    if (input.contains("/")) {
	    	input = input.substring(0, input.indexOf("/"));
	    }
	    if (input.toLowerCase().contains(domain.toLowerCase())) {
	      containsDomain = true;
	    }
	    return containsDomain;
	}
	
}
