/*
 * Drives registration with texts and button presses and reads back what the fake sent, then checks
 * the stored user. The main path runs through language, captcha, wallet address, group and channel
 * joins, a Facebook link, a Twitter handle and the website step. Other tests cover a merged join
 * check, the captcha limit, referral rewards and their cap, group greetings, and users who leave
 * and rejoin.
 */
package galdatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A new user's registration, step by step, through BotHandler's listener.
 */
class RegistrationTest extends BotTestBase {

    @Test
    void newUserRegistersStepByStep() throws Exception {
        long u = 2001;
        // The taken-address check below expects this user to own 0x followed by 2999 padded with
        // zeros to 40 digits.
        finishedUser(2999, 0);
        assertTrue(say(u, "/start").contains("language_EN"));
        String captcha = press(u, "language_EN");
        assertTrue(captcha.contains("sendPhoto") && captcha.contains("Attempts left:</b> 3"), captcha);

        // Picks whichever of the two emoji is not the expected answer, so this press is always
        // wrong and takes attempts from 3 to 2.
        String wrong = captchaAnswer(u).equals("\uD83D\uDE00") ? "\uD83D\uDE03" : "\uD83D\uDE00";
        assertTrue(press(u, "captcha_" + wrong).contains("Attempts left:</b> 2"));
        // A refresh whose data carries message id 77 deletes that captcha message and sends a new
        // one without spending an attempt, so the count stays at 2.
        String refreshed = press(u, "captcha_refresh-77");
        assertTrue(refreshed.contains("message_id=77") && refreshed.contains("deleteMessage"), refreshed);
        assertTrue(refreshed.contains("Attempts left:</b> 2"));
        assertTrue(press(u, "captcha_" + captchaAnswer(u)).contains("Ethereum wallet address"));

        assertTrue(say(u, "0x123").contains("Invalid address!"));
        assertTrue(say(u, String.format("0x%040d", 2999)).contains("already used by another account"));
        assertTrue(say(u, "0xAbCdEf0000000000000000000000000000000001").contains("check_join_group"));
        // Pressing before the fake lists the user as a member repeats the join prompt. The step
        // moves on only once the group, and then the channel, contains the user.
        assertTrue(press(u, "check_join_group").contains("Join our Telegram group"));
        fake.group.add(u);
        assertTrue(press(u, "check_join_group").contains("check_join_channel"));
        fake.channel.add(u);
        assertTrue(press(u, "check_join_channel").contains("Like our Facebook page"));

        assertTrue(say(u, "not a link").contains("Invalid link!"));
        assertTrue(say(u, "https://facebook.com/someone").contains("Follow us on Twitter"));
        assertTrue(say(u, "@Someone").contains("website_done"));
        String done = press(u, "website_done");
        assertTrue(done.contains("completed the registration") && done.contains("Your balance:</b> 100 GAL"), done);
        assertEquals(15, UserDatabase.getStep(u));
        assertEquals("@someone", UserDatabase.getTwitter(u));
        assertFalse(done.contains("null"));
    }

    @Test
    void groupAndChannelTogetherAtStageFive() throws Exception {
        // With this stage list, the wallet step leads to a single check_join_both button, which
        // keeps coming back until the user is in both the group and the channel.
        Config.stageCodes = new int[] {0, 1, 2, 5, 10, 15};
        long u = 2002;
        say(u, "/start");
        press(u, "language_EN");
        press(u, "captcha_" + captchaAnswer(u));
        assertTrue(say(u, "0x0000000000000000000000000000000000002002").contains("check_join_both"));
        fake.group.add(u);
        assertTrue(press(u, "check_join_both").contains("check_join_both"));
        fake.channel.add(u);
        assertTrue(press(u, "check_join_both").contains("website_done"));
    }

    @Test
    void captchaBlocksAtMaxRetries() throws Exception {
        long u = 2003;
        say(u, "/start");
        press(u, "language_EN");
        for (int i = 0; i < 3; i++) press(u, "captcha_x");
        assertTrue(fake.to(u).contains("Too many wrong answers!"));
        assertTrue(say(u, "/start").contains("<code>2003</code>"));
    }

