/*
 * Polls Telegram for updates and passes each one, in order, to a single worker thread that routes
 * it. Button presses from admins go to handleAdminCallback, and everyone else's go through a user
 * flow checked against their stored step. Private texts go to MessageHandler, and messages in the
 * configured group go to MessageHandler or MemberMonitor. bot must be set before startListening or
 * any membership check runs.
 */
package galdatia;

import com.pengrad.telegrambot.TelegramBot;
import com.pengrad.telegrambot.UpdatesListener;
import com.pengrad.telegrambot.model.CallbackQuery;
import com.pengrad.telegrambot.model.Chat;
import com.pengrad.telegrambot.model.ChatMember;
import com.pengrad.telegrambot.model.Message;
import com.pengrad.telegrambot.model.Update;
import com.pengrad.telegrambot.model.User;
import com.pengrad.telegrambot.request.GetChatMember;
import com.pengrad.telegrambot.request.GetUpdates;
import com.pengrad.telegrambot.response.GetChatMemberResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives the bot's updates and hands each one on: private texts to MessageHandler, group
 * messages to MemberMonitor, button presses to the user's or the admin's flow.
 */
public class BotHandler {

    public static TelegramBot bot;

    /**
     * The first update not yet taken, so a listener started again does not take one twice.
     */
    private static volatile int nextUpdateId;

