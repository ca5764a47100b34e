package Time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UTCTime {

    // Host clock as Unix time (seconds)
    public static long getUTCTime() {
        return System.currentTimeMillis() / 1000;
    }// getUTCTime

    // UTC date and time without characters that file systems refuse, e.g. "2026-12-17 19-05-42"
    public static String getUTCFileNameDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }// getUTCFileNameDate

}// UTCTime
