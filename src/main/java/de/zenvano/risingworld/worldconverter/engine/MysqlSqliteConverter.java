/*
 * Copies a MySQL world database into SQLite files inside the world directory, on a thread of its
 * own. The constructor opens the target file, which is named after the directory, and then the
 * MySQL connection; it starts the thread only when both succeed, and run then drives convert and
 * closes the connections. For each MySQL table, convertTable rebuilds the schema and indices in
 * SQLite from INFORMATION_SCHEMA and SHOW INDEX, and copyTable streams the rows in committed
 * batches. The chunks, lodchunks and chunkadditions tables are instead split by their X and Z
 * columns into per-part databases under worldParts, created lazily and cached in wpDatabases.
 */
package de.zenvano.risingworld.worldconverter.engine;

import de.zenvano.risingworld.worldconverter.Converter;
import de.zenvano.risingworld.worldconverter.utils.GuiInterface;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts itself from its constructor, so callers only construct it and learn of completion or
 * failure through the GuiInterface finish and error callbacks.
 */
public class MysqlSqliteConverter extends Thread{

    /**
     * Rows buffered per prepared statement before executeBatch and commit; both copy methods reset
     * their counter after each flush and write any remainder at the end.
     */
    private static final int COMMITLIMIT = 500;

    /**
     * Sort order overrides for index columns, keyed as table_index_column; every indexed column
     * without an entry is created ASC.
     */
    private static final HashMap<String,String> SQLITE_SORTMODE;
    /**
     * Tables whose rows are spread by coordinates into world part databases instead of the main
     * SQLite file; getWPDatabase creates all three tables in each new part.
     */
    private static final List<String> WP_TABLES;
    /**
     * Open world part connections keyed like wp0_-1, filled by getWPDatabase and closed at the end
     * of run.
     */
    private HashMap<String, Connection> wpDatabases;
    private Connection worldDatabase;
    private Connection mysql;
    private GuiInterface gui;
    private String worldDir;
    /**
     * MySQL schema name, used to filter the INFORMATION_SCHEMA queries for tables and columns.
     */
    private String database;

    static {
        SQLITE_SORTMODE = new HashMap<String,String>(){{
            put("Player_playerid_ID","DESC");
        }};

        WP_TABLES = Arrays.asList("chunks","lodchunks","chunkadditions");
    }

    public MysqlSqliteConverter(GuiInterface gui, String worldDir, String mysql_server, String mysql_user, String mysql_password, String mysql_database){
        wpDatabases = new HashMap<>();
        worldDatabase = null;

        mysql = null;

        this.gui = gui;
        this.worldDir = worldDir;
        this.database = mysql_database;

        File dir = new File(worldDir);
        if(dir.exists()) {

            try {

                // Example: worlds/Island gets worlds/Island/Island.db; an existing file returns
                // here before MySQL is contacted, so no thread starts.
                File file = new File(worldDir + "/" + dir.getName() + ".db");

                if(file.exists()) {
                    gui.setText(Converter.TextMode.Error,dir.getName() + ".db already exists");
                    gui.error();
                    return;
                }

                // The SQLite driver creates the file on connect. Autocommit is off, so each CREATE
                // statement and each batch is committed explicitly.
                this.worldDatabase = DriverManager.getConnection("jdbc:sqlite:" + worldDir +"/" + dir.getName() + ".db");
                worldDatabase.setAutoCommit(false);
            }
            catch(SQLException ex){
                gui.setText(Converter.TextMode.Error,"Cannot open " + dir.getName() + ".db");
                gui.showAlertBox(ex.getMessage());
                gui.error();
                ex.printStackTrace();
            }

            try {
                this.mysql = DriverManager.getConnection("jdbc:mysql://" + mysql_server + "/" + mysql_database, mysql_user, mysql_password);
            }
            catch(SQLException ex){
                gui.setText(Converter.TextMode.Error,"Cannot connect to " + mysql_server);
                gui.showAlertBox(ex.getMessage());
                gui.error();
                ex.printStackTrace();
            }

            // A failed connect leaves its field null and has already been reported to the GUI, so
            // the thread starts only when run can use both connections.
            if(this.worldDatabase != null && this.mysql != null){
                start();
            }
            return;
        }
        gui.setText(Converter.TextMode.Error, "World directory does not exist: " + worldDir);
        gui.error();
    }

