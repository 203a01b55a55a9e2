/*
 * Drives the admin's side of the bot end to end: each test seeds users through UserDatabase or
 * finishedUser, acts as ADMIN with commands and button presses, and checks the replies recorded by
 * the fake Telegram server, the Config fields, and files in the working directory such as
 * data.cfg, log.txt and exported reports. When a test needs what went to several chats, it clears
 * fake.sent, presses through fake itself, calls settle, and then reads fake.to for each chat. Two
 * tests run a task, DiskBackupTask or Storage.watchTokenLimit, on a thread of their own rather
 * than through the bot.
 */
package galdatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

/**
 * The admin's buttons and commands, through BotHandler's listener.
 */
class AdminTest extends BotTestBase {

    @Test
    void welcomeButtonFlipsAndSaves() throws Exception {
        // reset turns welcome messages on, so after the admin's stats panel the admin_welcome
        // button turns them off and its reply offers to enable them again.
        assertTrue(say(ADMIN, "/start").contains("ADMIN STATS"));
        assertTrue(press(ADMIN, "admin_welcome").contains("Enable Welcome Messages"));
        assertFalse(Config.welcomeEnabled);
        // The change is persisted, and data.cfg then holds the flag as {0}, just as the ended
        // airdrop is written as IS_ENDED={1} further down.
        assertTrue(new String(Files.readAllBytes(Paths.get("data.cfg")), StandardCharsets.UTF_8).contains("WELCOME_MESSAGE={0}"));
    }

    @Test
    void broadcastReachesFinishedUsersAndCancelDropsIt() throws Exception {
        // Two finished users at step 15 and one who is only registered; the broadcast must reach
        // the first two and skip the third.
        finishedUser(4001, 0);
        finishedUser(4002, 0);
        UserDatabase.registerUser(4003, 0, "New", "");
        assertTrue(press(ADMIN, "news_message").contains("admin_back"));
        // After news_message, the admin's next text is taken as the draft and answered with a
        // preview carrying the message_yes button.
        assertTrue(say(ADMIN, "Listing soon!").contains("message_yes"));
        // Cleared so that only what the confirmation sends is seen below.
        fake.sent.clear();
        fake.press(ADMIN, "message_yes");
        fake.settle();
        assertTrue(fake.to(4001).contains("Listing soon!") && fake.to(4002).contains("Listing soon!"));
        // to returns an empty string when nothing was sent to the chat, so the registered but
        // unfinished user got no broadcast.
        assertEquals("", fake.to(4003));
        assertNull(Config.broadcastPending.get(ADMIN));

        press(ADMIN, "news_message");
        say(ADMIN, "Draft");
        // A draft is dropped with the airdrop_no button, which returns to the stats panel and
        // empties pendingAirdropMessage, so the next text is no longer taken as a draft.
        assertTrue(press(ADMIN, "airdrop_no").contains("ADMIN STATS"));
        assertEquals("", Config.pendingAirdropMessage);
        assertFalse(say(ADMIN, "Draft again").contains("Message Preview"));
    }

    @Test
    void endingAndResumingTheAirdrop() throws Exception {
        finishedUser(4011, 0);
        assertTrue(press(ADMIN, "admin_airdrop").contains("airdrop_yes"));
        fake.sent.clear();
        // Confirming ends the airdrop, notifies every finished user and reports back to the admin.
        fake.press(ADMIN, "airdrop_yes");
        fake.settle();
        assertTrue(Config.airdropEnded);
        assertTrue(fake.to(4011).contains("The AirDrop has ended!"));
        assertTrue(fake.to(ADMIN).contains("AirDrop ENDED."));
        // Once it has ended, a finished user's plain text is answered with the ended notice.
        String reply = say(4011, "hello");
        assertTrue(reply.contains("The AirDrop has ended!"));
        // A newcomer's /start is refused and the user is not registered.
        assertTrue(say(4012, "/start").contains("did not earn any tokens"));
        assertFalse(UserDatabase.userExists(4012L));

        press(ADMIN, "admin_airdrop");
        // The same two buttons switch the airdrop back on, and the reply to airdrop_yes itself
        // carries the new status.
        assertTrue(press(ADMIN, "airdrop_yes").contains("AirDrop ACTIVE."));
        assertFalse(Config.airdropEnded);
        assertTrue(say(4012, "/start").contains("language_EN"));
    }

