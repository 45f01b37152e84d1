package example;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Example application: the JAXB binding of one entry record element.
 */
@XmlRootElement (name = "entry")
@XmlAccessorType (XmlAccessType.FIELD)
public class Entry {

    int id;

    String text;

    /** Coded field, looked up in the "category" system of the code set */
    String category;
}
