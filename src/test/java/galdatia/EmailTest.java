/*
 * Covers the email stages against the fake Mailgun endpoint: before each test, user U is
 * registered at step 6 with a stage list that passes through 6 and 7. Every mail the bot sends is
 * recorded in fake.mails, and lastCode reads the code back from the latest one. The tests cover
 * address checks, confirming by code, resending, a failed send, the back button, and changing an
 * address that was already confirmed.
 */
package galdatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Email verification at stages 6 and 7, with Mailgun answered by FakeApis.
 */
class EmailTest extends BotTestBase {

    static final long U = 5001;

    @BeforeEach
    void atTheMailStep() {
        Config.stageCodes = new int[] {0, 1, 2, 6, 7, 8, 15};
        UserDatabase.registerUser(U, 0, "Mia", "mia");
        UserDatabase.setStep(U, 6);
    }

    static String lastCode() {
        Map<String, String> mail = fake.mails.get(fake.mails.size() - 1);
        // Every non-digit is stripped, so this works only while the code is the sole run of digits
        // in the mail text.
        return mail.get("text").replaceAll("\\D", "");
    }

    @Test
    void addressIsCheckedAndConfirmedByCode() throws Exception {
        finishedUser(5002, 0);
        UserDatabase.setMail(5002, "taken@example.com");
        assertTrue(say(U, "not-an-address").contains("Invalid email!"));
        // The duplicate check ignores case, and the stored address is sent in lower case.
        assertTrue(say(U, "Taken@Example.com").contains("Email already in use!"));
        assertTrue(say(U, "Mia@Example.com").contains("mail_again"));
        assertEquals("mia@example.com", fake.mails.get(0).get("to"));
        assertEquals(7, UserDatabase.getStep(U));
        String first = lastCode();
        // Picks a code that is certain to differ from the one mailed.
        assertTrue(say(U, first.equals("1000") ? "1001" : "1000").contains("Wrong code!"));
        press(U, "mail_again");
        // mail_again mails a new code, and that latest code is the one then accepted.
        assertEquals(2, fake.mails.size());
        assertTrue(say(U, lastCode()).contains("Like our Facebook page"));
        assertTrue(UserDatabase.isMailConfirmed(U));
    }

    @Test
    void changingAConfirmedAddressCreditsAndReturnsToTheBalance() throws Exception {
        Config.excludedStages = new int[] {16, 17};
        Config.minBalance = 5;
        finishedUser(U, 0);
        // Steps 16 and 17 are the change-of-address pair: the address moves the user to 17, and
        // the code returns them to 15.
        UserDatabase.setStep(U, 16);
        say(U, "new@example.com");
        assertEquals(17, UserDatabase.getStep(U));
        assertTrue(say(U, lastCode()).contains("Your balance:"));
        assertEquals(15, UserDatabase.getStep(U));
        // The balance rises from the 100 given by finishedUser to 105.
        assertEquals(105, UserDatabase.getBalance(U));
    }

    @Test
    void failedSendAsksForTheAddressAgain() throws Exception {
        // The fake's /messages then answers 503, and the user must stay at step 6.
        fake.mailDown = true;
        String reply = say(U, "mia@example.com");
        assertTrue(reply.contains("Something went wrong") && reply.contains("We need your email address"), reply);
        assertEquals(6, UserDatabase.getStep(U));
    }

    @Test
    void backReturnsToTheAddress() throws Exception {
        say(U, "mia@example.com");
        // back at step 7 returns to step 6, and the next address replaces the stored one.
        assertTrue(press(U, "back").contains("We need your email address"));
        assertEquals(6, UserDatabase.getStep(U));
        assertTrue(say(U, "mia2@example.com").contains("mail_again"));
        assertEquals("mia2@example.com", UserDatabase.getMail(U));
    }
}
