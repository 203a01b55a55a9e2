/*
 * Routes each incoming chat message by its sender and by the user's stored progress step, where
 * step 15 marks a completed registration. Admins get commands for the database rebuild, captcha
 * unban, stats and broadcast drafts, and their text never reaches the user step dispatch.
 * completeRegistration, handleGroupOrChannel and handleCompletedUser keep balances and referrer
 * invite counts in UserDatabase, capped at Config.maxTokens. The two broadcast methods read
 * Config.pendingAirdropMessage, which manageMessage fills from an admin draft, and clear it after
 * sending. Any exception in manageMessage is logged, not rethrown.
 */
package galdatia;

import java.util.ArrayList;

public class MessageHandler {
	
	public static void manageMessage(long userId, String msg, String firstName, String username) {
		try {			
			Logger.log("Got Message from: " + userId + " | Message: " + msg);
			if (BotHandler.isAdmin(userId) && msg.equals("/rebuild_database")) {
				// The update listener is removed before the rebuild and restarted after it, so no
				// message is dispatched while the database is rebuilt; the sleeps pause 10 and 1.5
				// seconds around it.
				BotHandler.bot.removeGetUpdatesListener();
				MenuSender.sendTextMessage(BotHandler.bot, userId, "Disconnecting BOT...");
				try {
					Thread.sleep(10000);
				} catch (Exception ex) {}
				UserDatabase.rebuildDatabase(userId);
				try {
					Thread.sleep(1500);
				} catch (Exception ex) {}
				BotHandler.startListening();
				Messages.sendAdminStats(userId);
				return;
			}
			if (BotHandler.isAdmin(userId) && msg.contains("/unban")) {
				try {
					// The id is the text after the first space, e.g. "/unban 12345" gives 12345; a
					// parse failure or a false reset falls through to the invalid-ID reply.
					long uid = Long.parseLong(msg.substring(msg.indexOf(" ") + 1));
					if (UserDatabase.resetCaptchaBlock(uid)) {
						MenuSender.sendTextMessage(BotHandler.bot, userId, "<b>Captcha Block Resetted for User!</b>"
								+ "\n\nUser has to type /start in order to try again with Captcha.");
						return;
					}
				} catch (Exception ex) {}
				MenuSender.sendTextMessage(BotHandler.bot, userId, "<b>Invalid ID!</b>\n\nThe ID you provided is invalid!");
			}
			if (BotHandler.isAdmin(userId)) {
				if (msg.equals("/start")) {
					Messages.sendAdminStats(userId);
					return;
				}
				// While a broadcast is pending for this admin, the whole message becomes the draft
				// and a preview asks for confirmation; a -1 result clears the draft, so
				// sendNewsMessage would refuse it.
				if (Config.broadcastPending.get(userId) != null && Config.broadcastPending.get(userId)) {
					Config.pendingAirdropMessage = msg.trim();
					if (MenuSender.sendMessageConfirm(BotHandler.bot, userId, "<b>Message Preview:</b>\n\n" 
							    + Config.pendingAirdropMessage + "\n\nAre you sure you want to send this message to " 
							    + UserDatabase.countActiveUsers()
							    + " users?\n\nThis may require a while.") == -1) {
						Config.pendingAirdropMessage = "";
						MenuSender.sendTextMessage(BotHandler.bot, userId, "<b>Message Invalid!</b>\n\nMake sure there are no special characters in your message and try again!");
						Messages.sendAdminStats(userId);
						return;
					}
				}
				return;
			}
			// After the airdrop ends, users at step 15 or later get sendEndMessage, everyone else
			// gets the built end text, and no step handler runs.
			if (Config.airdropEnded) {
				if (UserDatabase.userExists(userId) && UserDatabase.getStep(userId) >= 15) {
					Messages.sendEndMessage(userId);
					return;
				} else {
					MenuSender.sendTextMessage(BotHandler.bot, userId, Messages.buildEndMessage(userId, UserDatabase.getLang(userId)));
					return;
				}
			}
			// contains rather than equals lets starts such as "/start 12345" carry a referrer id
			// into handleStart.
			if (msg.contains("/start")) {
				handleStart(userId, msg, firstName, username);
				return;
			} else if (msg.equals("/language")) {
				Messages.sendWelcome(userId);
				return;
			}
			// Paired step numbers share a handler, which decides by the step; e.g. step 9 advances
			// onboarding while 18 adds a bonus and returns to step 15.
			if (UserDatabase.getStep(userId) == 2) { handleWalletAddress(userId, msg); } else
			if ((UserDatabase.getStep(userId) == 9) || (UserDatabase.getStep(userId) == 18)) { // Twitter Username
				SocialLinkHandler.handleTwitterUsername(userId, msg);
			} else if ((UserDatabase.getStep(userId) == 8) || (UserDatabase.getStep(userId) == 19)) { // Facebook Link
				SocialLinkHandler.handleFacebookLink(userId, msg);
			} else if ((UserDatabase.getStep(userId) == 6) || (UserDatabase.getStep(userId) == 16)) { // Email
				EmailHandler.setEmail(userId, msg);
			} else if ((UserDatabase.getStep(userId) == 7) || (UserDatabase.getStep(userId) == 17)) { // Email Verification Code
				EmailHandler.confirmCode(userId, msg);
			}
		} catch (Exception ex) {
			Logger.log("Exception in manageMessage: " + ex);
		}
	}
	
