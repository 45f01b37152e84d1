/*
 * Runs both record pipelines, the xml.record manager and the xml.record.app one, through one
 * helper and checks the text report each writes. The report covers counts per record type, error
 * lines and the timer section. Other tests check that a malformed file ends the parse and that the
 * persist configuration stores rows in the EntryRecord table. run builds, feeds and reports on a
 * fresh manager, and line and assertCounts read fields out of that report.
 */
package edu.washington.cirg.xml.record;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.washington.cirg.db.DBUtilsTest;
import edu.washington.cirg.xml.record.exception.XMLRecordException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Runs both record pipelines on the example application, joined as their main methods join them.
 */
public class XMLRecordPipelineTest {

    static final String PROPS = "example/pipeline.xml";

    static final String SAMPLE = "src/test/resources/example/entries.xml";

    /**
     * This is the exact error line for the sample's one record with category X, which
     * EntryRecord.validate rejects; Total counts the records with this error.
     */
    static final String INVALID = "Error [ edu.washington.cirg.xml.record.exception.InvalidRecordException: Unknown category [ X ] ] -- Total:1";

    enum Program { RECORD, APP }

    /**
     * Parses the inputs with a new manager and returns its report.
     */
    static String run (Program program, String props, boolean timers, InputStream... inputs) throws Exception {
        StringWriter report = new StringWriter ();
        if (program == Program.RECORD) {
            ManagerConfiguration conf = new ManagerConfiguration ();
            conf.loadProperties (props);
            // The |= can only turn timers on, so a properties file that enables them keeps them.
            conf.USE_TIMERS |= timers;
            XMLRecordFileManager manager = new XMLRecordFileManager (conf);
            // init must come before parse, and each stream is parsed in turn by the same manager.
            manager.init ();
            try {
                for (InputStream in : inputs) {
                    manager.parse (in);
                }
            } finally {
                // doneParsing and shutdown run even when a parse throws, so the manager is
                // finished before the exception leaves run.
                manager.doneParsing (true);
                manager.shutdown ();
            }
            // The report is written only after a clean parse, because an exception skips this
            // line.
            manager.log (new PrintWriter (report));
        } else {
            edu.washington.cirg.xml.record.app.ManagerConfiguration conf = new edu.washington.cirg.xml.record.app.ManagerConfiguration ();
            conf.loadProperties (props);
            conf.USE_TIMERS |= timers;
            edu.washington.cirg.xml.record.app.XMLRecordFileManager manager = new edu.washington.cirg.xml.record.app.XMLRecordFileManager (conf);
            manager.init ();
            try {
                for (InputStream in : inputs) {
                    manager.parse (in);
                }
            } finally {
                manager.doneParsing (true);
                manager.shutdown ();
            }
            manager.log (new PrintWriter (report));
        }
        return report.toString ();
    }

    static InputStream sample () throws Exception {
        return new FileInputStream (SAMPLE);
    }

    static InputStream text (String xml) {
        // The bytes are UTF-8, the default encoding for XML without a declaration.
        return new ByteArrayInputStream (xml.getBytes (StandardCharsets.UTF_8));
    }

    /**
     * Returns the first line whose trimmed text starts with the prefix, or "" when none does, so
     * assertCounts fails on its checks rather than on a null.
     */
    static String line (String report, String start) {
        for (String line : report.split ("\n")) {
            if (line.trim ().startsWith (start)) {
                return line;
            }
        }
        return "";
    }

    static void assertCounts (String report, String type, int total, int ok, int error) {
        // The appended ";" lets the last field match as "Error:1;" and stops "Ok:3;" from matching
        // "Ok:30".
        String line = line (report, "Record type [ " + type + " ]") + ";";
        assertTrue (line.contains ("Total records:" + total + ";"), report);
        // A count of zero means the field must be absent, not printed as "Ok:0".
        assertTrue (ok == 0 ? !line.contains ("Ok:") : line.contains ("Ok:" + ok + ";"), report);
        assertTrue (error == 0 ? !line.contains ("Error:") : line.contains ("Error:" + error + ";"), report);
    }

    @ParameterizedTest
    @EnumSource (Program.class)
    public void sampleGivesTheReport (Program program) throws Exception {
        String report = run (program, PROPS, false, sample ());
        // The sample holds 4 entries: 3 pass and 1 fails on category X.
        assertCounts (report, "EntryRecord", 4, 3, 1);
        assertTrue (report.contains (INVALID), report);
        assertTrue (!report.contains ("Timer Report"), report);
    }

