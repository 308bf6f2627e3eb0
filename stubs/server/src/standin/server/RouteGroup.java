// Stand-in for the app's server: the routes of one area (StartRoutes, AccessRoutes, ...), listed in AllRoutes.
package standin.server;

public interface RouteGroup {

    /** Registers the area's routes with server.on(method, pattern, handler). */
    void register(StandInServer server);
}
