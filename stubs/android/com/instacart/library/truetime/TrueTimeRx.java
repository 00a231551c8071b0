package com.instacart.library.truetime;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

import io.reactivex.Single;

/**
 * Stand-in for TrueTime's Rx client: not served by Maven Central. It asks an SNTP server through
 * commons-net and keeps the clock offset; now() is the device clock corrected by the last offset,
 * the device clock alone until one is had.
 */
public class TrueTimeRx {
    private static final int TIMEOUT_MILLIS = 5000;
    private static volatile Long offsetMillis;

    public static TrueTimeRx build() {
        return new TrueTimeRx();
    }

    /** Emits the corrected time once the host has answered; errors if it does not. */
    public Single<Date> initializeRx(final String ntpHost) {
        return Single.fromCallable(() -> {
            NTPUDPClient client = new NTPUDPClient();
            client.setDefaultTimeout(TIMEOUT_MILLIS);
            try {
                client.open();
                TimeInfo info = client.getTime(InetAddress.getByName(ntpHost));
                info.computeDetails();
                Long offset = info.getOffset();
                if (offset == null) {
                    throw new IOException("No clock offset from " + ntpHost);
                }
                offsetMillis = offset;
                return now();
            } finally {
                client.close();
            }
        });
    }

    public static Date now() {
        Long offset = offsetMillis;
        return new Date(System.currentTimeMillis() + (offset == null ? 0 : offset));
    }
}
