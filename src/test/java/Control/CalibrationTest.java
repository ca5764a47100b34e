/*
 * Drives a full calibration through the main window against a logger whose properties file sets
 * the sensor's zero and its voltage per unit. It then checks the report text, the coefficients and
 * time written back to the logger, and where the report is saved. Each test connects with a serial
 * number built from the current Unix time. calibrate answers the four prompts in order. A save
 * dialog follows only when no file-system root names the logger.
 */
package Control;

import Hid.LoggerFile;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JProgressBar;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import static Time.UTCTime.getUTCTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Calibrating the sensor and saving the report. */
public class CalibrationTest {

    /**
     * Set by connect; a test that fails before connecting leaves it null, which close checks.
     */
    private Window window;

    @After
    public void close() throws Exception {
        if (window != null)
            window.close();
    }

    /** Connects to a logger whose sensor gives 0.002 V in zero solution and 0.001 V a unit, at gain 1. */
    private void connect(String sn) throws Exception {
        // WARMUP must read as a number, since the failed-read test sets it to text to break the
        // first read. SOLUTION 0 starts the sensor in the zero solution.
        LoggerFile.use("MODE", "1", "WARMUP", "1", "SN", sn, "UNIT", "ppb", "SOLUTION", "0",
                "ZERO", "0.002", "VOLTSPERUNIT", "0.001");
        window = Window.start().connect();
    }

    /** Runs a calibration to its end, moving the sensor into the standard between the prompts. */
    private String calibrate(String standard) throws Exception {
        window.type("calibrationValueTextBox", standard);
        // The unit has spaces on both sides, yet the UNIT stored afterwards is plain ppb, so it is
        // trimmed before use.
        window.type("calibrationUnitTextBox", " ppb ");
        window.click("calibrateButton");
        assertEquals("Please place sensor in zero solution.", window.dialog());
        // The SOLUTION edit is made while this dialog is still open, so the sensor reads the
        // standard once OK lets the calibration go on.
        assertEquals("Zeroing of sensor completed.", window.dialog("SOLUTION", standard));
        // The standard is echoed as a double, so "100" appears as 100.0.
        assertEquals("Please place sensor in calibration standard of " + Double.parseDouble(standard) + " (ppb)", window.dialog());
        assertEquals("Calibration completed.", window.dialog());
        return window.text("ResultTextArea");
    }

    private static void assertStandardRead(String report, int gain, double volts) {
        // Only the line after "results:" is checked: the gain the standard was read at, and its
        // voltage at that gain.
        Matcher m = Pattern.compile("results:\nGain = (\\d+), (\\S+) \\(Volt\\)").matcher(report);
        assertTrue(report, m.find());
        assertEquals(gain, Integer.parseInt(m.group(1)));
        assertEquals(volts, Double.parseDouble(m.group(2)), 1e-9);
    }

    @Test
    public void calibrationWritesCoefficientsAndReport() throws Exception {
        connect("T" + getUTCTime());
        long start = getUTCTime();
        String report = calibrate("100");
        // Zero: 0.002, 0.02, 0.2 V at gains 1, 10, 100. Standard: 0.102 V at gain 1 picks gain 10.
        assertStandardRead(report, 10, 1.02);
        // 100 ppb over the standard's 0.102 V less the 0.002 V zero, both at gain 1, is 100 / 0.1
        // = 1000 ppb/Volt.
        assertTrue(report, report.contains("Sensitivity    1000.0000 (ppb/Volt)"));
        assertTrue(report, report.contains("Rev: " + Main.Revision));
        // SCOEF is the sensitivity, then the zero at gains 1, 10 and 100, each in exponent form
        // with eight decimals.
        assertEquals("1.00000000e+03,2.00000000e-03,2.00000000e-02,2.00000000e-01", LoggerFile.get("SCOEF"));
        assertEquals("ppb", LoggerFile.get("UNIT"));
        // CALTIME must fall between start and start + 20 s.
        assertEquals(start + 10, Double.parseDouble(LoggerFile.get("CALTIME")), 10);
        // Calibrating leaves the logger's mode as it was.
        assertEquals("1", LoggerFile.get("MODE"));

        // No file-system root names this logger, so the report goes through the save dialog.
        File saved = File.createTempFile("cal", ".txt");
        // Waits for the save dialog that opens after the last prompt.
        JFileChooser chooser = window.chooser();
        // The chooser is a Swing component, so choosing the file runs on the event thread.
        Window.onEdt(() -> {
            chooser.setSelectedFile(saved);
            chooser.approveSelection();
            return null;
        });
        assertEquals("Cal file saved: " + saved.getPath(), window.dialog());
        // The saved file holds exactly the text shown in ResultTextArea.
        assertEquals(report, Files.readString(saved.toPath()));
        JProgressBar progress = window.get("progressbar");
        // The progress bar reaching 100 marks the end of the run after saving.
        Window.waitFor(() -> progress.getValue() == 100);
    }

