/*
 * Moves each chat through a configurable sequence of stage codes and sends the prompt for the
 * stage it lands on. The current step is kept per chat in UserDatabase, and Config.stageCodes
 * gives the order of stages. advanceStage, resetStage and repeatStage all end in dispatchStage,
 * which picks the handler for the stored step. The membership handlers call advanceStage again
 * once the check passes, so one call can move through several stages. isStageId decides which
 * optional stages are on, from Config.stageCodes or Config.excludedStages, and verifyEmail keeps
 * each chat's pending mail code in Config.mailCodes.
 */
package galdatia;

import java.security.SecureRandom;

public class FlowController {

	/**
	 * Picks step 16 if that code is configured, otherwise 6; if neither is configured, the stored
	 * step is left unchanged.
	 */
	public static void handleMailStep(final long chatId) {
		if (isStageId(16)) {
			UserDatabase.setStep(chatId, 16);
		} else if (isStageId(6)) {
			UserDatabase.setStep(chatId, 6);
		}
	}

	/**
	 * Same choice for the code-entry step: 17 is tried first, then 7, and with neither configured
	 * nothing changes.
	 */
	public static void handleMailCodeStep(final long chatId) {
		if (isStageId(17)) {
			UserDatabase.setStep(chatId, 17);
		} else if (isStageId(7)) {
			UserDatabase.setStep(chatId, 7);
		}
	}

	/**
	 * With stageCodes {0, 1, 2, 6, 15} and stored step 2, for example, the loop finds index 2 and
	 * stores 6. Any step of 15 or more is stored as 15, and the new stage's prompt is then sent.
	 */
	public static void advanceStage(final long chatId) {
		final int curStep = UserDatabase.getStep(chatId);
		// Reaching the second-to-last configured stage finishes registration before the step moves
		// on.
		if (curStep == Config.stageCodes[Config.stageCodes.length - 2]) {
			MessageHandler.completeRegistration(chatId);
		}
		// The step is read again so that any change made during completeRegistration is used
		// below.
		final int step = UserDatabase.getStep(chatId);
		int newStep = 15;
		if (step < 15) {
			// an unknown step falls back to the first stage
			newStep = Config.stageCodes[0];
			for (int i = 0; i < Config.stageCodes.length; i++) {
				if (Config.stageCodes[i] == step) {
					if (i+1 < Config.stageCodes.length) {
						newStep = Config.stageCodes[i+1];
						break;
					} else {
						// The last configured code has no successor, so the step stays where it
						// is.
						newStep = Config.stageCodes[i];
						break;
					}
				}
			}
		}
		UserDatabase.setStep(chatId, newStep);
		dispatchStage(chatId);
	}

	/**
	 * Returns the chat to the first configured stage and sends its prompt again.
	 */
	public static void resetStage(final long chatId) {
		UserDatabase.setStep(chatId, Config.stageCodes[0]);
		dispatchStage(chatId);
	}
	
	public static void repeatStage(final long chatId) {
		dispatchStage(chatId);
	}

	/**
	 * Steps with no case here, such as 7, 16 or 17, send nothing.
	 */
	private static void dispatchStage(final long chatId) {
		switch(UserDatabase.getStep(chatId)) {
		case 0:
			handleWelcome(chatId);
			break;
		case 1:
			handleCaptcha(chatId);
			break;
		case 2:
			handleWallet(chatId);
			break;
		case 3:
			handleGroupStep(chatId);
			break;
		case 4:
			handleChannelStep(chatId);
			break;
		case 5:
			handleGroupAndChannelStep(chatId);
			break;
		case 6:
			handleMail(chatId);
			break;
		case 8:
			handleFacebook(chatId);
			break;
		case 9:
			handleTwitter(chatId);
			break;
		case 10:
			handleWebsite(chatId);
			break;
		case 15:
			handleBalance(chatId);
			break;
		default:
			break;
		}
	}

	public static void handleWelcome(final long chatId) {
		Messages.sendWelcome(chatId);
	}

	public static void handleCaptcha(final long chatId) {
		Captcha.sendCaptcha(chatId);
	}

