/*
 * Copies every user table of a world's SQLite databases into a MySQL schema that has no tables.
 * The main database is named after the world directory, and the .db files in its worldParts folder
 * are copied too. The constructor opens both connections, refuses a schema that already has
 * tables, and starts the thread only when both connections opened. For each table, the thread
 * creates a MySQL table and its indices from SQLite's schema data if that table is missing, then
 * copies the rows in committed batches. Both connections run with auto-commit off, so only
 * explicit commits make MySQL changes stick, and progress goes to the GUI throughout.
 */
package de.zenvano.risingworld.worldconverter.engine;

import de.zenvano.risingworld.worldconverter.Converter;
import de.zenvano.risingworld.worldconverter.utils.GuiInterface;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * A thread that its own constructor starts, so callers only construct it; all failures are
 * reported through the GUI rather than thrown.
 */
public class SqliteMysqlConverter extends Thread {
    /**
     * Rows per executed and committed batch, also used to compute the batch total shown in the
     * progress text.
     */
    private static final int COMMITLIMIT = 500;
    private Connection worldDatabase = null;
    /**
     * Shared by every method that writes DDL or rows; with auto-commit off, each write is followed
     * by its own commit.
     */
    private Connection mysql = null;
    private GuiInterface gui = null;
    private String worldDir = null;
    /**
     * MySQL schema name, used by existsTable to limit the INFORMATION_SCHEMA lookup to this
     * schema.
     */
    private String database = null;


