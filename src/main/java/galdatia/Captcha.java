/*
 * Runs an emoji image challenge for a user. sendCaptcha checks the user's attempt count and picks
 * a random emoji whose tags mention no flag. It stores that emoji's Base64 form in pendingCaptchas
 * under the user id, sends the emoji drawn on an image, then sends a message with a twelve-button
 * emoji grid and a refresh button. checkAnswer later compares a chosen answer with the stored
 * entry and clears it on a match. loadFont must run before any image is drawn, since
 * sendCaptchaImage draws with the font it sets.
 */
package galdatia;

import com.pengrad.telegrambot.TelegramBot;
import com.pengrad.telegrambot.model.request.InlineKeyboardButton;
import com.pengrad.telegrambot.model.request.InlineKeyboardMarkup;
import com.pengrad.telegrambot.model.request.ParseMode;
import com.pengrad.telegrambot.request.SendMessage;
import com.pengrad.telegrambot.response.SendResponse;
import com.vdurmont.emoji.Emoji;
import com.vdurmont.emoji.EmojiManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

public class Captcha {
	/**
	 * Maps user id to the Base64 of the emoji's platform-default bytes; a new sendCaptcha for the
	 * same user replaces the entry, so only the latest challenge counts.
	 */
	public static HashMap<Long, String> pendingCaptchas = new HashMap<>();
	/**
	 * Set once by loadFont at 70 points; stays null if loading the font file fails.
	 */
	private static Font captchaFont;
	
	public static void loadFont() {
		try {
			captchaFont = Font.createFont(Font.TRUETYPE_FONT, new File("seguiemj.ttf")).deriveFont(70f);
		}catch(Exception ex) {
			Logger.log("Failed to initialize font: " + ex);
		}
	}
	
	/**
	 * Encodes the lowercased answer the same way sendCaptcha encodes the emoji and compares the
	 * two strings, so a match means identical bytes. The entry is removed only on success, and a
	 * wrong answer leaves it in place. When no captcha is pending, get returns null and the
	 * resulting exception is caught, giving false.
	 */
	public static boolean checkAnswer(long userId, String answer) {
		answer = answer.toLowerCase();
		byte[] userAnswerBytes = answer.getBytes();
		String userEncoded = Base64.getEncoder().encodeToString(userAnswerBytes);
		try {
			String captchaEncoded = Captcha.pendingCaptchas.get(userId);
			if (captchaEncoded.equals(userEncoded)) {
				Captcha.pendingCaptchas.remove(userId);
				return true;
			}			
		}catch(Exception ex) {
			return false;
		}
		return false;
	}
	
	public static void sendCaptcha(long userId) {
		String lang = UserDatabase.getLang(userId);
		
		//Check if Max CAPTCHA Attempts is Reached
		int attempts = UserDatabase.getCaptchaBlock(userId);
		// Once the stored count reaches Config.maxRetries the user gets the block message, and no
		// new challenge or pending entry is created.
		if (attempts >= Config.maxRetries) {
			Logger.log("User " + userId + " was blocked by CAPTCHA. Reached max attempts of " + Config.maxRetries);
			String message = "<b>" + Lang.getString("captcha_block1", lang) + "</b>\n\n" + 
							Lang.getString("captcha_block2", lang) + "\n\n" + 
							Lang.getString("captcha_block3", lang) + " <code>" + userId + "</code>";
			MenuSender.sendTextMessage(BotHandler.bot, userId, message);
			return;
		}
		
		String emoji = pickNonFlagEmoji();
		byte[] emojiStringBytes = emoji.getBytes();
		String emojiEncoded = Base64.getEncoder().encodeToString(emojiStringBytes);
		// The answer is stored before anything is sent, so it stays pending even if the image or
		// keyboard fails to send.
		Captcha.pendingCaptchas.put(userId, emojiEncoded);
		
		int msgId = sendCaptchaImage(emoji, userId);
		
		// The remaining attempts shown are maxRetries minus the stored count; for example, 3 and 1
		// give 2.
		String message = "<b>" + Lang.getString("captcha_question1", lang) + "</b>\n\n" + Lang.getString("captcha_question2", lang) + ".\n\n" + 
						"<b>" + Lang.getString("captcha_question3", lang) + "</b> " + (Config.maxRetries - UserDatabase.getCaptchaBlock(userId)) + "\n\n" +
						Lang.getString("captcha_question4", lang);
		sendEmojiChoices(BotHandler.bot, userId, message, emoji, msgId);
	}
	
