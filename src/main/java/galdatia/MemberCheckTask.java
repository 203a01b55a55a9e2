/*
 * Runnable wrapper running MemberMonitor.checkLeftUsers, the periodic group and channel presence
 * check.
 */
package galdatia;

final class MemberCheckTask implements Runnable
{
    @Override
    public final void run() {
        MemberMonitor.checkLeftUsers();
    }
}
