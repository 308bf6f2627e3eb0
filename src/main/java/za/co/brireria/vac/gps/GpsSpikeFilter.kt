/*
 * Smooths a stream of GPS fixes with a Kalman filter that tracks latitude and longitude under one
 * shared variance. The first call seeds position and variance from the fix. Each later call grows
 * the variance with elapsed time, moves toward the fix by the resulting gain, then shrinks the
 * variance. reset returns to the unseeded state.
 */
package za.co.brireria.vac.gps

/**
 * Position-only Kalman filter for GPS points that smooths out spikes,
 * using a single shared variance for both axes.
 */
class GpsSpikeFilter @JvmOverloads constructor(
    private val processNoise: Double = DEFAULT_PROCESS_NOISE,
    private val defaultAccuracyMeters: Double = DEFAULT_ACCURACY_METERS,
) {
    data class LatLng(val latitude: Double, val longitude: Double)

    private var lastTimestampMs: Long = 0L
    private var lat: Double? = null
    private var lon: Double? = null
    private var variance: Double = 0.0

    fun filter(
        latitude: Double,
        longitude: Double,
        accuracyMeters: Float?,
        timestampMs: Long,
    ): LatLng {
        // Null, zero or negative accuracy falls back to defaultAccuracyMeters.
        val accuracy =
            accuracyMeters?.takeIf { it > 0f }?.toDouble() ?: defaultAccuracyMeters

        val measurementVariance = accuracy * accuracy

        val prevLat = lat
        val prevLon = lon

        if (prevLat == null || prevLon == null) {
            lat = latitude
            lon = longitude
            variance = measurementVariance
            lastTimestampMs = timestampMs
            return LatLng(latitude, longitude)
        }

        // An earlier timestamp than the last counts as zero elapsed time, so it adds no variance.
        val dtMs = (timestampMs - lastTimestampMs).coerceAtLeast(0)
        lastTimestampMs = timestampMs

        // Example: processNoise 3 and 2000 ms elapsed add 18 to the variance.
        variance += (dtMs / 1000.0) * processNoise * processNoise

        // Example: variance 225 against measurement variance 225 gives gain 0.5, landing halfway
        // toward the new fix.
        val kLat = variance / (measurementVariance + variance)
        val kLon = variance / (measurementVariance + variance)

        val filteredLat = prevLat + kLat * (latitude - prevLat)
        val filteredLon = prevLon + kLon * (longitude - prevLon)

        // kLat serves for the shared variance because kLon is computed identically.
        variance *= (1 - kLat)

        lat = filteredLat
        lon = filteredLon

        return LatLng(filteredLat, filteredLon)
    }

    fun reset() {
        lat = null
        lon = null
        variance = 0.0
        lastTimestampMs = 0L
    }

    companion object {
        const val DEFAULT_PROCESS_NOISE = 3.0
        const val DEFAULT_ACCURACY_METERS = 15.0
    }
}