	/**
	 * Returns the keyboard message id, or -1 when Telegram rejects the send. msgId is the image's
	 * message id and is embedded in the refresh button's callback data.
	 */
	private static int sendEmojiChoices(TelegramBot bot, Long chatId, String message, String emojiToFind, int msgId) {
		List<Emoji> emojiList = new ArrayList<>(EmojiManager.getAll());
		Collections.shuffle(emojiList);
		Iterator<Emoji> it = emojiList.iterator();
		String[] emojiArray = new String[12];
		int i = 0;
		// Fills twelve slots from a shuffled list. When the list yields the answer emoji, i--
		// cancels the following i++, so the next emoji fills that same slot and the answer stays
		// out of the decoys.
		while(i < 12) {
			Emoji emoji = it.next();
			String emojiStr = emoji.getUnicode();
			if (!emojiStr.equals(emojiToFind)) {
				emojiArray[i] = emojiStr;
			}else {
				i--;
			}
			i++;
		}
		Random rand = new Random();
		// nextInt(11) gives 0 to 10, so the answer overwrites one of the first eleven slots; for
		// example, 4 puts it in the middle of the second row.
		int num = rand.nextInt(11);
		emojiArray[num] = emojiToFind;
		
		// Four rows of three emoji buttons, each with callback data "captcha_" plus its emoji,
		// followed by a single refresh row.
		InlineKeyboardMarkup replyMarkup = new InlineKeyboardMarkup(
				new InlineKeyboardButton[] {
						new InlineKeyboardButton(emojiArray[0]).callbackData("captcha_" + emojiArray[0]),
						new InlineKeyboardButton(emojiArray[1]).callbackData("captcha_" + emojiArray[1]),
						new InlineKeyboardButton(emojiArray[2]).callbackData("captcha_" + emojiArray[2])
					},
				new InlineKeyboardButton[] {
						new InlineKeyboardButton(emojiArray[3]).callbackData("captcha_" + emojiArray[3]),
						new InlineKeyboardButton(emojiArray[4]).callbackData("captcha_" + emojiArray[4]),
						new InlineKeyboardButton(emojiArray[5]).callbackData("captcha_" + emojiArray[5])
					},
				new InlineKeyboardButton[] {
						new InlineKeyboardButton(emojiArray[6]).callbackData("captcha_" + emojiArray[6]),
						new InlineKeyboardButton(emojiArray[7]).callbackData("captcha_" + emojiArray[7]),
						new InlineKeyboardButton(emojiArray[8]).callbackData("captcha_" + emojiArray[8])
					},
				new InlineKeyboardButton[] {
						new InlineKeyboardButton(emojiArray[9]).callbackData("captcha_" + emojiArray[9]),
						new InlineKeyboardButton(emojiArray[10]).callbackData("captcha_" + emojiArray[10]),
						new InlineKeyboardButton(emojiArray[11]).callbackData("captcha_" + emojiArray[11])
					},
				new InlineKeyboardButton[] {
                        new InlineKeyboardButton("🔄 " + Lang.getString("captcha_refresh", UserDatabase.getLang(chatId)) + " 🔄").callbackData("captcha_refresh-" + msgId)
					}
				);
		SendResponse response = bot.execute(new SendMessage(chatId, message).replyMarkup(replyMarkup).parseMode(ParseMode.HTML).disableNotification(false));
		
		if(!response.isOk()) {
			Logger.log("Error Message: " + response.description());
			return -1;
		}
		
		return response.message().messageId();
	}
	
	/**
	 * Walks the shuffled list from the start and returns the first emoji none of whose tags
	 * contains "flag".
	 */
	private static String pickNonFlagEmoji() {
		List<Emoji> emojiList = new ArrayList<>(EmojiManager.getAll());
		Collections.shuffle(emojiList);
		int i = 0;
		while(true) {
			Emoji emoji = emojiList.get(i++);
			boolean isFlag = hasFlagTag(emoji);
			if(!isFlag) {
				return emoji.getUnicode();
			}
		}
	}
	
	private static boolean hasFlagTag(Emoji emoji) {
		List<String> tags = emoji.getTags();
		for(String tag : tags) {
			if (tag.contains("flag")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Synchronized because every call writes, sends and deletes the same image.png in the working
	 * directory; without it, one user's challenge could overwrite another's file before upload.
	 * Returns the photo message id, or -1 on any failure.
	 */
	private static synchronized int sendCaptchaImage(String emoji, long chatId) {
		try {
			// Create captcha image
			BufferedImage img = new BufferedImage(150, 150, BufferedImage.TYPE_INT_RGB);
			Graphics g = img.getGraphics();
			// Draw the emoji onto the image
			g.setColor(Color.WHITE);
			g.setFont(captchaFont);
			g.drawString(emoji, 27, 110);
			g.dispose();		
			File captchaImgFile = new File("image.png");
			if(!captchaImgFile.exists()) {
				if (!captchaImgFile.createNewFile()) {
					System.err.println("Can't create image file.");
					return -1;
				}
			}
			ImageIO.write(img, "png", captchaImgFile);
			int msgId = MenuSender.sendPhotoFile(BotHandler.bot, chatId, captchaImgFile); // Send image to client
			captchaImgFile.delete();			
			return msgId;
		} catch (Exception e) {
			Logger.log("Unexpected Error while Sending Image: " + e);
			return -1;
		}
	}
	
}
