package de.zenvano.risingworld.worldconverter;

import de.zenvano.risingworld.worldconverter.engine.MysqlSqliteConverter;
import de.zenvano.risingworld.worldconverter.engine.SqliteMysqlConverter;
import de.zenvano.risingworld.worldconverter.utils.GuiInterface;

/**
 * Console Interface.
 *
 */
public class ConverterConsole implements GuiInterface
{

    /**
     * Initiate Converter accordingly the startup options.
     *
     * @param mode int 1 = SQLite to MySQL / 2 = MySQL to SQLite
     * @param world String Directory to the world
     * @param server String MySQL Server IP:Port
     * @param username String MySQL Username
     * @param password String MySQL Password
     * @param database String MySQL Database
     */
    public ConverterConsole (int mode, String world, String server, String username, String password, String database)
    {
        // Every mode other than 1 runs the MySQL-to-SQLite converter. The converter gets this
        // object as its GuiInterface, so its status and progress come back through the methods
        // below.
        if (mode == 1)
            new SqliteMysqlConverter(this, world, server, username, password, database);
        else
            new MysqlSqliteConverter(this, world, server, username, password, database);
    }

    /**
     * Output current status to the console.
     *
     * @param mode Error / Info
     * @param text
     */
    @Override
    public void setText (Converter.TextMode mode, String text)
    {
        // Error text goes to stderr and all other text to stdout.
        if (mode == Converter.TextMode.Error)
            System.err.println(text);
        else
            System.out.println(text);
    }

    @Override
    public void setStep (int current, int maxSteps)
    {
        System.out.println("Step: " + current + " / " + maxSteps);
    }

    /**
     * Progress within a step is dropped here; the console prints only the overall steps from
     * setStep.
     */
    @Override
    public void setCurrentStep (int current, int maxSteps)
    {
        //function not needed in console
    }

    @Override
    public void finish ()
    {
        System.out.println("Conversion completed!");
    }

    @Override
    public void error ()
    {
        System.err.println("ERROR OCCURRED!");
    }

    @Override
    public void showAlertBox (String text)
    {
        System.err.println(text);
    }

}
