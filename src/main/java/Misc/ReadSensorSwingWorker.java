/*
 * Takes a calibration-mode reading on a background thread. It sets the gain and CALMODE, starts
 * the A/D board, waits out the warmup, and averages the fourth field of ten measure replies. It
 * then restores the previous mode and waits again, moving progress from currentprogress up to
 * nearly currentprogress + 20.
 */
package Misc;

import Device.Mission;

import javax.swing.SwingWorker;

public class ReadSensorSwingWorker extends SwingWorker<Double, Void> {

    private int gain = 0;
    private Mission mission = null;
    private int currentprogress = 0;

    private ReadSensorSwingWorker() {
    }

    public ReadSensorSwingWorker(Mission mission, int gain, int currentprogress) {

        this.mission = mission;
        this.gain = gain;
        this.currentprogress = currentprogress;

    }

    @Override
    protected Double doInBackground() throws Exception {

        int currentmode = mission.getMode();
        int warmup = mission.getWarmUp();

        mission.setGain(gain);
        mission.setMode(Mission.CALMODE);

        mission.measureBegin();// Init ADC - Turn on A/D board

        // With a warmup of 5 this runs 50 sleeps of 100 ms. Progress climbs by up to 9.8,
        // truncated to int, and a warmup of zero or less skips the wait.
        for (int i = 0; i < 10 * warmup; i++) {
            Thread.sleep(100);
            setProgress((int) (currentprogress + i * 10. / (10 * warmup)));
        }

        double sum = 0.0;

        // The A/D board is turned off and the mode restored even when a reading fails.
        try {
            for (int i = 0; i < 10; i++) {

                String mstr = mission.measure();
                String[] parsearray = mstr.split(",");
                // Only field index 3 of each reply is averaged.
                sum += Double.parseDouble(parsearray[3]);
            }
            sum /= 10;
        } finally {
            mission.measureEnd();// Turn off A/D board
            mission.setMode(currentmode);
        }

        for (int i = 0; i < 10 * warmup; i++) {
            Thread.sleep(100);
            setProgress((int) (currentprogress + 10 + i * 10. / (10 * warmup)));
        }

        return sum;

    }
}
