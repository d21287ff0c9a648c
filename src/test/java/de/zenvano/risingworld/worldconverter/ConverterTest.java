/*
 * Checks the argument handling of Converter.main. A question mark or a wrong argument count prints
 * the usage text, and an unknown mode run in a separate JVM exits with a nonzero status and a
 * one-line message.
 */
package de.zenvano.risingworld.worldconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ConverterTest
{

    @Test
    public void questionMarkAndWrongArgumentCountPrintTheUsage () throws Exception
    {
        assertTrue(ConversionTest.console("?").contains("USE: java -jar converter.jar <mode>"));
        // Two arguments instead of six also print the usage text.
        String usage = ConversionTest.console("1", "worlds/Alpha");
        assertTrue(usage.contains("Example SQLite to MySQL:\n  -> java -jar converter.jar 1 "));
    }

    @Test
    public void refusedModeExitsWithFailure () throws Exception
    {
        // A child JVM is used because the exit status can only be observed from outside the
        // process. Merging stderr into stdout lets the message be read whichever stream it goes
        // to.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                new File("target/classes").getAbsolutePath(), Converter.class.getName(), "3", "w", "s", "u", "p", "d")
                .redirectErrorStream(true).start();
        assertNotEquals(0, process.waitFor());
        assertEquals("Use Mode 1 or 2. Type '?' for more information.", new java.util.Scanner(process.getInputStream()).nextLine());
    }

}