	/**
	 * A new user is registered with the referrer id parsed after the first space, e.g. "/start
	 * 12345" gives 12345, or 0 when parsing fails; an existing user repeats the current stage, or
	 * goes to handleUserLeft from step 15 on.
	 */
	public static void handleStart(long userId, String msg, String firstName, String username) {
		if (BotHandler.isAdmin(userId)) {
			UserDatabase.setStep(userId, 15);
			Messages.sendAdminStats(userId);
			return;
		}
		if (!UserDatabase.userExists(userId)) {
			long ref = 0;
			if (msg.equals("/start")) {
				UserDatabase.registerUser(userId, ref, firstName, username);
			} else {
				try {
					ref = Long.parseLong(msg.substring(msg.indexOf(" ") + 1).trim());
				} catch (Exception ex) {}
				UserDatabase.registerUser(userId, ref, firstName, username);
			}
			// The channel flag starts true unless isStageId reports stage 4 or 5, and the group
			// flag unless stage 3 or 5, so stage 5 leaves both to be set later.
			if (!FlowController.isStageId(4) && !FlowController.isStageId(5)) {
				UserDatabase.setInChannel(userId, true);
			}
			if (!FlowController.isStageId(3) && !FlowController.isStageId(5)) {
				UserDatabase.setInGroup(userId, true);
			}
			FlowController.resetStage(userId);
			return;
		}
		if (UserDatabase.getStep(userId) >= 15) {
			BotHandler.handleUserLeft(userId);
			return;
		} else {
			FlowController.repeatStage(userId);
			return;
		}
	}
	
	public static void handleWalletAddress(long userId, String msg) {
		msg = msg.trim();
		// Trimmed input must be "0x" plus exactly 40 hex digits, 42 characters in all; anything
		// else gets the invalid-address reply and the step stays unchanged.
		if (!msg.matches("^0x[a-fA-F0-9]{40}$")) { // Invalid Ethereum Address
			Messages.sendInvalidAddress(userId, UserDatabase.getLang(userId));
			return;
		}
		if (UserDatabase.isEthAddrTaken(userId, msg)) { // Address already registered with another account
			Messages.sendAddressInUse(userId, UserDatabase.getLang(userId));
			return;
		}
		UserDatabase.setEthAddr(userId, msg);
		FlowController.advanceStage(userId);
	}
	
	/**
	 * Synchronized on the class, so calls run one at a time; the step is set to 15 before any
	 * reward, so a repeat call lands in the else branch and only shows the balance.
	 */
	public static synchronized void completeRegistration(long userId) {
		if (UserDatabase.getStep(userId) < 15) {
			UserDatabase.setStep(userId, 15);
			// The base grant and the referral reward are paid only while the user's balance is
			// below tokenAmount.
			if (UserDatabase.getBalance(userId) < Config.tokenAmount) {
				UserDatabase.setBalance(userId, Config.tokenAmount);
				long refid = UserDatabase.getReferral(userId);
				if (refid != 0) {
					try {
						// Example: referrer balance 950, referralAmount 100 and maxTokens 1000
						// give 1050 > 1000, so the balance is set to 1000 and the invite is still
						// counted.
						if ((UserDatabase.getBalance(refid) + Config.referralAmount) > Config.maxTokens) {
							UserDatabase.setBalance(refid, Config.maxTokens);
							UserDatabase.incrementTotalInvited(refid);
							Messages.sendReferralShort(refid, UserDatabase.getLang(refid));
							Logger.log("User " + refid + " was not rewarded/fully rewarded because reached Tokens limit of " 
										+ Config.maxTokens + ". He invited user: " + userId);
						} else {
							UserDatabase.incrementTotalInvited(refid);
							UserDatabase.addBalance(refid, Config.referralAmount);
							Messages.sendReferralInfo(refid, UserDatabase.getLang(refid));
							Logger.log("User " + refid + " was rewarded with " + Config.referralAmount + " " + Config.tokenSymbol + " for inviting " + userId);
						}
					} catch (Exception e) {
						Logger.log("Failed to Reward REF " + refid + ": " + e);
					}
				}
				Messages.sendSubscribedInfo(userId, UserDatabase.getLang(userId));
				Logger.log("User " + userId + " completed Registration process.");
			} else {
				Messages.sendBalance(userId, UserDatabase.getLang(userId));
			}
		} else {
			UserDatabase.setStep(userId, 15);
			Messages.sendBalance(userId, UserDatabase.getLang(userId));
		}
	}
	
