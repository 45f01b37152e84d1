package example;

import edu.washington.cirg.codes.CodeSet;
import edu.washington.cirg.xml.record.XMLRecord;
import edu.washington.cirg.xml.record.exception.InvalidRecordException;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Example application: an entry as the record pipeline handles it, stored in the table EntryRecord.
 */
@Entity
public class EntryRecord extends XMLRecord {

    @Id
    private int id;

    private String text;

    private String category;

    protected EntryRecord () {
    }

    public EntryRecord (Entry entry) {
        id = entry.id;
        text = entry.text;
        category = entry.category;
    }

    @Override
    public void validate (CodeSet codeSet) throws InvalidRecordException {
        if (!codeSet.exists ("category", category)) {
            throw new InvalidRecordException ("Unknown category [ " + category + " ]", String.valueOf (id));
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
