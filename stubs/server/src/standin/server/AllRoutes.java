// Stand-in for the app's server: every area's routes; add one line per new RouteGroup.
package standin.server;

final class AllRoutes {

    static final RouteGroup[] GROUPS = {
            new StartRoutes(),
            new DataRoutes(),
            new PatrolRoutes(),
            new BiometricRoutes(), // before AccessRoutes: its GET api/v2/biometric-user answers the access screens too
            new AccessRoutes(),
            new ChecklistRoutes(),
            new BackgroundRoutes(),
            new TrafficRoutes(),
    };

    private AllRoutes() {
    }
}
