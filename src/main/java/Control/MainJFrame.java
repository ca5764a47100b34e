/*
 * Runs a desktop window for a USB logger and its fluorometer sensor: it reads the logger's status,
 * corrects the logger clock against an internet time server, sets the sampling interval and
 * calibrates the sensor. Connect opens the HID link, and a background worker builds the Logger and
 * Mission objects that every later action shares. Its done() fills the status labels, adjusts and
 * sets the clock, enables the controls that suit the logger's mode, and starts a worker that polls
 * logger time into the date label. Calibrate checks the inputs, then runs implementCalibration
 * steps 0 to 5. Each step starts a sensor-read worker whose ProgressListener calls the next step
 * with the measured volts once that read is done. The zero readings, gain choice and sensitivity
 * live in fields across these steps, and the results are saved to a drive whose root holds a file
 * named with the logger serial, or else to a file the user picks.
 */
package Control;

import Device.Logger;
import Device.Mission;

import Hid.HidInterface;

import Misc.ReadSensorSwingWorker;

import Time.ConvertTime;
import Time.SntpClient;
import Time.UTCTime;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;

/**
 * Turner Designs Cyclops 7 logger calibration utility.
 */
public class MainJFrame extends javax.swing.JFrame {
	
	//Communications
	private HidInterface hidinterface = null;
	/**
	 * Sampling mode, unit, warmup and calibration record of the logger. It stays null until the
	 * Connect worker builds it, so the interval and calibration controls stay disabled until then.
	 */
	private Mission mission = null;
	/**
	 * Logger identity, batteries, temperature, clock and sample interval. It is built on the same
	 * HID link as mission, and the time worker, the interval handler and done() all read or write
	 * through it.
	 */
	private Logger logger = null;
	
	/**
	 * Polling worker built by createTimeWorker and started only at the end of a successful
	 * connect, when logger is already set.
	 */
	private SwingWorker<Boolean, Long> timeworker;
	int adjustment, timeError;

	//Calibration
	private double S,
	Vz1,
	Vz10,
	Vz100,
	calibrationValue;
	/**
	 * Gain picked in step 4 from the gain-1 reading of the standard: 1, 10 or 100. It is reset to
	 * 0 on each Calibrate press. Step 5 chooses the sensitivity formula by this value, and it is
	 * written into the report.
	 */
	private int guessgain = 0;
	/**
	 * Current sensor-read worker. Each step replaces it, and ProgressListener reads the result
	 * from this field, which holds the right worker because the next read starts only after this
	 * one is done.
	 */
	private ReadSensorSwingWorker plotdatathread = null;
	
	/**
	 *
	 * @throws Exception
	 */
	public MainJFrame() throws Exception
	{
        // Must run first: it creates every component the lines below touch, and calling them
        // before it would throw a NullPointerException.
        initComponents();
        
        //Set graphics for application
        this.getContentPane().setBackground(Color.white);
        // The revision text comes from Main.Revision, the same value printed in the calibration
        // report.
        this.setTitle("Cyc7Control Rev " + Main.Revision);
        // Replaces the "(UTC)" text set in initComponents, because the date label shows logger
        // time converted to the host's default zone.
        jDateUnit.setText("(" + TimeZone.getDefault().getDisplayName() + ")");
        
        //Set graphic components which should be disabled initially
        this.jSNLabel.setEnabled(false);
        this.jSNValue.setEnabled(false);
        this.jSoftRevLabel.setEnabled(false);
        this.jSoftRevValue.setEnabled(false);
        this.jCalDateLabel.setEnabled(false);
        this.jCalDateValue.setEnabled(false);
        this.jDateLabel.setEnabled(false);
        this.jDateValue.setEnabled(false);
           this.jDateUnit.setEnabled(false);
        this.jSampleIntervalLabel.setEnabled(false);
        this.jSampleIntervalValue.setEnabled(false);
        this.jSampleIntervalUnit.setEnabled(false);
        this.jBVLabel.setEnabled(false);
        this.jBVValue.setEnabled(false);
        this.jBVUnit.setEnabled(false);
        this.jBUBatLabel.setEnabled(false);
        this.jBUBatValue.setEnabled(false);
           this.jBUBatUnit.setEnabled(false);
        this.jTemperatureLabel.setEnabled(false);
        this.jTemperatureValue.setEnabled(false);
        this.jTemperatureUnit.setEnabled(false);
        this.jTimeErrorLabel.setEnabled(false);
        this.jTimeErrorValue.setEnabled(false);
        this.jTimeErrorUnit.setEnabled(false);
        this.jClockAdjLabel.setEnabled(false);
        this.jClockAdjValue.setEnabled(false);
           this.jClockAdjUnit.setEnabled(false);
        // The Time Set label and tick appear only after the logger clock has been adjusted and set
        // in done().
        jTimeSetLabel.setVisible(false);
        jTimeSetIcon.setVisible(false);
        // Tick shown beside the interval controls only after an interval is written to the logger.
        jSampleIntervalSetIcon.setVisible(false);
        // Interval entry stays disabled until done() enables it according to the mission mode.
        this.jSetSampleIntervalTextBox.setEnabled(false);
        this.jSetSampleIntervalUnit.setEnabled(false);
        this.setSampleIntervalButton.setEnabled(false);
        // Calibration inputs open only after connect, since every step needs mission to read the
        // sensor.
        this.jCalibrationStandardLabel.setEnabled(false);
        this.jUnitofMeasureLabel.setEnabled(false);
        this.calibrationValueTextBox.setEnabled(false);
        this.calibrationUnitTextBox.setEnabled(false);
        // Enabled at the end of done(), and disabled again while a calibration sequence runs.
        this.calibrateButton.setEnabled(false);
    }

    /** 
     * Initialize main frame components.
     * This method is called from within the constructor to initialize the
     * form.
	 */
    
