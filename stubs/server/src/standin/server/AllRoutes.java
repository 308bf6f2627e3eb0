// Stand-in for the app's server: every area's routes; add one line per new RouteGroup.
package standin.server;

final class AllRoutes {

    static final RouteGroup[] GROUPS = {
            new StartRoutes(),
            new DataRoutes(),
            new PatrolRoutes(),
            new AccessRoutes(),
            new ChecklistRoutes(),
    };

    private AllRoutes() {
    }
}