    @Test
    public void reportIsSavedOnTheRootNamingTheLogger() throws Exception {
        File root = File.listRoots()[0];
        // Skipped, not failed, when the first root can't be written, since the marker directory
        // couldn't be made there.
        Assume.assumeTrue(root.canWrite());
        String sn = "T" + getUTCTime();
        // A directory named "<sn> logger" at the root is what makes the report go there without a
        // save dialog.
        File marker = new File(root, sn + " logger");
        assertTrue(marker.mkdir());
        try {
            connect(sn);
            String report = calibrate("100");
            String message = window.dialog();
            // The report goes in a Calibrations directory on that root, named Cal plus the UTC
            // time in UTCTime's file-name format; the unescaped dot matches the separator.
            assertTrue(message, message.matches("Cal file saved: " + root.getPath() + "Calibrations.Cal \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.txt"));
            File saved = new File(message.substring("Cal file saved: ".length()));
            assertEquals(report, Files.readString(saved.toPath()));
            saved.delete();
            // The Calibrations directory can only be deleted once the report in it is gone.
            saved.getParentFile().delete();
        } finally {
            // Removed even when the test fails, so no root is left naming a logger.
            marker.delete();
        }
    }

    @Test
    public void gainFollowsTheStandardsGainOneReading() throws Exception {
        // 0.502 V at gain 1 keeps gain 1; 0.022 V takes gain 100. Both give 1000 ppb/Volt.
        Object[][] cases = {{"500", 1, 0.502}, {"20", 100, 2.2}};
        for (Object[] c : cases) {
            // Each case starts from a new logger file, so every calibration begins from the
            // default coefficients.
            connect("T" + getUTCTime());
            String report = calibrate((String) c[0]);
            assertStandardRead(report, (Integer) c[1], (Double) c[2]);
            assertTrue(report, report.contains("Sensitivity    1000.0000 (ppb/Volt)"));
            // No root names this logger, so a save dialog opens and is cancelled before the window
            // closes.
            JFileChooser chooser = window.chooser();
            Window.onEdt(() -> {
                chooser.cancelSelection();
                return null;
            });
            // Closed here because Window.start would otherwise find this still-visible frame
            // instead of the new one.
            window.close();
        }
    }

    @Test
    public void failedSensorReadIsShownAndCalibrateCanBePressedAgain() throws Exception {
        connect("T" + getUTCTime());
        window.type("calibrationValueTextBox", "100");
        window.type("calibrationUnitTextBox", "ppb");
        window.click("calibrateButton");
        // The logger answers WARMUP? with text that is no number, so the first read fails.
        assertEquals("Please place sensor in zero solution.", window.dialog("WARMUP", "none"));
        String message = window.dialog();
        // The failure is shown as a connection problem that names the NumberFormatException from
        // the warm-up answer.
        assertTrue(message, message.startsWith("Problem connecting to logger. java.lang.NumberFormatException"));
        // After the failure the button is enabled again, so calibration can be retried.
        assertTrue(window.enabled("calibrateButton"));
    }

    @Test
    public void badUnitOrStandardPromptsAndStartsNothing() throws Exception {
        connect("T" + getUTCTime());
        // "(enter value)" counts as no entry, and so does an all-space unit; "twelve chars" is 12
        // characters, one over the 11 allowed.
        String[][] cases = {{"(enter value)", "1", "Please enter unit of measure."},
                {"twelve chars", "1", "Please enter shorter unit of measure.\n(11 characters maximum)"},
                {"   ", "1", "Please enter unit of measure."},
                {"ppb", "(enter value)", "Please enter calibration standard value."}};
        for (String[] c : cases) {
            window.type("calibrationUnitTextBox", c[0]);
            window.type("calibrationValueTextBox", c[1]);
            window.click("calibrateButton");
            assertEquals(c[2], window.dialog());
            assertTrue(window.enabled("calibrateButton"));
        }
        // The defaults still in place show that no rejected entry reached the logger.
        assertEquals("1,0,0,0", LoggerFile.get("SCOEF"));
        assertEquals("1", LoggerFile.get("GAIN"));
    }
}
