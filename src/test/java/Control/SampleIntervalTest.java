/*
 * Sets the sample interval from the window in each mode and checks the range each mode accepts and
 * the value, in seconds, written to the logger. Mode 1 takes minutes, mode 2 seconds and mode 3
 * hours. A rejected entry shows a range message and leaves the logger's interval as it was.
 */
package Control;

import Hid.LoggerFile;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Setting the sample interval, and the range of each mode. */
public class SampleIntervalTest {

    private Window window;

    @After
    public void close() throws Exception {
        window.close();
    }

    /**
     * Returns as soon as the click is posted, so callers wait on the icon, the logger file or a
     * dialog.
     */
    private void enter(String interval) throws Exception {
        window.type("jSetSampleIntervalTextBox", interval);
        window.click("setSampleIntervalButton");
    }

    @Test
    public void minutesAreSentInSeconds() throws Exception {
        LoggerFile.use("MODE", "1", "SAMPLEINTERVAL", "600");
        window = Window.start().connect();
        enter("15");
        Window.waitFor(() -> window.visible("jSampleIntervalSetIcon"));
        // 15 minutes × 60 = 900 s.
        assertEquals("900", LoggerFile.get("SAMPLEINTERVAL"));
        assertEquals("15", window.text("jSampleIntervalValue"));

        enter("61");
        assertEquals("Please enter an interval between 1 and 60 minutes.", window.dialog());
        window.type("jSetSampleIntervalTextBox", "ten");
        JTextField field = window.get("jSetSampleIntervalTextBox");
        // A non-number gets the same range message as a number outside the range.
        SwingUtilities.invokeLater(field::postActionEvent);    // Enter in the field
        assertEquals("Please enter an interval between 1 and 60 minutes.", window.dialog());
        // Neither rejected entry changed the stored interval.
        assertEquals("900", LoggerFile.get("SAMPLEINTERVAL"));
    }

    @Test
    public void secondsModeTakesFiveToThreeThousandSixHundred() throws Exception {
        LoggerFile.use("MODE", "2", "SAMPLEINTERVAL", "30");
        window = Window.start().connect();
        assertEquals("30", window.text("jSampleIntervalValue"));
        enter("4");
        assertEquals("Please enter an interval between 5 and 3600 seconds.", window.dialog());
        enter("3601");
        assertEquals("Please enter an interval between 5 and 3600 seconds.", window.dialog());
        assertEquals("30", LoggerFile.get("SAMPLEINTERVAL"));
        enter("3600");
        // The write happens after the click returns, so the file is polled.
        Window.waitFor(() -> "3600".equals(LoggerFile.get("SAMPLEINTERVAL")));
    }

    @Test
    public void hoursModeTakesOneToTwentyFour() throws Exception {
        LoggerFile.use("MODE", "3", "SAMPLEINTERVAL", "7200");
        window = Window.start().connect();
        // 7200 s in hours mode shows as 7200 / 3600 = 2.
        assertEquals("2", window.text("jSampleIntervalValue"));
        assertEquals("(hour)", window.text("jSampleIntervalUnit"));
        enter("25");
        assertEquals("Please enter an interval between 1 and 24 hours.", window.dialog());
        enter("0");
        assertEquals("Please enter an interval between 1 and 24 hours.", window.dialog());
        enter("24");
        // 24 hours × 3600 = 86400 s.
        Window.waitFor(() -> "86400".equals(LoggerFile.get("SAMPLEINTERVAL")));
        assertTrue(window.visible("jSampleIntervalSetIcon"));
    }
}