    @Override
    public void run(){

        try {
            this.convert();
        }
        catch(SQLException ex){
            ex.printStackTrace();
            gui.setText(Converter.TextMode.Error,ex.getMessage());
            gui.error();
        }


        // Closing happens whether or not convert threw; an exception while closing one connection
        // skips the closes after it.
        try {
            this.mysql.close();
            this.worldDatabase.close();
            for(Connection conn: this.wpDatabases.values()){
                conn.close();
            }
        }catch(SQLException ex){
            ex.printStackTrace();
        }
    }

    private void convert() throws SQLException{

        long start = System.currentTimeMillis();
        int step = 0;

        gui.setText(Converter.TextMode.Info,"Getting tables");
        ArrayList<String> tables = getTabels(mysql,database);

        // step also counts skipped tables, so the progress reaches tables.size() at the last
        // table.
        for(String table: tables) {
            step++;
            gui.setStep(step,tables.size());

            // A table whose name contains _old anywhere is skipped entirely, neither created nor
            // copied.
            if(table.contains("_old")){
                continue;
            }

            System.out.println(table);

            // World part tables are created only inside each part database by getWPDatabase, never
            // in the main file.
            if(WP_TABLES.contains(table)){
                copyTableWP(this.mysql,table,"Worlddatabase");
                continue;
            }

            // The table must exist before copyTable prepares its insert; CREATE TABLE IF NOT
            // EXISTS keeps this step from failing if the table is already there.
            convertTable(this.mysql,this.worldDatabase, this.database, table);

            copyTable(this.mysql, this.worldDatabase,
                    table,
                    "Worlddatabase");

        }

        // Elapsed seconds use integer division, so 1999 ms shows as 1.
        gui.setText(Converter.TextMode.Info,"Completed! Elapsed time: " + (System.currentTimeMillis() - start)/1000 + " seconds");
        gui.finish();
    }

    /**
     * Returns every table name of the schema; an unknown schema yields an empty list, and convert
     * then finishes at once.
     */
    private ArrayList<String> getTabels(Connection connection, String database) throws SQLException {
        ArrayList<String> tables = new ArrayList<>();

        try(PreparedStatement statement = connection.prepareStatement("SELECT TABLE_NAME as name FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA=?")){

            statement.setString(1, database);
            ResultSet result = statement.executeQuery();
            while(result.next()){
                tables.add(result.getString("name"));
            }
            return tables;
        }
    }

    /**
     * True when the SQLite connection already has a table of that name, found through
     * sqlite_master.
     */
    private boolean existsTable(Connection connection, String table) throws SQLException{

        try(PreparedStatement statement = connection.prepareStatement("SELECT name FROM sqlite_master WHERE type='table' AND name = ?")){

            statement.setString(1, table);
            ResultSet result = statement.executeQuery();
            return result.next();
        }
    }

    /**
     * Column names ordered by ORDINAL_POSITION, the order SELECT * returns, so placeholder n of
     * the inserts matches column n of each fetched row.
     */
    private ArrayList<String> getColumns(Connection connection, String database, String table) throws SQLException{

        ArrayList<String> columns = new ArrayList<>();

        try(PreparedStatement statement = connection.prepareStatement("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA=? AND TABLE_NAME=? ORDER BY ORDINAL_POSITION")){

            statement.setString(1, database);
            statement.setString(2, table);
            ResultSet structure = statement.executeQuery();

            while(structure.next()){
                columns.add(structure.getString("COLUMN_NAME"));
            }
        }
        return columns;
    }

