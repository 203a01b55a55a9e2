/*
 * Builds the bot's user and admin messages from localized strings and Config values, then hands
 * each one to MenuSender with BotHandler.bot. Headings are wrapped in HTML bold tags, and the
 * choice of MenuSender method decides which buttons come with the text. Most methods take the
 * language code from the caller, while a few read it from UserDatabase. sendBalance works out a
 * displayed token total from the stored membership, follow and referral data, capped at
 * Config.maxTokens.
 */
package galdatia;

import java.util.Locale;

public class Messages {

	/**
	 * Chooses the closing line from the balance stored in UserDatabase: end2 when it is above
	 * zero, and end3 for zero or less.
	 */
	public static String buildEndMessage(final long chatId, final String lang) {
		String message = "<b>" + Lang.getString("end1", lang) + "</b>\n\n";
		final double balance = UserDatabase.getBalance(chatId);
		if (balance > 0) {
			message += Lang.getString("end2", lang);
		} else {
			message += Lang.getString("end3", lang); 
		}
		return message;
	}

	public static void sendEndMessage(final long chatId) {
		final String lang = UserDatabase.getLang(chatId);
		MenuSender.sendBalance(BotHandler.bot, chatId, Messages.buildEndMessage(chatId, lang));
	}

	public static void sendWelcome(final long chatId) {
		// Uses fixed English text rather than Lang strings, and it comes with the language menu.
		String message = "<b>Welcome to the " + Config.projectName + " AirDrop BOT!</b>";
		message +=  "\n\nPlease select your language.";
		MenuSender.sendLanguageMenu(BotHandler.bot, chatId, message);
	}

	public static void sendLanguageSelect(final long chatId) {
		final String message =  Lang.getString("lang_select", UserDatabase.getLang(chatId));
		MenuSender.sendLanguageMenu(BotHandler.bot, chatId, message);
	}

	public static void sendEthereumInfo(final long chatId, final String lang) {
		// Config.projectName is placed between the eth1 and eth2 strings, and the eth4 line is
		// shown in bold.
		final String message = Lang.getString("eth1", lang) + " " + Config.projectName 
				+ " " + Lang.getString("eth2", lang) + "\n\n" + Lang.getString("eth3", lang) 
				+ "\n\n<b>" + Lang.getString("eth4", lang) + "</b>";
		MenuSender.sendTextMessage(BotHandler.bot, chatId, message);
	}

	public static void sendInvalidAddress(final long chatId, final String lang) {
		final String message = "<b>" + Lang.getString("invalid1", lang) + "</b>\n\n" + Lang.getString("invalid2", lang);
		MenuSender.sendTextMessage(BotHandler.bot, chatId, message);
	}

	public static void sendFacebookInfo(final long chatId, final String lang) {
		final String message = "<b>" + Lang.getString("facebook1", lang) + "</b>\n\n" + Lang.getString("facebook2", lang) + "\n\n" + Lang.getString("facebook3", lang);
		MenuSender.sendFacebookMenu(BotHandler.bot, chatId, message);
	}

	public static void sendTwitterInfo(final long chatId, final String lang) {
		final String message = "<b>" + Lang.getString("twitter1", lang) + "</b>\n\n" + Lang.getString("twitter2", lang) + "\n\n" + Lang.getString("twitter3", lang);
		MenuSender.sendTwitterMenu(BotHandler.bot, chatId, message);
	}

	public static void sendWebsiteInfo(final long chatId, final String lang) {
		final String message = "<b>" + Lang.getString("website1", lang) + "</b>\n\n" + Lang.getString("website2", lang);
		MenuSender.sendWebsiteMenu(BotHandler.bot, chatId, message);
	}

	public static void sendTwitterInvalid(final long chatId, final String lang) {
		final String message = "<b>" + Lang.getString("twitter_invalid1", lang) + "</b>\n\n" 
				+ Lang.getString("twitter_invalid2", lang);
		MenuSender.sendTwitterMenu(BotHandler.bot, chatId, message);
	}

	public static void sendInvalidLink(final long chatId, final String lang) {
		final String message = "<b>" + Lang.getString("invalid_link1", lang) + "</b>\n\n" 
				+ Lang.getString("invalid_link2", lang);
		MenuSender.sendTextMessage(BotHandler.bot, chatId, message);
	}

	public static void sendAddressInUse(final long chatId, final String lang) {
		final String message = "<b>" + Lang.getString("invalid3", lang) + "</b>";
		MenuSender.sendTextMessage(BotHandler.bot, chatId, message);
	}

