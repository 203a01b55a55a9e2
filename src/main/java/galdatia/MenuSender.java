/*
 * Sends the bot's Telegram messages, inline-keyboard menus, documents, photos, callback answers
 * and deletions through the pengrad TelegramBot client. Most methods build a SendMessage in HTML
 * parse mode, attach an inline keyboard, run it with the blocking bot.execute, and return the new
 * message id, or -1 after logging a rejected request. Button labels come from Lang.getString,
 * usually keyed by the chat's stored language from UserDatabase.getLang, while links and admin
 * toggles are read from static Config fields. The callback data strings placed on buttons are what
 * a later callback query carries back, and a returned message id can later be handed to
 * deleteMessage.
 */
package galdatia;

import com.pengrad.telegrambot.TelegramBot;
import com.pengrad.telegrambot.model.request.InlineKeyboardButton;
import com.pengrad.telegrambot.model.request.InlineKeyboardMarkup;
import com.pengrad.telegrambot.model.request.ParseMode;
import com.pengrad.telegrambot.request.AnswerCallbackQuery;
import com.pengrad.telegrambot.request.DeleteMessage;
import com.pengrad.telegrambot.request.SendDocument;
import com.pengrad.telegrambot.request.SendMessage;
import com.pengrad.telegrambot.request.SendPhoto;
import com.pengrad.telegrambot.response.BaseResponse;
import com.pengrad.telegrambot.response.SendResponse;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Has no fields and only static methods, so it is never instantiated, keeps no state between
 * calls, and its methods can be called in any order.
 */
public class MenuSender {

    /*
      This is the classic sendMessage with a custom text.
    */
    public static int sendTextMessage(TelegramBot bot, Long chatId, String message) {
        // Sends plain text with no keyboard; because the parse mode is HTML, Telegram rejects text
        // with malformed tags or unescaped entities, and that rejection ends in the -1 branch.
        SendResponse sendResponse;
        // Link previews are turned off here, so any URL in the text stays a plain link rather than
        // expanding into a preview card.
        SendMessage request = new SendMessage(chatId, message)
                .parseMode(ParseMode.HTML)
                .disableWebPagePreview(true)
                .disableNotification(false);
        //Send message
        sendResponse = bot.execute(request);
        //If message is sent
        if (sendResponse.isOk()) {
            // The id is returned so the caller can track this message or pass it to deleteMessage
            // later.
            return sendResponse.message().messageId();
        } else {
            //Log ERROR
            Logger.logForUser(chatId, sendResponse.description());
            // Telegram message ids are positive, so -1 cannot collide with a real id; callers must
            // check for it before using the result as an id.
            return -1;
        }
    }

