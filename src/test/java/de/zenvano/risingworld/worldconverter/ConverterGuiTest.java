/*
 * Drives the Swing window end to end. Starting Converter with no arguments opens a ConverterGui
 * frame, which the test finds as the one frame not present before. It fills the private text
 * fields through reflection and clicks an arrow button on the event thread. It then waits for the
 * conversion threads and reads the status label. The second conversion reads the database that the
 * first one filled.
 */
package de.zenvano.risingworld.worldconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

/** Needs a display; test.sh runs the build under Xvfb. */
public class ConverterGuiTest
{

    private static Object widget (ConverterGui gui, String name) throws Exception
    {
        // Reflection reads a private widget by its field name; renaming a field in ConverterGui
        // makes getDeclaredField throw here.
        Field field = ConverterGui.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(gui);
    }

    /** Opens a window as a start without arguments does, fills its fields and presses one arrow. */
    private static ConverterGui convert (String button, File world, String database) throws Exception
    {
        // The frames open before the start are recorded, so the new window can be told apart from
        // windows left by earlier calls.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        Converter.main(new String[0]);
        // invokeAndWait with an empty task returns only after the events already queued have run.
        EventQueue.invokeAndWait(() -> { });
        ConverterGui gui = null;
        for (Frame frame : Frame.getFrames())
            if (!before.contains(frame))
                gui = (ConverterGui) frame;
        assertTrue(gui.isShowing());

        String[] fields = {"sqlite_worlddir", "mysql_server", "mysql_user", "mysql_password", "mysql_database"};
        String[] values = {world.getAbsolutePath(), ConversionTest.SERVER, ConversionTest.USER, ConversionTest.PASSWORD, database};
        for (int i = 0; i < fields.length; i++)
            ((JTextField) widget(gui, fields[i])).setText(values[i]);
        JButton arrow = (JButton) widget(gui, button);
        // The click runs on the event thread, and the conversion threads it starts are joined
        // next.
        EventQueue.invokeAndWait(arrow::doClick);
        ConversionTest.joinConverters();
        return gui;
    }

    @Test
    public void arrowsRunBothConversions () throws Exception
    {
        ConversionTest.world("target/gui/Alpha");
        ConversionTest.emptyDatabase("converter_gui");
        ConverterGui toMysql = convert("convert_sqlite_mysql", new File("target/gui/Alpha"), "converter_gui");
        assertEquals("Conversion completed!", ((JLabel) widget(toMysql, "conversion_label")).getText());

        // Beta reads converter_gui as filled from Alpha, which has rows at x 0 and -1, so two part
        // files are expected.
        ConverterGui toSqlite = convert("convert_mysql_sqlite", ConversionTest.emptyFolder("target/gui/Beta"), "converter_gui");
        assertEquals("Conversion completed!", ((JLabel) widget(toSqlite, "conversion_label")).getText());
        assertEquals(2, new File("target/gui/Beta/worldParts").list().length);
    }

}