    public SqliteMysqlConverter(GuiInterface gui, String worldDir, String mysql_server, String mysql_user, String mysql_password, String mysql_database) {
        this.gui = gui;
        this.worldDir = worldDir;
        this.database = mysql_database;
        File dir = new File(worldDir);
        if (dir.exists()) {
            try {
                // The SQLite file is named after the directory itself, so a world directory
                // "/worlds/Alpha" opens "/worlds/Alpha/Alpha.db".
                worldDatabase = DriverManager.getConnection("jdbc:sqlite:" + worldDir + "/" + dir.getName() + ".db");
                worldDatabase.setAutoCommit(false);
            } catch (SQLException ex) {
                ex.printStackTrace();
                gui.setText(Converter.TextMode.Error, "Cannot open " + dir.getName() + ".db");
                gui.showAlertBox(ex.getMessage());
                gui.error();
            }

            try {
                mysql = DriverManager.getConnection("jdbc:mysql://" + mysql_server + "/" + mysql_database, mysql_user, mysql_password);
                mysql.setAutoCommit(false);
                // Any single row means the schema already holds a table, which is enough to stop
                // the conversion before anything is written.
                try (PreparedStatement statement = mysql.prepareStatement("SELECT TABLE_NAME AS 'name' FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA=?")) {
                    statement.setString(1, mysql_database);
                    ResultSet result = statement.executeQuery();
                    if (result.next()) {
                        //Database contents
                        gui.setText(Converter.TextMode.Error, "MySQL database is not empty!");
                        this.gui.error();
                        mysql.close();
                        if (worldDatabase != null) {
                            worldDatabase.close();
                        }
                        // Returning here skips the start call below, so no conversion thread runs
                        // for a non-empty schema.
                        return;
                    }
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
                gui.setText(Converter.TextMode.Error, "Cannot connect to " + mysql_server);
                gui.showAlertBox(ex.getMessage());
                gui.error();
            }

            // A failed connection leaves its field null, and the GUI has already been told, so the
            // thread starts only when both are usable.
            if (worldDatabase != null && mysql != null) {
                this.start();
            }
        } else {
            gui.setText(Converter.TextMode.Error, "World directory does not exist: " + worldDir);
            gui.error();
        }

    }

    /**
     * Whether convert succeeds or throws, both connections are closed afterwards; a close failure
     * is only printed.
     */
    public void run() {
        try {
            convert();
        } catch (SQLException ex) {
            ex.printStackTrace();
            gui.setText(Converter.TextMode.Error, ex.getMessage());
            gui.error();
        }

        try {
            mysql.close();
            worldDatabase.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the main database's tables first, then each part file's tables, and signals finish to
     * the GUI only if every table copied without an exception.
     */
    private void convert() throws SQLException {
        long start = System.currentTimeMillis();
        gui.setText(Converter.TextMode.Info, "Getting tables");

        ArrayList<String> tables = getTabels(worldDatabase);
        File folder = new File(worldDir + "/worldParts");
        File[] wpFiles = folder.listFiles();
        // A world without a worldParts folder has only its world database to copy.
        if (wpFiles == null) {
            wpFiles = new File[0];
        }

        int step = 0;
        for (String table : tables) {
            step++;
            // The step total counts every main table plus every directory entry, including skipped
            // tables and non-database files, so 12 tables and 40 entries give 52 steps.
            gui.setStep(step, tables.size() + wpFiles.length);
            // sqlite_sequence is SQLite's internal table of autoincrement counters; the step
            // counter was already advanced so progress still moves past skipped tables.
            if (table.equals("sqlite_sequence") || table.contains("_old")) {
                continue;
            }
            System.out.println("Worlddatabase: " + table);
            // A table is created only once, so tables with the same name in several files all
            // append their rows to one MySQL table.
            if (!existsTable(mysql, table)) {
                convertTable(worldDatabase, table);
            }
            copyTable(worldDatabase, table, "Worlddatabase");
        }
        for (int i = 0; i < wpFiles.length; i++) {
            step++;
            gui.setStep(step, tables.size() + wpFiles.length);
            // Only regular files whose name contains ".db" are opened; that name without ".db"
            // becomes the label shown while copying.
            if (wpFiles[i].isFile() && wpFiles[i].getName().contains(".db")) {
                // Each part file gets its own connection, closed once all of its tables are
                // copied.
                Connection wpDatabase = DriverManager.getConnection("jdbc:sqlite:" + worldDir + "/worldParts/" + wpFiles[i].getName());
                wpDatabase.setAutoCommit(false);
                ArrayList<String> wptables = getTabels(wpDatabase);
                for (String table : wptables) {
                    if (table.equals("sqlite_sequence") || table.contains("_old")) {
                        continue;
                    }
                    System.out.println(wpFiles[i].getName().replace(".db", "") + ": " + table);
                    if (!existsTable(mysql, table)) {
                        convertTable(wpDatabase, table);
                    }
                    copyTable(wpDatabase, table, wpFiles[i].getName().replace(".db", ""));
                }
                wpDatabase.close();
            }
        }
        // Integer division truncates, so 95,400 elapsed milliseconds show as 95 seconds.
        gui.setText(Converter.TextMode.Info, "Completed! Elapsed time: " + (System.currentTimeMillis() - start) / 1000 + " seconds");
        gui.finish();
    }

    /**
     * Returns every table name in sqlite_master, including SQLite's internal ones, which convert
     * filters out itself.
     */
    private ArrayList<String> getTabels(Connection connection) throws SQLException {
        ArrayList<String> tables = new ArrayList<>();
        try (Statement statement = connection.createStatement()) {
            ResultSet result = statement.executeQuery("SELECT name FROM sqlite_master WHERE type='table'");
            while (result.next()) {
                tables.add(result.getString("name"));
            }
        }
        return tables;
    }

    /**
     * Checks the stored CREATE TABLE text for the exact phrase "PRIMARY KEY AUTOINCREMENT"; a
     * table missing from sqlite_master gives false.
     */
    private boolean hasTableAutoIncrementKey(Connection connection,String table) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT sql FROM sqlite_master WHERE type='table' AND name=?")) {
            statement.setString(1, table);
            ResultSet result = statement.executeQuery();
            if (result.next()) {
                String sql = result.getString("sql");
                return sql.contains("PRIMARY KEY AUTOINCREMENT");
            }
        }
        return false;

    }

    /**
     * Asks MySQL's INFORMATION_SCHEMA whether the schema held in the database field has a table
     * with exactly this name.
     */
    private boolean existsTable(Connection connection, String table) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
            statement.setString(1, database);
            statement.setString(2, table);
            ResultSet result = statement.executeQuery();
            return result.next();
        }
    }

    /**
     * Column names come in table_info order, and copyTable relies on that order matching the
     * column order of SELECT *.
     */
    private ArrayList<String> getColumns(Connection connection, String table) throws SQLException {
        ArrayList<String> columns = new ArrayList<>();
        try (Statement statement = connection.createStatement()) {
            ResultSet structure = statement.executeQuery("PRAGMA table_info('" + table + "')");
            while (structure.next()) {
                columns.add(structure.getString("name"));
            }
        }
        return columns;
    }

    private void convertTable(Connection connection, String table) throws SQLException {
        gui.setText(Converter.TextMode.Info, "Converting: " + table);
        ResultSet result;
        StringBuilder mysqlString = new StringBuilder();
        mysqlString.append("CREATE TABLE IF NOT EXISTS `").append(table).append("` (");

        try (Statement statement = connection.createStatement()) {
            boolean autoincrement = hasTableAutoIncrementKey(connection,table);
            result = statement.executeQuery("PRAGMA table_info('" + table + "')");

            String primaryKey = null;
            while (result.next()) {
                // table_info reports 0 for columns outside the primary key and the column's
                // 1-based position within the key otherwise, so any nonzero value reads as true.
                boolean pk = result.getBoolean("pk");
                boolean notNull = result.getBoolean("notnull");
                // The SQLite declared type is copied verbatim into the MySQL column definition.
                String type = result.getString("type");
                String name = result.getString("name");
                result.getString("dflt_value");

                // Larger column type for the construction data of this table
                if (table.equalsIgnoreCase("ChunkAdditions") && name.equalsIgnoreCase("Constructions")) {
                    type = "MEDIUMBLOB";
                }

                mysqlString.append(" `").append(name).append('`');
                mysqlString.append(' ').append(type);
                if (notNull) {
                    mysqlString.append(" NOT NULL");
                }

                // AUTO_INCREMENT goes on each key column of a table whose SQL text declares
                // AUTOINCREMENT.
                if (autoincrement && pk) {
                    mysqlString.append(" AUTO_INCREMENT");
                }

                if (pk) {
                    // Key columns collect in order, so key columns x and y give "`x`,`y`".
                    primaryKey = (primaryKey == null ? "" : primaryKey + ",") + "`" + name + "`";
                }

                // Every column ends with a comma, and the PRIMARY KEY clause adds one too; the
                // deleteCharAt below removes whichever comes last.
                mysqlString.append(",");
            }
            if (primaryKey != null) {
                mysqlString.append(" PRIMARY KEY (").append(primaryKey).append("),");
            }
            // For one key column id this yields "CREATE TABLE IF NOT EXISTS `T` ( `id` INTEGER NOT
            // NULL AUTO_INCREMENT, PRIMARY KEY (`id`));".
            mysqlString.deleteCharAt(mysqlString.length() - 1);
            mysqlString.append(");");

            try (Statement mysql_statement = mysql.createStatement()) {
                System.out.println(mysqlString.toString());
                mysql_statement.execute(mysqlString.toString());
                mysql.commit();
            }
        }
        gui.setText(Converter.TextMode.Info, "Setting indices: " + table);
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM sqlite_master WHERE tbl_name=? AND type='index'")) {

            //Indices
            statement.setString(1, table);
            ResultSet indicesresult = statement.executeQuery();

            // Each index row produces either a plain or a unique index, because its SQL text
            // starts with only one of "CREATE INDEX" or "CREATE UNIQUE INDEX"; SQLite's own key
            // indices have no SQL text and produce none. The MySQL index keeps the SQLite index
            // name.
            while (indicesresult.next()) {
                if (indicesresult.getString("sql") == null) {
                    continue;
                }
                System.out.println(indicesresult.getString("sql"));
                String[] indices = getIndices(indicesresult.getString("sql"));
                String[] uniqueIndices = getUniqueIndices(indicesresult.getString("sql"));

                if (indices != null) {
                    StringBuilder indicesString = new StringBuilder();
                    indicesString.append("ALTER TABLE `").append(table).append("` ADD INDEX `").append(indicesresult.getString("name")).append("` (");
                    for (int i = 0; i < indices.length; i++) {
                        if (i != 0) {
                            indicesString.append(',');
                        }
                        indicesString.append('`').append(indices[i]).append('`');
                    }
                    indicesString.append(");");

                    try (Statement mysql_statement = mysql.createStatement()) {
                        mysql_statement.execute(indicesString.toString());
                        mysql.commit();
                    }
                }

                if (uniqueIndices != null) {
                    StringBuilder indicesString = new StringBuilder();
                    indicesString.append("ALTER TABLE `").append(table).append("` ADD UNIQUE INDEX `").append(indicesresult.getString("name")).append("` (");
                    for (int i = 0; i < uniqueIndices.length; i++) {
                        if (i != 0) {
                            indicesString.append(',');
                        }
                        indicesString.append('`').append(uniqueIndices[i]).append('`');
                    }
                    indicesString.append(");");

                    try (Statement mysql_statement = mysql.createStatement()) {
                        mysql_statement.execute(indicesString.toString());
                        mysql.commit();
                    }
                }
            }
        }

    }

    /**
     * The database parameter is only a label for the GUI text; rows always go to the mysql
     * connection.
     */
    private void copyTable(Connection connection, String table, String database) throws SQLException {
        ArrayList<String> columns = getColumns(connection, table);
        gui.setText(Converter.TextMode.Info, "Copy table: " + table + " (DB: " + database + ")");
        int rowCount = 0;
        try (Statement statement = connection.createStatement()) {
            StringBuilder mysqlString = new StringBuilder();
            // For columns id and name the statement becomes "INSERT INTO T (`id`,`name`) VALUES
            // (?,?)".
            mysqlString.append("INSERT INTO ").append(table).append(" (");
            for (int i = 0; i < columns.size(); i++) {
                if (i != 0) {
                    mysqlString.append(',');
                }
                mysqlString.append('`').append(columns.get(i)).append('`');
            }
            mysqlString.append(") VALUES (");
            for (int i = 0; i < columns.size(); i++) {
                if (i != 0) {
                    mysqlString.append(',');
                }
                mysqlString.append('?');
            }
            mysqlString.append(')');


            try (PreparedStatement mysql_statement = mysql.prepareStatement(mysqlString.toString())) {

                // The row count is read first so the progress bar and text have a total.
                ResultSet countResult = statement.executeQuery("SELECT COUNT(*) as count FROM " + table);

                if (countResult.next()) {
                    rowCount = countResult.getInt("count");
                }

                // Running a second query on the same Statement closes the count result, which has
                // already been read.
                ResultSet tableResult = statement.executeQuery("SELECT * FROM " + table);
                int i = 0;
                int row = 1;
                int batch = 0;
                // Integer division, so 1,234 rows show a batch total of 2, while the loops run two
                // full batches plus a final one of 234 rows.
                int batchcount = rowCount / COMMITLIMIT;
                while (tableResult.next()) {
                    gui.setCurrentStep(row, rowCount);
                    gui.setText(Converter.TextMode.Info, "Copy: " + table + "(" + row + "/" + rowCount + " | Batch " + batch + "/" + batchcount + "), (DB: " + database + ")");

                    // JDBC parameter and column indices are 1-based, so x runs from 1 to the
                    // column count.
                    for (int x = 1; x < columns.size() + 1; x++) {
                        mysql_statement.setObject(x, tableResult.getObject(x));
                    }
                    mysql_statement.addBatch();
                    i++;
                    row++;

                    // Each full batch of 500 rows is sent and committed, so an error leaves the
                    // earlier batches already committed in MySQL.
                    if (i >= COMMITLIMIT) {
                        i = 0;
                        batch++;

                        mysql_statement.executeBatch();
                        mysql.commit();
                    }
                }
                // Sends and commits the remainder batch; an empty table sends nothing.
                if (i > 0) {
                    batch++;
                    mysql_statement.executeBatch();
                    mysql.commit();
                }
            }
        }
    }

    /**
     * Reads the column list between the first "(" and first ")", strips ASC, DESC, spaces,
     * backquotes and single quotes, then splits on commas: "CREATE INDEX i ON T (`a` ASC, b)"
     * gives [a, b]. Unique index text does not contain "CREATE INDEX", so it gives null here.
     */
    private String[] getIndices(String sql) {
        if (sql.contains("CREATE INDEX") && sql.contains("(") && sql.contains(")")) {
            String sub = sql.substring(sql.indexOf("(") + 1, sql.indexOf(")"));
            sub = sub.replaceAll("(ASC)|(DESC)|[ `']+", "");//Workaround ^^
            return sub.split(",");
        }
        return null;
    }

    /**
     * Parses the column list the same way as getIndices, but only for text containing "CREATE
     * UNIQUE INDEX", returning null for any other text.
     */
    private String[] getUniqueIndices(String sql) {
        if (sql.contains("CREATE UNIQUE INDEX") && sql.contains("(") && sql.contains(")")) {
            String sub = sql.substring(sql.indexOf("(") + 1, sql.indexOf(")"));
            sub = sub.replaceAll("(ASC)|(DESC)|[ `']+", "");//Workaround ^^
            return sub.split(",");
        }
        return null;
    }
}
