/*
 * Writes a temporary properties file and loads it with Config.load, checking that the int and long
 * lists are parsed with spaces tolerated, that a double and a boolean are set, and that an unknown
 * key does not stop the load.
 */
package galdatia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ConfigTest {

    @Test
    void settingsFillTheFieldsAndABadValueKeepsTheOld() throws Exception {
        File file = File.createTempFile("settings", ".properties");
        Files.write(file.toPath(), ("stageCodes=0, 1,2,15\nadminIds=7,8\ntokenAmount=12.5\nverifyOnJoin=false\n"
                + "maxRetries=three\nnoSuchSetting=1\nprojectName=Galdatia\n").getBytes(StandardCharsets.UTF_8));
        // "three" cannot be parsed, so the value read before the load must survive it.
        int retries = Config.maxRetries;
        Config.load(file.getPath());
        assertArrayEquals(new int[] {0, 1, 2, 15}, Config.stageCodes);
        assertArrayEquals(new long[] {7, 8}, Config.adminIds);
        assertEquals(12.5, Config.tokenAmount);
        assertEquals(false, Config.verifyOnJoin);
        assertEquals(retries, Config.maxRetries);
        assertEquals("Galdatia", Config.projectName);
    }
}
