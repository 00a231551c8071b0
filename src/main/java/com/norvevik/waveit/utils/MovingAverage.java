/*
 * Estimates the offset between the local clock and a server clock from request round trips, and
 * keeps a running mean of the most recent samples. analyzeAdd turns a request's start time and the
 * server's timestamp into one sample. add keeps at most `period` samples and a running sum, and
 * getAverage divides that sum by the sample count.
 */
package com.norvevik.waveit.utils;

import android.util.Log;

import com.instacart.library.truetime.TrueTimeRx;

import java.util.LinkedList;
import java.util.Queue;

public class MovingAverage {

    private final Queue<Long> window = new LinkedList<>();
    private final int period;
    private long sum = 0;
    private long offset = 0;

    public MovingAverage(int period) {
        this.period = period;
    }

    /**
     * Keeps `sum` equal to the total of the window. With period 5, adding a sixth value evicts the
     * oldest and subtracts it from `sum`.
     */
    private void add(Long num) {
        sum += num;
        window.add(num);
        if (window.size() > period) {
            sum -= window.remove();
        }
    }

    public void analyzeAdd(long requestStartMillis, long serverMillis) {
        long newLatency = getCurrentTime() - requestStartMillis;
        // Takes the midpoint of the round trip as the moment the server stamped the reply.
        // Example: start 1000 ms and now 1200 ms give latency 200 ms and midpoint 1100 ms; with
        // server time 1050 ms the sample is 50 ms.
        long UTCTimestamp = requestStartMillis + (newLatency / 2);
        long latencyOffset = UTCTimestamp - serverMillis;
        try {
            if (newLatency < Constants.MAX_TIME_REQUEST) {
                add(latencyOffset);
            } else if (getAverage() == 0) {
                add(latencyOffset);
            } else {
                if (newLatency >= Constants.MIN_OFFSET) {
                    // Slow samples are not averaged. The latency itself is stored as `offset` when
                    // it is at least MIN_OFFSET.
                    this.offset = newLatency;
                }

            }
        } catch (Exception e) {
            Log.e("AnalyzeAdd error", e.toString());
        }
    }

    public Long getAverage() {
        if (window.isEmpty()) return 0L;
        // Integer division truncates toward zero: samples 10 and 15 average to 12.
        return sum / window.size();
    }

    public Long getOffset() {
        return this.offset;
    }

    public static Long getCurrentTime() {
        return TrueTimeRx.now().getTime();
    }
}
