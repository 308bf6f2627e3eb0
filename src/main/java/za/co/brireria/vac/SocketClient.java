/*
 * Keeps one socket.io client per process and turns socket events into EventBus posts. getInstance
 * creates the client lazily, which builds the socket but does not open it. connectToSocket opens
 * it, sending token and IMEI auth, once Config.DEVICE_JWT is not empty. disconnectFromSocket
 * closes it and clears the singleton, so the next getInstance starts over. Connect, disconnect and
 * connect_error listeners post ServerConnectedEvent, ServerDisconnectedEvent or
 * ServerConnectionErrorEvent, and a refresh_config message becomes a RefreshConfigEvent carrying
 * the payload text; other classes add listeners with registerHandler and send strings with
 * sendDataToServer.
 */
package za.co.brireria.vac;

import android.content.Context;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import za.co.brireria.vac.event.RefreshConfigEvent;
import za.co.brireria.vac.event.ServerConnectedEvent;
import za.co.brireria.vac.event.ServerConnectionErrorEvent;
import za.co.brireria.vac.event.ServerDisconnectedEvent;

public class SocketClient
{
    /**
     * Passed to the socket options: after a drop the library retries up to 3 times, 1000 ms apart,
     * and a connection attempt times out after 120000 ms.
     */
    private static final int RECONNECTION_ATTEMPT = 3;
    private static final Long CONNECTION_TIMEOUT = 120000L; // 2 minutes
    /**
     * Shared client returned by getInstance; disconnectFromSocket sets it back to null.
     */
    private static SocketClient instance = null;
    private Socket mSocket = null;
    private Context context = null;

    /**
     * Logs the first event argument's string form at error level.
     */
    private Emitter.Listener generalServerResponse = args -> {
        Log.e("SocketClient", args[0].toString());
    };

    /**
     * Expects args[0] to be a JSONObject with a message field and posts that text. If the cast or
     * the lookup throws, the catch also removes the refresh_config listener and posts a fixed
     * message instead.
     */
    private Emitter.Listener onConnectionError = args -> {

        try {
            JSONObject errorObject = (JSONObject) args[0];
            String error = errorObject.getString("message");
            EventBus.getDefault().post(new ServerConnectionErrorEvent(error));
        }
        catch (Exception e1)
        {
            unRegisterHandlers();
            EventBus.getDefault().post(new ServerConnectionErrorEvent("Server connection error"));
        }
    };

    /**
     * Removing before adding means the refresh_config listener that registerConnectionAttributes
     * attached before connect is not added a second time when connect fires, including on each
     * reconnect.
     */
    private Emitter.Listener onServerConnect = args -> {
        Log.d("SocketClient", "Connected");
        unRegisterHandlers();
        registerHandlers();
        EventBus.getDefault().post(new ServerConnectedEvent("Server connected"));
    };

    /**
     * Drops the refresh_config handler on disconnect; onServerConnect adds it back when the
     * socket connects again.
     */
    private Emitter.Listener onServerDisconnect = args -> {
        Log.d("SocketClient", "Server Disconnected");
        unRegisterHandlers();
        EventBus.getDefault().post(new ServerDisconnectedEvent("Server disconnected"));
    };

    /**
     * Forwards the string form of the first argument as a RefreshConfigEvent.
     */
    Emitter.Listener onRefreshConfig = args -> {
        EventBus.getDefault().post(new RefreshConfigEvent(args[0].toString()));
    };

    /**
     * Builds the socket through getSocket but does not connect. A URISyntaxException from
     * Config.SOCKET_HOST propagates to the caller.
     */
    public SocketClient(Context ctx) throws URISyntaxException
    {
        context = ctx;
        getSocket();
        Log.e("SocketClient", "Start SocketClient class");
    }

