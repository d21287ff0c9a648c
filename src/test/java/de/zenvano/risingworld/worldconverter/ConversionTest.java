/*
 * Drives the console converter end to end against a live MySQL-protocol server. Each test builds
 * SQLite world files or a server database through JDBC, then calls Converter.main with a mode, a
 * folder, credentials and a database name. It captures everything printed, waits for the converter
 * threads and queries the result. Mode 1 fills an empty database from a world folder, and mode 2
 * writes a world folder from a database. The last test checks the messages printed when a
 * conversion is refused. The helpers are static and package-visible, so the other test classes
 * reuse the same settings, world builder and thread join.
 */
package de.zenvano.risingworld.worldconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zenvano.risingworld.worldconverter.engine.MysqlSqliteConverter;
import de.zenvano.risingworld.worldconverter.engine.SqliteMysqlConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Runs both conversions through the console entry point against the MariaDB server that test.sh
 * names in MYSQL_TEST_SERVER, MYSQL_TEST_USER and MYSQL_TEST_PASSWORD.
 */
public class ConversionTest
{

    /**
     * Every connection and console call in all three test classes reads these settings.
     */
    static final String SERVER = System.getenv("MYSQL_TEST_SERVER");
    static final String USER = System.getenv("MYSQL_TEST_USER");
    static final String PASSWORD = System.getenv("MYSQL_TEST_PASSWORD");
    /**
     * Holds the same four bytes as the x'0001ff0a' literals in the test data, so blob columns can
     * be compared byte for byte after a conversion.
     */
    static final byte[] BLOB = {0, 1, (byte) 255, 10};

    static Connection mysql (String database) throws SQLException
    {
        // With an empty database name the URL ends in a slash and connects without choosing a
        // database, which emptyDatabase needs before the database exists.
        return DriverManager.getConnection("jdbc:mysql://" + SERVER + "/" + database, USER, PASSWORD);
    }

    /**
     * Runs the statements in the given order on one statement and then closes the connection, so
     * callers pass a fresh connection they will not use again.
     */
    static void execute (Connection connection, String... sql) throws SQLException
    {
        try (Statement statement = connection.createStatement())
        {
            for (String line : sql)
                statement.execute(line);
        }
        connection.close();
    }

    static void emptyDatabase (String database) throws SQLException
    {
        // Recreating the database leaves it with no tables; refusalsEndInAnError shows that mode 1
        // refuses a database that has tables.
        execute(mysql(""), "DROP DATABASE IF EXISTS " + database, "CREATE DATABASE " + database);
    }

    static File emptyFolder (String path)
    {
        File dir = new File(path);
        // Creating the folder first means listFiles sees an existing directory; subfolders are
        // emptied before deletion because File.delete does not remove a non-empty directory, and
        // the top folder itself is kept and returned.
        dir.mkdirs();
        for (File file : dir.listFiles())
        {
            if (file.isDirectory())
                emptyFolder(file.getPath());
            file.delete();
        }
        return dir;
    }

    /**
     * A world folder with a Player table, an Items table keyed by two columns and two world parts,
     * wp0_0 and wp-1_0, whose chunk tables hold one row each.
     */
    static File world (String path) throws SQLException
    {
        File dir = emptyFolder(path);
        new File(dir, "worldParts").mkdir();
        // The main file is named after the folder, so target/worlds/Alpha gets Alpha.db;
        // Player_old has no rows, and sqliteToMysql expects it not to appear in the database.
        execute(DriverManager.getConnection("jdbc:sqlite:" + path + "/" + dir.getName() + ".db"),
                "CREATE TABLE Player (ID INTEGER PRIMARY KEY AUTOINCREMENT, Name VARCHAR(64) NOT NULL, Data BLOB)",
                "CREATE UNIQUE INDEX name ON Player (Name)", "CREATE INDEX playerid ON Player (ID DESC)",
                "INSERT INTO Player (Name, Data) VALUES ('a', x'0001ff0a'), ('b', NULL)",
                "CREATE TABLE Player_old (ID INTEGER)", "CREATE TABLE Items (Owner INTEGER, Slot INTEGER, PRIMARY KEY (Owner, Slot))",
                "INSERT INTO Items VALUES (1, 1), (1, 2)");
        // The x values name the parts wp0_0 and wp-1_0, and each part's rows use the same x, so
        // after merging the chunks table holds X values 0 and -1.
        for (int x : new int[] {0, -1})
            execute(DriverManager.getConnection("jdbc:sqlite:" + path + "/worldParts/wp" + x + "_0.db"),
                    "CREATE TABLE chunks (X INTEGER, Z INTEGER, Data BLOB)",
                    "CREATE TABLE lodchunks (X INTEGER, Z INTEGER, Data BLOB)",
                    "CREATE TABLE chunkadditions (X INTEGER, Z INTEGER, Constructions BLOB)",
                    "INSERT INTO chunks VALUES (" + x + ", 0, x'0001ff0a')", "INSERT INTO lodchunks VALUES (" + x + ", 0, NULL)",
                    "INSERT INTO chunkadditions VALUES (" + x + ", 0, x'0001ff0a')");
        return dir;
    }

