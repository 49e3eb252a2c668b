// Stand-in for Google Play services location (device service, not available here): a circular region watched by the geofencing service.
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {

        private String mRequestId;
        private boolean mHasRegion;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mHasRegion = true;
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        /**
         * The stand-in raises no transition events, so the types are not kept.
         */
        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        /**
         * Registered fences are not expired by the stand-in, so the duration is not kept.
         */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        /**
         * The stand-in raises no transition events, so the responsiveness is not kept.
         */
        public Builder setNotificationResponsiveness(int responsivenessMillis) {
            return this;
        }

        /**
         * @throws IllegalArgumentException for a missing request id or region, a latitude outside
         *                                  [-90, 90], a longitude outside [-180, 180] or a radius <= 0
         */
        public Geofence build() {
            if (mRequestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (!mHasRegion) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            if (mLatitude < -90 || mLatitude > 90) {
                throw new IllegalArgumentException("invalid latitude: " + mLatitude);
            }
            if (mLongitude < -180 || mLongitude > 180) {
                throw new IllegalArgumentException("invalid longitude: " + mLongitude);
            }
            if (!(mRadius > 0)) {
                throw new IllegalArgumentException("invalid radius: " + mRadius);
            }

            final String requestId = mRequestId;
            return new Geofence() {
                @Override
                public String getRequestId() {
                    return requestId;
                }
            };
        }
    }
}