    /**
     * Double-checked creation under the class lock, so concurrent first calls build one client.
     * ctx is used only when an instance is made, and later calls ignore it. A bad host URI is
     * rethrown as a RuntimeException.
     */
    public static SocketClient getInstance(Context ctx)
    {
        if (instance == null)
        {
            synchronized (SocketClient.class)
            {
                if (instance == null)
                {
                    try { instance = new SocketClient(ctx); }
                    catch (URISyntaxException e) {
                        Log.e(Config.TAG, "Exception occurred", e);
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        return instance;
    }

    public void connectToSocket()
    {
        makeConnection();
    }

    /**
     * Returns the cached socket if one exists; otherwise builds the options, attaches the auth map
     * and creates an unconnected socket for Config.SOCKET_HOST.
     */
    public Socket getSocket() throws URISyntaxException
    {
        if (mSocket != null) return mSocket;

        // Create the configuration object
        IO.Options opts = IO.Options.builder()
                .setTimeout(CONNECTION_TIMEOUT)
                .setReconnection(true)
                .setReconnectionAttempts(RECONNECTION_ATTEMPT)
                .setReconnectionDelay(1000L)
                .setForceNew(true)
                .build();

        // Token and IMEI are read into the handshake auth when the socket is built. Later changes
        // to Config reach the server only after disconnectFromSocket drops this socket and a new
        // one is created.
        Map<String, String> auth = new HashMap<>();
        auth.put("token", Config.DEVICE_JWT);
        auth.put("imei", Config.IMEI);
        opts.auth = auth;

        // SocketSSL receives opts before IO.socket reads them, so this call has to stay ahead of
        // socket creation.
        new SocketSSL().set(opts);
        mSocket = IO.socket(Config.SOCKET_HOST, opts);
        return mSocket;
    }

    /**
     * Attaches the connection listeners and the refresh_config handler, then connects. It does
     * nothing when the socket is already connected or has been cleared by disconnectFromSocket.
     */
    private void makeConnection()
    {
        // No connection attempt is made while the device JWT is an empty string.
        if ("".equals(Config.DEVICE_JWT)) return;

        if (mSocket != null && !mSocket.connected())
        {
            Log.e("SocketClient","not connected");
            registerConnectionAttributes();
            mSocket.connect();
        }
    }

    /**
     * Detaches this class's listeners before closing, so onServerDisconnect is no longer
     * registered. It then drops the socket and the singleton, and the next getInstance builds a
     * fresh client and socket with current Config values.
     */
    public void disconnectFromSocket()
    {
        unregisterConnectionAttributes();

        if (mSocket != null)
        {
            mSocket.disconnect();
            mSocket = null;
            instance = null;
        }
    }

    /**
     * Errors are logged, not thrown. When no socket exists nothing is attached.
     */
    public void registerConnectionAttributes()
    {
        try {
            if (mSocket != null)
            {
                mSocket.on("connect_error", onConnectionError);
                mSocket.on("disconnect", onServerDisconnect);
                mSocket.on("connect", onServerConnect);

                registerHandlers();
            }
        }
        catch (Exception e)
        {
            Log.e(Config.TAG, "Exception occurred", e);
        }
    }

    public void unregisterConnectionAttributes()
    {
        try {
            if (mSocket != null)
            {
                mSocket.off("connect_error", onConnectionError);
                mSocket.off("disconnect", onServerDisconnect);
                mSocket.off("connect", onServerConnect);

                unRegisterHandlers();
            }
        }
        catch (Exception e)
        {
            Log.e(Config.TAG, "Exception occurred", e);
        }
    }

    /**
     * mSocket is not null-checked here; a NullPointerException is caught and logged, so callers
     * never see it.
     */
    private void unRegisterHandlers()
    {
        try { mSocket.off("refresh_config", onRefreshConfig); }
        catch (Exception e) { Log.e(Config.TAG, "Exception occurred", e); }

    }

    private void registerHandlers()
    {
        try {
            mSocket.on("refresh_config", onRefreshConfig);
        }
        catch (Exception e) { Log.e(Config.TAG, "Exception occurred", e); }
    }

    /**
     * Adds a caller's listener for a server event, and does nothing when no socket exists.
     * Listeners added before disconnectFromSocket stay on the old socket and are not carried over
     * to the client that getInstance creates next.
     */
    public void registerHandler(String methodOnServer, Emitter.Listener handlerName)
    {
        try {
            if (mSocket != null)
            {
                mSocket.on(methodOnServer, handlerName);
            }
        }
        catch (Exception e)
        {
            Log.e(Config.TAG, "Exception occurred", e);
        }
    }

    public void unRegisterHandler(String methodOnServer, Emitter.Listener handlerName)
    {
        try {
            if (mSocket != null) mSocket.off(methodOnServer, handlerName);
        }
        catch (Exception e)
        {
            Log.e(Config.TAG, "Exception occurred", e);
        }
    }

    /**
     * Emits the string only while connected. Otherwise nothing is sent or queued and a
     * ServerConnectionErrorEvent is posted; exceptions are logged.
     */
    public void sendDataToServer(String methodOnServer, String request)
    {
        try {
            if (mSocket != null && mSocket.connected())
            {
                mSocket.emit(methodOnServer, request);
            }
            else
            {
                EventBus.getDefault().post(new ServerConnectionErrorEvent("Server connection error"));
            }
        }
        catch (Exception e) { Log.e(Config.TAG, "Exception occurred", e); }
    }
}