    @Test
    void referralRewardsTheReferrerUpToTheCap() throws Exception {
        finishedUser(3001, 0);
        finishedUser(3002, 0);
        // The referral reward is 20. For 3001 it means 100 to 120. For 3002 it would give 490 + 20
        // = 510, which is held to 500, while the invite is still counted.
        UserDatabase.setBalance(3002, 490);
        StringBuilder referrers = new StringBuilder();
        for (long[] pair : new long[][] {{3101, 3001}, {3102, 3002}}) {
            say(pair[0], "/start " + pair[1]);
            UserDatabase.setStep(pair[0], 10);
            press(pair[0], "website_done");
            referrers.append(fake.to(pair[1]));
        }
        assertEquals(1, UserDatabase.getTotalInvited(3001));
        assertEquals(120, UserDatabase.getBalance(3001));
        assertTrue(referrers.toString().contains("Reward: +20 GAL!"));
        assertEquals(500, UserDatabase.getBalance(3002));
        assertEquals(1, UserDatabase.getTotalInvited(3002));
    }

    @Test
    void languageCommandChangesTheLanguage() throws Exception {
        finishedUser(2004, 0);
        assertTrue(say(2004, "/language").contains("language_DE"));
        assertTrue(press(2004, "language_DE").contains("Dein Guthaben:"));
    }

    @Test
    void groupTextIsWelcomedOnce() throws Exception {
        fake.sent.clear();
        fake.sayInGroup(2005, "hi");
        fake.sayInGroup(2005, "hi again");
        fake.sayInGroup(ADMIN, "hello");
        fake.settle();
        String group = fake.to(Config.groupChatId);
        // Splitting on the greeting gives one more piece than there are greetings, so the three
        // group messages must yield exactly one welcome.
        assertEquals(1, group.split("Hello ").length - 1, group);
        assertTrue(group.contains("contact our bot @TestBot"));
    }

    @Test
    void finishedUserWhoLeftIsCaughtAndRestored() throws Exception {
        finishedUser(2006, 0);
        finishedUser(2007, 2006);
        UserDatabase.setFollowing(2007, true);
        // 2007 is now counted as 2006's invite yet listed among its invalid referrals. Leaving the
        // group takes the invite back, and rejoining restores it with 2006 at 120.
        UserDatabase.incrementTotalInvited(2006);
        assertTrue(UserDatabase.getInvalidReferralIds(2006).contains(2007L));
        fake.joinGroup(2007, false);
        fake.settle();
        assertFalse(UserDatabase.isInGroup(2007));
        assertEquals(0, UserDatabase.getTotalInvited(2006));
        String caught = say(2007, "/start");
        assertTrue(caught.contains("no longer in our group") && caught.contains("check_join_group"), caught);
        fake.joinGroup(2007, true);
        fake.settle();
        assertTrue(UserDatabase.isInGroup(2007));
        assertEquals(1, UserDatabase.getTotalInvited(2006));
        assertEquals(120, UserDatabase.getBalance(2006));
        assertTrue(press(2007, "check_join_group").contains("Your balance:"));

        // Leaving the channel sends /start back to the channel check. A later leave and rejoin of
        // the group must not count the invite or pay the reward again.
        fake.channel.remove(2007L);
        assertTrue(say(2007, "/start").contains("check_join_channel"));
        fake.joinGroup(2007, false);
        fake.channel.add(2007L);
        fake.joinGroup(2007, true);
        fake.settle();
        assertEquals(1, UserDatabase.getTotalInvited(2006));
        assertEquals(120, UserDatabase.getBalance(2006));
    }

    @Test
    void aBalanceOfTenMillionIsShownInFull() throws Exception {
        // Ten million must print as plain digits, first with the GAL unit and, once the airdrop
        // has ended, with the word tokens.
        Config.tokenAmount = 10000000;
        Config.maxTokens = 50000000;
        finishedUser(2008, 0);
        assertTrue(say(2008, "/start").contains("Your balance:</b> 10000000 GAL"));
        Config.airdropEnded = true;
        assertTrue(say(2008, "hi").contains("Your balance:</b> 10000000 tokens"));
    }
}
