/*
 * Opens MainJFrame on the Swing event thread and prints any exception thrown while building or
 * showing it. Revision is the version shown in the window title and the calibration report.
 */
package Control;

import java.awt.EventQueue;

public class Main {

    public final static String Revision = "1.00";

    public static void main(String[] args) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    new MainJFrame().setVisible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }// main

}// Main
