package za.co.brireria.vac.event;

/**
 * The server asked the device to fetch its configuration again (socket event refresh_config).
 */
public class RefreshConfigEvent {

    /**
     * Fixed at construction; null if the sender passes null.
     */
    public final String message;

    public RefreshConfigEvent(String message) {
        this.message = message;
    }
}