    @Test
    void exportsHoldTheUsersRows() throws Exception {
        finishedUser(4021, 0);
        UserDatabase.registerUser(4022, 4021, "Half, Moon", "half");
        UserDatabase.setEthAddr(4022, "0x0000000000000000000000000000000000004022");
        assertTrue(press(ADMIN, "admin_export").contains("admin_csv"));
        assertTrue(press(ADMIN, "admin_csv").contains("admin_csv_all"));
        String csv = press(ADMIN, "admin_csv_all");
        // finishedUser's 40-digit padded address and balance of tokenAmount 100, written as 100.0,
        // appear in 4021's row.
        assertTrue(csv.contains("4021,0,0x0000000000000000000000000000000000004021,100.0,0,User4021,@user4021"), csv);
        assertTrue(csv.contains("4022,4021,") && csv.contains(",0,Half Moon,@half"), csv);

        assertTrue(press(ADMIN, "admin_xls").contains("admin_xls_active"));
        String xls = press(ADMIN, "admin_xls_active");
        // The document upload is recorded as file=<name> in the Map text returned by to, and the
        // regex cuts out the report_*.xls name to open the file from the working directory.
        String name = xls.replaceAll("(?s).*file=(report_[^,}]*\\.xls).*", "$1");
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(new File(name)))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals(4021, (long) sheet.getRow(1).getCell(0).getNumericCellValue());
            assertEquals("0x0000000000000000000000000000000000004021", sheet.getRow(1).getCell(1).getStringCellValue());
            // Row 1 holds 4021 under the header row, and there is no row 2: 4022 has an address
            // but never reached step 15, so the active export leaves it out.
            assertNull(sheet.getRow(2));
        }
        assertTrue(press(ADMIN, "admin_info_collab").contains("provide_info"));
        assertFalse(press(ADMIN, "provide_info").contains("ADMIN STATS"));
    }

    @Test
    void unbanLiftsTheCaptchaBlock() throws Exception {
        UserDatabase.registerUser(4031, 0, "Blocked", "");
        // Three blocks, matching maxRetries as set by reset.
        for (int i = 0; i < 3; i++) UserDatabase.addCaptchaBlock(4031);
        assertTrue(say(ADMIN, "/unban 4031").contains("Captcha Block Resetted"));
        assertEquals(0, UserDatabase.getCaptchaBlock(4031));
        // A missing id and an id with no user both answer Invalid ID!.
        assertTrue(say(ADMIN, "/unban").contains("Invalid ID!"));
        assertTrue(say(ADMIN, "/unban 999999").contains("Invalid ID!"));
    }

    @Test
    void rebuildRecomputesOnceAndTheBotAnswersAfter() throws Exception {
        finishedUser(4041, 0);
        finishedUser(4042, 4041);
        finishedUser(4043, 4041);
        // The stored balance is set wrong on purpose so that the rebuild has to recompute it.
        UserDatabase.setBalance(4041, 7);
        String rebuild = say(ADMIN, "/rebuild_database");
        // Splitting on the marker and subtracting one counts how often it occurs; here the
        // disconnect notice must be sent exactly once.
        assertEquals(1, rebuild.split("Disconnecting BOT").length - 1);
        assertTrue(rebuild.contains("succesfully rebuilt") && rebuild.contains("users.db"));
        assertEquals(2, UserDatabase.getTotalInvited(4041));
        // 140 = tokenAmount 100 + 2 invited users × referralAmount 20.
        assertEquals(140, UserDatabase.getBalance(4041));
        String after = say(4041, "/start");
        // The bot still answers after the rebuild, and with exactly one balance message.
        assertEquals(1, after.split("Your balance:").length - 1, after);
    }

    @Test
    void diskBackupWaitsAfterAFailedCopy() throws Exception {
        File blocker = new File("Backups");
        FileUtils.deleteQuietly(blocker);
        // A plain file named Backups stands where the backup directory is expected, so the copy
        // fails.
        FileUtils.touch(blocker);
        // Only log lines written after this length are counted.
        long before = new File("log.txt").length();
        Thread backup = new Thread(new DiskBackupTask());
        // Daemon, so the backup loop left running cannot keep the JVM alive after the tests.
        backup.setDaemon(true);
        backup.start();
        Thread.sleep(1000);
        blocker.delete();
        byte[] all = Files.readAllBytes(Paths.get("log.txt"));
        String log = new String(all, (int) before, all.length - (int) before, StandardCharsets.UTF_8);
        // Within one second only one failure is logged, so after a failed copy the task waits
        // instead of retrying at once.
        assertEquals(1, log.split("Error while backing up").length - 1);
    }

    @Test
    void tokenLimitEndsTheAirdrop() throws Exception {
        finishedUser(4051, 0);
        // The limit of 50 is below the 100 tokens 4051 already holds, so the watcher should end
        // the airdrop.
        Config.maxAllTokens = 50;
        Thread watcher = new Thread(Storage::watchTokenLimit);
        watcher.start();
        // Waits at most 20 seconds; the assertions below fail if the watcher had not ended the
        // airdrop by then.
        watcher.join(20000);
        assertTrue(Config.airdropEnded);
        fake.settle();
        assertTrue(fake.to(ADMIN).contains("AIRDROP STOPPED!!"));
        assertTrue(new String(Files.readAllBytes(Paths.get("data.cfg")), StandardCharsets.UTF_8).contains("IS_ENDED={1}"));
    }
}