    /*
      This is the menu to choose the Language.
     */
    public static int sendLanguageMenu(TelegramBot bot, Long chatId, String message) {
        SendResponse sendResponse;
        // Each label is fetched with the target language's own code rather than the chat's current
        // language, so the text of a button does not change with the user's setting.
        InlineKeyboardButton firstLine1 = new InlineKeyboardButton("\uD83C\uDDE8\uD83C\uDDF3 " + Lang.getString("lang_name", "CH")).callbackData("language_CH");
        InlineKeyboardButton firstLine2 = new InlineKeyboardButton(Lang.getString("lang_name", "DE")).callbackData("language_DE");
        InlineKeyboardButton firstLine3 = new InlineKeyboardButton(Lang.getString("lang_name", "RU")).callbackData("language_RU");
        InlineKeyboardButton secondLine1 = new InlineKeyboardButton(Lang.getString("lang_name", "SPA")).callbackData("language_SPA");
        InlineKeyboardButton secondLine2 = new InlineKeyboardButton(Lang.getString("lang_name", "FR")).callbackData("language_FR");
        InlineKeyboardButton secondLine3 = new InlineKeyboardButton(Lang.getString("lang_name", "IT")).callbackData("language_IT");
        InlineKeyboardButton thirdLine1 = new InlineKeyboardButton(Lang.getString("lang_name", "KO")).callbackData("language_KO");
        // Only this button and the first one get an emoji prefix; the other six show the Lang
        // string alone.
        InlineKeyboardButton thirdLine2 = new InlineKeyboardButton("\uD83C\uDDEC\uD83C\uDDE7 " + Lang.getString("lang_name", "EN")).callbackData("language_EN");
        // Eight buttons laid out as rows of three, three and two; each callback is "language_"
        // followed by the same code used to fetch that button's label, for example "language_FR"
        // for the "FR" label.
        InlineKeyboardMarkup keyboard = new InlineKeyboardMarkup(
                new InlineKeyboardButton[]{firstLine1, firstLine2, firstLine3},
                new InlineKeyboardButton[]{secondLine1, secondLine2, secondLine3},
                new InlineKeyboardButton[]{thirdLine1, thirdLine2}
        );
        // Web page previews are not disabled here, unlike sendTextMessage.
        SendMessage request = new SendMessage(chatId, message)
                .replyMarkup(keyboard)
                .parseMode(ParseMode.HTML)
                .disableNotification(false);
        sendResponse = bot.execute(request);

        //If message is sent
        if (sendResponse.isOk()) {
            return sendResponse.message().messageId();
        } else {
            //Log ERROR
            Logger.log("Error Message: " + sendResponse.description());
            return -1;
        }
    }

    /*
      This is the menu to update the bot data.
     */
    public static int sendUpdateMenu(TelegramBot bot, Long chatId, String message) {
        SendResponse sendResponse;
        // A single one-element array passed to the varargs InlineKeyboardMarkup constructor
        // becomes one row holding one button.
        InlineKeyboardButton[] row = new InlineKeyboardButton[1];
        row[0] =
                new InlineKeyboardButton("\uD83D\uDD01 " + Lang.getString("update_button", UserDatabase.getLang(chatId))).callbackData("update");
        InlineKeyboardMarkup keyboard = new InlineKeyboardMarkup(row);
        SendMessage request = new SendMessage(chatId, message)
                .replyMarkup(keyboard)
                .parseMode(ParseMode.HTML)
                .disableWebPagePreview(true)
                .disableNotification(false);
        sendResponse = bot.execute(request);

        //If message is sent
        if (sendResponse.isOk()) {
            return sendResponse.message().messageId();
        } else {
            //Log ERROR
            Logger.log("Error Message: " + sendResponse.description());
            return -1;
        }
    }

    /*
      This is the menu with a single button to go back.
     */
    public static int sendBackMenu(TelegramBot bot, Long chatId, String message) {
        SendResponse sendResponse;
        // The label is fixed English text and is not localized, unlike the update and join
        // buttons.
        InlineKeyboardButton back = new InlineKeyboardButton("\uD83D\uDD19 Go Back").callbackData("back");
        InlineKeyboardMarkup keyboard = new InlineKeyboardMarkup(
                new InlineKeyboardButton[]{back}
        );
        SendMessage request = new SendMessage(chatId, message)
                .replyMarkup(keyboard)
                .parseMode(ParseMode.HTML)
                .disableNotification(false);

        sendResponse = bot.execute(request);
        //If message is sent
        if (sendResponse.isOk()) {
            return sendResponse.message().messageId();
        } else {
            //Log ERROR
            Logger.log("Error Message: " + sendResponse.description());
            return -1;
        }
    }

    /**
     * Same layout as sendBackMenu, but the button sends "admin_back" instead of "back", so a press
     * from an admin screen arrives distinct from a user's back press.
     */
    public static int sendAdminBackMenu(TelegramBot bot, Long chatId, String message) {
        SendResponse sendResponse;
        InlineKeyboardButton back = new InlineKeyboardButton("\uD83D\uDD19 Go Back").callbackData("admin_back");
        InlineKeyboardMarkup keyboard = new InlineKeyboardMarkup(
                new InlineKeyboardButton[]{back}
        );
        SendMessage request = new SendMessage(chatId, message)
                .replyMarkup(keyboard)
                .parseMode(ParseMode.HTML)
                .disableNotification(false);

        sendResponse = bot.execute(request);
        //If message is sent
        if (sendResponse.isOk()) {
            return sendResponse.message().messageId();
        } else {
            //Log ERROR
            Logger.log("Error Message: " + sendResponse.description());
            return -1;
        }
    }

