package example;

import edu.washington.cirg.xml.record.AbstractXMLRecordFactory;
import edu.washington.cirg.xml.record.XMLRecord;
import edu.washington.cirg.xml.record.exception.XMLRecordException;

/**
 * Example application: turns each entry element into an EntryRecord.
 */
public class EntryRecordFactory extends AbstractXMLRecordFactory {

    @Override
    public XMLRecord getRecord (String elementName, String xml) throws XMLRecordException {
        return new EntryRecord ((Entry) unmarshal (xml));
    }

    @Override
    public boolean isParent (String elementName) {
        return "entry".equals (elementName);
    }
}