	public static void handleWallet(final long chatId) {
		Messages.sendEthereumInfo(chatId, UserDatabase.getLang(chatId));
	}

	public static void handleGroupStep(final long chatId) {
		// Once membership is confirmed the flag is saved and the chat advances at once. Otherwise
		// the join prompt is sent and the step stays the same.
		if (BotHandler.isGroupMember(chatId)) {
			UserDatabase.setInGroup(chatId, true);
			// When stage 4 is not configured there is no separate channel check, so the group join
			// counts for the channel flag as well.
			if (!isStageId(4)) {
				UserDatabase.setInChannel(chatId, true);
			}
			advanceStage(chatId);
		} else {
			Messages.sendGroupInfo(chatId, UserDatabase.getLang(chatId));
		}
	}

	public static void handleChannelStep(final long chatId) {
		if (BotHandler.isChannelMember(chatId)) {
			UserDatabase.setInChannel(chatId, true);
			// This mirrors handleGroupStep: with no stage 3, the channel join also sets the group
			// flag.
			if (!isStageId(3)) {
				UserDatabase.setInGroup(chatId, true);
			}
			advanceStage(chatId);
		} else {
			Messages.sendChannelInfo(chatId, UserDatabase.getLang(chatId));
		}
	}

	public static void handleGroupAndChannelStep(final long chatId) {
		if (BotHandler.isGroupAndChannelMember(chatId)) {
			UserDatabase.setInGroup(chatId, true);
			UserDatabase.setInChannel(chatId, true);
			advanceStage(chatId);
		} else {
			Messages.sendGroupChannelInfo(chatId, UserDatabase.getLang(chatId));
		}
	}

	public static void handleMail(final long chatId) {
		Messages.sendMailInfo(chatId, UserDatabase.getLang(chatId));
	}

	public static void handleFacebook(final long chatId) {
				Messages.sendFacebookInfo(chatId, UserDatabase.getLang(chatId));
	}

	public static void handleTwitter(final long chatId) {
		Messages.sendTwitterInfo(chatId, UserDatabase.getLang(chatId));
	}

	public static void handleWebsite(final long chatId) {
		Messages.sendWebsiteInfo(chatId, UserDatabase.getLang(chatId));
	}

	public static void handleBalance(final long chatId) {
		Messages.sendBalance(chatId, UserDatabase.getLang(chatId));
	}

	/******** EMAIL ********/

	public static void verifyEmail(final long chatId, final String mail) {
		//generate a random code
		final int min = 1000;
		final int max = 100000;
		// nextInt(99000) gives 0 to 98999, so the code always lies between 1000 and 99999.
		final int randomNum = min + new SecureRandom().nextInt(max - min);
		//send verification code
		boolean sent = Mailer.sendVerificationEmail(mail, randomNum);
		if (sent) {
			//if the sending is successful, remember the code for this chat
			Config.mailCodes.put(chatId, randomNum);
			//notify the user to insert the code from their email
			Messages.sendMailCode(chatId, UserDatabase.getLang(chatId));
		} else {
			// On a failed send the chat goes back to the address-entry step of its own flow: step
			// 7 goes to 6, and every other step, including 17, goes to 16. The mail prompt is then
			// sent again.
			if (UserDatabase.getStep(chatId) == 7) {
				UserDatabase.setStep(chatId, 6);
			} else {
				UserDatabase.setStep(chatId, 16);
			}
			final String lang = UserDatabase.getLang(chatId);
			final String message = Lang.getString("unknown_err", lang); 
			MenuSender.sendTextMessage(BotHandler.bot, chatId, message);
			Messages.sendMailInfo(chatId, UserDatabase.getLang(chatId));
		}
	}
	
	/**
	 * Returns true for a code listed in either Config.stageCodes or Config.excludedStages.
	 */
	public static boolean isStageId(final int id) {
		for (int i : Config.stageCodes) {
			if (i == id) {
				return true;
			}
		}
		for (int i : Config.excludedStages) {
			if (i == id) {
				return true;
			}
		}
		return false;
	}

}
