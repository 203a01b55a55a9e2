package galdatia;

/**
 * Runs BotHandler.startListening on a thread of its own.
 */
final class ListenerTask implements Runnable
{
    @Override
    public final void run() {
        BotHandler.startListening();
    }
}
