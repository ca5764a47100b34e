package Hid;

import com.codeminders.hidapi.ClassPathLibraryLoader;
import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDManager;

import java.io.IOException;

public class HidInterface {

    private boolean doPrint = false;
    // Report ID for data to send/receive to HID.  Note:
    //      The library supplies report ID as the first byte on read
    //      We supply the report ID as the first byte on write (whether defined in desc or not)
    private static final int TI_EXAMPLE_REPORT_ID = 0x3F;
    private static final String PRODUCTNAME = "CYC7 HID";                   //search name in USB descriptor for main chip
    private static final String MACPRODUCTNAME = "PME CYCLOPS 7";
    // READ_UPDATE_DELAY_MS - Time (ms) to wait between HID read request queries, must be > HID
    // polling interval (bInterval) for the device, but otherwise arbitrary.
    private static final long READ_UPDATE_DELAY_MS = 50;
    /**
     * Reads still return one report at a time. Only the first 2 + buf[1] bytes of each are used.
     */
    private static final int BUFSIZE = 2048;// size of the receive buffer
    // HID max Packet Size = 64 bytes
    // Command text are sent in multiple concatenated packets of max 64 bytes. Each packet
    //     consists of one byte of ID then one byte of N chars then 62 bytes of text.
    //     The last packet has null-termination one byte beyond the final char
    // Responses are received and de-tokenized as the reverse process:
    //     First byte is ID, second byte is N chars, remaining bytes are chars of text
    //     Each packet (64 bytes) is de-tokenized, until the first null-termination is found.
    private HIDManager hidManager;                                          //main data storage structure
    private HIDDeviceInfo[] devinfo = null;                                 //contains HID interface info and parameters
    private HIDDevice device = null;                                        //contains HID interface details

    public HidInterface() throws IOException {
        boolean success;

        success = ClassPathLibraryLoader.loadNativeHIDLibrary();            //Return false if cannot load
        if (!success)
            throw new IOException("Unable to load HID library");

        hidManager = HIDManager.getInstance();
        if(hidManager == null)
            throw new IOException("Unable to obtain HID manager");

        // Build list of possible HID bridges found
        devinfo = hidManager.listDevices();
        // The device list is taken once here. Devices attached later are not seen by connect on
        // this instance.
        if(devinfo == null || devinfo.length == 0) {
            throw new IOException("No HID devices");
        }

    }//Constructor

    public void connect() throws IOException {

        // The loop never breaks, so the last matching entry is the device kept; one opened
        // before it, or by an earlier connect, is closed first.
        for(int i=0;i<devinfo.length;i++) {

            // A null product string would make contains throw, so such entries are skipped.
            if(devinfo[i].getProduct_string()==null) {
                continue;
            }else if(devinfo[i].getProduct_string().contains(PRODUCTNAME)){            //This is main chip

                if(device!=null) device.close();
                device = hidManager.openByPath(devinfo[i].getPath());
            }else if(devinfo[i].getProduct_string().contains(MACPRODUCTNAME)){          //Needed for Mac

                if(device!=null) device.close();
                device = hidManager.openByPath(devinfo[i].getPath());
            }
        }// Scan devinfo for matches

        if(device==null)
            throw new IOException("No C7 HID devices found");        //Didn't find a matching device

    }//connect

    public void printDevices() throws IOException {

        for(int i=0;i<devinfo.length;i++) {

            System.out.println("device " + i + "  Productstring: " +devinfo[i].getProduct_string());
            System.out.println("device " + i + "  Path: " +devinfo[i].getPath());
            System.out.println("device " + i + "  Vendor: " +devinfo[i].getVendor_id());
            System.out.println("device " + i + "  Mfgr: " +devinfo[i].getManufacturer_string());
            System.out.println("device " + i + "  Product: " +devinfo[i].getProduct_id());

        }

    }

    private String receive() throws IOException {
        byte[] buf = new byte[BUFSIZE];
        String instr = "";
        while (true) {
            device.read(buf);// each report read into buf, limited to 64 bytes
            // A wrong ID aborts the whole reply, and any text assembled so far is lost.
            if (buf[0] != TI_EXAMPLE_REPORT_ID) { // check report ID
                throw new IOException("wrong report");
            }
            // buf[1] gives the count of text bytes in this report. Without a null among them, the
            // next report is read and appended.
            for (int i = 0; i < buf[1]; i++) {// check packet for Null char, send char to buffer;
                if (buf[i + 2] == 0) {// end of record?
                    if (doPrint) {
                        System.out.println("received:" + instr);
                    }
                    // Any reply containing "????" becomes an exception, wherever it appears in the
                    // text.
                    if (instr.contains("????")) {// logger error
                        throw new IOException("Logger responds: ????");
                    }
                    return (instr);// record read complete
                } else {// assemble response buffer
                    // Each byte becomes one char, so replies are treated as single-byte text.
                    instr += (char) buf[i + 2];
                }
            }// for i.  assemble next packet until to null char - end of the transmission
        }// while tokenize
    }//recieve

    public void release() throws IOException {
        if(device!=null) device.close();
        hidManager.release();
    }//release

    /***************************************************************************
     * send
     * Tokenizes input parameter line to individual bytes,
     * assume max packet size = 64 bytes
     *
     * Each transmitted packet is one byte of reportID followed by:
     *    one byte N (length of the chunk)
     *    followed by up to 62 ASCII characters as byte values.
     *    The string is null terminated and sent in as many packets as needed.
     *
     * Received transmissions are assumed to be 'null' terminated strings
     **************************************************************************/

    public void send(String s) throws IOException {

        if (doPrint) {
            System.out.println("Sending full string: " + s + " Length: " + s.length());
        }

        String tem = null;
        // The null is appended before chunking, so it counts toward chunk length. Example: a
        // 62-char command becomes 63 chars and goes out as packets of 62 and 1.
        s += '\0';             // add null-termination here
        while (s.length() > 0) {       // tokenize input string
            // 62 text bytes plus the ID and length bytes fill a 64-byte report.
            if (s.length() >= 62) {
                tem = s.substring(0, 62);
            } else {
                tem = s;
            }
            s = s.substring(tem.length()); // remove token transmitted to logger
            byte[] arr;
            arr = new byte[2 + tem.length()];
            arr[0] = TI_EXAMPLE_REPORT_ID;
            arr[1] = (byte) tem.length();
            for (int i = 0; i < tem.length(); i++) {
                // Each char is cut to its low 8 bits, so only single-byte characters go through
                // unchanged.
                arr[2 + i] = (byte) tem.charAt(i);
            }//for i
            device.write(arr);                      //tx emitted tokens
        }//while

    }//send

    public void setVerbose(boolean verbose) {doPrint = verbose;}

    /**
     * Synchronized so that concurrent callers cannot interleave a command with another's reply.
     * Calling send directly bypasses this lock.
     */
    public synchronized String transact(String s) throws IOException {

        send(s);
        // This blocks until a null-terminated reply arrives.
        return receive();

    }//transact

}//class
