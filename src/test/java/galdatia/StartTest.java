/*
 * Runs Main as a separate JVM in a temporary directory that holds the lang folder and a minimal
 * settings file pointing the bot at FakeApis. The test watches log.txt for each thread's start
 * line, has a user send /start and checks the reply and that users.db exists. It then stops the
 * process and expects the two shutdown lines and a users.db file sent to admin 1000.
 */
package galdatia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * The bot as a process of its own: Main on a settings file, then SIGTERM.
 */
class StartTest {

    @Test
    void startsEveryThreadAnswersAndBacksUpOnStop() throws Exception {
        FakeApis api = new FakeApis();
        File dir = Files.createTempDirectory("bot").toFile();
        FileUtils.copyDirectory(new File(System.getProperty("basedir", ".."), "lang"), new File(dir, "lang"));
        Files.write(new File(dir, "bot.properties").toPath(), ("botToken=1:T\napiUrl=" + api.url() + "/bot\nadminIds=1000\n"
                + "projectName=Galdatia\ncooldownMinutes=60\n").getBytes(StandardCharsets.UTF_8));
        // Uses the test JVM's own java binary and class path, so the child process can load Main
        // and its libraries.
        Process bot = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "galdatia.Main", "bot.properties")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
        try {
            File log = new File(dir, "log.txt");
            String[] started = {"Listening for updates", "Backup Thread Started", "Backup Thread on Disk Started",
                "Log Clean Thread Started", "Starting checkLeft Thread", "Starting checkTwitter Thread", "Token Limit Watcher Started"};
            for (String line : started) waitFor(log, line);
            api.say(2001, "/start");
            api.settle();
            assertTrue(api.to(2001).contains("language_EN"));
            assertTrue(new File(dir, "users.db").exists());
            api.sent.clear();
            // On Unix, Process.destroy sends SIGTERM, which runs the JVM's shutdown hooks.
            // destroyForcibly in the finally block ends the process if a step failed first.
            bot.destroy();
            waitFor(log, "BOT is Closing...");
            waitFor(log, "Closing BOT...");
            assertTrue(api.to(1000).contains("file=users.db"));
        } finally {
            bot.destroyForcibly();
        }
    }

    static void waitFor(File log, String line) throws Exception {
        // Rereads the whole log every 200 ms for up to 40 seconds, then fails and names the
        // missing line.
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(line)) return;
        }
        throw new AssertionError("log.txt lacks " + line);
    }
}
