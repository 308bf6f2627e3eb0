/*
 * Checks each fix, smooths it with a GpsSpikeFilter kept for the whole life of this object, and
 * compares it with the last accepted smoothed fix. Only accepted fixes move that reference point.
 * A slow drift made of many small steps is therefore measured from one point and is eventually
 * accepted. One instance should get fixes in time order, because both the smoothing state and
 * lastAccepted carry over from call to call.
 */
package za.co.brireria.vac.helper;

import android.location.Location;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.gps.GpsSpikeFilter;

/**
 * Smooths location fixes with GpsSpikeFilter and tells whether a fix moves the device:
 * a fix with no position is rejected, one that stays within
 * Config.MINIMUM_DISTANCE_CHANGE_FOR_UPDATES of the last accepted position is stationary.
 */
public class LocationFilter {

    public static class Result {

        public static class Accepted extends Result {
            public final Location location;

            Accepted(Location location) {
                this.location = location;
            }
        }

        public static class RejectedStationary extends Result {
        }

        public static class Rejected extends Result {
            public final String reason;

            Rejected(String reason) {
                this.reason = reason;
            }
        }
    }

    private final GpsSpikeFilter gpsSpikeFilter = new GpsSpikeFilter();
    private Location lastAccepted;

    public Result filter(Location location) {
        // A fix at exactly 0,0 counts as having no position and is never fed to the smoother.
        if (location == null || (location.getLatitude() == 0 && location.getLongitude() == 0)) {
            return new Result.Rejected("no position in the fix");
        }
        // Null tells the smoother that no accuracy is known, instead of passing a false 0.
        Float accuracy = location.hasAccuracy() ? location.getAccuracy() : null;
        // A fix with no timestamp gets the current wall-clock time.
        long time = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
        GpsSpikeFilter.LatLng smoothed = gpsSpikeFilter.filter(location.getLatitude(), location.getLongitude(), accuracy, time);

        // Works on a copy so the caller's Location keeps its raw coordinates; other fields carry
        // over.
        Location filtered = new Location(location);
        filtered.setLatitude(smoothed.getLatitude());
        filtered.setLongitude(smoothed.getLongitude());
        // The first fix has nothing to compare with and is always accepted. If the threshold were
        // 10 m, a smoothed fix 6 m from the last accepted one would be rejected as stationary.
        if (lastAccepted != null && lastAccepted.distanceTo(filtered) < Config.MINIMUM_DISTANCE_CHANGE_FOR_UPDATES) {
            return new Result.RejectedStationary();
        }
        lastAccepted = filtered;
        return new Result.Accepted(filtered);
    }
}
