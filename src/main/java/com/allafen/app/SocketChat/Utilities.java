package com.allafen.app.SocketChat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timestamps of the chat: the server sends epoch milliseconds, the app keeps "yyyyMMddHHmmssSSS"
 * in GMT (the first eight characters are the day); and the copy of a stream into another.
 */
public class Utilities {

    private static final String TS_FORMAT = "yyyyMMddHHmmssSSS";

    private static SimpleDateFormat format(String pattern, TimeZone zone) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        sdf.setTimeZone(zone);
        return sdf;
    }

    /**
     * Epoch milliseconds (as text) to a GMT timestamp.
     */
    public static String epochtoGmt(String epoch) {
        return format(TS_FORMAT, TimeZone.getTimeZone("GMT")).format(new Date(Long.parseLong(epoch.trim())));
    }

    /**
     * The current time as a GMT timestamp.
     */
    public static String tsInGmt() {
        return format(TS_FORMAT, TimeZone.getTimeZone("GMT")).format(new Date());
    }

    /**
     * A GMT timestamp to the same form in the phone's time zone.
     */
    public static String tsFromGmt(String gmtTs) {
        try {
            Date date = format(TS_FORMAT, TimeZone.getTimeZone("GMT")).parse(gmtTs);
            return format(TS_FORMAT, TimeZone.getDefault()).format(date);
        } catch (ParseException e) {
            return gmtTs;
        }
    }

    /**
     * A timestamp to "HH:mm:ss EEE dd MMM yyyy": the time in the first nine characters, the date
     * in the next fifteen.
     */
    public static String formatDate(String ts) {
        try {
            Date date = format(TS_FORMAT, TimeZone.getDefault()).parse(ts);
            return format("HH:mm:ss EEE dd MMM yyyy", TimeZone.getDefault()).format(date);
        } catch (ParseException e) {
            return ts;
        }
    }

    /**
     * Copies in to out, then closes both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();
    }
}
