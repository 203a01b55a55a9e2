/*
 * Runnable wrapper that hands its executing thread to Storage.startBackupThread.
 */
package galdatia;

final class BackupTask implements Runnable // backups
{
    @Override
    public final void run() {
        Storage.startBackupThread();
    }
}
