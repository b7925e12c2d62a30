package kd.imc.rim.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application's cache: text values by key, held in memory, each with an optional expiry in
 * seconds (a timeout of 0 or less, or none, keeps the value until it is removed).
 */
public class CacheHelper {

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    /** The value under the key, or null when absent or expired. */
    public static String get(String key) {
        Entry entry = live(key);
        return entry == null ? null : entry.value;
    }

    /** Stores the value without expiry. */
    public static void put(String key, String value) {
        put(key, value, 0);
    }

    /** Stores the value for timeoutSeconds. */
    public static void put(String key, String value, int timeoutSeconds) {
        if (key == null) {
            return;
        }
        if (value == null) {
            CACHE.remove(key);
            return;
        }
        CACHE.put(key, new Entry(value, expiry(timeoutSeconds)));
    }

    public static void remove(String key) {
        if (key != null) {
            CACHE.remove(key);
        }
    }

    /** Adds 1 to the counter under the key (absent counts as 0), keeps it for timeoutSeconds and returns the new count. */
    public static long inc(String key, int timeoutSeconds) {
        return add(key, 1, timeoutSeconds);
    }

    /** Takes 1 from the counter under the key (absent counts as 0), keeps it for timeoutSeconds and returns the new count. */
    public static long decr(String key, int timeoutSeconds) {
        return add(key, -1, timeoutSeconds);
    }

    private static long add(String key, long delta, int timeoutSeconds) {
        long[] result = new long[1];
        CACHE.compute(key, (k, old) -> {
            long count = 0;
            if (old != null && !old.expired()) {
                try {
                    count = Long.parseLong(old.value.trim());
                } catch (NumberFormatException e) {
                    count = 0;
                }
            }
            result[0] = count + delta;
            return new Entry(String.valueOf(result[0]), expiry(timeoutSeconds));
        });
        return result[0];
    }

    private static Entry live(String key) {
        if (key == null) {
            return null;
        }
        Entry entry = CACHE.get(key);
        if (entry != null && entry.expired()) {
            CACHE.remove(key, entry);
            return null;
        }
        return entry;
    }

    private static long expiry(int timeoutSeconds) {
        return timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
    }

    private static final class Entry {
        private final String value;
        private final long expiresAt;

        private Entry(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }

        private boolean expired() {
            return System.currentTimeMillis() >= expiresAt;
        }
    }
}
