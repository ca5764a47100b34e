/*
 * Checks HidInterface against a logger with serial number C7-7. It covers device listing and
 * verbose tracing on standard output, transact failing once the device is released, and replies of
 * question marks turned into an IOException. It also covers commands and replies that cross report
 * boundaries.
 */
package Hid;

import Device.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Listing devices, verbose tracing, release, and the report framing every command rests on. */
public class HidInterfaceTest {

    private HidInterface hid;

    @Before
    public void open() throws IOException {
        LoggerFile.use("SN", "C7-7");
        hid = new HidInterface();
        hid.connect();
    }

    @Test
    public void printDevicesVerboseAndRelease() throws IOException {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard output is captured here and restored in finally.
        System.setOut(new PrintStream(out, true));
        try {
            hid.printDevices();
            hid.setVerbose(true);
            assertEquals("C7-7", hid.transact("SN?"));
            hid.setVerbose(false);
            hid.transact("SN?");
        } finally {
            System.setOut(console);
        }
        String printed = out.toString();
        assertTrue(printed, printed.startsWith(String.format("device 0  Productstring: CYC7 HID%n")));
        // endsWith shows the trace stopped once verbose was turned off.
        assertTrue(printed, printed.endsWith(String.format("Sending full string: SN? Length: 3%nreceived:C7-7%n")));

        hid.release();
        try {
            hid.transact("SN?");
            fail("released device answered");
        } catch (IOException e) {
            assertEquals("Device closed", e.getMessage());
        }
    }

    @Test
    public void repliesContainingQuestionMarksThrow() throws IOException {
        // A bad value and an unknown key both draw a reply of question marks.
        String[] commands = {"SAMPLEINTERVAL ten", "NOSUCHKEY?"};
        for (String command : commands) {
            try {
                hid.transact(command);
                fail(command);
            } catch (IOException e) {
                assertEquals("Logger responds: ????", e.getMessage());
            }
        }
        // Question marks are accepted in a value being written, but reading it back throws because
        // the reply contains them.
        hid.transact("UNIT mg????L");
        try {
            hid.transact("UNIT?");
            fail("reply with ???? inside");
        } catch (IOException e) {
            assertEquals("Logger responds: ????", e.getMessage());
        }
        // The connection still answers after these errors.
        assertEquals("600", hid.transact("SAMPLEINTERVAL?"));
    }

    @Test
    public void commandsAndRepliesSpanReportsOf62Bytes() throws IOException {
        Logger logger = new Logger(hid);
        // "SN " and 59 characters, with the null, fill one report and one byte of the next.
        for (int length : new int[] {58, 59, 60, 130}) {
            // Digits 0 to 9 repeated, cut to the length. 58 characters plus "SN " and the null
            // make 62, one full report; 60 spill two bytes over, and 130 need three reports.
            String sn = "0123456789".repeat(13).substring(0, length);
            logger.setSN(sn);
            assertEquals(sn, LoggerFile.get("SN"));
            // getSN must put the reply back together across the same boundaries.
            assertEquals(sn, logger.getSN());
        }
    }
}
