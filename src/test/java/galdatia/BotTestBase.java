/*
 * Shared setup for the bot tests. startBot starts the fake servers and the bot once for the whole
 * JVM, with Config pointing every outside API at FakeApis, and leaves them running for every later
 * test class. Before each test, reset waits for updates still in flight, empties the users table,
 * and sets the shared Config fields and the fake's state back to fixed values. say and press then
 * clear the record, queue one update, wait until the bot has handled it, and return what went to
 * that user's chat.
 */
package galdatia;

import java.io.File;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the bot once, as Main does, against FakeApis, and gives every test an empty database
 * and the same settings.
 */
abstract class BotTestBase {

    static final long ADMIN = 1000;
    static FakeApis fake;

    @BeforeAll
    static void startBot() throws Exception {
        // Every subclass runs this @BeforeAll, and since fake is static, the server and bot are
        // started only by the first test class in the JVM.
        if (fake != null) return;
        // Copies the lang directory from the basedir system property, or from the parent directory
        // when it is unset, into the working directory.
        FileUtils.copyDirectory(new File(System.getProperty("basedir", ".."), "lang"), new File("lang"));
        fake = new FakeApis();
        Config.botToken = "1:TEST";
        // Each URL points at the one fake server, whose serve tells the APIs apart by path: a
        // /messages suffix for mail, followers/list.json for Twitter, and anything else for
        // Telegram.
        Config.apiUrl = fake.url() + "/bot";
        Config.mailApiUrl = fake.url() + "/v3";
        Config.twitterApiUrl = fake.url() + "/1.1/";
        Config.mailDomain = "mg.test";
        Config.mailApiKey = "key";
        Config.adminIds = new long[] {ADMIN};
        Config.groupChatId = -100;
        Config.channelChatId = -200;
        Config.botName = "TestBot";
        Config.projectName = "Galdatia";
        Config.tokenSymbol = "GAL";
        UserDatabase.openConnection();
        UserDatabase.createTables();
        Lang.loadLanguages();
        BotHandler.bot = BotHandler.buildBot();
        BotHandler.startListening();
    }

    @BeforeEach
    void reset() throws Exception {
        // Settling first lets an update left over from the previous test finish before its users
        // are deleted.
        fake.settle();
        UserDatabase.connection.createStatement().execute("DELETE FROM users");
        // Config is static and shared with every test class in the JVM, ConfigTest's load
        // included, so each field a test may change is set back here.
        Config.adminIds = new long[] {ADMIN};
        Config.stageCodes = new int[] {0, 1, 2, 3, 4, 8, 9, 10, 15};
        Config.excludedStages = new int[] {};
        Config.tokenAmount = 100;
        Config.referralAmount = 20;
        Config.bonusAmount = 10;
        Config.maxTokens = 500;
        Config.maxRetries = 3;
        Config.verifyOnJoin = true;
        Config.airdropEnded = false;
        Config.welcomeEnabled = true;
        Config.maxAllTokens = -1;
        Config.broadcastPending.clear();
        Config.pendingAirdropMessage = "";
        Config.mailCodes.clear();
        fake.mailDown = false;
        fake.mails.clear();
        fake.group.clear();
        fake.channel.clear();
        fake.followers.clear();
        fake.sent.clear();
    }

    /** Sends the text as the user, waits for the bot, and returns what it sent to the user. */
    static String say(long userId, String text) throws Exception {
        // Clearing first means the result holds only this exchange.
        fake.sent.clear();
        fake.say(userId, text);
        fake.settle();
        return fake.to(userId);
    }

    static String press(long userId, String data) throws Exception {
        fake.sent.clear();
        fake.press(userId, data);
        fake.settle();
        return fake.to(userId);
    }

    static String captchaAnswer(long userId) {
        // The pending captcha is kept Base64-encoded, and decoding it gives the answer a test must
        // type.
        return new String(Base64.getDecoder().decode(Captcha.pendingCaptchas.get(userId)));
    }

    /** A user who finished registration, in the group and the channel. */
    static void finishedUser(long userId, long referrer) {
        UserDatabase.registerUser(userId, referrer, "User" + userId, "user" + userId);
        // Step 15, a balance of tokenAmount, and membership in both the database and the fake's
        // group and channel sets, so that getChatMember also reports the user as a member.
        UserDatabase.setStep(userId, 15);
        UserDatabase.setBalance(userId, Config.tokenAmount);
        UserDatabase.setInGroup(userId, true);
        UserDatabase.setInChannel(userId, true);
        // %040d pads the id with zeros to 40 digits, e.g. 4021 becomes 0x, then 36 zeros, then
        // 4021.
        UserDatabase.setEthAddr(userId, String.format("0x%040d", userId));
        fake.group.add(userId);
        fake.channel.add(userId);
    }
}
