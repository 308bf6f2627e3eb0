package za.co.brireria.vac.event;

/**
 * The push socket lost its connection.
 */
public class ServerDisconnectedEvent {

    /**
     * Fixed at construction; null if the sender passes null.
     */
    public final String message;

    public ServerDisconnectedEvent(String message) {
        this.message = message;
    }
}