    /*
      This is the menu to send the mail again or go back.
     */
    public static int sendMailAgainMenu(TelegramBot bot, Long chatId, String message) {
        SendResponse sendResponse;
        // Two rows of one button each; the back button sends "back", the same callback as
        // sendBackMenu.
        InlineKeyboardButton email = new InlineKeyboardButton("\u23F1\uFE0F Send Again").callbackData("mail_again");
        InlineKeyboardButton back = new InlineKeyboardButton("\uD83D\uDD19 Go Back").callbackData("back");
        InlineKeyboardMarkup keyboard = new InlineKeyboardMarkup(
                new InlineKeyboardButton[]{email},
                new InlineKeyboardButton[]{back}
        );
        SendMessage request = new SendMessage(chatId, message)
                .replyMarkup(keyboard)
                .parseMode(ParseMode.HTML)
                .disableNotification(false);

        sendResponse = bot.execute(request);
        //If message is sent
        if (sendResponse.isOk()) {
            return sendResponse.message().messageId();
        } else {
            //Log ERROR
            Logger.log("Error Message: " + sendResponse.description());
            return -1;
        }
    }

    /**
     * Sends the file as a document with no caption and returns nothing, so the caller gets no
     * message id; a rejection is only logged against the chat.
     */
    public static void sendFileDocument(TelegramBot bot, Long chatId, File file) {
        SendResponse response;
        response = bot.execute(new SendDocument(chatId, file).disableNotification(false));
        //If message is NOT sent
        if (!response.isOk())
        {
            //Log ERROR
            Logger.logForUser(chatId, "ERRORE SEND FILE: " + response.description());
        }
    }

    public static void sendBackupDocument(TelegramBot bot, Long chatId, File file) {
        //Getting Date and Time
        Calendar time = Calendar.getInstance();

        //Creating the "Pattern" for formatting date
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH:mm");

        //Formatting date
        String now = format.format(time.getTime());
        // The caption starts with a hashtag, followed by " | " and the formatted time, for example
        // "#Backup | " then year-month-day_hour:minute.
        String caption = "#Backup | " + now;

        SendResponse response;
        //Send message
        response = bot.execute(new SendDocument(chatId, file)
                .caption(caption)
                .disableNotification(false));

        //If message is NOT sent
        if (!response.isOk())
        {
            //Log ERROR
            Logger.logForUser(chatId, "ERRORE SEND FILE: " + response.description());
        }
    }

