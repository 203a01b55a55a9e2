/*
 * Runnable wrapper running Logger.cleanLogs, a loop that never returns, on its thread.
 */
package galdatia;

final class LogCleanTask implements Runnable
{
    @Override
    public final void run() {
        Logger.cleanLogs();
    }
}