    static void joinConverters () throws InterruptedException
    {
        // The conversion threads are found among all live threads by type; joining each one means
        // the caller continues only after every conversion thread has ended.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof SqliteMysqlConverter || thread instanceof MysqlSqliteConverter)
                thread.join();
    }

    /** Runs the console with these arguments until its conversion ends, and returns all it printed. */
    static String console (String... args) throws Exception
    {
        // Standard output and error go into one autoflushing buffer, so messages keep their
        // relative order; the refusal asserts need a message and "ERROR OCCURRED!" on adjacent
        // lines.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream both = new PrintStream(buffer, true);
        System.setOut(both);
        System.setErr(both);
        try
        {
            Converter.main(args);
            joinConverters();
        }
        finally
        {
            // The finally block restores the real streams even when main or the join throws.
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString();
    }

    /** The last column of each row that the query returns. */
    private static List<String> column (Connection connection, String sql) throws SQLException
    {
        List<String> values = new ArrayList<>();
        try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql))
        {
            while (result.next())
                values.add(result.getString(result.getMetaData().getColumnCount()));
        }
        return values;
    }

    @Test
    public void sqliteToMysql () throws Exception
    {
        world("target/worlds/Alpha");
        emptyDatabase("converter_one");
        String output = console("1", "target/worlds/Alpha", SERVER, USER, PASSWORD, "converter_one");
        assertTrue(output, output.contains("Conversion completed!"));

        try (Connection mysql = mysql("converter_one"))
        {
            // Player_old is absent from the expected list, and the world-part tables appear once
            // each, merged from both parts.
            assertEquals("[Items, Player, chunkadditions, chunks, lodchunks]", column(mysql, "SHOW TABLES").toString());
            assertTrue(column(mysql, "SHOW CREATE TABLE Items").get(0).contains("PRIMARY KEY (`Owner`,`Slot`)"));
            assertEquals("[2]", column(mysql, "SELECT COUNT(*) FROM Items").toString());
            String player = column(mysql, "SHOW CREATE TABLE Player").get(0);
            // The playerid index is expected without DESC, although the SQLite index was created
            // on ID DESC.
            for (String line : new String[] {"`ID` int(11) NOT NULL AUTO_INCREMENT", "PRIMARY KEY (`ID`)", "UNIQUE KEY `name` (`Name`)", "KEY `playerid` (`ID`)"})
                assertTrue(player, player.contains(line));
            // The SQLite column was a plain BLOB, and the MySQL column is expected to be a
            // mediumblob.
            assertTrue(column(mysql, "SHOW CREATE TABLE chunkadditions").get(0).contains("`Constructions` mediumblob"));
            assertEquals("[a, b]", column(mysql, "SELECT Name FROM Player ORDER BY ID").toString());
            // Worked example: chunks yields one X per part, -1 and 0, and the two counts are 2
            // each, one row from each of the two parts.
            assertEquals("[-1, 0, 2, 2]", column(mysql, "SELECT X FROM chunks UNION ALL SELECT COUNT(*) FROM lodchunks"
                    + " UNION ALL SELECT COUNT(*) FROM chunkadditions").toString());
            try (Statement statement = mysql.createStatement();
                    ResultSet blobs = statement.executeQuery("SELECT Data FROM Player WHERE ID = 1 UNION ALL SELECT Constructions FROM chunkadditions"))
            {
                // There are three rows: player a's Data and the two Constructions values; player
                // b's NULL Data is excluded by WHERE ID = 1.
                for (int i = 0; i < 3; i++)
                {
                    assertTrue(blobs.next());
                    assertArrayEquals(BLOB, blobs.getBytes(1));
                }
            }
        }
        // A world without a worldParts folder.
        emptyFolder("target/worlds/Delta");
        // Delta is an empty folder with no database file and no worldParts folder, and the
        // conversion must still report completion.
        emptyDatabase("converter_one");
        output = console("1", "target/worlds/Delta", SERVER, USER, PASSWORD, "converter_one");
        assertTrue(output, output.contains("Conversion completed!"));
    }

    @Test
    public void mysqlToSqlite () throws Exception
    {
        emptyDatabase("converter_two");
        // Player has a unique index and a secondary index, and Items has a composite key and a
        // LONGTEXT column. The chunk rows have negative and boundary coordinates, so they land in
        // four different parts.
        execute(mysql("converter_two"),
                "CREATE TABLE Player (ID BIGINT PRIMARY KEY AUTO_INCREMENT, Name VARCHAR(64) NOT NULL, UNIQUE INDEX name (Name), INDEX playerid (ID))",
                "INSERT INTO Player (Name) VALUES ('a'), ('b')", "CREATE TABLE Player_old (ID INT)",
                "CREATE TABLE Items (Owner INT, Slot INT, Note LONGTEXT, PRIMARY KEY (Owner, Slot))", "INSERT INTO Items VALUES (1, 1, 'a'), (1, 2, 'b')",
                "CREATE TABLE chunks (X INT, Z INT, Data BLOB)", "CREATE TABLE lodchunks (X INT, Z INT, Data BLOB)",
                "CREATE TABLE chunkadditions (X INT, Z INT, Constructions MEDIUMBLOB)",
                "INSERT INTO chunks VALUES (-1, 0, x'0001ff0a'), (64, 0, NULL), (-65, 130, NULL)",
                "INSERT INTO lodchunks VALUES (-1, 0, NULL)", "INSERT INTO chunkadditions VALUES (0, -64, x'0001ff0a')");
        emptyFolder("target/worlds/Beta");
        String output = console("2", "target/worlds/Beta", SERVER, USER, PASSWORD, "converter_two");
        assertTrue(output, output.contains("Conversion completed!"));

        try (Connection world = DriverManager.getConnection("jdbc:sqlite:target/worlds/Beta/Beta.db"))
        {
            // Only Player and Items go into the main file, and sqlite_sequence exists because of
            // AUTOINCREMENT; the chunk tables go to worldParts, and Player_old is not written.
            assertEquals("[Items, Player, sqlite_sequence]", column(world, "SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name").toString());
            // ORDER BY type DESC lists the tables before the indexes. The final null is SQLite's
            // automatic index for the composite key of Items, which has no sql text. BIGINT
            // becomes INTEGER, and the key columns gain NOT NULL.
            assertEquals("[CREATE TABLE `Items` ( `Owner` INTEGER NOT NULL, `Slot` INTEGER NOT NULL, `Note` LONGTEXT, PRIMARY KEY (`Owner`,`Slot`)),"
                    + " CREATE TABLE `Player` ( `ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Name` VARCHAR NOT NULL),"
                    + " CREATE UNIQUE INDEX `name` ON `Player` (`Name` ASC), CREATE INDEX `playerid` ON `Player` (`ID` DESC), null]",
                    column(world, "SELECT sql FROM sqlite_master WHERE name != 'sqlite_sequence' ORDER BY type DESC, name").toString());
            assertEquals("[a, b, a, b]", column(world, "SELECT Name FROM Player UNION ALL SELECT Note FROM Items").toString());
        }
        // A row goes to the part floor(X / 64), floor(Z / 64).
        String rows = "SELECT 'chunks ' || X || ' ' || Z || ' ' || quote(Data) FROM chunks UNION ALL SELECT 'lodchunks ' || X || ' ' || Z"
                + " FROM lodchunks UNION ALL SELECT 'chunkadditions ' || X || ' ' || Z || ' ' || quote(Constructions) FROM chunkadditions";
        // Worked example: (-65, 130) goes to floor(-65/64) = -2 and floor(130/64) = 2, so wp-2_2;
        // (0, -64) goes to wp0_-1; (64, 0) goes to wp1_0; both -1, 0 rows go to wp-1_0.
        String[] parts = {"wp-1_0", "wp-2_2", "wp0_-1", "wp1_0"};
        String[] expected = {"[chunks -1 0 X'0001FF0A', lodchunks -1 0]", "[chunks -65 130 NULL]", "[chunkadditions 0 -64 X'0001FF0A']", "[chunks 64 0 NULL]"};
        // The folder must hold exactly these four files.
        assertEquals(parts.length, new File("target/worlds/Beta/worldParts").list().length);
        for (int i = 0; i < parts.length; i++)
            try (Connection part = DriverManager.getConnection("jdbc:sqlite:target/worlds/Beta/worldParts/" + parts[i] + ".db"))
            {
                // quote() prints blobs as X'..' and NULL as NULL, so both values and missing
                // values are checked; lodchunks rows show only coordinates.
                assertEquals(expected[i], column(part, rows).toString());
            }
    }

    @Test
    public void refusalsEndInAnError () throws Exception
    {
        world("target/worlds/Gamma");
        emptyDatabase("converter_full");
        // A single table makes converter_full non-empty, so mode 1 must refuse it.
        execute(mysql("converter_full"), "CREATE TABLE chunks (X INT)");
        String full = console("1", "target/worlds/Gamma", SERVER, USER, PASSWORD, "converter_full");
        assertTrue(full, full.contains("MySQL database is not empty!\nERROR OCCURRED!"));

        // Gamma.db was created by world(), so mode 2 must refuse to overwrite it.
        String exists = console("2", "target/worlds/Gamma", SERVER, USER, PASSWORD, "converter_full");
        assertTrue(exists, exists.contains("Gamma.db already exists\nERROR OCCURRED!"));

        // A wrong password makes the connection fail, and the message names the server.
        String denied = console("1", "target/worlds/Gamma", SERVER, USER, "wrong", "converter_full");
        assertTrue(denied, denied.contains("Cannot connect to " + SERVER + "\n"));
        assertTrue(denied, denied.contains("ERROR OCCURRED!"));

        for (String mode : new String[] {"1", "2"})
        {
            // Both modes check that the world folder exists.
            String missing = console(mode, "target/worlds/missing", SERVER, USER, PASSWORD, "converter_full");
            assertTrue(missing, missing.contains("World directory does not exist: target/worlds/missing\nERROR OCCURRED!"));
        }
    }

}