    public static int sendAdminMenu(TelegramBot bot, Long chatId, String message) {
        SendResponse sendResponse;
        // Fires "admin_upd", the same callback the export menu's Back button and the user filter
        // menu's "Back to Menu" send.
        InlineKeyboardButton firstRow = new InlineKeyboardButton("\uD83D\uDD01 Refresh Data").callbackData("admin_upd");
        // The toggle labels mirror the current Config flags: with airdropEnded true the button
        // reads "Resume the AirDrop", otherwise "End the AirDrop".
        String airdropStatus = "End the AirDrop";
        if(Config.airdropEnded) {
            airdropStatus = "Resume the AirDrop";
        }
        // With welcomeEnabled false the label reads "Enable Welcome Messages"; when it is true it
        // reads "Disable".
        String welcomeStatus = "Disable Welcome Messages";
        if(!Config.welcomeEnabled) {
            welcomeStatus = "Enable Welcome Messages";
        }
        // The callback data stays "admin_welcome" whichever label is shown, so the press alone
        // does not say which state the admin saw.
        InlineKeyboardButton secondRow1 = new InlineKeyboardButton(welcomeStatus).callbackData("admin_welcome");
        InlineKeyboardButton secondRow2 = new InlineKeyboardButton("Send Message").callbackData("news_message");
        // As with the welcome toggle, "admin_airdrop" is sent for both label variants.
        InlineKeyboardButton thirdRow1 = new InlineKeyboardButton(airdropStatus).callbackData("admin_airdrop");
        InlineKeyboardButton thirdRow2 = new InlineKeyboardButton("Export Data").callbackData("admin_export");
        // Despite its name, this button sits in the fourth and last row.
        InlineKeyboardButton fifthRow1 = new InlineKeyboardButton("Need to airdrop your token?").callbackData("admin_info_collab");
        // Four rows holding one, two, two and one buttons; all labels here are fixed English text.
        InlineKeyboardMarkup keyboard = new InlineKeyboardMarkup(
                new InlineKeyboardButton[]{firstRow},
                new InlineKeyboardButton[]{secondRow1, secondRow2},
                new InlineKeyboardButton[]{thirdRow1, thirdRow2},
                new InlineKeyboardButton[]{fifthRow1}
        );
        SendMessage request = new SendMessage(chatId, message)
                .replyMarkup(keyboard)
                .parseMode(ParseMode.HTML)
                .disableNotification(false);
        sendResponse = bot.execute(request);

        //If message is sent
        if (sendResponse.isOk()) {
            return sendResponse.message().messageId();
        } else {
            //Log ERROR
            Logger.log("Error Message: " + sendResponse.description());
            return -1;
        }
    }

    public static int sendAirdropConfirm(TelegramBot bot, Long chatId, String message) {
        SendResponse sendResponse;
        // The two buttons share one row; each sends its own callback so the answer can be told
        // apart.
        InlineKeyboardButton yes = new InlineKeyboardButton("Yes").callbackData("airdrop_yes");
        InlineKeyboardButton no = new InlineKeyboardButton("No").callbackData("airdrop_no");
        InlineKeyboardMarkup keyboard = new InlineKeyboardMarkup(
                new InlineKeyboardButton[]{yes, no}
        );
        SendMessage request = new SendMessage(chatId, message)
                .replyMarkup(keyboard)
                .parseMode(ParseMode.HTML)
                .disableNotification(false);
        sendResponse = bot.execute(request);

        //If message is sent
        if (sendResponse.isOk()) {
            return sendResponse.message().messageId();
        } else {
            //Log ERROR
            Logger.log("Error Message: " + sendResponse.description());
            return -1;
        }
    }

    public static int sendMessageConfirm(TelegramBot bot, Long chatId, String message) {
        SendResponse sendResponse;
        InlineKeyboardButton yes = new InlineKeyboardButton("Yes").callbackData("message_yes");
        // This "No" button sends "airdrop_no", the same callback data as the "No" in
        // sendAirdropConfirm, so a refusal from either dialog arrives identically.
        InlineKeyboardButton no = new InlineKeyboardButton("No").callbackData("airdrop_no");
        InlineKeyboardMarkup keyboard = new InlineKeyboardMarkup(
                new InlineKeyboardButton[]{yes, no}
        );
        SendMessage request = new SendMessage(chatId, message)
                .replyMarkup(keyboard)
                .parseMode(ParseMode.HTML)
                .disableNotification(false);
        sendResponse = bot.execute(request);

        //If message is sent
        if (sendResponse.isOk()) {
            return sendResponse.message().messageId();
        } else {
            //Log ERROR
            Logger.log("Error Message: " + sendResponse.description());
            return -1;
        }
    }

