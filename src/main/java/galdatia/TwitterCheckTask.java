/*
 * Runnable wrapper running MemberMonitor.checkTwitterFollowers, an endless polling loop, on its
 * thread.
 */
package galdatia;

final class TwitterCheckTask implements Runnable
{
    @Override
    public final void run() {
        MemberMonitor.checkTwitterFollowers();
    }
}