    /**
     * Builds one CREATE TABLE from the MySQL column metadata, commits it, then recreates every
     * non-primary index. Example: id int auto_increment PRI NOT NULL followed by name varchar
     * nullable gives (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` VARCHAR);. Other
     * type names are only uppercased, which SQLite accepts as declared types.
     */
    private void convertTable(Connection mysqlConnection, Connection sqliteConnection, String database, String table) throws SQLException{

        gui.setText(Converter.TextMode.Info,"Converting: " + table);

        StringBuilder sqlString = new StringBuilder();
        sqlString.append("CREATE TABLE IF NOT EXISTS `").append(table).append("` (");
        ArrayList<String> primaryKey = new ArrayList<>();
        try(PreparedStatement statement = mysqlConnection.prepareStatement("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA=? AND TABLE_NAME=? ORDER BY ORDINAL_POSITION")) {

            statement.setString(1, database);
            statement.setString(2, table);
            ResultSet structure = statement.executeQuery();

            while(structure.next()){

                // Flags are found by substring in the metadata text, e.g. COLUMN_KEY PRI, EXTRA
                // auto_increment and IS_NULLABLE NO.
                boolean pk = structure.getString("COLUMN_KEY").contains("PRI");
                boolean autoincrement = structure.getString("EXTRA").contains("auto_increment");
                boolean notNull = structure.getString("IS_NULLABLE").contains("NO");

                String type = structure.getString("DATA_TYPE");
                structure.getLong("CHARACTER_MAXIMUM_LENGTH");

                String name = structure.getString("COLUMN_NAME");
                structure.getString("COLUMN_DEFAULT");

                // int, and any auto increment column, must become INTEGER because SQLite accepts
                // AUTOINCREMENT only on an INTEGER PRIMARY KEY column.
                if(type.equals("int") || autoincrement){
                    type = "INTEGER";
                }
                if(type.equals("bigint")){
                    type = "BIGINT";
                }
                if(type.equals("tinyint")){
                    type = "TINYINT";
                }
                type = type.toUpperCase();

                sqlString.append(" `").append(name).append('`');
                sqlString.append(' ').append(type);

                // An AUTOINCREMENT key is declared on its column; other key columns are declared
                // together after the columns, so a key may span several of them.
                if(pk && autoincrement){
                    sqlString.append(' ').append("PRIMARY KEY");
                }
                else if(pk){
                    primaryKey.add(name);
                }

                if(autoincrement){
                    sqlString.append(" AUTOINCREMENT");
                }

                if(notNull){
                    sqlString.append(" NOT NULL");
                }

                sqlString.append(",");
            }

            if(!primaryKey.isEmpty()){
                // Example: key columns a and b give PRIMARY KEY (`a`,`b`), and the trailing comma
                // is removed below.
                sqlString.append(" PRIMARY KEY (`").append(String.join("`,`", primaryKey)).append("`),");
            }

            // Removes the comma after the last column or the primary key.
            sqlString.deleteCharAt(sqlString.length() -1);
            sqlString.append(");");

            try(Statement sqlitestatement = sqliteConnection.createStatement()) {
                System.out.println(sqlString.toString());
                sqlitestatement.execute(sqlString.toString());
                sqliteConnection.commit();
            }
        }

        //Indices
        try(Statement statement = mysqlConnection.createStatement()) {

            gui.setText(Converter.TextMode.Info,"Setting indices: " + table);


            // Index columns grouped by index name; unique holds each index's flag, rewritten on
            // every row, so the last row of an index sets it.
            HashMap<String, ArrayList<String>> indices = new HashMap<>();
            HashMap<String, Boolean> unique = new HashMap<>();

            // PRIMARY is excluded because the primary key is already declared in the table.
            ResultSet indicesresult = statement.executeQuery("SHOW INDEX FROM `" + table + "` WHERE Key_name != 'PRIMARY'");

            while(indicesresult.next()){

                String name = indicesresult.getString("Key_name");
                String colume = indicesresult.getString("Column_name");
                // Non_unique is false for a unique index, hence the negation.
                boolean isunique = !indicesresult.getBoolean("Non_unique");

                unique.put(name,isunique);

                ArrayList<String> keys;
                if(indices.containsKey(name)){
                    keys = indices.get(name);
                }
                else{
                    keys = new ArrayList<>();
                    indices.put(name,keys);
                }
                // Columns are appended in the order SHOW INDEX returns them, which becomes the
                // column order of the SQLite index.
                keys.add(colume);
            }

            // HashMap iteration gives no fixed creation order; each index is created and committed
            // on its own.
            for(Map.Entry<String,ArrayList<String>> entry: indices.entrySet()){

                String name = entry.getKey();
                ArrayList<String> keys = entry.getValue();
                StringBuilder indexString = new StringBuilder();

                if(unique.get(name)){
                    indexString.append("CREATE UNIQUE INDEX IF NOT EXISTS `").append(name).append("` ON `");
                }
                else {
                    indexString.append("CREATE INDEX IF NOT EXISTS `").append(name).append("` ON `");
                }
                indexString.append(table).append("` (");

                for(String key: keys){
                    indexString.append('`').append(key).append("` ");

                    String mode = "ASC";
                    // Example: table Player, index playerid and column ID build the key
                    // Player_playerid_ID, which maps to DESC.
                    if(MysqlSqliteConverter.SQLITE_SORTMODE.containsKey(table + "_" + name + "_" + key)){
                        mode = MysqlSqliteConverter.SQLITE_SORTMODE.get(table + "_" + name + "_" + key);
                    }

                    indexString.append(mode).append(",");
                }
                // Drops the comma after the last column; each grouped index holds at least the
                // column it was created with.
                indexString.deleteCharAt(indexString.length() -1);
                indexString.append(");");

                try(Statement sqlitestatement = sqliteConnection.createStatement()) {
                    sqlitestatement.execute(indexString.toString());
                    sqliteConnection.commit();
                }

            }

        }

    }