    public static int sendJoinGroupMenu(TelegramBot bot, Long chatId, String message) {
        SendResponse sendResponse;
        // A URL button opens Config.groupLink in the client and sends no callback query, so the
        // bot is not told when it is pressed.
        InlineKeyboardButton firstRow = new InlineKeyboardButton(Lang.getString("group_button", UserDatabase.getLang(chatId))).url(Config.groupLink);
        // The refresh button sends "check_join_group", the only way this menu reports back to the
        // bot.
        InlineKeyboardButton second = new InlineKeyboardButton("\uD83D\uDD01 " + Lang.getString("update_button", UserDatabase.getLang(chatId))).callbackData("check_join_group");
        InlineKeyboardMarkup keyboard = new InlineKeyboardMarkup(
                new InlineKeyboardButton[]{firstRow},
                new InlineKeyboardButton[]{second}
        );
        SendMessage request = new SendMessage(chatId, message)
                .replyMarkup(keyboard)
                .parseMode(ParseMode.HTML)
                .disableNotification(false);

        sendResponse = bot.execute(request);
        //If message is sent
        if (sendResponse.isOk()) {
            return sendResponse.message().messageId();
        } else {
            //Log ERROR
            Logger.log("Error Message: " + sendResponse.description());
            return -1;
        }
    }

    public static int sendJoinChannelMenu(TelegramBot bot, Long chatId, String message) {
        SendResponse sendResponse;
        // Mirrors the group menu but links to Config.channelLink and sends "check_join_channel".
        InlineKeyboardButton firstRow = new InlineKeyboardButton(Lang.getString("channel_button", UserDatabase.getLang(chatId))).url(Config.channelLink);
        InlineKeyboardButton second = new InlineKeyboardButton("\uD83D\uDD01 " + Lang.getString("update_button", UserDatabase.getLang(chatId))).callbackData("check_join_channel");
        InlineKeyboardMarkup keyboard = new InlineKeyboardMarkup(
                new InlineKeyboardButton[]{firstRow},
                new InlineKeyboardButton[]{second}
        );
        SendMessage request = new SendMessage(chatId, message)
                .replyMarkup(keyboard)
                .parseMode(ParseMode.HTML)
                .disableNotification(false);

        sendResponse = bot.execute(request);
        //If message is sent
        if (sendResponse.isOk()) {
            return sendResponse.message().messageId();
        } else {
            //Log ERROR
            Logger.log("Error Message: " + sendResponse.description());
            return -1;
        }
    }

    public static int sendJoinBothMenu(TelegramBot bot, Long chatId, String message) {
        SendResponse sendResponse;
        // Both link buttons are placed on separate rows, so the keyboard has three rows of one
        // button each.
        InlineKeyboardButton firstRow1 = new InlineKeyboardButton(Lang.getString("group_button", UserDatabase.getLang(chatId))).url(Config.groupLink);
        InlineKeyboardButton firstRow2 = new InlineKeyboardButton(Lang.getString("channel_button", UserDatabase.getLang(chatId))).url(Config.channelLink);
        // "check_join_both" distinguishes this combined check from the single group or channel
        // checks.
        InlineKeyboardButton second = new InlineKeyboardButton("\uD83D\uDD01 " + Lang.getString("update_button", UserDatabase.getLang(chatId))).callbackData("check_join_both");
        InlineKeyboardMarkup keyboard = new InlineKeyboardMarkup(
                new InlineKeyboardButton[]{firstRow1},
                new InlineKeyboardButton[]{firstRow2},
                new InlineKeyboardButton[]{second}
        );
        SendMessage request = new SendMessage(chatId, message)
                .replyMarkup(keyboard)
                .parseMode(ParseMode.HTML)
                .disableNotification(false);

        sendResponse = bot.execute(request);
        //If message is sent
        if (sendResponse.isOk()) {
            return sendResponse.message().messageId();
        } else {
            //Log ERROR
            Logger.log("Error Message: " + sendResponse.description());
            return -1;
        }
    }

