/*
 * Checks the language tables in two ways. Every literal key that the main sources pass to
 * Lang.getString must resolve in each of the eight codes. A finished user who picks a language
 * must get a balance screen built from that language's strings.
 */
package galdatia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Every language holds every text the code reads, and a user sees the language picked.
 */
class LangTest extends BotTestBase {

    static final String[] CODES = {"EN", "CH", "KO", "SPA", "DE", "IT", "FR", "RU"};

    @Test
    void everyLanguageHasEveryKeyTheCodeReads() throws Exception {
        File[] sources = new File(System.getProperty("basedir", ".."), "src/main/java/galdatia").listFiles();
        // Only a lowercase key written as a literal first argument matches:
        // Lang.getString("balance1", code) yields balance1, but a key built at run time is not
        // checked.
        Pattern key = Pattern.compile("Lang\\.getString\\(\"([a-z_0-9]+)\"");
        for (File source : sources) {
            Matcher m = key.matcher(new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8));
            while (m.find()) {
                for (String code : CODES) assertNotNull(Lang.getString(m.group(1), code), code + " lacks " + m.group(1));
            }
        }
    }

    @Test
    void aUserSeesThePickedLanguage() throws Exception {
        // Each code gets a new user, 7001 through 7008, so no earlier choice of language carries
        // over.
        long id = 7000;
        for (String code : CODES) {
            finishedUser(++id, 0);
            String balance = press(id, "language_" + code);
            assertTrue(balance.contains(Lang.getString("balance1", code)) && balance.contains(Lang.getString("update_button", code)), code);
            assertFalse(balance.contains("null"), balance);
        }
    }
}
