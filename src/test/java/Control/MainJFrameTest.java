/*
 * Checks the main window before and after connecting. Status fields stay disabled until a logger
 * answers, and connecting fills them from the logger's properties file. The connect step also
 * compares the logger clock with the time server, corrects its speed and sets it. A final test
 * checks the live clock in a chosen host time zone. Each test builds its own window; close
 * disposes it and resets the time-server property.
 */
package Control;

import Hid.LoggerFile;
import Time.SntpClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JLabel;

import org.junit.After;
import org.junit.Test;

import static Time.UTCTime.getUTCTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Start, connect, clock check at connect, live clock. */
public class MainJFrameTest {

    /**
     * Value labels that start disabled and are enabled by a successful connect.
     */
    private static final String[] STATUS = {"jSNValue", "jSoftRevValue", "jCalDateValue", "jDateValue",
            "jSampleIntervalValue", "jBVValue", "jBUBatValue", "jTemperatureValue", "jTimeErrorValue", "jClockAdjValue"};

    private Window window;

    @After
    public void close() throws Exception {
        if (window != null)
            window.close();
        // Reset to localhost after every test, undoing the unresolvable name one test sets.
        System.setProperty(SntpClient.SERVER, "localhost");
    }

    @Test
    public void startShowsLogoTitleAndGreyedStatus() throws Exception {
        window = Window.start();
        assertTrue(window.frame.getTitle().endsWith("Rev " + Main.Revision));
        // jLabel1 carries the logo, so its image must have loaded as an icon.
        assertNotNull(((JLabel) window.get("jLabel1")).getIcon());
        for (String field : STATUS)
            assertFalse(field, window.enabled(field));
        assertFalse(window.enabled("calibrateButton"));
        assertTrue(window.enabled("ConnectButton"));
    }

    @Test
    public void connectShowsStatusAndPutsModeZeroInModeOne() throws Exception {
        // MODE 0 and a 60 s interval show that connecting switches the logger to mode 1 with a 600
        // s interval.
        LoggerFile.use("MODE", "0", "SAMPLEINTERVAL", "60", "SN", "4711", "OSREV", "2.31",
                "CALTIME", "1773576000", "BATTERY", "3.55,2.9,18.25", "UNIT", "NTU");
        window = Window.start().connect();
        assertEquals("4711", window.text("jSNValue"));
        assertEquals("2.31", window.text("jSoftRevValue"));
        // CALTIME is Unix seconds, shown as a date in the host zone, since the expected value is
        // formatted with the default zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(1773576000000L)), window.text("jCalDateValue"));
        // 600 s in mode 1 is shown in minutes: 600 / 60 = 10.
        assertEquals("10", window.text("jSampleIntervalValue"));
        assertEquals("(minute)", window.text("jSampleIntervalUnit"));
        // BATTERY holds main, backup and temperature, shown with two, two and three decimals, so
        // 2.9 becomes 2.90.
        assertEquals("3.55", window.text("jBVValue"));
        assertEquals("2.90", window.text("jBUBatValue"));
        assertEquals("18.250", window.text("jTemperatureValue"));
        // The logger's UNIT fills in the calibration unit.
        assertEquals("NTU", window.text("calibrationUnitTextBox"));
        for (String field : STATUS)
            assertTrue(field, window.enabled(field));
        assertEquals("1", LoggerFile.get("MODE"));
        assertEquals("600", LoggerFile.get("SAMPLEINTERVAL"));
    }

    @Test
    public void connectWithoutLoggerPromptsAndCanBePressedAgain() throws Exception {
        // A device whose product string isn't the logger's makes connect fail.
        LoggerFile.use("PRODUCT", "USB Keyboard", "MODE", "2");
        window = Window.start();
        window.click("ConnectButton");
        assertTrue(window.dialog().startsWith("Problem connecting to logger"));
        assertTrue(window.enabled("ConnectButton"));
        // A failed connect leaves the placeholder in place.
        assertEquals("(pending)", window.text("jSNValue"));
        // With the product name changed, the same window connects. MODE 2 counts in seconds, so
        // the default 600 s shows as 600.
        LoggerFile.set("PRODUCT", "CYC7 HID");
        window.connect();
        assertEquals("600", window.text("jSampleIntervalValue"));
    }