    public static int sendFacebookMenu(TelegramBot bot, Long chatId, String message) {
        SendResponse sendResponse;
        // A single URL button with no callback, so this menu gives the bot no signal when the link
        // is followed.
        InlineKeyboardButton firstRow = new InlineKeyboardButton(Lang.getString("facebook_button", UserDatabase.getLang(chatId))).url(Config.facebookUrl);
        InlineKeyboardMarkup keyboard = new InlineKeyboardMarkup(
                new InlineKeyboardButton[]{firstRow}
        );
        // Previews are disabled so the message text shows without a preview card.
        SendMessage request = new SendMessage(chatId, message)
                .replyMarkup(keyboard)
                .parseMode(ParseMode.HTML)
                .disableWebPagePreview(true)
                .disableNotification(false);

        sendResponse = bot.execute(request);
        //If message is sent
        if (sendResponse.isOk()) {
            return sendResponse.message().messageId();
        } else {
            //Log ERROR
            Logger.log("Error Message: " + sendResponse.description());
            return -1;
        }
    }

    public static int sendTwitterMenu(TelegramBot bot, Long chatId, String message) {
        SendResponse sendResponse;
        // Same shape as sendFacebookMenu, linking to Config.twitterUrl.
        InlineKeyboardButton firstRow = new InlineKeyboardButton(Lang.getString("twitter_button", UserDatabase.getLang(chatId))).url(Config.twitterUrl);
        InlineKeyboardMarkup keyboard = new InlineKeyboardMarkup(
                new InlineKeyboardButton[]{firstRow}
        );
        SendMessage request = new SendMessage(chatId, message)
                .replyMarkup(keyboard)
                .parseMode(ParseMode.HTML)
                .disableWebPagePreview(true)
                .disableNotification(false);

        sendResponse = bot.execute(request);
        //If message is sent
        if (sendResponse.isOk()) {
            return sendResponse.message().messageId();
        } else {
            //Log ERROR
            Logger.log("Error Message: " + sendResponse.description());
            return -1;
        }
    }

    public static int sendWebsiteMenu(TelegramBot bot, Long chatId, String message) {
        SendResponse sendResponse;
        // The link target is taken from Config.websiteUrl as it stands.
        InlineKeyboardButton firstRow = new InlineKeyboardButton(Lang.getString("website_button", UserDatabase.getLang(chatId))).url(Config.websiteUrl);
        // This second button sends "website_done", the only callback in this menu since the first
        // is a URL button.
        InlineKeyboardButton second = new InlineKeyboardButton(Lang.getString("generic_button2", UserDatabase.getLang(chatId))).callbackData("website_done");
        InlineKeyboardMarkup keyboard = new InlineKeyboardMarkup(
                new InlineKeyboardButton[]{firstRow},
                new InlineKeyboardButton[]{second}
        );
        // Previews are not disabled here, unlike the Facebook and Twitter menus.
        SendMessage request = new SendMessage(chatId, message)
                .replyMarkup(keyboard)
                .parseMode(ParseMode.HTML)
                .disableNotification(false);
        sendResponse = bot.execute(request);

        //If message is sent
        if (sendResponse.isOk()) {
            return sendResponse.message().messageId();
        } else {
            //Log ERROR
            Logger.log("Error Message: " + sendResponse.description());
            return -1;
        }
    }

