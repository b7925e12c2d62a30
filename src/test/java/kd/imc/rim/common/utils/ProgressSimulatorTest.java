/*
 * Checks that ProgressSimulator's estimate rises with elapsed time and stays within 0 to 100, even
 * when calls jump from the start to a minute and then almost to the end. Instead of waiting, it
 * rewinds the private startTime field through reflection.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class ProgressSimulatorTest {

    /**
     * This sets startTime to now minus the given seconds, so 60 moves it 60 000 ms back. It relies
     * on a long field named "startTime"; renaming that field breaks this helper.
     */
    private static double progressAfter(ProgressSimulator simulator, double seconds) throws Exception {
        Field start = ProgressSimulator.class.getDeclaredField("startTime");
        start.setAccessible(true);
        start.setLong(simulator, System.currentTimeMillis() - (long) (seconds * 1000));
        return simulator.getProgress();
    }

    @Test
    void progressRisesWithTimeEvenWhenCallsSkipAPhase() throws Exception {
        ProgressSimulator simulator = new ProgressSimulator(600);
        double early = simulator.getProgress();
        assertTrue(early >= 0 && early <= 23);
        // No call is made between the start and 60 seconds, so any phase in between is skipped;
        // the estimate must still lie between 35 and 92.
        double later = progressAfter(simulator, 60);
        assertTrue(later > 35 && later <= 92, "after a minute: " + later);
        double last = progressAfter(simulator, 590);
        assertTrue(last > 98 && last <= 100, "near the end: " + last);
    }
}
