/*
 * Entry point that picks between a Swing window and a console run from the command-line arguments.
 * main dispatches to openGui, to a ConverterConsole built from six arguments, or to printHelp.
 * TextMode is passed with each status message to the GuiInterface callbacks, which use it to
 * choose error or normal output.
 */
package de.zenvano.risingworld.worldconverter;

import javax.swing.UIManager;

/**
 * Rising World World Converter Main class.
 *
 */
public class Converter
{

    /**
     * Severity of a status message; both GuiInterface implementations send Error text to stderr
     * and everything else to stdout.
     */
    public static enum TextMode
    {

        Error, Info;

    }

    public static void main (String[] args) throws InterruptedException
    {
        // No arguments opens the GUI. Exactly six arguments, with a number first, run a console
        // conversion. Anything else prints the help.
        if (args.length == 0)
            openGui();
        else if (args[0].matches("[0-9]{1,9}") && (args.length == 6))
        {
            // The pattern above allows at most nine digits, so parseInt cannot overflow: the
            // largest accepted value, 999999999, is below 2147483647.
            int mode = Integer.parseInt(args[0]);

            if ((mode == 1) || (mode == 2))
            {

                new ConverterConsole(mode, args[1].replaceAll("\"", ""), args[2], args[3], args[4], args[5]);

            }
            else
            {
                System.err.println("Use Mode 1 or 2. Type '?' for more information.");
                // A numeric but unsupported mode, such as 3, ends the JVM with status 1 rather
                // than falling through to the help text.
                System.exit(1);
            }
        }
        else
            printHelp();
    }

    private static void printHelp ()
    {
        System.out.println("Rising World - World Converter");
        System.out.println("--------------------------------------------------------");
        System.out.println("If you want to use the GUI, launch with no arguments.");
        System.out.println(" ");
        System.out.println("USE: java -jar converter.jar <mode> <worldpath> <ip:port> <mysql-username> <mysql-password> <mysql-database>");
        System.out.println("       <mode>  1 = SQLite to MySQL  2 = MySQL to SQLite");
        System.out.println("       <worldpath>  Path to the SQLite world folder");
        System.out.println("       <ip:port>  MySQL server IP and Port");
        System.out.println("       <username>  MySQL server username");
        System.out.println("       <password>  MySQL server password");
        System.out.println("       <database>  MySQL server database");
        System.out.println(" ");
        System.out.println("Example SQLite to MySQL:");
        System.out.println("  -> java -jar converter.jar 1 \"C://Rising World/Worlds/New World\" 127.0.0.1:3306 root 123456789 newworld");
    }

    private static void openGui ()
    {
        try
        {
            // If no Nimbus look and feel is installed, the loop finds nothing and the default look
            // and feel stays active.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
            {
                if ("Nimbus".equals(info.getName()))
                {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        }
        catch (ClassNotFoundException ex)
        {
            java.util.logging.Logger.getLogger(ConverterGui.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        catch (InstantiationException ex)
        {
            java.util.logging.Logger.getLogger(ConverterGui.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        catch (IllegalAccessException ex)
        {
            java.util.logging.Logger.getLogger(ConverterGui.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        catch (javax.swing.UnsupportedLookAndFeelException ex)
        {
            java.util.logging.Logger.getLogger(ConverterGui.class.getName()).log(
                    java.util.logging.Level.SEVERE, null, ex);
        }

        // The window is built on the event dispatch thread through invokeLater, and it runs even
        // when setting the look and feel failed.
        java.awt.EventQueue.invokeLater(() -> new ConverterGui().setVisible(true));
    }

}
