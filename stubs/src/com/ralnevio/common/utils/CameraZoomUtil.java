/*
 * Stand-in for the face SDK's zoom utility (outside code, not here): the member RegCameraFragment
 * calls.
 */
package com.ralnevio.common.utils;

import com.ralnevio.common.RegCameraFragment;

import java.util.List;

public class CameraZoomUtil {

    /**
     * The index of the first of the camera's zoom ratios (hundredths, as Camera.Parameters gives
     * them) that reaches the factor; the last index when none does.
     */
    public static int getZoomFactor(RegCameraFragment fragment, float zoomFactor) {
        List<Integer> ratios = fragment.getZoomRatios();
        for (int i = 0; i < ratios.size(); i++) {
            if (ratios.get(i) >= zoomFactor * 100) {
                return i;
            }
        }
        return ratios.size() - 1;
    }
}
