/*
 * Talks to a logger over an HID interface: each query sends a text command through transact and
 * parses the reply into a number, or keeps it as text. getAll runs the queries in turn to fill the
 * public fields, and print writes those fields to standard output, so they stay null or zero until
 * getAll has run. adjustClockCalibration takes the logger's time, its clock datum and its current
 * frequency setting, adds an error supplied by the caller, and writes back a new clock correction.
 */
package Device;

import Hid.HidInterface;

import java.io.IOException;

public class Logger {

    public final static String Rev = "1.00";

    private final HidInterface intf;

    public String SN;
    public String softwareRevision;

    public int sampleInterval;

    public Double MainBatteryVoltage;// Main battery voltage
    public Double BackupBatteryVoltage;// Backup battery voltage
    public Double Temperature;

    public double clockFreqAdjustment;
    public long clockDatum;

    public Logger(HidInterface intf) throws IOException {
        this.intf = intf;
    }

    // ----------------------------------------------------------------------------------------------------
    // --------------------------------------- Bespoke functions ------------------------------------------

    /** Change timer frequency to adjust clock regime, using given error and time elapsed since last calibrated
     *
     * @param timeerror error relative to computer system time
     * @return clock frequency adjustment in ppm
     * @throws IOException if logger's clock cannot be adjusted to the desired value */
    public Double adjustClockCalibration(int timeerror)
            throws IOException {

        long currenttime = getTime();
        long clocktime = getClockDatum();
        long measurementinterval = currenttime - clocktime;           // in seconds

        // A short interval divides the error by a small number, so a slight timing error would
        // become a large ppm value.
        if (measurementinterval < 5 * 100000) {        // 500,000 seconds, i.e., 5.78 days, threshold to do absolute timing
            throw new IOException("Insufficient elapsed time (" + measurementinterval + " (sec))");// throw exception
        }

        double observedErrorPpm;                                 // Compute frequency error from logger to system clock
        // The cast to double comes before the division, so integer division cannot truncate the
        // result; for example, a 3 second error over 600,000 seconds gives 3 / 600000 * 1e6 = 5
        // ppm.
        observedErrorPpm = (double) timeerror / measurementinterval * 1000000.0;
        double currentAdjPpm = getClockFrequencyAdjustment();

        // The setting already in force is removed from the observed error; for example, an
        // observed 5 ppm with a current -2 ppm gives an unadjusted 7 ppm and a required -7 ppm.
        double unadjustedErrorPpm = observedErrorPpm - currentAdjPpm;
        double adjustmentrequired = -unadjustedErrorPpm;

        int adjustment;
        // Positive corrections are counted in 4.34 ppm steps and negative ones in 2.17 ppm steps;
        // for example, -7 / 2.17 rounds to -3. The step count is only used for the range check
        // below.
        if(adjustmentrequired >= 0.0)
            adjustment =  (int) Math.round(adjustmentrequired / 4.34);
        else
            adjustment =  (int) Math.round(adjustmentrequired / 2.17);

        // A correction is rejected once its step count rounds to 64, which is about 275.6 ppm
        // upward or 137.8 ppm downward.
        if (Math.abs(adjustment) >= 64) {
            throw new IOException("Insufficent adjustability (" + adjustment + " (ppm))");
        }
        // The ppm value is sent, not the step count.
        setClockFreqAdjustment(adjustmentrequired);

        return adjustmentrequired;
    }

    /**
     * Only send is used here, so no reply is read after this command.
     */
    public void bootstrap() throws IOException {intf.send("BOOTSTRAP");}

    public double measureBattery() throws IOException {

        String ss = intf.transact("BATTERY?");

        // The BATTERY? reply is comma separated: main battery, backup battery, then temperature. A
        // reply with fewer fields makes the indexing below throw ArrayIndexOutOfBoundsException.
        String[] ps = ss.split(",");

        return Double.parseDouble(ps[0]);// first field only
    }// measureBattery

    private void measureSystem() throws IOException {

        String ss = intf.transact("BATTERY?");

        String[] ps = ss.split(",");

        MainBatteryVoltage = Double.parseDouble(ps[0]);
        BackupBatteryVoltage = Double.parseDouble(ps[1]);

        Temperature = Double.parseDouble(ps[2]);

    }// measureSystem

    public double measureTemperature() throws IOException {

        String ss = intf.transact("BATTERY?");

        String[] ps = ss.split(",");

        return Double.parseDouble(ps[2]);// ignores first two fields
    }// measureTemperature

    public void getAll() throws IOException {
        SN = getSN();
        softwareRevision = getSoftwareRevision();

        sampleInterval = getSampleInterval();

        // One BATTERY? transaction fills all three measurement fields.
        measureSystem();

        clockFreqAdjustment = getClockFrequencyAdjustment();
        clockDatum = getClockDatum();
    }// getAll

    //------------------------------------ HID QUERIES----------------------------------------------------

    public double getClockFrequencyAdjustment()
            throws IOException {
        // A reply that is not numeric throws NumberFormatException; the same holds for the other
        // parsed queries.
        return Double.parseDouble(intf.transact("CLOCKCAL?"));
    }// getClockFrequencyAdjustment

    public long getClockDatum() throws IOException {
        return Long.parseLong(intf.transact("CLOCKDATUM?"));
    }// getClockDatum

    public int getSampleInterval() throws IOException {
        return Integer.parseInt(intf.transact("SAMPLEINTERVAL?"));
    }// getsampleInterval

    public String getSoftwareRevision() throws IOException {return intf.transact("OSREV?");}// getSoftwareRevision

    public String getSN() throws IOException {return intf.transact("SN?");}// getSN

    public long getTime() throws IOException {
        return Long.parseLong(intf.transact("TIME?"));
    }

    public void print() {

        System.out.println("SN: " + SN + " OSRev: " + softwareRevision);

        System.out.println("Sample Interval: " + sampleInterval);

        System.out.println("Main Bat: " + MainBatteryVoltage + " BU Bat: " + BackupBatteryVoltage +
                " Temperature: " + Temperature);

        System.out.println("Clock Freq Adj: " + clockFreqAdjustment + " Datum: " + clockDatum);
    }// print

    //------------------------------------------ COMMAND  -----------------------------------------------

    private void setClockFreqAdjustment(double ppm)
            throws IOException {intf.transact("CLOCKCAL " + ppm);}

    /**
     * The setters use transact, so the logger's reply is read and then discarded.
     */
    public void setSampleInterval(int sampleinterval)
            throws IOException {intf.transact("SAMPLEINTERVAL " + sampleinterval);}

    public void setSN(String sn)
            throws IOException {intf.transact("SN " + sn);}

    public void setTime(long time)
            throws IOException {intf.transact("TIME " + time);}

}// Logger
