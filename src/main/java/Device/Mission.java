package Device;

import Hid.HidInterface;

import java.io.IOException;
import java.util.Locale;

public class Mission {

    public final static String Rev = "1.00";

    private final HidInterface intf;

    public long timeOfLastCalibration;

    public int mode;
    public int warmup;

    public int Gain;
// Gain is the setting on the A/D board, not the mathematical 'gain'
// 0 -> 1 (2^0), 1 -> 2 (2^1), 7 -> 128 (2^7)

    public String Unit = null;// Units for processed (calibrated) data

    /**
     * These lengths are only defaults. getAll replaces both arrays with ones sized by the logger's
     * reply.
     */
    public double[] SCoef = new double[4];

    public double[] TCoef = new double[5];

    /**
     * These values are what setMode sends and what getMode returns.
     */
    public static final int CALMODE = 0;
    public static final int NORMALMODE = 1;
    public static final int FASTMODE = 2;
    public static final int SLOWMODE = 3;

    //Instantiate Mission with HID interface
    public Mission(HidInterface intf) throws IOException {this.intf = intf;}

    public void getAll() throws IOException {
        timeOfLastCalibration = getCalTime();
        mode = getMode();
        warmup = getWarmUp();
        Gain = getGain();
        Unit = getUnit();
        // Each coefficient set is a separate transaction, and the reply decides the array length.
        TCoef = getCoef("TCOEF");
        SCoef = getCoef("SCOEF");
    }

    //------------------------------------------- HID QUERIES ---------------------------------------------
    public long getCalTime() throws IOException {
        // CALTIME? returns Unix time integer (seconds)
        return Integer.parseInt(intf.transact("CALTIME?"));
    }

    public int getMode() throws IOException {
        // get mode {calibrate, normal, fast, slow}
        return Integer.parseInt(intf.transact("MODE?"));
    }

    // To get coefs TCOEF & SCOEF from logger in batch mode
    private double[] getCoef(String coeftype) throws IOException {

        double[] c;// Store returned coef's in array

        String ss = intf.transact(coeftype + "?");// get comma-delimited coefs (as text)

        // parse comma delimited coefs into coefficients (doubles) and put into array:
        String[] ps = ss.split(",");
        c = new double[ps.length];// Store returned coef's in array
        for (int i = 0; i < ps.length; i++) {
            c[i] = Double.parseDouble(ps[i]);
        }
        return c;// return array of coefs
    }

    public int getGain() throws IOException {
        // get Gain setting (0-7)/selecting [0,128] = 2^n values
        return Integer.parseInt(intf.transact("GAIN?"));
    }

    public String getUnit() throws IOException {
        // Units for converting counts to measurand
        return intf.transact("UNIT?");
    }

    public int getWarmUp() throws IOException {
        // Warm-up time for the logger in calibrate mode: Time is in seconds
        return Integer.parseInt(intf.transact("WARMUP?"));
    }

    // HID command: INITIATE Measurement {after set gain, mode}
    public void measureBegin() throws IOException {intf.transact("MBEGIN");}

    // HID command: Finish Measurement
    public void measureEnd() throws IOException {intf.transact("MEND");}

    // HID command: MEASURE (last measurement)
    public String measure() throws IOException {
        // The reply is returned unparsed. ReadSensorSwingWorker takes field 3 of it.
        return intf.transact("MEASURE");
    }
    //-------------------------------------------- HID COMMANDS -------------------------------------------
    public void setCalTime(long caltime) throws IOException {
        intf.transact("CALTIME " + caltime);
    }

    public void setGain(int gain) throws IOException {
        intf.transact("GAIN " + gain);
    }

    public void setMode(int mode) throws IOException {
        intf.transact("MODE " + mode);
    }

    public void setSCOEF(double[] c) throws IOException {
        setCoef("SCOEF", c);
    }

    public void setTCOEF(double[] c) throws IOException {
        setCoef("TCOEF", c);
    }

    public void setUnit(String Unit) throws IOException {
        intf.transact("UNIT " + Unit);
    }

    // Send coefficients to the logger as a comma-delimited list
    private void setCoef(String coeftype, double[] c) throws IOException {
        // The type name and a space come first, then the values. An empty array sends only that
        // prefix.
        String s = coeftype + " ";
        for (int i = 0; i < c.length; i++) {
            if (i < c.length - 1) {
                // Example: 1.5 becomes "1.50000000e+00". A comma follows every value but the last.
                s += String.format(Locale.US, "%1$12.8e", c[i]) + ',';// comma delimited
            } else {
                s += String.format(Locale.US, "%1$12.8e", c[i]);// Locale.US gives decimal separator of '.' even if outside the US
            }
        }
        intf.transact(s);
    }

}// Mission
