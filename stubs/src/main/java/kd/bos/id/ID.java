/* Stand-in for the kd.bos platform: unique, increasing long ids that encode their creation time. */
package kd.bos.id;

import java.util.Date;

public class ID {
    /** 2020-01-01T00:00:00Z; ids hold (millis - EPOCH) << 20 | sequence. */
    private static final long EPOCH = 1577836800000L;
    private static final int SEQ_BITS = 20;
    private static final long SEQ_MASK = (1L << SEQ_BITS) - 1;

    private static long lastMillis;
    private static long sequence;

    public static synchronized long genLongId() {
        long now = Math.max(System.currentTimeMillis(), lastMillis);
        if (now == lastMillis) {
            sequence = (sequence + 1) & SEQ_MASK;
            if (sequence == 0) {
                now++;
            }
        } else {
            sequence = 0;
        }
        lastMillis = now;
        return ((now - EPOCH) << SEQ_BITS) | sequence;
    }

    public static Date getCreateTime(long id) {
        return new Date((id >>> SEQ_BITS) + EPOCH);
    }
}
