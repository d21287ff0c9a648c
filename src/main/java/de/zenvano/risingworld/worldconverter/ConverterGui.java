/*
 * Swing window that takes MySQL connection details and an SQLite world directory, then starts a
 * conversion in either direction. Each button handler disables both buttons, shows the progress
 * widgets and passes this window as the GuiInterface callback to a converter engine, together with
 * the raw text of all five fields. The engine then reports back through setText, setStep,
 * setCurrentStep, finish, error and showAlertBox, which update the status label, the two progress
 * bars and the conversion label. The progress widgets stay hidden from construction until the
 * first button press.
 */
package de.zenvano.risingworld.worldconverter;

import de.zenvano.risingworld.worldconverter.engine.MysqlSqliteConverter;
import de.zenvano.risingworld.worldconverter.engine.SqliteMysqlConverter;
import de.zenvano.risingworld.worldconverter.utils.GuiInterface;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ConverterGui extends JFrame implements GuiInterface
{

    /**
     * Builds the widgets, centres the window and loads the frame icon from the classpath. It then
     * hides the conversion label, the step label and both progress bars, so that only the input
     * fields and buttons are visible at first.
     */
    public ConverterGui ()
    {
        initComponents();
        setLocationRelativeTo(null);
        // getResource returns null when the icon is not on the classpath, and ImageIcon cannot be
        // built from a null URL, so the constructor fails if the resource is missing.
        setIconImage(new ImageIcon(this.getClass().getResource("/de/zenvano/risingworld/worldconverter/utils/icon.png")).getImage());
        setVisible(true);

        conversion_label.setVisible(false);
        currentstep_progressbar.setVisible(false);
        step_progressbar.setVisible(false);
        step_label.setVisible(false);
    }

    /**
     * Creates every widget, connects the text field and both buttons to their handlers, and
     * arranges everything with a GroupLayout. The MySQL fields form the left column, and the
     * SQLite field, the two buttons and the progress area form the right column. pack() then sizes
     * the frame.
     */
    @SuppressWarnings("unchecked")
    private void initComponents ()
    {

        lMySQL = new javax.swing.JLabel();
        mysql_server = new javax.swing.JTextField();
        lServer = new javax.swing.JLabel();
        lUser = new javax.swing.JLabel();
        mysql_user = new javax.swing.JTextField();
        lPw = new javax.swing.JLabel();
        mysql_password = new javax.swing.JTextField();
        lDb = new javax.swing.JLabel();
        mysql_database = new javax.swing.JTextField();
        lSQLite = new javax.swing.JLabel();
        lDir = new javax.swing.JLabel();
        sqlite_worlddir = new javax.swing.JTextField();
        convert_sqlite_mysql = new javax.swing.JButton();
        convert_mysql_sqlite = new javax.swing.JButton();
        status_label = new javax.swing.JLabel();
        step_progressbar = new javax.swing.JProgressBar();
        currentstep_progressbar = new javax.swing.JProgressBar();
        step_label = new javax.swing.JLabel();
        conversion_label = new javax.swing.JLabel();

        // Closing the window exits the whole JVM, which also stops any conversion that is still
        // running.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Rising World - World Converter");
        setLocationByPlatform(true);

        lMySQL.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        lMySQL.setText("MySQL");

        lServer.setText("Server  (ip:port)");

        lUser.setText("User");

        lPw.setText("Password");

        lDb.setText("Database");

        lSQLite.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        lSQLite.setText("SQLite");

        lDir.setText("World directory");

        // Pressing Enter in the world directory field calls a handler that does nothing.
        sqlite_worlddir.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                sqlite_worlddirActionPerformed(evt);
            }
        });

        // The conversion buttons have no text, only an arrow icon each, and both icons are loaded
        // from the classpath in the same way as the frame icon.
        convert_sqlite_mysql.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/de/zenvano/risingworld/worldconverter/utils/arrow_left.png"))); // NOI18N
        convert_sqlite_mysql.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                convert_sqlite_mysqlActionPerformed(evt);
            }
        });

        convert_mysql_sqlite.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/de/zenvano/risingworld/worldconverter/utils/arrow_right.png"))); // NOI18N
        convert_mysql_sqlite.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                convert_mysql_sqliteActionPerformed(evt);
            }
        });

        status_label.setText("Status:");

        step_label.setText("Step:");

        conversion_label.setFont(new java.awt.Font("Tahoma", 0, 18)); // NOI18N
        conversion_label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        conversion_label.setText("Conversion in progress");

        // GroupLayout requires every component to appear in both the horizontal group and the
        // vertical group, so any widget added here must be placed in both.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the MySQL labels and fields share one left column at least 172 wide. The
        // right side holds the buttons after an 86 gap, the progress bars at a fixed 319 width,
        // the centred conversion label, and the SQLite field at a fixed 181 width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(status_label)
                                        .addGap(0, 0, Short.MAX_VALUE))
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                                .addComponent(lMySQL)
                                                .addComponent(mysql_server, javax.swing.GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE)
                                                .addComponent(lServer)
                                                .addComponent(lUser)
                                                .addComponent(mysql_user)
                                                .addComponent(lPw)
                                                .addComponent(mysql_password)
                                                .addComponent(lDb)
                                                .addComponent(mysql_database))
                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                .addGroup(layout.createSequentialGroup()
                                                        .addGap(86, 86, 86)
                                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                                                .addComponent(convert_mysql_sqlite)
                                                                .addComponent(convert_sqlite_mysql))
                                                        .addContainerGap())
                                                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 62, Short.MAX_VALUE)
                                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                                                .addComponent(step_label)
                                                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                                                                        .addComponent(currentstep_progressbar, javax.swing.GroupLayout.PREFERRED_SIZE, 319, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                        .addComponent(step_progressbar, javax.swing.GroupLayout.PREFERRED_SIZE, 319, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                                                        .addGap(31, 31, 31))
                                                                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                                        .addComponent(conversion_label)
                                                                        .addGap(102, 102, 102))
                                                                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                                                .addComponent(lSQLite)
                                                                                .addComponent(lDir)
                                                                                .addComponent(sqlite_worlddir, javax.swing.GroupLayout.PREFERRED_SIZE, 181, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                                        .addGap(20, 20, 20))))))))
        );
        // Vertically, the MySQL and SQLite headings, and then the server and directory labels and
        // fields, line up in pairs by baseline. The right column continues with the two buttons,
        // the conversion label, the step label and both bars, while the left column continues with
        // user, password and database. The status label sits below both columns.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(lMySQL)
                                                .addComponent(lSQLite))
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(lServer)
                                                .addComponent(lDir))
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(mysql_server, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(sqlite_worlddir, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                        .addGap(18, 18, 18)
                                        .addComponent(convert_sqlite_mysql)
                                        .addGap(19, 19, 19)
                                        .addComponent(convert_mysql_sqlite)
                                        .addGap(31, 31, 31)
                                        .addComponent(conversion_label)
                                        .addGap(45, 45, 45)
                                        .addComponent(step_label)
                                        .addGap(7, 7, 7)
                                        .addComponent(step_progressbar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(currentstep_progressbar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(lUser)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(mysql_user, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addGap(18, 18, 18)
                                        .addComponent(lPw)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(mysql_password, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(lDb)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(mysql_database, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addGap(104, 104, 104)))
                                .addComponent(status_label))
        );

        pack();
    }

    /**
     * Both buttons are disabled before the engine starts, so a second conversion cannot be started
     * from this window. The field texts are passed without trimming or checking, in the same order
     * as the console arguments: world directory, server, user, password, database.
     */
    private void convert_sqlite_mysqlActionPerformed (java.awt.event.ActionEvent evt)
    {
        convert_mysql_sqlite.setEnabled(false);
        convert_sqlite_mysql.setEnabled(false);
        conversion_label.setVisible(true);
        currentstep_progressbar.setVisible(true);
        step_progressbar.setVisible(true);
        step_label.setVisible(true);
        new SqliteMysqlConverter(this, sqlite_worlddir.getText(), mysql_server.getText(), mysql_user.getText(),
                mysql_password.getText(), mysql_database.getText());
    }

    /**
     * Mirrors the SQLite-to-MySQL handler: it follows the same steps and passes the same five
     * field values, and only the engine class differs.
     */
    private void convert_mysql_sqliteActionPerformed (java.awt.event.ActionEvent evt)
    {

        convert_mysql_sqlite.setEnabled(false);
        convert_sqlite_mysql.setEnabled(false);
        conversion_label.setVisible(true);
        currentstep_progressbar.setVisible(true);
        step_progressbar.setVisible(true);
        step_label.setVisible(true);
        new MysqlSqliteConverter(this, sqlite_worlddir.getText(), mysql_server.getText(), mysql_user.getText(),
                mysql_password.getText(), mysql_database.getText());

    }

    private void sqlite_worlddirActionPerformed (java.awt.event.ActionEvent evt)
    {
    }

    /**
     * Always shows the text in the status label. Because TextMode has only two values, exactly one
     * of the two branches below sets the colour, red for Error or black for Info, and echoes the
     * text to the matching console stream.
     */
    @Override
    public void setText (Converter.TextMode mode, String text)
    {
        status_label.setText(text);
        if (mode == Converter.TextMode.Error)
        {
            status_label.setForeground(Color.red);
            System.err.println(text);
        }
        if (mode == Converter.TextMode.Info)
        {
            status_label.setForeground(Color.black);
            System.out.println(text);
        }

    }

    // Variables declaration - do not modify
    private javax.swing.JLabel conversion_label;
    private javax.swing.JButton convert_mysql_sqlite;
    private javax.swing.JButton convert_sqlite_mysql;
    /**
     * currentstep_progressbar shows progress inside the current step, and step_progressbar shows
     * how many of the overall steps are done; each is driven by its own callback below.
     */
    private javax.swing.JProgressBar currentstep_progressbar;
    private javax.swing.JLabel lDb;
    private javax.swing.JLabel lDir;
    private javax.swing.JLabel lMySQL;
    private javax.swing.JLabel lPw;
    private javax.swing.JLabel lSQLite;
    private javax.swing.JLabel lServer;
    private javax.swing.JLabel lUser;
    private javax.swing.JTextField mysql_database;
    private javax.swing.JTextField mysql_password;
    private javax.swing.JTextField mysql_server;
    private javax.swing.JTextField mysql_user;
    private javax.swing.JTextField sqlite_worlddir;
    private javax.swing.JLabel status_label;
    private javax.swing.JLabel step_label;
    private javax.swing.JProgressBar step_progressbar;
    // End of variables declaration

    @Override
    public void setStep (int current, int maxSteps)
    {
        // The maximum is set before the value because the progress bar clamps its value to the
        // current maximum. For example, with an old maximum of 2, reporting step 3 of 5 by setting
        // the value first would store 2, and raising the maximum afterwards would leave the bar at
        // 2.
        step_label.setText("Step: " + current + "/" + maxSteps);
        step_progressbar.setMaximum(maxSteps);
        step_progressbar.setValue(current);
    }

    @Override
    public void setCurrentStep (int current, int maxSteps)
    {
        // Uses the same maximum-before-value order as setStep, for the same clamping reason.
        currentstep_progressbar.setMaximum(maxSteps);
        currentstep_progressbar.setValue(current);
    }

    @Override
    public void finish ()
    {
        // Only the conversion label changes here. The progress widgets stay visible, and the
        // buttons stay disabled.
        conversion_label.setText("Conversion completed!");
        conversion_label.setForeground(Color.GREEN);
    }

    @Override
    public void error ()
    {
        // Hides the progress widgets again but leaves the status label, so any error text sent
        // through setText remains readable. The buttons stay disabled.
        conversion_label.setVisible(false);
        currentstep_progressbar.setVisible(false);
        step_progressbar.setVisible(false);
        step_label.setVisible(false);
    }

    @Override
    public void showAlertBox (String text)
    {
        // Shows a modal dialog centred on the screen, because it has no parent window. The call
        // returns only after the user dismisses it, so the calling thread waits until then.
        JOptionPane.showMessageDialog(null, text);
    }
}
