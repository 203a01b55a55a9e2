/*
 * Loads settings from the given file or bot.properties, prepares the database, stored state,
 * languages and captcha font, builds the bot, and then starts the background threads.
 */
package galdatia;

/**
 * Starts the bot: java -jar airdrop-bot.jar [settings file], bot.properties by default.
 */
public class Main {

    public static void main(String[] args) {
        Config.load(args.length > 0 ? args[0] : "bot.properties");
        UserDatabase.openConnection();
        UserDatabase.createTables();
        Storage.loadConfig();
        Lang.loadLanguages();
        Captcha.loadFont();
        // Built after the settings load, since buildBot reads the token and API URL from Config.
        BotHandler.bot = BotHandler.buildBot();
        Runtime.getRuntime().addShutdownHook(new ShutdownThread());
        new Thread(new ListenerTask()).start();
        new Thread(new BackupTask()).start();
        new Thread(new DiskBackupTask()).start();
        new Thread(new LogCleanTask()).start();
        new Thread(new MemberCheckTask()).start();
        new Thread(new TwitterCheckTask()).start();
        new Thread(Storage::watchTokenLimit).start();
        Logger.log("Token Limit Watcher Started...");
    }
}
