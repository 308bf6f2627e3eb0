package za.co.brireria.vac.event;

/**
 * The push socket connected to the server.
 */
public class ServerConnectedEvent {

    /**
     * Fixed at construction; null if the sender passes null.
     */
    public final String message;

    public ServerConnectedEvent(String message) {
        this.message = message;
    }
}