    /*
      Sends the message with the user's balance appended.
    */
    public static int sendBalance(TelegramBot bot, Long chatId, String message) {
        SendResponse sendResponse;
        // The balance is read from UserDatabase at send time, so the shown figure is current as of
        // this call.
        double dBalance = UserDatabase.getBalance(chatId);
        // Locale.ROOT fixes the decimal separator as '.', which the indexOf(".") cut below relies
        // on; %f writes six decimals and no exponent, so even large values keep a '.' followed by
        // digits.
        String balance = String.format(Locale.ROOT, "%f", dBalance);
        String lang = UserDatabase.getLang(chatId);
        //Only the integer part of the balance is shown
        String balance1 = "<b>" + Lang.getString("balance1", lang) + "</b> ";
        // The decimal part is cut off, not rounded. A balance of 12.75 gives "12.750000", then
        // "12", and -3.9 gives "-3".
        balance1 += balance.substring(0, balance.indexOf("."));
        // The line reads as the bold "balance1" string, a space, the whole number, a space, and
        // then "balance2" in the chat's language.
        balance1 += " " + Lang.getString("balance2", lang);
        // The balance line is appended after a blank line, so the caller's text comes first
        // unchanged; for a balance of 12.75 the message ends with the bold balance1 text followed
        // by "12" and the balance2 text.
        message += "\n\n" + balance1;
        // Same single "update" button as sendUpdateMenu, so a press can resend a fresh balance.
        InlineKeyboardButton[] row = new InlineKeyboardButton[1];
        row[0] =
                new InlineKeyboardButton("\uD83D\uDD01 " + Lang.getString("update_button", UserDatabase.getLang(chatId))).callbackData("update");
        InlineKeyboardMarkup keyboard = new InlineKeyboardMarkup(row);
        SendMessage request = new SendMessage(chatId, message)
                .replyMarkup(keyboard)
                .parseMode(ParseMode.HTML)
                .disableNotification(false);
        sendResponse = bot.execute(request);

        //If message is sent
        if (sendResponse.isOk()) {
            return sendResponse.message().messageId();
        } else {
            //Log ERROR
            Logger.log("Error Message: " + sendResponse.description());
            return -1;
        }
    }

    public static int sendExportMenu(TelegramBot bot, Long chatId, String message) {
        SendResponse sendResponse;
        // Two format buttons on one row; each sends its own admin callback.
        InlineKeyboardButton firstRow1 = new InlineKeyboardButton("Generate XLS").callbackData("admin_xls");
        InlineKeyboardButton firstRow2 = new InlineKeyboardButton("Generate CSV").callbackData("admin_csv");
        // "Back" sends "admin_upd", the same callback as the admin menu's Refresh Data button, so
        // going back arrives as a refresh.
        InlineKeyboardButton secondRow = new InlineKeyboardButton("Back").callbackData("admin_upd");
        InlineKeyboardMarkup keyboard = new InlineKeyboardMarkup(
                new InlineKeyboardButton[]{firstRow1, firstRow2},
                new InlineKeyboardButton[]{secondRow}
        );
        SendMessage request = new SendMessage(chatId, message)
                .replyMarkup(keyboard)
                .parseMode(ParseMode.HTML)
                .disableNotification(false);
        sendResponse = bot.execute(request);

        //If message is sent
        if (sendResponse.isOk()) {
            return sendResponse.message().messageId();
        } else {
            //Log ERROR
            Logger.log("Error Message: " + sendResponse.description());
            return -1;
        }
    }


    /**
     * session is pasted into the callback data as is; for example, session "xls" gives
     * "admin_xls_all" and "admin_xls_active", and a null session gives "admin_null_all".
     */
    public static int sendUserFilterMenu(TelegramBot bot, Long chatId, String message, String session) {
        SendResponse sendResponse;
        // Telegram limits callback data to 64 bytes, so a long session string makes the request
        // fail and the method return -1.
        InlineKeyboardButton firstRow1 = new InlineKeyboardButton("All Users").callbackData("admin_" + session + "_all");
        InlineKeyboardButton firstRow2 = new InlineKeyboardButton("Only Active Users").callbackData("admin_" + session + "_active");
        // Also sends "admin_upd", matching the admin menu's refresh button.
        InlineKeyboardButton secondRow = new InlineKeyboardButton("Back to Menu").callbackData("admin_upd");
        InlineKeyboardMarkup keyboard = new InlineKeyboardMarkup(
                new InlineKeyboardButton[]{firstRow1, firstRow2},
                new InlineKeyboardButton[]{secondRow}
        );
        SendMessage request = new SendMessage(chatId, message)
                .replyMarkup(keyboard)
                .parseMode(ParseMode.HTML)
                .disableNotification(false);
        sendResponse = bot.execute(request);

        //If message is sent
        if (sendResponse.isOk()) {
            return sendResponse.message().messageId();
        } else {
            //Log ERROR
            Logger.log("Error Message: " + sendResponse.description());
            return -1;
        }
    }

