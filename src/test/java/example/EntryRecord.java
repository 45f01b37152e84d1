package example;

import edu.washington.cirg.codes.CodeSet;
import edu.washington.cirg.xml.record.XMLRecord;
import edu.washington.cirg.xml.record.exception.InvalidRecordException;

/**
 * Example application: an entry as the record pipeline handles it.
 */
public class EntryRecord extends XMLRecord {

    private int id;

    private String text;

    private String status;

    public EntryRecord (Entry entry) {
        id = entry.id;
        text = entry.text;
        status = entry.status;
    }

    @Override
    public void validate (CodeSet codeSet) throws InvalidRecordException {
        if (!codeSet.exists ("status", status)) {
            throw new InvalidRecordException ("Unknown status [ " + status + " ]", String.valueOf (id));
        }
    }

    /**
     * The entry read from the file is the newer copy and replaces the database one whole, so
     * nothing is taken from the database copy.
     */
    @Override
    public void synchronize (XMLRecord newRecord) {
    }
}
