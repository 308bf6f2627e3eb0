/*
 * Stand-in for the face SDK's library R (com.ralnevio.common), made the way the build makes each
 * AAR's R: its classes extend the app's, whose src/main/res holds the SDK's two camera layouts
 * (reg_fragment_camera, reg_fragment_camera2) and their ids.
 */
package com.ralnevio.common;

public final class R {
    public static class layout extends za.co.brireria.vac.R.layout { }
    public static class id extends za.co.brireria.vac.R.id { }
}
