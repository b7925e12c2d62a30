package kd.imc.rim.common.utils;

import java.security.SecureRandom;

/**
 * The one random generator of the application.
 */
public class RandomSingleton {

    private static final SecureRandom INSTANCE = new SecureRandom();

    private RandomSingleton() {
    }

    public static SecureRandom getInstance() {
        return INSTANCE;
    }
}
