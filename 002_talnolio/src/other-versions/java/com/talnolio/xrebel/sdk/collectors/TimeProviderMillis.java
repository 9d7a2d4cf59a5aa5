/*
 * Supplies the current time in milliseconds, either from the system clock or as one fixed value
 * given at construction and returned on every call.
 */
package com.talnolio.xrebel.sdk.collectors;

public interface TimeProviderMillis {

    long getCurrentTime();

    class SystemTimeProvider implements TimeProviderMillis {

        @Override
        public long getCurrentTime() {
            return System.currentTimeMillis();
        }
    }

    class FixedTimeProvider implements TimeProviderMillis {

        private final long timeMillis;

        public FixedTimeProvider(long timeMillis) {
            this.timeMillis = timeMillis;
        }

        @Override
        public long getCurrentTime() {
            return timeMillis;
        }
    }

}
