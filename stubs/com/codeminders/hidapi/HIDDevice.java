/*
 * Stand-in for the hidapi library's HIDDevice, and with it for the logger itself (see README).
 * write takes the reports HidInterface.send makes (ID, count, text) and runs the command at its
 * null; read hands back the reply in reports of up to 62 text bytes, null-terminated, waiting
 * until there is one. The logger's values live in a properties file, -Dlogger.stub.file (default
 * ~/.logger-stub.properties), made with plain defaults when absent, read before each command and
 * written after each set: edit it to move the sensor between solutions or to set the logger up.
 */
package com.codeminders.hidapi;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class HIDDevice {

    // Keys answered by "KEY?" and stored by "KEY value"
    private static final List<String> KEYS = Arrays.asList("SN", "OSREV", "SAMPLEINTERVAL", "CLOCKCAL",
            "CLOCKDATUM", "TIME", "CALTIME", "MODE", "WARMUP", "GAIN", "UNIT", "TCOEF", "SCOEF");
    private static final List<String> TEXT_KEYS = Arrays.asList("SN", "OSREV", "UNIT");
    private static final Object FILE_LOCK = new Object();

    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private String command = "";
    private volatile boolean closed = false;

    HIDDevice() {
    }

    /**
     * hidapi's close frees the native device handle; here it only sets a flag that makes later
     * writes, and any read waiting for a reply, throw IOException.
     */
    public void close() {
        closed = true;
    }

    /**
     * Unlike hidapi, whose write hands the report to the USB device, nothing leaves the process
     * here: the text bytes after the ID and count are appended to a pending command until a zero
     * byte runs it against the properties file.
     */
    public int write(byte[] report) throws IOException {
        if (closed)
            throw new IOException("Device closed");
        for (int i = 0; i < report[1]; i++) {
            if (report[2 + i] == 0) {
                String reply = run(command);
                command = "";
                if (reply != null)
                    queue(reply);
                break;
            }
            command += (char) report[2 + i];
        }
        return report.length;
    }

    /**
     * Where hidapi reads the next input report from the device, this takes it from the queue that
     * write fills, checking every 100 ms whether close has been called.
     */
    public int read(byte[] buf) throws IOException {
        byte[] report;
        try {
            while ((report = replies.poll(100, TimeUnit.MILLISECONDS)) == null) {
                if (closed)
                    throw new IOException("Device closed");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        System.arraycopy(report, 0, buf, 0, report.length);
        return report.length;
    }

    private void queue(String reply) {
        String s = reply + '\0';
        while (s.length() > 0) {
            String part = s.substring(0, Math.min(62, s.length()));
            s = s.substring(part.length());
            byte[] report = new byte[64];
            report[0] = 0x3F;
            report[1] = (byte) part.length();
            for (int i = 0; i < part.length(); i++)
                report[2 + i] = (byte) part.charAt(i);
            replies.add(report);
        }
    }

    // The logger: the reply to one command, or null for none
    private static String run(String command) throws IOException {
        synchronized (FILE_LOCK) {
            Properties p = load();
            long now = System.currentTimeMillis() / 1000;
            switch (command) {
                case "BOOTSTRAP":
                    return null;                            // restarts into its loader
                case "MBEGIN":
                case "MEND":
                    return "";
                case "BATTERY?":
                    return p.getProperty("BATTERY");
                case "TIME?":
                    return Long.toString(now + Long.parseLong(p.getProperty("CLOCKOFFSET")));
                case "MEASURE":
                    int gain = Integer.parseInt(p.getProperty("GAIN"));
                    double volts = gain * (Double.parseDouble(p.getProperty("ZERO"))
                            + Double.parseDouble(p.getProperty("SOLUTION")) * Double.parseDouble(p.getProperty("VOLTSPERUNIT")));
                    return "0,0," + gain + "," + volts;
            }
            for (String key : KEYS) {
                if (command.equals(key + "?"))
                    return p.getProperty(key);
                if (command.startsWith(key + " ")) {
                    String value = command.substring(key.length()).trim();
                    if (!valid(key, value))
                        return "????";
                    if (key.equals("TIME")) {
                        p.setProperty("CLOCKOFFSET", Long.toString(Long.parseLong(value) - now));
                        p.setProperty("CLOCKDATUM", value);
                    } else {
                        p.setProperty(key, value);
                    }
                    save(p);
                    return "";
                }
            }
            return "????";
        }
    }

    private static boolean valid(String key, String value) {
        if (TEXT_KEYS.contains(key))
            return true;
        try {
            for (String field : key.endsWith("COEF") ? value.split(",", -1) : new String[] {value}) {
                if (key.endsWith("COEF") || key.equals("CLOCKCAL"))
                    Double.parseDouble(field);
                else
                    Long.parseLong(field);
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static File file() {
        return new File(System.getProperty("logger.stub.file",
                System.getProperty("user.home") + File.separator + ".logger-stub.properties"));
    }

    static Properties load() throws IOException {
        synchronized (FILE_LOCK) {
            Properties p = new Properties();
            if (!file().exists()) {
                p.setProperty("PRODUCT", "CYC7 HID");
                p.setProperty("SN", "2300001");
                p.setProperty("OSREV", "1.00");
                p.setProperty("SAMPLEINTERVAL", "600");
                p.setProperty("CLOCKCAL", "0.0");
                p.setProperty("CLOCKDATUM", "0");
                p.setProperty("CLOCKOFFSET", "0");
                p.setProperty("CALTIME", "0");
                p.setProperty("MODE", "0");
                p.setProperty("WARMUP", "1");
                p.setProperty("GAIN", "1");
                p.setProperty("UNIT", "ppb");
                p.setProperty("TCOEF", "0,0,0,0,0");
                p.setProperty("SCOEF", "1,0,0,0");
                p.setProperty("BATTERY", "3.60,3.00,21.5");     // main, backup (V), temperature (deg C)
                p.setProperty("SOLUTION", "0");                 // the sensor's solution, in UNIT
                p.setProperty("ZERO", "0.002");                 // sensor output in zero solution at gain 1 (V)
                p.setProperty("VOLTSPERUNIT", "0.001");         // at gain 1
                save(p);
            }
            try (Reader in = new FileReader(file())) {
                p.load(in);
            }
            return p;
        }
    }

    private static void save(Properties p) throws IOException {
        File tmp = new File(file().getPath() + ".tmp");
        try (Writer out = new FileWriter(tmp)) {
            p.store(out, "Logger stand-in");
        }
        Files.move(tmp.toPath(), file().toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

}
