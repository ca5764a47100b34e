/*
 * Talks to the logger through Logger and Mission over a freshly connected HidInterface, with each
 * test starting from a new properties file of default values. It checks the values they read and
 * write. The clock test traces the adjustment rule: enough time must have passed since the datum,
 * then the new setting is the old one less the measured error, within the step limit.
 */
package Device;

import Hid.HidInterface;
import Hid.LoggerFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static Time.UTCTime.getUTCTime;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Battery and temperature readings, serial number, bootstrap, print and coefficients, and the
 * clock-speed rule the clock check rests on.
 */
public class LoggerTest {

    private HidInterface hid;
    private Logger logger;

    @Before
    public void open() throws IOException {
        // No pairs are given, so every value comes from the defaults, which print relies on.
        LoggerFile.use();
        hid = new HidInterface();
        hid.connect();
        logger = new Logger(hid);
    }

    @After
    public void release() throws IOException {
        // Releases the device after each test, whether it failed or not.
        hid.release();
    }

    @Test
    public void batteryAndTemperatureAreReadFromBattery() throws IOException {
        // BATTERY holds main battery, backup battery and temperature; measureBattery reads the
        // first value and measureTemperature the third.
        LoggerFile.set("BATTERY", "3.41,2.95,19.5");
        assertEquals(3.41, logger.measureBattery(), 0);
        assertEquals(19.5, logger.measureTemperature(), 0);
    }

    @Test
    public void setSnBootstrapAndPrint() throws IOException {
        logger.setSN("C7-0042");
        assertEquals("C7-0042", LoggerFile.get("SN"));
        logger.bootstrap();                 // no reply comes, and none is waited for
        // getAll loads the values print shows.
        logger.getAll();
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            logger.print();
        } finally {
            System.setOut(console);
        }
        // The defaults: interval 600, batteries 3.6 and 3.0, temperature 21.5, no clock adjustment
        // and datum 0.
        assertEquals(String.format("SN: C7-0042 OSRev: 1.00%nSample Interval: 600%nMain Bat: 3.6 BU Bat: 3.0 Temperature: 21.5%n"
                + "Clock Freq Adj: 0.0 Datum: 0%n"), out.toString());
    }

    @Test
    public void temperatureCoefficientsAreWrittenAndReadBack() throws IOException {
        Mission mission = new Mission(hid);
        double[] tcoef = {1.5, -2.25, 0.001, 3.0e-5, 4.0e6};
        mission.setTCOEF(tcoef);
        // Each coefficient is written in exponent form with eight decimals, separated by commas.
        assertEquals("1.50000000e+00,-2.25000000e+00,1.00000000e-03,3.00000000e-05,4.00000000e+06", LoggerFile.get("TCOEF"));
        mission.getAll();
        // Read back exactly, since eight decimals hold these values without loss.
        assertArrayEquals(tcoef, mission.TCoef, 0);
    }

    @Test
    public void clockAdjustmentNeedsElapsedTimeAndStaysInRange() throws IOException {
        long now = getUTCTime();
        // Just under 500,000 s elapsed is too short, and the failed call leaves CLOCKCAL at 3.0.
        LoggerFile.set("CLOCKDATUM", Long.toString(now - 499990), "CLOCKCAL", "3.0");
        try {
            logger.adjustClockCalibration(10);
            fail("adjusted after too short a time");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Insufficient elapsed time"));
        }
        assertEquals("3.0", LoggerFile.get("CLOCKCAL"));

        // Over 1,000,000 s: a fast logger is slowed, a slow one sped up, by the error less the
        // adjustment in force; steps are 4.34 ppm up and 2.17 ppm down, 63 at most.
        LoggerFile.set("CLOCKDATUM", Long.toString(now - 1000000));
        // An error of 100 over 1,000,000 s is 100 ppm fast: 3 - 100 = -97.
        assertEquals(-97.0, logger.adjustClockCalibration(100), 0.01);
        assertEquals(-97.0, Double.parseDouble(LoggerFile.get("CLOCKCAL")), 0.01);
        LoggerFile.set("CLOCKCAL", "0.0");
        // 270 ppm slow from 0 gives +270, about 62 steps of 4.34 ppm, within the 63 allowed.
        assertEquals(270.0, logger.adjustClockCalibration(-270), 0.01);
        LoggerFile.set("CLOCKCAL", "0.0");
        try {
            // -140 / 2.17 is about -64.5, reported as -65 steps; that is past 63, so nothing is
            // written.
            logger.adjustClockCalibration(140);
            fail("-140 ppm is 65 steps");
        } catch (IOException e) {
            assertEquals("Insufficent adjustability (-65 (ppm))", e.getMessage());
        }
        assertEquals("0.0", LoggerFile.get("CLOCKCAL"));
    }
}
