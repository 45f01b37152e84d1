/*
 * Record factory for the example application. getRecord binds an entry's XML to Entry through the
 * inherited unmarshal, wraps it in an EntryRecord and gives it the entry's id as primary key.
 * isParent names "entry" as the element that holds one record.
 */
package example;

import edu.washington.cirg.xml.record.AbstractXMLRecordFactory;
import edu.washington.cirg.xml.record.XMLRecord;
import edu.washington.cirg.xml.record.exception.XMLRecordException;

/**
 * Example application: turns each entry element into an EntryRecord, with its database copy.
 */
public class EntryRecordFactory extends AbstractXMLRecordFactory {

    @Override
    public XMLRecord getRecord (String elementName, String xml) throws XMLRecordException {
        // The cast assumes the XML binds to Entry.
        Entry entry = (Entry) unmarshal (xml);
        XMLRecord record = new EntryRecord (entry);
        // The key is the entry's id, the same value EntryRecord keeps as its @Id.
        record.setPrimaryKey (entry.id);
        return record;
    }

    @Override
    public boolean isParent (String elementName) {
        return "entry".equals (elementName);
    }
}
