/*
 * Checks that BuildSchema.main prints a CREATE TABLE statement for a table in the database. It
 * creates a throwaway table, captures System.out while main runs, and searches the captured text.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.washington.cirg.db.DBUtilsTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

public class BuildSchemaTest {

    @Test
    public void printsTheCreateTableOfEachTable() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Connection conn = DBUtilsTest.connect()) {
            conn.createStatement().execute("CREATE TABLE IF NOT EXISTS build_schema_test (id INT PRIMARY KEY)");
            try {
                // The autoflush flag pushes each println into the byte buffer.
                System.setOut(new PrintStream(out, true));
                BuildSchema.main(new String[0]);
            } finally {
                // The finally block restores the real stdout and drops the table, even when main
                // throws.
                System.setOut(stdout);
                conn.createStatement().execute("DROP TABLE build_schema_test");
            }
        }
        // The captured text is the failure message, so a mismatch shows what was printed.
        assertTrue(out.toString().contains("CREATE TABLE `build_schema_test` (\n  `id` int(11) NOT NULL,"), out.toString());
    }
}