    @ParameterizedTest
    @EnumSource (Program.class)
    public void malformedFileEndsTheParse (Program program) {
        // The id element is never closed, so the stream is malformed and the XMLRecordException
        // passes out through run.
        assertThrows (XMLRecordException.class, () -> run (program, PROPS, false, text ("<entries><entry><id>1</entries>")));
    }

    @ParameterizedTest
    @EnumSource (Program.class)
    public void recordThatJaxbRejectsIsAParseError (Program program) throws Exception {
        // The prefix is declared on the root element, so the record's own XML leaves it unbound.
        String report = run (program, PROPS, false,
                text ("<entries xmlns:x=\"urn:x\"><entry><id>1</id><x:text/><category>N</category></entry></entries>"));
        // A record that fails before its type is known is counted under "unknown".
        assertCounts (report, "unknown", 1, 0, 1);
        assertTrue (report.contains ("Error [ Parse error ] -- Total:1"), report);
    }

    @ParameterizedTest
    @EnumSource (Program.class)
    public void twoFilesAddUpInOneReport (Program program) throws Exception {
        // The second file is long enough for the first one's records to be done before its end
        StringBuilder second = new StringBuilder ("<entries>");
        // Ids 5 to 1999 are 1995 valid entries, and id 2000 adds one invalid entry: 4 + 1996 =
        // 2000 in total, 3 + 1995 = 1998 Ok and 1 + 1 = 2 errors.
        for (int id = 5; id < 2000; id++) {
            second.append ("<entry><id>" + id + "</id><text>t</text><category>N</category></entry>");
        }
        second.append ("<entry><id>2000</id><text>t</text><category>X</category></entry></entries>");
        String report = run (program, PROPS, false, sample (), text (second.toString ()));
        assertCounts (report, "EntryRecord", 2000, 1998, 2);
        // The category error line now counts two records.
        assertTrue (report.contains (INVALID.replace ("Total:1", "Total:2")), report);
    }

    @ParameterizedTest
    @EnumSource (Program.class)
    public void timersAddTheTimerReport (Program program) throws Exception {
        String report = run (program, PROPS, true, sample ());
        assertTrue (report.contains ("Timer Report......"), report);
        assertTrue (report.contains ("Timer [ Total elapsed time ] -- Total:"), report);
        assertTrue (report.contains ("Timer [ Validation time ] -- Total:"), report);
    }

    /**
     * @return the text stored for each id, null where no row has it
     */
    static String[] storedTexts (int... ids) throws Exception {
        // Slots for ids with no row stay null.
        String[] texts = new String[ids.length];
        try (Connection conn = DBUtilsTest.connect ();
                PreparedStatement select = conn.prepareStatement ("SELECT text FROM EntryRecord WHERE id = ?")) {
            for (int i = 0; i < ids.length; i++) {
                select.setInt (1, ids[i]);
                try (ResultSet rs = select.executeQuery ()) {
                    texts[i] = rs.next () ? rs.getString (1) : null;
                    // Each id has at most one row, and a second next confirms it.
                    assertFalse (rs.next ());
                }
            }
        }
        return texts;
    }

    @ParameterizedTest
    @EnumSource (Program.class)
    public void persistStoresValidRecordsAndUpdatesThem (Program program) throws Exception {
        try {
            run (program, "example/persist.xml", false, sample ());
            // Only id 3 has no row, matching the sample's one rejected record.
            assertArrayEquals (new String[] {"First entry", "Bread & butter", null, "Fourth entry"}, storedTexts (1, 2, 3, 4));

            // The file's own encoding, not the platform's, decodes it
            String report = run (program, "example/persist.xml", false, new ByteArrayInputStream (
                    ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><entries><entry><id>1</id><text>Chang\u00e9</text>"
                            + "<category>N</category></entry></entries>").getBytes (StandardCharsets.ISO_8859_1)));
            // Id 1 already has a row, so this run's record updates it and the report still counts
            // it as Ok.
            assertCounts (report, "EntryRecord", 1, 1, 0);
            // é is the single byte 0xE9 in ISO-8859-1, which read as UTF-8 would not decode to é.
            assertEquals ("Chang\u00e9", storedTexts (1)[0]);
        } finally {
            // Ids 1 to 4 are deleted even when an assertion fails, so the next run starts from an
            // empty table.
            try (Connection conn = DBUtilsTest.connect ();
                    PreparedStatement delete = conn.prepareStatement ("DELETE FROM EntryRecord WHERE id BETWEEN ? AND ?")) {
                delete.setInt (1, 1);
                delete.setInt (2, 4);
                delete.executeUpdate ();
            }
        }
    }
}