    @SuppressWarnings("unchecked")
    
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The lines up to pack() build the widgets, set their texts and tooltips, and lay out the
        // five stacked panels.
        jLabel1 = new javax.swing.JLabel();
        jControlLoggerPanel = new javax.swing.JPanel();
        setSampleIntervalButton = new javax.swing.JButton();
        jSetSampleIntervalTextBox = new javax.swing.JTextField();
        jSetSampleIntervalUnit = new javax.swing.JLabel();
        jSampleIntervalSetIcon = new javax.swing.JLabel();
        calibrationPanel = new javax.swing.JPanel();
        calibrateButton = new javax.swing.JButton();
        calibrationValueTextBox = new javax.swing.JTextField();
        calibrationUnitTextBox = new javax.swing.JTextField();
        jCalibrationStandardLabel = new javax.swing.JLabel();
        jUnitofMeasureLabel = new javax.swing.JLabel();
        progressbar = new javax.swing.JProgressBar();
        jPanel3 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        ResultTextArea = new javax.swing.JTextArea();
        jPanel1 = new javax.swing.JPanel();
        ConnectButton = new javax.swing.JButton();
        jTimeSetIcon = new javax.swing.JLabel();
        jTimeSetLabel = new javax.swing.JLabel();
        jSNLabel = new javax.swing.JLabel();
        jSNValue = new javax.swing.JLabel();
        jSoftRevLabel = new javax.swing.JLabel();
        jSoftRevValue = new javax.swing.JLabel();
        jCalDateLabel = new javax.swing.JLabel();
        jCalDateValue = new javax.swing.JLabel();
        jDateLabel = new javax.swing.JLabel();
        jDateValue = new javax.swing.JLabel();
        jSampleIntervalLabel = new javax.swing.JLabel();
        jBVLabel = new javax.swing.JLabel();
        jBUBatLabel = new javax.swing.JLabel();
        jTemperatureLabel = new javax.swing.JLabel();
        jTimeErrorLabel = new javax.swing.JLabel();
        jClockAdjLabel = new javax.swing.JLabel();
        jSampleIntervalValue = new javax.swing.JLabel();
        jBVValue = new javax.swing.JLabel();
        jBUBatValue = new javax.swing.JLabel();
        jTemperatureValue = new javax.swing.JLabel();
        jTimeErrorValue = new javax.swing.JLabel();
        jClockAdjValue = new javax.swing.JLabel();
        jSampleIntervalUnit = new javax.swing.JLabel();
        jBVUnit = new javax.swing.JLabel();
        jBUBatUnit = new javax.swing.JLabel();
        jTemperatureUnit = new javax.swing.JLabel();
        jTimeErrorUnit = new javax.swing.JLabel();
        jClockAdjUnit = new javax.swing.JLabel();
        jDateUnit = new javax.swing.JLabel();

        // Closing the window ends the JVM, which also stops the polling and sensor-read workers.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        // With resizing off, the window stays at the size pack() computes from the layouts below.
        setResizable(false);

        // The logo is loaded from the classpath, so the image must be packaged under /Resources.
        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/Resources/PME logo.jpg"))); // NOI18N
        jLabel1.setToolTipText("Reliable instruments for an unreliable world");

        jControlLoggerPanel.setBackground(new java.awt.Color(255, 255, 255));
        jControlLoggerPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Control Logger"));

