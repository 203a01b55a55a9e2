package galdatia;

import java.io.File;

/**
 * Order matters: stop updates, set broadcastMode so the member check exits, wait 25 s, close the
 * database, then send users.db. Any failure skips the remaining steps.
 */
final class ShutdownThread extends Thread
{
    @Override
    public final void run() {
        try {
            
            
            Logger.log("BOT is Closing...");
            BotHandler.bot.removeGetUpdatesListener(); // stop receiving updates
            Logger.log("Waiting For all operations to finish...");
            Config.broadcastMode = true; // pause all major processes
            Thread.sleep(25000); // wait a while
            
            Logger.log("Closing DataBase...");
            UserDatabase.connection.close(); // close database
            
            // send the last database backup
            Logger.log("Sending DataBase Backup...");
            File fileToBackup = new File("users.db"); // create object
            // Sent to the first id in adminIds; an empty array throws and no backup is sent.
            MenuSender.sendBackupDocument(BotHandler.bot, Config.adminIds[0], fileToBackup); // send backup to super admin
            
            Logger.log("Closing BOT...");
        } catch (Exception e) {}
    }
}
