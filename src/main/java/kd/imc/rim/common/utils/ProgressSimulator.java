/*
 * Produces a simulated completion percentage from wall-clock seconds elapsed since construction,
 * in four timed phases. The phase and last returned value are kept on the instance, so one
 * instance must be polled repeatedly for a single task. Every result is clamped to at least the
 * previous one, so the value never goes backward despite the random jitter.
 */
package kd.imc.rim.common.utils;

import java.security.SecureRandom;

/**
 * @Description 进度模拟器
 */
public class ProgressSimulator {
    private long startTime;
    private double lastProgress;
    private int maxDuration;
    private int phase;

    /**
     * maxDuration is in seconds, compared against elapsed seconds; timing starts when the object
     * is built.
     */
    public ProgressSimulator(int maxDuration) {
        this.startTime = System.currentTimeMillis();
        this.lastProgress = 0.0;
        this.maxDuration = maxDuration;
        this.phase = 1;
    }

    public double getProgress() {
        long currentTime = System.currentTimeMillis();
        double t = (currentTime - startTime) / 1000.0;
        double progress;
        SecureRandom random = RandomSingleton.getInstance();

        // Phase 1 (first 5 s): for example t = 1 gives about 19.4 before a random boost of up to
        // 4, capped at 23.
        if (t <= 5.0 && phase == 1) {
            // 使用指数函数实现初期快速上升并平滑趋缓
            progress = 20.0 * (1 - Math.exp(-3.5 * t));
            // 添加微小的随机性
            double boost = random.nextDouble() * 4;
            double currentProgress = Math.max(lastProgress, Math.min(23.0, progress + boost));
            lastProgress = currentProgress;
            return currentProgress;
        } if (phase == 1) {
            phase = 2;
            lastProgress = Math.max(lastProgress, 23.0);
        }
        if (t <= 10.0 && phase == 2) {
            // Phase 2: linear from 23 at 5 s to 35 at 10 s, e.g. t = 7.5 gives 29.
            progress = 23.0 + 12.0 * ((t - 5.0) / 5.0);
            double currentProgress = Math.max(lastProgress, Math.min(35.0, progress));
            lastProgress = currentProgress;
            return currentProgress;
        } if (phase == 2) {
            phase = 3;
        }
        if (t <= 300.0 && phase == 3) {
            // 使用对数函数模拟进度先快后慢，更加自然
            double timeRatio = t / maxDuration;
            // Reaches 85 when t equals maxDuration; with maxDuration 300 and t = 20, 15 × (20/300)
            // + 1 = 2 and log 2 / log 16 = 0.25, so 47.5.
            double baseProgress = 35.0 + 50.0 * Math.log(15 * timeRatio + 1) / Math.log(16);
            // 添加更加自然的波动，使用动态调整的振幅
            double waveIntensity = 1.5 - (t / 300.0);  // 随时间逐渐减小波动
            double randomWave = waveIntensity * (random.nextDouble() * 2 - 1);
            double currentProgress = Math.max(lastProgress, Math.min(92.0, baseProgress + randomWave));
            lastProgress = currentProgress;
            return currentProgress;
        } if (t > 300.0 && phase != 4) {
            phase = 4;
        }
        // 最后阶段：先缓慢逼近98%，剩余30秒内推进到100%
        double remaining = maxDuration - t;
        // In the last 30 s before maxDuration the value ramps from 98 to 100, e.g. 15 s remaining
        // gives 99; past maxDuration it stays at 100.
        if (remaining > 30.0) {
            // 使用指数函数平滑趋近98%
            progress = 92.0 + 6.0 * (1 - Math.exp(-0.015 * (t - 300.0)));
            double currentProgress = Math.max(lastProgress, Math.min(98.0, progress));
            lastProgress = currentProgress;
            return currentProgress;
        } else {
            // 最后的加速阶段实现平滑到100%
            double currentProgress = Math.max(lastProgress, Math.min(100.0, 98.0 + 2.0 * (1 - (remaining / 30.0))));
            lastProgress = currentProgress;
            return currentProgress;
        }
    }
}