    public static int sendProvideInfoMenu(TelegramBot bot, Long chatId, String message) {
        SendResponse sendResponse;
        // The label is fixed English text; the button sends "provide_info".
        InlineKeyboardButton firstRow1 = new InlineKeyboardButton("PROVIDE INFORMATIONS").callbackData("provide_info");
        InlineKeyboardMarkup keyboard = new InlineKeyboardMarkup(
                new InlineKeyboardButton[]{firstRow1}
        );
        SendMessage request = new SendMessage(chatId, message)
                .replyMarkup(keyboard)
                .parseMode(ParseMode.HTML)
                .disableNotification(false);
        sendResponse = bot.execute(request);

        //If message is sent
        if (sendResponse.isOk()) {
            return sendResponse.message().messageId();
        } else {
            //Log ERROR
            Logger.log("Error Message: " + sendResponse.description());
            return -1;
        }
    }

    /**
     * Builds the same single "update" keyboard as sendUpdateMenu but leaves link previews enabled.
     */
    public static int sendRefreshMenu(TelegramBot bot, Long chatId, String message) {
        SendResponse sendResponse;
        InlineKeyboardButton firstRow1 = new InlineKeyboardButton("\uD83D\uDD01 " + Lang.getString("update_button", UserDatabase.getLang(chatId))).callbackData("update");
        InlineKeyboardMarkup keyboard = new InlineKeyboardMarkup(
                new InlineKeyboardButton[]{firstRow1}
        );
        SendMessage request = new SendMessage(chatId, message)
                .replyMarkup(keyboard)
                .parseMode(ParseMode.HTML)
                .disableNotification(false);
        sendResponse = bot.execute(request);

        //If message is sent
        if (sendResponse.isOk()) {
            return sendResponse.message().messageId();
        } else {
            //Log ERROR
            Logger.log("Error Message: " + sendResponse.description());
            return -1;
        }
    }


    /**
     * Answers a button press so the Telegram client stops showing its loading state;
     * showAlert(false) makes the text appear as a brief notice instead of a dialog.
     */
    public static void answerCallbackQuery(TelegramBot bot, String callbackQueryId, String text) {
        BaseResponse response;

        // Create a new answerCallbackQuery where you can add an on screen message
        AnswerCallbackQuery answerCallbackQuery = new AnswerCallbackQuery(callbackQueryId)
                .text(text)
                .showAlert(false);
        // Send your answer to telegram server
        response = bot.execute(answerCallbackQuery);
        // Telegram refuses answers to unknown or too old query ids; such failures are only logged
        // with the id and not reported to the caller.
        if (!response.isOk()) {
            Logger.log(response.description() + " | queryId: " + callbackQueryId);
        }
    }

    /*
        Deletes a message from a chat.
    */
    public static void deleteMessage(TelegramBot bot, Long chatId, int messageId) {
        BaseResponse response;
        DeleteMessage request = new DeleteMessage(chatId, messageId);

        //Execute message and get response
        response = bot.execute(request);

        //If message is NOT deleted
        if (!response.isOk())
        {
            //Log ERROR
            Logger.log("ERROR DELETE MESSAGE: " + response.description());
        }
    }


    /**
     * The only method wrapped in try/catch, so an exception thrown while building or executing the
     * request is logged and turned into -1 instead of reaching the caller.
     */
    public static int sendPhotoFile (TelegramBot bot, Long chatId, File photo) {
        try {
            SendResponse sendResponse;
            SendPhoto request = new SendPhoto(chatId, photo)
                    .disableNotification(false);
            //Send message
            sendResponse = bot.execute(request);
            //If message is sent
            if (sendResponse.isOk()) {
                // Returns the id of the sent photo message, usable later with deleteMessage.
                return sendResponse.message().messageId();
            } else {
                // A rejected request returns -1 without logging Telegram's description, unlike the
                // other senders.
                return -1;
            }
        } catch (Exception e) {
            // The log line holds only the exception's string form, with no chat id or stack trace.
            Logger.log("error: " + e);
            return -1;
        }
    }



}