        setSampleIntervalButton.setText("Set Sample Interval");
        setSampleIntervalButton.setToolTipText("Set logger sample interval");
        // Disabled here and again in the constructor. Only done() turns it on, in a mode that
        // allows intervals.
        setSampleIntervalButton.setEnabled(false);
        // The button and Enter in the interval text box (the listener below) both call the same
        // handler.
        setSampleIntervalButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setSampleIntervalButtonActionPerformed(evt);
            }
        });

        // Placeholder text. If submitted as is, parseInt fails and the user sees the range message
        // for the current mode.
        jSetSampleIntervalTextBox.setText("(pending)");
        jSetSampleIntervalTextBox.setToolTipText("Enter time between samples.");
        jSetSampleIntervalTextBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setSampleIntervalButtonActionPerformed(evt);
            }
        });

        // done() changes this unit to minute, second or hour to match the mission mode.
        jSetSampleIntervalUnit.setText("(minute)");

        jSampleIntervalSetIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/Resources/tic.jpg"))); // NOI18N

        // One row: the tick, the button, a stretching gap, an 86-pixel text box, then the unit
        // label.
        GroupLayout jControlLoggerPanelLayout = new GroupLayout(jControlLoggerPanel);
        jControlLoggerPanel.setLayout(jControlLoggerPanelLayout);
        jControlLoggerPanelLayout.setHorizontalGroup(
            jControlLoggerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jControlLoggerPanelLayout.createSequentialGroup()
                .addComponent(jSampleIntervalSetIcon)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(setSampleIntervalButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                .addComponent(jSetSampleIntervalTextBox, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSetSampleIntervalUnit))
        );
        // Vertically, the tick sits on the trailing edge and the button, box and unit share one
        // baseline.
        jControlLoggerPanelLayout.setVerticalGroup(
            jControlLoggerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jSampleIntervalSetIcon, GroupLayout.Alignment.TRAILING)
            .addGroup(GroupLayout.Alignment.TRAILING, jControlLoggerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(setSampleIntervalButton)
                .addComponent(jSetSampleIntervalTextBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jSetSampleIntervalUnit))
        );

        calibrationPanel.setBackground(new java.awt.Color(255, 255, 255));
        calibrationPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Sensor Calibration"));

        // Starts the five-read calibration sequence. Its handler validates the unit and standard
        // value first.
        calibrateButton.setText("Calibrate");
        calibrateButton.setToolTipText("Start calibration.  Follow on-screen instructions for calibration.");
        // Initially disabled, like the other calibration controls, until a logger is connected.
        calibrateButton.setEnabled(false);
        calibrateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                calibrateButtonActionPerformed(evt);
            }
        });

        // Placeholder that parseDouble rejects, so Calibrate asks for a value until a number is
        // typed.
        calibrationValueTextBox.setText("(enter value)");
        calibrationValueTextBox.setToolTipText("Value of calibration standard in Unit of Measure");

        // Contains "(", which the Calibrate handler rejects. A connect overwrites it with the unit
        // stored on the logger.
        calibrationUnitTextBox.setText("(enter value)");
        calibrationUnitTextBox.setToolTipText("Unit of measure for standard solution.  Examples: ppm, NTU");

        jCalibrationStandardLabel.setText("Calibration Standard:");

        jUnitofMeasureLabel.setText("Unit of Measure: ");

        // Two columns of labels and text boxes, with the Calibrate button and progress bar on a
        // row below.
        GroupLayout calibrationPanelLayout = new GroupLayout(calibrationPanel);
        calibrationPanel.setLayout(calibrationPanelLayout);
        calibrationPanelLayout.setHorizontalGroup(
            calibrationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(calibrationPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(calibrationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(calibrationPanelLayout.createSequentialGroup()
                        .addComponent(calibrateButton)
                        .addGap(18, 18, 18)
                        .addComponent(progressbar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(calibrationPanelLayout.createSequentialGroup()
                        .addGroup(calibrationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jCalibrationStandardLabel)
                            .addComponent(jUnitofMeasureLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(calibrationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(calibrationValueTextBox, GroupLayout.DEFAULT_SIZE, 105, Short.MAX_VALUE)
                            .addComponent(calibrationUnitTextBox))))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Rows: standard value, unit of measure, then the button beside the progress bar.
        calibrationPanelLayout.setVerticalGroup(
            calibrationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(calibrationPanelLayout.createSequentialGroup()
                .addGroup(calibrationPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jCalibrationStandardLabel)
                    .addComponent(calibrationValueTextBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(3, 3, 3)
                .addGroup(calibrationPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jUnitofMeasureLabel)
                    .addComponent(calibrationUnitTextBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(calibrationPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(calibrateButton)
                    .addComponent(progressbar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Panel holding the report written by the last calibration step.
        jPanel3.setBackground(new java.awt.Color(255, 255, 255));
        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder("Calibration Results"));

        // Read-only: only step 5 appends to it, and the same text is saved to a file.
        ResultTextArea.setEditable(false);
        ResultTextArea.setColumns(20);
        ResultTextArea.setRows(5);
        ResultTextArea.setToolTipText("Calibration results appear here after calibration");
        // The scroll pane lets the report run past the five visible rows.
        jScrollPane1.setViewportView(ResultTextArea);

        // The scroll pane fills the panel width between container gaps.
        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1)
                .addContainerGap())
        );
        // Preferred height of 130 pixels for the report area.
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 130, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Status panel: the Connect button, the Time Set indicator and the rows of logger values.
        jPanel1.setBackground(new java.awt.Color(255, 255, 255));
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Logger Status"));

        // Connect opens the HID link and starts the background read of all logger data.
        ConnectButton.setText("Connect");
        ConnectButton.setToolTipText("Connect to logger via RS232.");
        // The handler returns early if the link cannot be opened, so the button stays usable for
        // another try.
        ConnectButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ConnectButtonActionPerformed(evt);
            }
        });

        // Same tick image as the interval indicator, hidden by the constructor until the clock is
        // set.
        jTimeSetIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/Resources/tic.jpg"))); // NOI18N

        jTimeSetLabel.setText("Time Set");

        jSNLabel.setText("Logger Serial Number:");
        jSNLabel.setToolTipText("Serial number of connected logger");

        jSNValue.setText("(pending)");
        // This label's text is also used as the filename filter when searching drives to save the
        // report.
        jSNValue.setToolTipText("Serial number of logger, NOT sensor");

        jSoftRevLabel.setText("Software Revision:");
        jSoftRevLabel.setToolTipText("Revision level of logger internal software");

        jSoftRevValue.setText("(pending)");
        jSoftRevValue.setToolTipText("Revision of logger internal software");

        jCalDateLabel.setText("Sensor Calibration Date:");
        jCalDateLabel.setToolTipText("Date of last calibration of sensor");

        jCalDateValue.setText("(pending)");
        jCalDateValue.setToolTipText("Date of current calibration");

        // Updated about every 100 ms by the polling worker once connected.
        jDateLabel.setText("Current Logger Time:");
        jDateLabel.setToolTipText("Present logger date and time");

        jDateValue.setText("(pending)");
        // Filled first by done() and then by the time worker, in the host time zone.
        jDateValue.setToolTipText("Logger time (UTC) expressed in host computer time zone");

        jSampleIntervalLabel.setText("Sample Interval:");

        jBVLabel.setText("Battery Voltage:");
        jBVLabel.setToolTipText("Voltage of logger battery");

        jBUBatLabel.setText("Backup Battery Voltage:");

        jTemperatureLabel.setText("Temperature:");
        jTemperatureLabel.setToolTipText("Temperature of logger");

        // Filled in done() from logger time minus the time server's UTC time, in seconds.
        jTimeErrorLabel.setText("Time Error at Connect:");
        jTimeErrorLabel.setToolTipText("Difference of logger time from  true time at time of connection");

        jClockAdjLabel.setText("Clock Speed Adjusted:");
        jClockAdjLabel.setToolTipText("Adjustment made to logger clock speed");

        jSampleIntervalValue.setText("(pending)");
        jSampleIntervalValue.setToolTipText("Time between sampling of sensor by logger");

        jBVValue.setText("(pending)");
        jBVValue.setToolTipText("Voltage of main logger battery");

        jBUBatValue.setText("(pending)");
        jBUBatValue.setToolTipText("Voltage of clock backup battery");

        jTemperatureValue.setText("(pending)");
        jTemperatureValue.setToolTipText("Temperature of logger circuit");

        // A positive value means the logger clock was ahead of the time server.
        jTimeErrorValue.setText("(pending)");
        jTimeErrorValue.setToolTipText("Logger time - true time determined from internet");

        // Shows the new adjustment and the previous one in ppm, or an error message if the
        // adjustment failed.
        jClockAdjValue.setText("(pending)");
        jClockAdjValue.setToolTipText("Fast or slow adjustment to logger clock");

        jSampleIntervalUnit.setText("(minute)");

        jBVUnit.setText("(Volt)");

        jBUBatUnit.setText("(Volt)");

        jTemperatureUnit.setText("(deg C)");

        jTimeErrorUnit.setText("(second)");

        jClockAdjUnit.setText("(ppm)");

        // Overwritten in the constructor with the host time zone name.
        jDateUnit.setText("(UTC)");

        // Three columns: labels, values and units. The clock adjustment value is fixed at 246
        // pixels with its unit beside it, and the date unit is offset 135 pixels below the value
        // column.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jTimeSetIcon)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTimeSetLabel))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(jSNLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jSoftRevLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jCalDateLabel, GroupLayout.DEFAULT_SIZE, 130, Short.MAX_VALUE)
                            .addComponent(jDateLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jSampleIntervalLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jBVLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jBUBatLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jTemperatureLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jTimeErrorLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jClockAdjLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                    .addComponent(jTimeErrorValue, GroupLayout.DEFAULT_SIZE, 127, Short.MAX_VALUE)
                                    .addComponent(jTemperatureValue, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jBUBatValue, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jBVValue, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jSampleIntervalValue, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jDateValue, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jSampleIntervalUnit, GroupLayout.Alignment.TRAILING)
                                    .addComponent(jBVUnit, GroupLayout.Alignment.TRAILING)
                                    .addComponent(jBUBatUnit, GroupLayout.Alignment.TRAILING)
                                    .addComponent(jTemperatureUnit, GroupLayout.Alignment.TRAILING)
                                    .addComponent(jTimeErrorUnit, GroupLayout.Alignment.TRAILING)))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                        .addComponent(jCalDateValue, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 127, Short.MAX_VALUE)
                                        .addComponent(jSoftRevValue, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jSNValue, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                    .addGroup(jPanel1Layout.createSequentialGroup()
                                        .addComponent(jClockAdjValue, GroupLayout.PREFERRED_SIZE, 246, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jClockAdjUnit))
                                    .addGroup(jPanel1Layout.createSequentialGroup()
                                        .addGap(135, 135, 135)
                                        .addComponent(jDateUnit)))
                                .addGap(0, 0, Short.MAX_VALUE))))
                    .addComponent(ConnectButton))
                .addContainerGap())
        );
        // Rows run top to bottom in the same order as the labels. The unit labels form their own
        // column beside the value rows.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(15, 15, 15)
                        .addComponent(ConnectButton))
                    .addComponent(jTimeSetLabel)
                    .addComponent(jTimeSetIcon))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jSNLabel)
                    .addComponent(jSNValue))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jSoftRevLabel)
                    .addComponent(jSoftRevValue))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jCalDateLabel)
                    .addComponent(jCalDateValue))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jDateLabel)
                    .addComponent(jDateValue)
                    .addComponent(jDateUnit, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jSampleIntervalLabel)
                            .addComponent(jSampleIntervalValue))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jBVLabel)
                            .addComponent(jBVValue))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jBUBatLabel)
                            .addComponent(jBUBatValue))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jTemperatureLabel)
                            .addComponent(jTemperatureValue))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jTimeErrorValue, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jTimeErrorLabel)))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jSampleIntervalUnit)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jBVUnit)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jBUBatUnit)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTemperatureUnit)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTimeErrorUnit)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jClockAdjUnit)
                    .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jClockAdjLabel)
                        .addComponent(jClockAdjValue)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The content pane stacks the logo, status, control, calibration and results panels in one
        // column.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLabel1)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jControlLoggerPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(calibrationPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Each panel keeps its preferred height, so the window height is their sum plus gaps.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jControlLoggerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(calibrationPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the frame to the preferred layout. Because the frame is not resizable, this size
        // stays fixed.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Connect to the Cyclops 7 logger over USB.
     * Successful connection then initiates retrieval of all information from the logger and
     * displays this info in the text boxes.
     * <p>
     * When connected, the logger time is compared with true UTC time as determined by an
     * internet time server, the logger clock speed is adjusted and the logger time is set.
     * @param evt Not used
     */
    private void ConnectButtonActionPerformed(ActionEvent evt) {

        //First establish USB connection
        try {
            // A new HidInterface is made on each press, so a failed attempt leaves nothing to
            // reuse.
            hidinterface = new HidInterface();
            // An IOException here means no logger was reached. Nothing else has changed yet, so
            // the user can retry.
            hidinterface.connect();
        } catch (IOException e) {
            // Shown on the event thread before any worker is started, so Connect stays enabled.
            JOptionPane.showMessageDialog(this,
                    "Problem connecting to logger\n" +
                    "Is logger connected to USB?\n" +
                    "Is logger LED constantly on?\n" + e);
            // Returning keeps logger and mission null, and every control that needs them stays
            // disabled.
            return;
        } 
        
        // Disabled so a second press cannot start another read. After success it stays disabled
        // and reads "Connected!".
        ConnectButton.setEnabled(false);
        ConnectButton.setText("Reading...");

        //Connected.  Read all of the logger information.
        SwingWorker<Boolean, Void> systemworker = new SwingWorker<Boolean, Void>() {
            // HID reads run off the event thread so the window stays responsive while all logger
            // data loads.
            protected Boolean doInBackground() {
                // Any IOException from building or reading logger and mission ends the program, so
                // done() sees both objects filled.
                try {
                    // Logger and mission share the one HID link opened above.
                    logger = new Logger(hidinterface);
                    mission = new Mission(hidinterface);
                    // done() reads the serial, revision, batteries, temperature and sample
                    // interval from logger fields after these reads.
                    logger.getAll();
                    mission.getAll();
                    // A logger left in calibration mode is put back in normal mode. The mode is
                    // written first, then a 600-second interval (10 minutes).
                    if (mission.mode == Mission.CALMODE) {
                        mission.mode = Mission.NORMALMODE;
                        logger.sampleInterval = 600; //10 minute default interval
                        mission.setMode(mission.mode);
                        logger.setSampleInterval(logger.sampleInterval);
                    }
                } catch (IOException e) {
                    // The failure is reported, then the process exits, because the window cannot
                    // work without logger data.
                    JOptionPane.showMessageDialog(MainJFrame.this,
                            "Problem reading logger\n" +
                            "Is logger connected to USB?\n" +
                            "Is logger LED constantly on?\n" + e);
                    // Exit code -1 reaches the operating system as a failure status.
                    System.exit(-1);
                }
                // The Boolean result is not read, since done() does not call get().
                return true;
            }


            // Runs on the event thread after the background read, so it may update Swing labels
            // directly.
            protected void done() {
                // Serial and revision strings come from logger.getAll(). The serial text is reused
                // later for the drive search and the report.
                jSNValue.setText(logger.SN);
                jSoftRevValue.setText(logger.softwareRevision);
                // Only the day of the last calibration is shown, converted to the local zone.
                jCalDateValue.setText(new ConvertTime().dayFromTimeLocal(mission.timeOfLastCalibration));
                // Two decimals: a battery reading of 3.6 shows as "3.60".
                jBVValue.setText(String.format("%1$4.2f", logger.MainBatteryVoltage));
                jBUBatValue.setText(String.format("%1$4.2f", logger.BackupBatteryVoltage));
                // Three decimals: a temperature of 21.5 shows as "21.500".
                jTemperatureValue.setText(String.format("%1$5.3f", logger.Temperature));
                // Any IOException in this block, whether from the logger clock read or the time
                // server query, goes to the handler below that reports no internet connection.
                try {
                    //Display the logger date on the main screen
                    jDateValue.setText(
                            new ConvertTime().dateFromTimeLocal(logger.getTime()));
                    //Show error between logger time and true time
                    long UTCtime = SntpClient.getUTCTime();
                    // Both times are in seconds. A logger reading of 1000005 against a server time
                    // of 1000000 gives +5, meaning the logger is five seconds fast. The cast keeps
                    // the low 32 bits of the difference.
                    int timeerror = (int) (logger.getTime() - UTCtime);
                    jTimeErrorValue.setText(Integer.toString(timeerror));
                    // Restores the unit text, which a caught error could have changed.
                    jTimeErrorUnit.setText("(second)");
                    //Adjust clock speed to keep logger time accurate for sampling
                    try {
                        // Read before the call below, so the label can show both the old and the
                        // new clock speed correction.
                        double prevadj = logger.clockFreqAdjustment;
                        // Gives the new correction in ppm, computed from the measured error.
                        Double adjustmentrequired = logger.adjustClockCalibration(timeerror);
                        // Rounded to whole ppm: 12.6 shows as " 13".
                        jClockAdjValue.setText(String.format("%1$3.0f", adjustmentrequired) + " (previous " + String.format("%1$3.0f", prevadj) + ")");
                        jClockAdjUnit.setText("(ppm)");
                        //Set logger time accurate to nearest second
                        logger.setTime(UTCtime + 1);
                        //Show time set indicator label and verification icon.  Time is only set once at connect.
                        jTimeSetLabel.setVisible(true);
                        jTimeSetIcon.setVisible(true);
                    } catch (IOException e) {
                        // If adjusting or setting the clock fails, the message takes the value's
                        // place, the unit is blanked and the Time Set indicator stays hidden.
                        jClockAdjValue.setText(e.getMessage());
                        jClockAdjUnit.setText("");
                    }
                    // These fields are enabled only when the time server answered.
                    jTimeErrorLabel.setEnabled(true);
                    jTimeErrorValue.setEnabled(true);
                    jTimeErrorUnit.setEnabled(true);
                    jClockAdjLabel.setEnabled(true);
                    jClockAdjValue.setEnabled(true);
                    jClockAdjUnit.setEnabled(true);
                } catch (IOException eio) {
                    // Without server time, nothing is adjusted or set. Both values show the
                    // message, and their units are hidden.
                    jTimeErrorValue.setText("No Internet Connection");
                    jTimeErrorUnit.setVisible(false);
                    jClockAdjValue.setText("No Internet Connection");
                    jClockAdjUnit.setVisible(false);
                    jTimeErrorLabel.setEnabled(false);
                    jTimeErrorValue.setEnabled(false);
                    jTimeErrorUnit.setEnabled(false);
                    jClockAdjLabel.setEnabled(false);
                    jClockAdjValue.setEnabled(false);
                    jClockAdjUnit.setEnabled(false);
                }
                // Status fields are enabled whether or not the time server answered.
                jSNLabel.setEnabled(true);
                jSNValue.setEnabled(true);
                jSoftRevLabel.setEnabled(true);
                jSoftRevValue.setEnabled(true);
                jCalDateLabel.setEnabled(true);
                jCalDateValue.setEnabled(true);
                jDateLabel.setEnabled(true);
                jDateValue.setEnabled(true);
                   jDateUnit.setEnabled(true);
                jSampleIntervalLabel.setEnabled(true);
                jSampleIntervalValue.setEnabled(true);
                jSampleIntervalUnit.setEnabled(true);
                jBVLabel.setEnabled(true);
                jBVValue.setEnabled(true);
                jBVUnit.setEnabled(true);
                jBUBatLabel.setEnabled(true);
                jBUBatValue.setEnabled(true);
                   jBUBatUnit.setEnabled(true);
                jTemperatureLabel.setEnabled(true);
                jTemperatureValue.setEnabled(true);
                jTemperatureUnit.setEnabled(true);
                //Set sampling stuff active based on logger sampling mode
                switch (mission.mode) {
                    // In calibration mode the interval controls stay disabled and both fields read
                    // CAL.
                    case Mission.CALMODE:
                        jSetSampleIntervalUnit.setText("(calibration)");
                        jSetSampleIntervalTextBox.setText("CAL");
                        jSampleIntervalValue.setText("CAL");
                        jSetSampleIntervalUnit.setVisible(false);
                        jSampleIntervalUnit.setVisible(false);
                        jSetSampleIntervalTextBox.setEnabled(false);
                        setSampleIntervalButton.setEnabled(false);
                        break;
                    // Normal mode: the entry box and the button take minutes.
                    case Mission.NORMALMODE:
                        jSetSampleIntervalUnit.setText("(minute)");
                        jSetSampleIntervalUnit.setEnabled(true);
                        jSampleIntervalUnit.setText("(minute)");
                        jSetSampleIntervalTextBox.setText(Integer.toString(logger.sampleInterval / 60));
                        jSampleIntervalValue.setText(Integer.toString(logger.sampleInterval / 60));
                        setSampleIntervalButton.setEnabled(true);
                        jSetSampleIntervalTextBox.setEnabled(true);
                        setSampleIntervalButton.setEnabled(true);
                        break;
                    // Fast mode: the entry box and the button take seconds, unconverted.
                    case Mission.FASTMODE:
                        jSetSampleIntervalUnit.setText("(second)");
                        jSampleIntervalUnit.setText("(second)");
                        jSetSampleIntervalUnit.setEnabled(true);
                        setSampleIntervalButton.setEnabled(true);
                        jSetSampleIntervalTextBox.setText(Integer.toString(logger.sampleInterval));
                        jSampleIntervalValue.setText(Integer.toString(logger.sampleInterval));
                        jSetSampleIntervalTextBox.setEnabled(true);
                        setSampleIntervalButton.setEnabled(true);
                        break;
                    // Slow mode takes hours. As the last case it needs no break, and any other
                    // mode leaves the interval controls disabled.
                    case Mission.SLOWMODE:
                        jSetSampleIntervalUnit.setText("(hour)");
                        jSampleIntervalUnit.setText("(hour)");
                        jSetSampleIntervalUnit.setEnabled(true);
                        jSetSampleIntervalTextBox.setText(Integer.toString(logger.sampleInterval / 3600));
                        jSampleIntervalValue.setText(Integer.toString(logger.sampleInterval / 3600));
                        setSampleIntervalButton.setEnabled(true);
                        jSetSampleIntervalTextBox.setEnabled(true);
                        setSampleIntervalButton.setEnabled(true);
                }
                // Calibration inputs open once logger data is loaded.
                jCalibrationStandardLabel.setEnabled(true);
                jUnitofMeasureLabel.setEnabled(true);
                calibrationValueTextBox.setEnabled(true);
                calibrationUnitTextBox.setEnabled(true);
                // The unit stored on the logger replaces the "(enter value)" placeholder, so a
                // user who keeps it passes the checks in the Calibrate handler.
                calibrationUnitTextBox.setText(mission.Unit);
                // The green button with "Connected!" marks the end of the connect sequence.
                ConnectButton.setBackground(Color.green);
                ConnectButton.setText("Connected!");
                // Calibrate is enabled only now, since every step reads through mission.
                calibrateButton.setEnabled(true);
                // Must come before execute, because createTimeWorker assigns the timeworker field
                // that execute is called on.
                createTimeWorker();
                timeworker.execute();
            }
        };
        // The background read starts here, and this handler returns at once.
        systemworker.execute();
    }

    /**
     * Start calibration of Cyclops 7 sensor.  Should prompt user to actions at certain steps.
     * Calls implementCalibration between steps.
     * Assumes gain boards are set to 1x, 10x and 100x respectively.
     * @param evt Not used.
     * 
     * Separates calibration into multiple threads so that user
     * can insert sensor with standard solution after zero solution step.
     */
    private void calibrateButtonActionPerformed(ActionEvent evt) {
        // Rejects any unit with "(" in it, which catches the "(enter value)" placeholder.
        if (this.calibrationUnitTextBox.getText().contains("(")) {
            JOptionPane.showMessageDialog(this, "Please enter unit of measure.");
            return;
        }
        // Length is checked before trimming, so surrounding spaces count: " ppm " is 5 characters,
        // and 12 characters is rejected.
        if (this.calibrationUnitTextBox.getText().length() > 11) {
            JOptionPane.showMessageDialog(this, "Please enter shorter unit of measure.\n(11 characters maximum)");
            return;
        }
        // A unit of only spaces passes the two checks above and is caught here.
        if (calibrationUnitTextBox.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(this, "Please enter unit of measure.");
            return;
        }
        // The trimmed unit is written back, so the prompt, the logger unit and the report all use
        // it.
        this.calibrationUnitTextBox.setText(this.calibrationUnitTextBox.getText().trim());
        try {
            // Any parseable double is accepted, including zero or a negative value. The
            // placeholder text fails parsing and triggers the message.
            calibrationValue = Double.parseDouble(this.calibrationValueTextBox.getText());
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, "Please enter calibration standard value.");
            return;
        }
        // Disabled so a second sequence cannot start. The failure paths in implementCalibration
        // and ProgressListener turn it back on.
        this.calibrateButton.setEnabled(false);
        //Start calibration of logger.  First, evaluate initial gain by prompting for ...
        //+ zero value solution (initial gain evaluation)
        //+ calibration standard (at correct gain)
        guessgain = 0;
        // Step 0 ignores the volts argument; it prompts for the zero solution and starts the first
        // read.
        implementCalibration(0, 0.0);
    }

    /**
     * User has set a new logger sampling interval
     * @param evt Not used
     */
    private void setSampleIntervalButtonActionPerformed(ActionEvent evt) {
        try {
            // Non-numeric text throws the same NumberFormatException as an out-of-range entry, so
            // one catch shows the range message for both.
            int sampleInterval = Integer.parseInt(jSetSampleIntervalTextBox.getText());
            //Note that if logger does not allow one of the entered intervals it will throw an
            //IO exception and the GUI label for successful set will not occur
            switch (mission.mode) {
                case Mission.NORMALMODE:
                    // Normal mode takes 1 to 60 minutes and sends seconds: 15 becomes 900.
                    if (sampleInterval > 60 || sampleInterval < 1) {
                        throw new NumberFormatException("Entry out of range!");
                    }
                    logger.setSampleInterval(sampleInterval * 60);
                    setSampleIntervalButton.setText("Interval now " + sampleInterval + " minutes");
                    break;
                case Mission.SLOWMODE:
                    // Slow mode takes 1 to 24 hours and sends seconds: 6 becomes 21600.
                    if (sampleInterval > 24 || sampleInterval < 1) {
                        throw new NumberFormatException("Entry out of range!");
                    }
                    logger.setSampleInterval(sampleInterval * 3600);
                    setSampleIntervalButton.setText("Interval now " + sampleInterval + " hours)");
                    break;
                case Mission.FASTMODE:
                    // Fast mode takes 5 to 3600 seconds and sends them unchanged.
                    if (sampleInterval > 3600 || sampleInterval < 5) {
                        throw new NumberFormatException("Entry out of range!");
                    }
                    logger.setSampleInterval(sampleInterval);
                    setSampleIntervalButton.setText("Interval now " + sampleInterval + " seconds");
                    break;
            }
            // The status value copies the text as typed, in the unit of the current mode.
            jSampleIntervalValue.setText(jSetSampleIntervalTextBox.getText());
            // The tick appears only if no exception was thrown above.
            jSampleIntervalSetIcon.setVisible(true);
        } catch (NumberFormatException e) {
            switch (mission.mode) {
                case Mission.NORMALMODE:
                    JOptionPane.showMessageDialog(this, "Please enter an interval between 1 and 60 minutes.");
                    break;
                case Mission.SLOWMODE:
                    JOptionPane.showMessageDialog(this, "Please enter an interval between 1 and 24 hours.");
                    break;
                case Mission.FASTMODE:
                    JOptionPane.showMessageDialog(this, "Please enter an interval between 5 and 3600 seconds.");
                    break;
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this,
                    "Problem connecting to logger\n" +
                    "Is logger connected to USB?\n" +
                    "Is logger LED constantly on?\n" + e);
            System.exit(-1);
        }
    }

    /**
     * Try to find a logger to write the ResultTextArea to, otherwise let the user
     * choose a file on the host.
     */
    private void writeResultTextAreaOnLoggerOrHost() {
        // Matches any file name that contains the connected logger's serial text.
        FilenameFilter testnamefilter = new FilenameFilter() {

            public boolean accept(File dir, String name) {
                if (name.contains(jSNValue.getText())) {
                    return true;
                }
                return false;
            }
        };
        // Every file system root is searched, such as each drive letter on Windows.
        File[] drives = File.listRoots(); //Get file system roots
        String suggestedFolder = "";
        // If several roots hold a match, the last one checked becomes the target.
        for (int i = 0; i < drives.length; i++) {
            File[] huntfiles = drives[i].listFiles(testnamefilter);
            // listFiles returns null for a root it cannot read, and that root is skipped.
            if (huntfiles != null) {
                if (huntfiles.length != 0) {
                    suggestedFolder = drives[i].getPath();
                }
            }
        }
        // A matching root receives the report in a Calibrations folder. Otherwise a save dialog
        // opens.
        if (suggestedFolder.length() != 0) {
            //first create subfolder if needed
            new File(suggestedFolder + "Calibrations").mkdir();
            // The file name is "Cal " plus a date string from UTCTime, with a .txt extension.
            File calFile = new File(suggestedFolder + "Calibrations" + File.separatorChar + "Cal " + UTCTime.getUTCFileNameDate() + ".txt");
            // try-with-resources closes the writer even when write throws. FileWriter replaces any
            // existing file of that name.
            try (BufferedWriter EUFile = new BufferedWriter(new FileWriter(calFile))) {
                EUFile.write(ResultTextArea.getText());
                EUFile.flush();
                EUFile.close();
                JOptionPane.showMessageDialog(this, "Cal file saved: " + calFile.getPath());
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, "Cal file save error: " + ex);
            }
        } else {
            // Fallback when no root holds a file named with the serial.
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            fc.setApproveButtonText("Save Calibration");
            int returnVal = fc.showSaveDialog(this);
            // Cancelling the dialog saves nothing, and the report stays in the text area.
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File calfile = fc.getSelectedFile();
                try (BufferedWriter EUFile = new BufferedWriter(new FileWriter(calfile))) {
                    EUFile.write(ResultTextArea.getText());
                    EUFile.flush();
                    EUFile.close();
                    JOptionPane.showMessageDialog(this, "Cal file saved: " + calfile.getPath());
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(this, "Cal file save error: " + ex);
                }
            }
        }
    }

    /**
     * Create background thread that reads the logger time every 100 ms and shows it on the main screen.
     */
    private void createTimeWorker() {
        // A new worker each call. It publishes logger time readings, and process shows them on the
        // event thread.
        timeworker = new SwingWorker<Boolean, Long>() {
            protected Boolean doInBackground() {

                // Loops until the worker is cancelled.
                while (!isCancelled()) {
                    try {
                        //Load time as background thread to make it most accurate possible
                        Long t = logger.getTime();
                        // publish queues the reading for process, which may receive several at
                        // once.
                        publish(t);
                        // About ten reads a second, plus the time each HID read takes.
                        Thread.sleep(100);
                    } catch (IOException e) {
                        // A failed clock read ends the program after the message.
                        JOptionPane.showMessageDialog(MainJFrame.this,
                                "Time Thread problem reading logger\n" + e);
                        System.exit(-1);
                    } catch (InterruptedException ee) {
                        JOptionPane.showMessageDialog(MainJFrame.this,
                                "Problem with thread sleep" + ee);
                        System.exit(-1);
                    }
                }
                return true;
            }

            // Runs on the event thread with every reading queued since the last call.
            protected void process(List<Long> chunks) {

                //Display latest logger time
                jDateValue.setText(new ConvertTime().dateFromTimeLocal(
                        chunks.get(chunks.size() - 1)));
            }
        };
    }

    /**
     * Complete steps in Cyclops 7 calibration.  First guess gain by placing sensor in zero ppm
     * solution.  Then calibrate by placing sensor in standard solution.
     * @param sequence Sequence step number in calibration.
     * @param volts Voltage read by the previous sequence step.
     */
    private void implementCalibration(int sequence, double volts) {
        // Each step attaches a listener built with the next step number. When its read finishes,
        // the listener calls this method again with that number and the measured volts.
        ProgressListener pl = null;

        try {
            // Steps 0 to 3 read the zero solution at gains 1, 10 and 100. Steps 4 and 5 read the
            // standard, and step 5 computes and stores the result.
            switch (sequence) {
                // The prompt is modal, so the read starts only after the user confirms the sensor
                // is in the zero solution.
                case 0:
                    //See what kind of sensor output we have in field
                    JOptionPane.showMessageDialog(this, "Please place sensor in zero solution.");
                    // Passes mission and gain 1. Its result reaches step 1 as volts.
                    plotdatathread = new ReadSensorSwingWorker(mission, 1, 0);
                    pl = new ProgressListener(1);
                    plotdatathread.addPropertyChangeListener(pl);
                    plotdatathread.execute();
                    break;
                // There is no prompt between the zero reads, so the sensor stays in the zero
                // solution for all three gains.
                case 1:
                    //Measure Vz1
                    Vz1 = volts;
                    // The gain-10 zero read. Its result reaches step 2.
                    plotdatathread = new ReadSensorSwingWorker(mission, 10, 20);
                    pl = new ProgressListener(2);
                    plotdatathread.addPropertyChangeListener(pl);
                    plotdatathread.execute();
                    break;
                case 2:
                    //Measure Vz10
                    Vz10 = volts;
                    // The gain-100 zero read. Its result reaches step 3.
                    plotdatathread = new ReadSensorSwingWorker(mission, 100, 40);
                    pl = new ProgressListener(3);
                    plotdatathread.addPropertyChangeListener(pl);
                    plotdatathread.execute();
                    break;
                // All three zero readings are stored. The user is now asked to move the sensor
                // into the standard.
                case 3:
                    //Measure Vz100
                    Vz100 = volts;
                    JOptionPane.showMessageDialog(this, "Zeroing of sensor completed.");
                    JOptionPane.showMessageDialog(this, "Please place sensor in calibration standard of " + calibrationValue + " (" + calibrationUnitTextBox.getText() + ")");
                    // The standard is read first at gain 1. Step 4 uses that reading to pick the
                    // working gain.
                    plotdatathread = new ReadSensorSwingWorker(mission, 1, 60);
                    pl = new ProgressListener(4);
                    plotdatathread.addPropertyChangeListener(pl);
                    plotdatathread.execute();
                    break;
                // Each threshold is a tenth of the one before, matching the tenfold gain steps. A
                // reading of 0.5 V picks gain 1, 0.1 V picks gain 10, and 0.01 V picks gain 100.
                case 4:
                    //Now use Sv1 to guess the gain required for most accurate reading
                    double sv1 = volts;
                    if (sv1 > 0.4) {
                        guessgain = 1;
                    } else if (sv1 > 0.04) {
                        guessgain = 10;
                    } else {
                        guessgain = 100;
                    }
                    //Read the standard solution at the guessed gain
                    plotdatathread = new ReadSensorSwingWorker(mission, guessgain, 80);
                    pl = new ProgressListener(5);
                    plotdatathread.addPropertyChangeListener(pl);
                    plotdatathread.execute();
                    break;
                // Subtracts the zero reading taken at the same gain and scales by the gain, so S
                // is in unit per volt at gain 1.
                case 5:
                    //Measure Svg
                    double svg = volts;
                    //Calculate sensor sensitivity at the guessed gain
                    switch (guessgain) {
                        case 1:
                            S = calibrationValue / (svg - Vz1);
                            break;
                        case 10:
                            // Example: a standard of 100 ppm at gain 10 with svg 2.05 V and Vz10
                            // 0.05 V gives 100 × 10 / 2.0 = 500 ppm per volt. If svg equals the
                            // zero reading, double division gives infinity, not an exception.
                            S = calibrationValue * (10.0 / (svg - Vz10));
                            break;
                        case 100:
                            S = calibrationValue * (100.0 / (svg - Vz100));
                            break;
                    }
                    // The trimmed unit is written to the logger. The local copy below keeps the
                    // report in step with it.
                    mission.setUnit(calibrationUnitTextBox.getText().trim());
                    mission.Unit = calibrationUnitTextBox.getText();
                    //Set time of complete calibration
                    mission.setCalTime(UTCTime.getUTCTime());
                    // The logger receives the coefficients in this order: sensitivity, then the
                    // zero readings at gains 1, 10 and 100.
                    double[] c = {
                        S, Vz1, Vz10, Vz100
                    };
                    mission.setSCOEF(c);
                    // Local host time for the report header only.
                    Calendar cal = GregorianCalendar.getInstance();
                    Date date = cal.getTime();
                    // Month abbreviation, day, four-digit year and 24-hour time.
                    SimpleDateFormat myformat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
                    ResultTextArea.append("================================================\n");
                    ResultTextArea.append("Turner Cyclops 7 Logger Calibration\n");
                    ResultTextArea.append("Date:              " + myformat.format(date) + "\n");
                    // Serial, revision, temperature and battery values are copied from the labels,
                    // so they reflect the last connect, not this moment.
                    ResultTextArea.append("Logger:            " + jSNValue.getText() + "\n");
                    ResultTextArea.append("OS Revision:       " + jSoftRevValue.getText() + "\n");
                    ResultTextArea.append("Cyc7Calibrate Rev: " + Main.Revision + "\n");
                    ResultTextArea.append("Standard Solution: " + calibrationValue + "(" + calibrationUnitTextBox.getText().trim() + ")\n\n");

                    ResultTextArea.append("Temperature:       " + jTemperatureValue.getText() + " (deg C)\n");
                    ResultTextArea.append("Battery Voltage:   " + jBVValue.getText() + " (Volt)\n");
                    // Warmup comes from mission as read at connect.
                    ResultTextArea.append("Sensor Warmup:     " + mission.warmup + " (second)\n");
                    ResultTextArea.append("================================================\n");
                    ResultTextArea.append("\n");
                    ResultTextArea.append("Sensor output in zero solution results:\n");
                    ResultTextArea.append("Gain = 1,     " + Vz1 + " (Volt)\n");
                    ResultTextArea.append("Gain = 10,    " + Vz10 + " (Volt)\n");
                    ResultTextArea.append("Gain = 100,   " + Vz100 + " (Volt)\n");
                    ResultTextArea.append("\n");
                    // The standard's value and unit are repeated beside the reading at the chosen
                    // gain.
                    ResultTextArea.append("Sensor output in calibration standard solution of " + calibrationValue + "(" + calibrationUnitTextBox.getText().trim() + ") results:\n");
                    ResultTextArea.append("Gain = " + guessgain + ", " + svg + " (Volt)\n");
                    ResultTextArea.append("\n");
                    ResultTextArea.append("Calculated sensitivity of sensor:\n");
                    // Twelve wide with four decimals: a sensitivity of 500 prints as "
                    // 500.0000".
                    ResultTextArea.append("Sensitivity " + String.format("%1$12.4f", S) + " (" + mission.Unit + "/Volt)\n");

                    // The modal dialog holds the save until the user acknowledges it.
                    JOptionPane.showMessageDialog(this, "Calibration completed.");
                    calibrateButton.setText("Calbrated!");
                    // The full report, header included, is saved to the logger's drive or to a
                    // chosen file.
                    writeResultTextAreaOnLoggerOrHost();
                    // Marks the whole sequence complete. Each earlier read set the bar by its own
                    // progress.
                    progressbar.setValue(100);

                    break;
            }
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this,
                    "Problem parsing logger response. " + e);
        } catch (Exception ex) {
            // Any other failure in a step lands here. No worker is started after it, so the
            // sequence stops, and Calibrate can be pressed again.
            JOptionPane.showMessageDialog(this,
                    "Problem connecting to logger. " + ex);
            calibrateButton.setEnabled(true);
        }
    }

    /**
     * One listener per read. It relays the read's progress to the bar, then starts the next
     * calibration step.
     */
    private class ProgressListener implements PropertyChangeListener {

        /**
         * Step number to run once the read this listener is attached to has finished.
         */
        private int sequence = 0;

        ProgressListener(int sequence) {
            this.sequence = sequence;
        }

        /**
         * SwingWorker fires its property changes on the event thread, so the bar and the next step
         * run there.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            // Progress events carry SwingWorker progress, from 0 to 100.
            if (evt.getPropertyName().equals("progress")) {
                progressbar.setIndeterminate(false);
                // SwingWorker reports progress as an Integer, so the cast holds.
                int progress = (Integer) evt.getNewValue();
                progressbar.setValue(progress);
            }
            //See if thread is done to pick up calibration program
            if (evt.getPropertyName().equals("state")) {
                // Only the DONE event advances the sequence: a fast read can be done before its
                // STARTED event is handled, and that event must not run the next step too. The
                // field still holds this event's worker, since the next worker is created only
                // after this one reaches DONE, so one sensor read runs at a time. A cancelled
                // worker stops the sequence here without calling the next step.
                if (evt.getNewValue() == SwingWorker.StateValue.DONE && !plotdatathread.isCancelled()) {
                    // get() returns at once here, because the worker has reached DONE.
                    try {
                        // The sensor reading in volts, passed as the volts argument of the next
                        // step.
                        double volts = plotdatathread.get();
                        // The next step runs on the event thread and may block on modal prompts
                        // before starting its own read.
                        implementCalibration(sequence, volts);
                    } catch (ExecutionException ex) {
                        // A failed read stops the calibration sequence here. The user is told,
                        // and Calibrate can be pressed again.
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(MainJFrame.this,
                                "Problem connecting to logger. " + ex.getCause());
                        calibrateButton.setEnabled(true);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton ConnectButton;
    /**
     * Filled only by step 5 of implementCalibration and saved as the calibration file.
     */
    private javax.swing.JTextArea ResultTextArea;
    /**
     * Left disabled after a successful sequence, with its text changed.
     */
    private javax.swing.JButton calibrateButton;
    private javax.swing.JPanel calibrationPanel;
    /**
     * Unit source for validation, the logger unit, the prompts and the report.
     */
    private javax.swing.JTextField calibrationUnitTextBox;
    /**
     * Parsed into calibrationValue when Calibrate is pressed.
     */
    private javax.swing.JTextField calibrationValueTextBox;
    private javax.swing.JLabel jBUBatLabel;
    private javax.swing.JLabel jBUBatUnit;
    private javax.swing.JLabel jBUBatValue;
    private javax.swing.JLabel jBVLabel;
    private javax.swing.JLabel jBVUnit;
    private javax.swing.JLabel jBVValue;
    private javax.swing.JLabel jCalDateLabel;
    private javax.swing.JLabel jCalDateValue;
    private javax.swing.JLabel jCalibrationStandardLabel;
    private javax.swing.JLabel jClockAdjLabel;
    private javax.swing.JLabel jClockAdjUnit;
    private javax.swing.JLabel jClockAdjValue;
    private javax.swing.JPanel jControlLoggerPanel;
    private javax.swing.JLabel jDateLabel;
    private javax.swing.JLabel jDateUnit;
    /**
     * Written by done() and then by the polling worker's process method.
     */
    private javax.swing.JLabel jDateValue;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JLabel jSNLabel;
    /**
     * Its text also names the file searched for on each root when saving the report.
     */
    private javax.swing.JLabel jSNValue;
    private javax.swing.JLabel jSampleIntervalLabel;
    private javax.swing.JLabel jSampleIntervalSetIcon;
    private javax.swing.JLabel jSampleIntervalUnit;
    /**
     * Set from the logger at connect and replaced by the typed text after each interval set.
     */
    private javax.swing.JLabel jSampleIntervalValue;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Shared by the button and the Enter key as the source of the new interval.
     */
    private javax.swing.JTextField jSetSampleIntervalTextBox;
    private javax.swing.JLabel jSetSampleIntervalUnit;
    private javax.swing.JLabel jSoftRevLabel;
    private javax.swing.JLabel jSoftRevValue;
    private javax.swing.JLabel jTemperatureLabel;
    private javax.swing.JLabel jTemperatureUnit;
    private javax.swing.JLabel jTemperatureValue;
    private javax.swing.JLabel jTimeErrorLabel;
    private javax.swing.JLabel jTimeErrorUnit;
    private javax.swing.JLabel jTimeErrorValue;
    private javax.swing.JLabel jTimeSetIcon;
    private javax.swing.JLabel jTimeSetLabel;
    private javax.swing.JLabel jUnitofMeasureLabel;
    /**
     * Driven by each sensor read's progress events, and set to 100 when calibration finishes.
     */
    private javax.swing.JProgressBar progressbar;
    /**
     * Its text changes to confirm the last interval written to the logger.
     */
    private javax.swing.JButton setSampleIntervalButton;
    // End of variables declaration//GEN-END:variables
}