	/**
	 * An empty draft aborts with an error reply and 0. cnt counts only sends that did not throw;
	 * progress goes to the admin chat at multiples of 1000, starting at 0, and to the log at other
	 * multiples of 50.
	 */
	public static int sendNewsMessage(Long chatId) {
		if (Config.pendingAirdropMessage.trim().equals("")) {
			MenuSender.sendTextMessage(BotHandler.bot, chatId, "<b>Unexpected Error!</b>\n\nPlease try again!");
			return 0;
		}
		int cnt = 0;
		ArrayList<Long> users = UserDatabase.getActiveUserIds();
		int size = users.size();
		MenuSender.sendTextMessage(BotHandler.bot, chatId, "Sending messages... Please wait\n\n<b>Don't reboot the BOT!</b>");
		for (Long userId : users) {
			try {
				if ((cnt % 1000) == 0) {
					MenuSender.sendTextMessage(BotHandler.bot, chatId, "Sending message " + cnt + "/" + size + "\n\n<b>Don't reboot the BOT!</b>");
				} else if ((cnt % 50) == 0) {
					Logger.log("Sending out News Message " + cnt + " of " + size + "... DON'T REBOOT THE BOT!!!");
				}
				MenuSender.sendRefreshMenu(BotHandler.bot, userId, Config.pendingAirdropMessage);
				cnt++;
			} catch (Exception ex) {}
		}
		Config.pendingAirdropMessage = "";
		MenuSender.sendTextMessage(BotHandler.bot, chatId, "Completed!\n\n<b>Total Messages Sent: </b>" + cnt);
		return cnt;
	}
	
	/**
	 * Sends the end message to every active user with the same progress replies as
	 * sendNewsMessage, and also clears the pending draft.
	 */
	public static int broadcastToAllUsers(Long chatId) {
		int cnt = 0;
		ArrayList<Long> users = UserDatabase.getActiveUserIds();
		int size = users.size();
		MenuSender.sendTextMessage(BotHandler.bot, chatId, "Sending messages... Please wait\n\n<b>Don't reboot the BOT!</b>");
		for (Long userId : users) {
			try {
				if ((cnt % 1000) == 0) {
					MenuSender.sendTextMessage(BotHandler.bot, chatId, "Sending message " + cnt + "/" + size + "\n\n<b>Don't reboot the BOT!</b>");
				}
				Messages.sendEndMessage(userId);
				cnt++;
			} catch (Exception ex) {}
		}
		Config.pendingAirdropMessage = "";
		MenuSender.sendTextMessage(BotHandler.bot, chatId, "Completed!\n\n<b>Total Messages Sent: </b>" + cnt);
		return cnt;
	}
	
	public static void handleGroupOrChannel(long userId, String type) {		
		if (type.equals("group")) {
			// A repeated leave event for an already-cleared flag returns here.
			if (!UserDatabase.isInGroup(userId)) return;
		} else if (type.equals("channel")) {
			if (!UserDatabase.isInChannel(userId)) return;
		}
		// The referrer is decremented only when the user leaves while in both, since
		// handleCompletedUser gives the invite back once, when both flags are set again.
		boolean wasInBoth = UserDatabase.isInGroup(userId) && UserDatabase.isInChannel(userId);
		if (type.equals("group"))	UserDatabase.setInGroup(userId, false); else
		if (type.equals("channel"))	UserDatabase.setInChannel(userId, false);
		if (!Config.verifyOnJoin || !wasInBoth) return;
		long refid = UserDatabase.getReferral(userId);
		if (refid != 0) {
			try {
				if (!Config.airdropEnded && UserDatabase.userExists(refid)) {
					UserDatabase.decrementTotalInvited(refid);
					// The referrer balance is rebuilt from the invite count, not reduced by one
					// reward: tokenAmount 100, referralAmount 20 and 2 remaining invites give 140,
					// capped at maxTokens.
					double rewards = Config.tokenAmount + (Config.referralAmount * UserDatabase.getTotalInvited(refid));
					if (rewards > Config.maxTokens) rewards = Config.maxTokens;
					UserDatabase.setBalance(refid, rewards);
				}
			} catch (Exception ex) {}
		}
	}
	
	/**
	 * Acts only for users at step 15 or later who lack either flag, setting both true; with
	 * verifyOnJoin the referrer gains one invite and its balance is rebuilt as in
	 * handleGroupOrChannel.
	 */
	public static void handleCompletedUser(long userId) {
		if (UserDatabase.getStep(userId) >= 15) {
			if (!UserDatabase.isInChannel(userId) || !UserDatabase.isInGroup(userId)) {
				UserDatabase.setInChannel(userId, true);
				UserDatabase.setInGroup(userId, true);
		        if (!Config.verifyOnJoin) return;
				long refid = UserDatabase.getReferral(userId);
				if (refid != 0) {
					try {
						if (!Config.airdropEnded && UserDatabase.userExists(refid)) {
							UserDatabase.incrementTotalInvited(refid);
							double rewards = Config.tokenAmount + (Config.referralAmount * UserDatabase.getTotalInvited(refid));
							if (rewards > Config.maxTokens) rewards = Config.maxTokens;
							UserDatabase.setBalance(refid, rewards);
						}
					} catch (Exception ex) {}
				}
			}
		}
	}

}
