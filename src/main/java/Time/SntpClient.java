package Time;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class SntpClient {

    // Time server host name, set with -Dsntp.server=NAME
    public static final String SERVER = "sntp.server";
    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    // True UTC from the time server as Unix time (seconds). Throws IOException when no answer comes.
    public static long getUTCTime() throws IOException {
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(TIMEOUT);
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(System.getProperty(SERVER, "pool.ntp.org")));
            return info.getMessage().getTransmitTimeStamp().getTime() / 1000;
        } finally {
            client.close();
        }
    }// getUTCTime

}// SntpClient
