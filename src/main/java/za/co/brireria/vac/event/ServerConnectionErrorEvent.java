package za.co.brireria.vac.event;

/**
 * The push socket could not connect, or a send found it disconnected.
 */
public class ServerConnectionErrorEvent {

    /**
     * Fixed at construction; null if the sender passes null.
     */
    public final String message;

    public ServerConnectionErrorEvent(String message) {
        this.message = message;
    }
}