    /**
     * Updates are handled one at a time, in order, off the polling thread: a handler that stops
     * and starts the listener (/rebuild_database) then leaves no second poll behind.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static TelegramBot buildBot() {
        return new TelegramBot.Builder(Config.botToken).apiUrl(Config.apiUrl).build();
    }

    public static void startListening() {
        bot.setUpdatesListener(updates -> {
            for (Update update : updates) {
                // Set on the polling thread before the handler runs, so a restart resumes after
                // this update even if its handling has not finished or has thrown.
                nextUpdateId = update.updateId() + 1;
                worker.execute(() -> handleUpdate(update));
            }
            // The whole batch is acknowledged at once because each update is already queued on the
            // worker, so a handler failure never brings an update back.
            return UpdatesListener.CONFIRMED_UPDATES_ALL;
        }, new GetUpdates().offset(nextUpdateId).timeout(5));
        Logger.log("Listening for updates...");
    }

    static void handleUpdate(Update update) {
        try {
            // Button presses are checked first, since a callback update carries no message at
            // update.message().
            if (update.callbackQuery() != null) {
                handleCallback(update.callbackQuery());
                return;
            }
            Message msg = update.message();
            if (msg == null) return;
            // In private chats only text is passed on, and photos, stickers and other non-text
            // messages are dropped.
            if (msg.chat().type() == Chat.Type.Private) {
                if (msg.text() != null) {
                    User from = msg.from();
                    // A missing username becomes an empty string, so MessageHandler never gets
                    // null for it.
                    MessageHandler.manageMessage(from.id(), msg.text(), from.firstName(), from.username() == null ? "" : from.username());
                }
            } else if (msg.chat().id() == Config.groupChatId) {
                if (msg.leftChatMember() != null) {
                    MessageHandler.handleGroupOrChannel(msg.leftChatMember().id(), "group");
                } else if (msg.newChatMembers() != null) {
                    // One service message can add several users, so each one gets
                    // handleCompletedUser.
                    for (User user : msg.newChatMembers()) MessageHandler.handleCompletedUser(user.id());
                } else {
                    MemberMonitor.welcomeNewUser(update);
                }
            }
        } catch (Exception ex) {
            // Any exception is logged and swallowed, so one bad update does not stop the worker
            // from taking the next.
            Logger.log("Exception handling update " + update.updateId() + ": " + ex);
        }
    }

    static void handleCallback(CallbackQuery query) {
        // Answered first with empty text, which clears the button's loading indicator whatever
        // branch follows, the admin one included.
        MenuSender.answerCallbackQuery(bot, query.id(), "");
        long userId = query.from().id();
        String data = query.data();
        // Admins never enter the user flow below, even when they press a user button.
        if (isAdmin(userId)) {
            handleAdminCallback(userId, data);
            return;
        }
        int step = UserDatabase.getStep(userId);
        if (data.startsWith("language_")) {
            UserDatabase.setLang(userId, data.substring("language_".length()));
            // Choosing a language at step 0 starts the flow. At a later step it only resends the
            // current stage in the new language.
            if (step == 0) FlowController.advanceStage(userId);
            else FlowController.repeatStage(userId);
        } else if (data.startsWith("captcha_refresh-")) {
            // The suffix is the id of the previous captcha message. It and the message holding the
            // button are both deleted before a new captcha is sent, and a non-numeric suffix
            // throws, which handleUpdate logs.
            MenuSender.deleteMessage(bot, userId, Integer.parseInt(data.substring("captcha_refresh-".length())));
            MenuSender.deleteMessage(bot, userId, query.message().messageId());
            Captcha.sendCaptcha(userId);
        } else if (data.startsWith("captcha_")) {
            if (Captcha.checkAnswer(userId, data.substring("captcha_".length()))) {
                FlowController.advanceStage(userId);
            } else {
                // A wrong answer records a block and sends a fresh captcha rather than allowing
                // another try at the same one.
                UserDatabase.addCaptchaBlock(userId);
                Captcha.sendCaptcha(userId);
            }
        } else if (data.startsWith("check_join_")) {
            // Before step 15 the current stage is sent again. From step 15 on, membership is
            // rechecked through handleUserLeft.
            if (step < 15) FlowController.repeatStage(userId);
            else handleUserLeft(userId);
        } else if (data.equals("website_done")) {
            if (step == 10) FlowController.advanceStage(userId);
        } else if (data.equals("update")) {
            FlowController.handleBalance(userId);
        } else if (data.equals("mail_again")) {
            // Resending works only at steps 7 and 17, and it uses the address already stored for
            // the user.
            if (step == 7 || step == 17) FlowController.verifyEmail(userId, UserDatabase.getMail(userId));
        } else if (data.equals("back")) {
            // Back moves step 7 to 6 and step 17 to 16, then resends the mail prompt. At any other
            // step the press does nothing.
            if (step == 7) UserDatabase.setStep(userId, 6);
            else if (step == 17) UserDatabase.setStep(userId, 16);
            else return;
            Messages.sendMailInfo(userId, UserDatabase.getLang(userId));
        }
    }

    static void handleAdminCallback(long adminId, String data) {
        // Cases that break end by resending the admin stats below, and cases that return send
        // their own menu instead. Unknown data, including admin_upd from the export and filter
        // menus, falls to default and so refreshes the stats.
        switch (data) {
        case "admin_welcome":
            Config.welcomeEnabled = !Config.welcomeEnabled;
            Storage.saveConfig();
            break;
        case "news_message":
            // Marks this admin as waiting to type a broadcast. admin_back, airdrop_no and
            // message_yes clear the mark.
            Config.broadcastPending.put(adminId, true);
            MenuSender.sendAdminBackMenu(bot, adminId, "<b>Send Message</b>\n\nType the message to send to every active user.");
            return;
        case "message_yes":
            Config.broadcastPending.remove(adminId);
            MessageHandler.sendNewsMessage(adminId);
            break;
        case "admin_back":
        case "airdrop_no":
            Config.broadcastPending.remove(adminId);
            Config.pendingAirdropMessage = "";
            break;
        case "admin_airdrop":
            // Only asks for confirmation. The state flips on airdrop_yes, and the label names the
            // action that flip will perform.
            MenuSender.sendAirdropConfirm(bot, adminId, "<b>" + (Config.airdropEnded ? "Resume" : "End") + " the AirDrop?</b>");
            return;
        case "airdrop_yes":
            Config.airdropEnded = !Config.airdropEnded;
            Storage.saveConfig();
            // Users are messaged only when the airdrop has just ended, not when it resumes.
            if (Config.airdropEnded) MessageHandler.broadcastToAllUsers(adminId);
            break;
        case "admin_export":
            MenuSender.sendExportMenu(bot, adminId, "<b>Export Data</b>\n\nChoose the file type.");
            return;
        case "admin_xls":
        case "admin_csv":
            // Stripping admin_ leaves xls or csv, which the filter menu turns into admin_xls_all,
            // admin_csv_active and so on, matched below.
            MenuSender.sendUserFilterMenu(bot, adminId, "<b>Export Data</b>\n\nChoose the users to export.", data.substring("admin_".length()));
            return;
        case "admin_xls_all":
            ReportExporter.exportExcel(adminId, ReportExporter.allUsersQuery);
            return;
        case "admin_xls_active":
            ReportExporter.exportExcel(adminId, ReportExporter.activeUsersQuery);
            return;
        case "admin_csv_all":
            ReportExporter.exportCsv(adminId, ReportExporter.allUsersQuery);
            return;
        case "admin_csv_active":
            ReportExporter.exportCsv(adminId, ReportExporter.activeUsersQuery);
            return;
        case "admin_info_collab":
            MenuSender.sendProvideInfoMenu(bot, adminId, "<b>Need to airdrop your token?</b>\n\nThis bot can run an airdrop for your project too.");
            return;
        case "provide_info":
            MenuSender.sendTextMessage(bot, adminId, "Thank you! Send your project's details to the bot's developer.");
            return;
        default:
            break;
        }
        Messages.sendAdminStats(adminId);
    }

    public static boolean isAdmin(long userId) {
        for (long id : Config.adminIds) {
            if (id == userId) return true;
        }
        return false;
    }

    private static boolean isMemberOf(long chatId, long userId) {
        GetChatMemberResponse response = bot.execute(new GetChatMember(chatId, (int) userId));
        // A failed request or a missing member counts as not a member, so a Telegram error makes
        // the user look absent.
        if (!response.isOk() || response.chatMember() == null) return false;
        ChatMember.Status status = response.chatMember().status();
        // Only member, administrator and creator count. Any other status, such as left or kicked,
        // gives false.
        return status == ChatMember.Status.member || status == ChatMember.Status.administrator || status == ChatMember.Status.creator;
    }

    public static boolean isGroupMember(long userId) {
        return isMemberOf(Config.groupChatId, userId);
    }

    public static boolean isChannelMember(long userId) {
        return isMemberOf(Config.channelChatId, userId);
    }

    public static boolean isGroupAndChannelMember(long userId) {
        // Short-circuits, so the channel is not queried when the user is not in the group.
        return isGroupMember(userId) && isChannelMember(userId);
    }

    /**
     * For a finished user: asks them to join again where the flow needs a group or channel they
     * are no longer in, as MemberMonitor.checkLeftUsers does; otherwise restores them and shows
     * the balance.
     */
    public static void handleUserLeft(long userId) {
        String text = Lang.getString("left_message", UserDatabase.getLang(userId));
        // Both memberships are fetched up front, which takes two Telegram calls before any branch
        // decides which one matters.
        boolean inGroup = isGroupMember(userId);
        boolean inChannel = isChannelMember(userId);
        // Branch order matters. With stage 5 and neither membership, one menu covers both.
        // Otherwise the first missing membership is asked for, group before channel. For example,
        // with stage 5, a user in the channel but not the group gets only the group menu.
        if (FlowController.isStageId(5) && !inGroup && !inChannel) {
            MessageHandler.handleGroupOrChannel(userId, "group");
            UserDatabase.setInChannel(userId, false);
            MenuSender.sendJoinBothMenu(bot, userId, text);
        } else if ((FlowController.isStageId(3) || FlowController.isStageId(5)) && !inGroup) {
            MessageHandler.handleGroupOrChannel(userId, "group");
            MenuSender.sendJoinGroupMenu(bot, userId, text);
        } else if ((FlowController.isStageId(4) || FlowController.isStageId(5)) && !inChannel) {
            MessageHandler.handleGroupOrChannel(userId, "channel");
            MenuSender.sendJoinChannelMenu(bot, userId, text);
        } else {
            // Reached when no isStageId check above finds a missing membership, so the user is
            // restored and shown their balance.
            MessageHandler.handleCompletedUser(userId);
            FlowController.handleBalance(userId);
        }
    }
}
