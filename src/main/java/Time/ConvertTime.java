package Time;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConvertTime {

    // Unix time (seconds) as date and time in the host time zone
    public String dateFromTimeLocal(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time * 1000));
    }// dateFromTimeLocal

    // Unix time (seconds) as date only in the host time zone
    public String dayFromTimeLocal(long time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time * 1000));
    }// dayFromTimeLocal

}// ConvertTime
