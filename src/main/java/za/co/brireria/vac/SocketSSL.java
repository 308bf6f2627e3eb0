package za.co.brireria.vac;

import io.socket.client.IO;
import okhttp3.OkHttpClient;

/**
 * TLS for the push socket: its polling and WebSocket transports share one OkHttp client, which
 * checks the server's certificate against the system's trusted authorities.
 */
public class SocketSSL {

    public void set(IO.Options opts) {
        OkHttpClient client = new OkHttpClient.Builder().build();
        // One client serves both transports, so settings built into it apply to polling and
        // WebSocket alike.
        opts.callFactory = client;
        opts.webSocketFactory = client;
    }
}
