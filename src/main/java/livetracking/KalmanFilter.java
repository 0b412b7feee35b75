package livetracking;

public class KalmanFilter {
    private final float processNoise ;
    private long timestamp;
    private double latitude;
    private double longitude;
    private float variance;
    private float speed;
    public int updateCount;

    public KalmanFilter(float metersPerSecond) {
        this.processNoise = 1;
        this.speed = metersPerSecond;
        // A negative variance marks the filter as empty, so the first update takes the fix as-is.
        this.variance = -1;
        this.updateCount = 0;
    }

    /**
     * Accuracy is in meters and speed in m/s; variance is kept in square meters.
     */
    public void update(double lat, double lng, float accuracy, long timestampInMs, float speedInMps) {
        this.speed = speedInMps;
        // Clamping to one meter keeps the gain's denominator at least one.
        if (accuracy < 1) accuracy = 1;
        if (variance < 0) {
            // if variance < 0, object is unitialised, so initialise with current values
            this.timestamp = timestampInMs;
            this.latitude = lat; this.longitude = lng;
            variance = accuracy*accuracy;
        } else {
            // else apply Kalman filter methodology

            long TimeInc_ms = timestampInMs - this.timestamp;
            // A fix with the same or an older timestamp skips the growth step and keeps the stored
            // timestamp.
            if (TimeInc_ms > 0) {
                // time has moved on, so the uncertainty in the current position increases
                variance += TimeInc_ms * speedInMps * speedInMps / 1000;
                timestamp = timestampInMs;
            }

            // Kalman gain matrix K = Covarariance * Inverse(Covariance + MeasurementVariance)
            // NB: because K is dimensionless, it doesn't matter that variance has different units to lat and lng
            float kFactor = variance / (variance + accuracy*accuracy);
            // apply K
            latitude += kFactor * (lat - latitude);
            longitude += kFactor * (lng - longitude);
            // new Covarariance  matrix is (IdentityMatrix - K) * Covarariance
            variance = (1 - kFactor) * variance;
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