    @Test
    public void connectMeasuresTimeErrorAdjustsClockSpeedAndSetsTime() throws Exception {
        long now = getUTCTime();
        // CLOCKOFFSET 20 puts the logger 20 s ahead, and the datum, in logger time, lies 1,000,000
        // s back.
        LoggerFile.use("MODE", "1", "CLOCKOFFSET", "20", "CLOCKDATUM", Long.toString(now + 20 - 1000000), "CLOCKCAL", "3.0");
        window = Window.start().connect();
        // 20 s fast over 1,000,000 s is 20 ppm observed; with 3 ppm in force, -17 ppm is required.
        int error = Integer.parseInt(window.text("jTimeErrorValue"));
        // One second either way allows for the clock ticking during connect.
        assertTrue("time error " + error, error >= 19 && error <= 21);
        // The new adjustment is shown with the old one in brackets; -16 to -18 allows for an error
        // read as 19 to 21.
        assertTrue(window.text("jClockAdjValue"), window.text("jClockAdjValue").matches("-1[678] \\(previous   3\\)"));
        assertEquals(-17.0, Double.parseDouble(LoggerFile.get("CLOCKCAL")), 1.0);
        assertTrue(window.visible("jTimeSetLabel"));
        assertTrue(window.visible("jTimeSetIcon"));
        // Setting the clock zeroes the offset and moves the datum to now, each within a few
        // seconds.
        long offset = Long.parseLong(LoggerFile.get("CLOCKOFFSET"));
        assertTrue("offset " + offset, offset >= 0 && offset <= 2);
        assertEquals(now, Double.parseDouble(LoggerFile.get("CLOCKDATUM")), 3);
    }

    @Test
    public void clockCheckWithShortDatumOrNoTimeServerLeavesTheClock() throws Exception {
        long now = getUTCTime();
        // A datum only 1000 s back is too short to judge the clock, so both the offset and the
        // adjustment stay.
        LoggerFile.use("MODE", "1", "CLOCKOFFSET", "20", "CLOCKDATUM", Long.toString(now - 1000), "CLOCKCAL", "3.0");
        window = Window.start().connect();
        assertTrue(window.text("jClockAdjValue").startsWith("Insufficient elapsed time ("));
        assertFalse(window.visible("jTimeSetLabel"));
        assertEquals("20", LoggerFile.get("CLOCKOFFSET"));
        assertEquals("3.0", LoggerFile.get("CLOCKCAL"));
        window.close();

        // A name under .invalid never resolves, so no time server answers. Datum 0 makes the
        // elapsed time long, so only the missing server can stop the check.
        System.setProperty(SntpClient.SERVER, "no-time-server.invalid");
        LoggerFile.set("CLOCKDATUM", "0");
        window = Window.start().connect();
        assertEquals("No Internet Connection", window.text("jTimeErrorValue"));
        assertEquals("No Internet Connection", window.text("jClockAdjValue"));
        assertFalse(window.visible("jTimeSetLabel"));
        assertEquals("20", LoggerFile.get("CLOCKOFFSET"));
    }

    @Test
    public void liveClockFollowsLoggerInHostZone() throws Exception {
        TimeZone host = TimeZone.getDefault();
        // A fixed non-UTC zone shows that the clock is displayed in the host zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
        try {
            // About three years ahead: 3 × 365 × 86400 = 94,608,000 s.
            long offset = 3L * 365 * 86400;
            LoggerFile.use("MODE", "1", "CLOCKOFFSET", Long.toString(offset), "CLOCKDATUM", Long.toString(getUTCTime() + offset));
            window = Window.start().connect();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Checked twice, 1.5 s apart, so the display must keep ticking with the logger clock;
            // waitFor absorbs the update delay.
            for (int i = 0; i < 2; i++) {
                Thread.sleep(1500);
                String expected = format.format(new Date((getUTCTime() + offset) * 1000));
                Window.waitFor(() -> window.text("jDateValue").equals(expected));
            }
            // The unit label names the host zone.
            assertTrue(window.text("jDateUnit").contains(TimeZone.getDefault().getDisplayName()));
        } finally {
            // Restored so later tests run in the host's own zone.
            TimeZone.setDefault(host);
        }
    }
}