    /**
     * Copies a world part table row by row, routing each row by its X and Z columns to the part
     * database covering it. One prepared insert per part is kept in statements and batched
     * separately, so each part commits in groups of COMMITLIMIT regardless of the others. The
     * database parameter only appears in the progress text.
     */
    private void copyTableWP(Connection mysqlConnection, String table, String database) throws SQLException{

        ArrayList<String> columns = getColumns(mysqlConnection, this.database, table);

        HashMap<String,WPStatement> statements = new HashMap<>();

        gui.setText(Converter.TextMode.Info,"Copy table: " + table + " (DB: " + database + ")");

        int rowCount = 0;
        try(Statement statement = mysqlConnection.createStatement()){

            StringBuilder sqlString = new StringBuilder();
            sqlString.append("INSERT INTO ").append(table).append(" (");

            for(int i = 0; i < columns.size(); ++i){
                if(i != 0){
                    sqlString.append(',');
                }
                sqlString.append('`').append(columns.get(i)).append('`');
            }
            sqlString.append(") VALUES (");

            for(int i = 0; i < columns.size(); ++i){
                if(i != 0){
                    sqlString.append(',');
                }
                sqlString.append('?');
            }
            sqlString.append(')');
            System.out.println(sqlString.toString());

            // The count is read before the SELECT * runs on the same Statement, because a new
            // query on a Statement closes its previous ResultSet.
            ResultSet countResult = statement.executeQuery("SELECT COUNT(*) as count FROM " + table);
            if(countResult.next()){
                rowCount =countResult.getInt("count");
            }

            ResultSet tableResult = statement.executeQuery("SELECT * FROM " + table);

            int x;
            int row = 1;

            while(tableResult.next()){

                // Example: X 130 and Z -1 map to parts 2 and -1, so the row goes to wp2_-1.
                int wpX =  getWorldPartOffset(tableResult.getInt("X"));
                int wpZ =  getWorldPartOffset(tableResult.getInt("Z"));

                gui.setCurrentStep(row,rowCount);
                gui.setText(Converter.TextMode.Info,"Copy: " + table + " (" + row + "/" + rowCount + "), (DB: wp" + wpX + "_" + wpZ + ")");

                WPStatement wpStatement;
                if(statements.containsKey("wp" + wpX + "_" + wpZ)){
                    wpStatement = statements.get("wp" + wpX + "_" + wpZ);
                }
                else{
                    // getWPDatabase creates the part's tables first, and they must exist before
                    // the insert can be prepared against them.
                    Connection wpdatabase = getWPDatabase("wp" + wpX + "_" + wpZ);
                    wpStatement = new WPStatement(wpdatabase,wpdatabase.prepareStatement(sqlString.toString()));
                    statements.put("wp" + wpX + "_" + wpZ, wpStatement);
                }

                for(x = 1; x < columns.size() + 1; ++x){
                    wpStatement.insert_statement.setObject(x, tableResult.getObject(x));
                }
                wpStatement.insert_statement.addBatch();
                wpStatement.i++;
                ++row;

                // A world part batch is written once its counter reaches COMMITLIMIT, independently
                // of the other parts.
                if(wpStatement.i >= COMMITLIMIT){
                    wpStatement.i = 0;
                    wpStatement.insert_statement.executeBatch();
                    wpStatement.connection.commit();
                }

            }

            // Writes each part's rows still below COMMITLIMIT; a part whose last batch has just
            // been flushed has i of 0 and is skipped.
            for(WPStatement wpStatement: statements.values()){
                if(wpStatement.i > 0) {
                    wpStatement.insert_statement.executeBatch();
                    wpStatement.connection.commit();
                }
            }
        }
    }