	public static void sendGroupInfo(final long chatId, final String lang) {
		final String message = "<b>" + Lang.getString("group1", lang) + "</b>\n\n" 
				+ Lang.getString("group2", lang) + "\n\n" + Lang.getString("group3", lang);
		MenuSender.sendJoinGroupMenu(BotHandler.bot, chatId, message);
	}

	public static void sendChannelInfo(final long chatId, final String lang) {
		// Has no bold heading and reuses the group3 text as its closing line.
		final String message = Lang.getString("channel1", lang)  + "\n\n" + Lang.getString("group3", lang);
		MenuSender.sendJoinChannelMenu(BotHandler.bot, chatId, message);
	}

	public static void sendGroupChannelInfo(final long chatId, final String lang) {
		// Reuses the group1 heading and adds the group_channel texts, with a menu offering both
		// joins.
		final String message = "<b>" + Lang.getString("group1", lang) + "</b>\n\n" 
				+ Lang.getString("group_channel1", lang) + "\n\n" 
				+ Lang.getString("group_channel2", lang);
		MenuSender.sendJoinBothMenu(BotHandler.bot, chatId, message);
	}

	public static void sendReferralInfo(final long chatId, final String lang) {
		// The text form of Config.referralAmount is cut before its first dot, so 50.0 shows as 50.
		// The text must contain a dot, or substring throws.
		final String amount = ""+Config.referralAmount;
		final String message = "<b>" + Lang.getString("referral1", lang) + "</b>\n\n" 
				+ Lang.getString("referral2", lang) + " " 
				+ Lang.getString("referral3", lang) + amount.substring(0, amount.indexOf(".")) 
				+ " " + Config.tokenSymbol + "!";
		MenuSender.sendTextMessage(BotHandler.bot, chatId, message);
	}

	public static void sendReferralShort(final long chatId, final String lang) {
		final String message = "<b>" + Lang.getString("referral1", lang) + "</b>\n\n" 
				+ Lang.getString("referral2", lang);
		MenuSender.sendTextMessage(BotHandler.bot, chatId, message);
	}

	public static void sendSubscribedInfo(final long chatId, final String lang) {
		// Config.tokenAmount is appended as it stands, with no trimming, while the referral amount
		// below is cut at its dot as in sendReferralInfo.
		String message = "<b>" + Lang.getString("subscribed1", lang) + "\n\n" 
				+ Lang.getString("subscribed2", lang) + " " + Config.tokenAmount 
				+ " " + Config.tokenSymbol + "!</b>";
		final String amount = ""+Config.referralAmount;
		message += "\n\n" + Lang.getString("subscribed3", lang) 
				+ amount.substring(0, amount.indexOf(".")) + " " 
				+ Config.tokenSymbol + Lang.getString("subscribed4", lang) + "\n\n" 
				+ Lang.getString("subscribed5", lang);
		MenuSender.sendTextMessage(BotHandler.bot, chatId, message);
	}

	public static void sendMailInfo(final long chatId, final String lang) {
		final String message = Lang.getString("mail1", lang) + "\n\n" + Lang.getString("mail2", lang);
		MenuSender.sendTextMessage(BotHandler.bot, chatId, message);
	}

	public static void sendMailInvalid(final long chatId, final String lang) {
		final String message = "<b>" + Lang.getString("mail_invalid1", lang) + "</b>\n\n" 
				+ Lang.getString("mail_invalid2", lang);
		MenuSender.sendTextMessage(BotHandler.bot, chatId, message);
	}

	public static void sendMailInUse(final long chatId, final String lang) {
		final String message = "<b>" + Lang.getString("mail_inuse1", lang) + "</b>\n\n" 
				+ Lang.getString("mail_inuse2", lang);
		MenuSender.sendTextMessage(BotHandler.bot, chatId, message);
	}
	
	/**
	 * The mail-again menu comes with both the code prompt and the invalid-code notice.
	 */
	public static void sendMailCode(final long chatId, final String lang) {
		final String message = "<b>" + Lang.getString("mail_code", lang) + "</b>\n\n" 
				+ Lang.getString("mail_code2", lang);
		MenuSender.sendMailAgainMenu(BotHandler.bot, chatId, message);
	}
	
	public static void sendCodeInvalid(final long chatId, final String lang) {
		final String message = "<b>" + Lang.getString("code_invalid1", lang) + "</b>\n\n" 
				+ Lang.getString("code_invalid2", lang);
		MenuSender.sendMailAgainMenu(BotHandler.bot, chatId, message);
	}
	
