/*
 * Runnable wrapper that hands its executing thread to Storage.startDiskBackupThread.
 */
package galdatia;

final class DiskBackupTask implements Runnable // backups
{
    @Override
    public final void run() {
        Storage.startDiskBackupThread();
    }
}