    /**
     * Copies every row of one MySQL table into the same-named SQLite table through one prepared
     * insert, executing and committing every COMMITLIMIT rows. Values are bound by position, which
     * needs the getColumns order to match SELECT *.
     */
    private void copyTable(Connection mysqlConnection, Connection sqliteConnection, String table, String database) throws SQLException{

        ArrayList<String> columns = getColumns(mysqlConnection, this.database, table);

        gui.setText(Converter.TextMode.Info,"Copy table: " + table + " (DB: " + database + ")");

        int rowCount = 0;
        try(Statement statement = mysqlConnection.createStatement()){

            StringBuilder sqlString = new StringBuilder();
            sqlString.append("INSERT INTO ").append(table).append(" (");

            for(int i = 0; i < columns.size(); ++i){
                if(i != 0){
                    sqlString.append(',');
                }
                sqlString.append('`').append(columns.get(i)).append('`');
            }
            sqlString.append(") VALUES (");

            for(int i = 0; i < columns.size(); ++i){
                if(i != 0){
                    sqlString.append(',');
                }
                sqlString.append('?');
            }
            sqlString.append(')');
            System.out.println(sqlString.toString());


            try(PreparedStatement insert_statement = sqliteConnection.prepareStatement(sqlString.toString())){

                ResultSet countResult = statement.executeQuery("SELECT COUNT(*) as count FROM " + table);
                if(countResult.next()){
                    rowCount = countResult.getInt("count");
                }

                ResultSet tableResult = statement.executeQuery("SELECT * FROM " + table);

                int x;
                int i = 0;
                int row = 1;
                int batch = 0;
                // Counts full batches only: 1234 rows give 2, and the remaining 234 rows are
                // written after the loop.
                int batchcount = rowCount / COMMITLIMIT;
                while(tableResult.next()){

                    gui.setCurrentStep(row,rowCount);
                    gui.setText(Converter.TextMode.Info,"Copy: " + table + " (" + row + "/" + rowCount + " | Batch " + batch + "/" + batchcount + "), (DB: " + database + ")");

                    for(x = 1; x < columns.size() + 1; ++x){
                        insert_statement.setObject(x, tableResult.getObject(x));
                    }
                    insert_statement.addBatch();
                    ++i;
                    ++row;
                    if(i >= COMMITLIMIT){
                        i = 0;
                        ++batch;
                        insert_statement.executeBatch();
                        sqliteConnection.commit();
                    }
                }
                // Writes the rows left after the last full batch; when the row count is a multiple
                // of COMMITLIMIT, i is 0 and nothing is left.
                if(i > 0){
                    ++batch;
                    insert_statement.executeBatch();
                    sqliteConnection.commit();
                }
            }
        }
    }

    /**
     * Returns the cached connection for a part, or creates worldParts/<name>.db, opens it without
     * autocommit and creates every WP_TABLES table in it from the MySQL schema before caching it.
     * An existing file is reported but still opened, and the IF NOT EXISTS statements keep its
     * tables.
     */
    private Connection getWPDatabase(String name) throws SQLException{

        if(this.wpDatabases.containsKey(name)){
            return this.wpDatabases.get(name);
        }

        File file = new File(this.worldDir + "/worldParts/" + name+ ".db");
        File wpFolder = new File(this.worldDir + "/worldParts/");
        wpFolder.mkdirs();

        if(file.exists()){
            gui.setText(Converter.TextMode.Error,this.worldDir + "/worldParts/" + name + ".db already exists!");
        }
        else{
            try {
                file.createNewFile();
            }
            catch(IOException ex){
                ex.printStackTrace();
                gui.setText(Converter.TextMode.Error,ex.getMessage());
            }
        }

        Connection wpdatabase = DriverManager.getConnection("jdbc:sqlite:" + this.worldDir +"/worldParts/" + name + ".db");
        wpdatabase.setAutoCommit(false);

        for(String table: MysqlSqliteConverter.WP_TABLES){
            convertTable(this.mysql,wpdatabase, this.database, table);
        }

        this.wpDatabases.put(name, wpdatabase);

        return wpdatabase;
    }

    /**
     * Maps a coordinate to its 64-wide world part by floor division. Java integer division
     * truncates toward zero, so negatives are shifted first: 63 gives 0, 64 gives 1, -1 gives
     * (-1-64+1)/64 = -1, -64 gives -127/64 = -1 and -65 gives -128/64 = -2.
     */
    private int getWorldPartOffset(int offset){
        return (offset < 0? (offset - 64) + 1 : offset) / 64;
    }

    /**
     * Per-part insert state: the part's connection, its prepared insert, and i, the rows batched
     * since the last flush.
     */
    private class WPStatement{

        public Connection connection;
        public PreparedStatement insert_statement;
        public int i = 0;

        public WPStatement(Connection connection, PreparedStatement statement){
            this.connection = connection;
            insert_statement = statement;
        }
    }
}