	public static void sendAdminStats(final long chatId) {
		String airdropStatus = "AirDrop ACTIVE.";
		// The status text comes only from Config.airdropEnded.
		if (Config.airdropEnded) {
			airdropStatus = "AirDrop ENDED.";
		}
		final int userCount = UserDatabase.countUsers();
		final double totalBalance = UserDatabase.calculateTotalReward();
		// "%.0f" rounds to a whole number, rounding halves up, so 12.5 becomes 13.
		String totalStr = String.format("%.0f", totalBalance);
		if (totalStr.contains(".")) {
			totalStr = totalStr.substring(0, totalStr.lastIndexOf("."));
		}
		// Counts from UserDatabase.countActiveUsers are shown as valid users, next to the total
		// registered users.
		final int validUsers = UserDatabase.countActiveUsers();
		final String statsString = "<b>ADMIN STATS</b>\n\n<b>Current Status:</b> " 
				+ airdropStatus + "\n\n<b>Total Registered Users:</b> " + userCount 
				+ "\n<b>Total VALID Users:</b> " + validUsers
				+ "\n<b>Total Balance:</b> " + totalStr;
		MenuSender.sendAdminMenu(BotHandler.bot, chatId, statsString);
	}

	/**
	 * The total shown here is worked out from the stored flags and referral count, not read from
	 * UserDatabase.getBalance.
	 */
	public static void sendBalance(final long chatId, final String lang) {
		final String addrString = "<b>" + Lang.getString("addr", lang) + "</b>\n" + UserDatabase.getEthAddr(chatId);
		double balance = 0;
		String telegramMsg = "\u274c ";
		if (UserDatabase.isInGroup(chatId)) {
			telegramMsg = "\u2705 ";
			// Group membership adds Config.tokenAmount and sets the tick mark. Only the group flag
			// is checked, not the channel flag.
			balance += Config.tokenAmount;
		}
		String twitterMsg = "\u274c ";
		if (UserDatabase.isFollowing(chatId)) {
			twitterMsg = "\u2705 ";
			balance += Config.bonusAmount;
		}
		// Following and being in the group together earn a second bonus. With tokenAmount 100,
		// bonusAmount 20 and both flags set, for example, the total so far is 140.
		if (UserDatabase.isFollowing(chatId) && UserDatabase.isInGroup(chatId)) {
			balance += Config.bonusAmount;
		}
		twitterMsg += "Following Twitter* (+" + (int)(Config.bonusAmount) + " " + Config.tokenSymbol + ") \n\n*(updates every " + (Config.cooldownMinutes/60) + " hours).";
		telegramMsg += "Following Telegram*";
		final int refs = UserDatabase.countValidReferredIds(chatId);
		// Each valid referral adds Config.referralAmount, so 3 referrals at 10 raise 140 to 170.
		balance += refs*Config.referralAmount;
		// The total is capped at Config.maxTokens before it is shown.
		if (balance > Config.maxTokens) {
			balance = Config.maxTokens;
		}
		// Locale.ROOT keeps the dot as the decimal separator, so the cut below always finds it.
		// The value is truncated rather than rounded, so 170.9 shows as 170.
		String balanceStr = String.format(Locale.ROOT, "%f", balance);
		String balanceString = "<b>" + Lang.getString("balance1", lang) + "</b> " + balanceStr.substring(0, balanceStr.indexOf(".")) + " " + Config.tokenSymbol;
		final String refString = "<b>" + Lang.getString("total1", lang) + "</b> " + refs;
		// The referral link carries the chat id as the start parameter.
		final String referral = "<b>" + Lang.getString("ref", lang) + "</b>\nhttp://t.me/" + Config.botName + "?start=" + chatId;
		String endString = "";
		String groupWarning = "";
		// The end notice is appended only while Config.airdropEnded is true.
		if (Config.airdropEnded) {
			endString = "\n\n" + buildEndMessage(chatId, lang);
		} 
		// The warning appears whenever the channel flag is false. The group flag is only checked
		// while the airdrop is still active.
		if ((!Config.airdropEnded && !UserDatabase.isInGroup(chatId)) || !UserDatabase.isInChannel(chatId)) {
			groupWarning += "\n\n" + Lang.getString("warning_group", lang);
		}
		final String message = "<b>" + Config.projectName + " AirDrop BOT</b>\n\n" + addrString + "\n\n" 
				+ balanceString + "\n" + telegramMsg + "\n" + twitterMsg
				+ "\n\n" + refString + "\n\n" 
				+ referral + endString + groupWarning;
		MenuSender.sendUpdateMenu(BotHandler.bot, chatId, message);
	}
	
	public static void sendTwitterInUse(final long chatId) {
		// Uses fixed English text and shows the Twitter menu again.
		final String message = "<b>Invalid Account!</b>\n\nThis Twitter account is already in use!";
		MenuSender.sendTwitterMenu(BotHandler.bot, chatId, message);
	}

}
