/*
 * Obtains one process-wide factory by reflection and, when that factory is constructed, builds the
 * JAXB context and unmarshaller that subclasses use in getRecord to turn XML strings into records.
 * newInstance caches the first factory it creates in a static field, so the class name matters
 * only until one call succeeds.
 */
package edu.washington.cirg.xml.record;

import edu.washington.cirg.CIRGException;

import java.lang.reflect.InvocationTargetException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Converts XML passed in via Strings into JAXB objects, which are immediately converted into the respective client
 * specific object.
 * <p>
 * The subclass must override:<br />
 * <ul>
 * <li>getRecord</li>
 * <li>isParent</li>
 * </ul>
 * 
 */
public abstract class XMLRecordFactory {

    private static Log log = LogFactory.getLog (XMLRecordFactory.class);

    /**
     * Set only by newInstance once the reflective call returns an XMLRecordFactory; it stays null
     * after a failed attempt, so the next call tries again.
     */
    private static XMLRecordFactory me;

    private JAXBContext jc;
    private Unmarshaller u;

    public abstract XMLRecord getRecord (String recordType, String xmlRecord) throws XMLRecordException;

    public abstract boolean isParent (String recordType);

    public Unmarshaller getUnmarshaller () {
        return u;
    }

    /**
     * @param className
     *            factory
     * @return new instance of the given class name, which is a subclass of XMLRecordFactory
     * @throws XMLRecordException
     */
    public synchronized static XMLRecordFactory newInstance (String className) throws XMLRecordException {
        if (me == null) {
            Object o = null;

            try {
                // The named class must expose a public static no-argument method called
                // newInstance, since the receiver passed is null. Anything that method throws,
                // such as the CIRGException from this constructor, arrives wrapped in
                // InvocationTargetException.
                o = Class.forName (className).getMethod ("newInstance").invoke (null);
            } catch (ClassNotFoundException e) {
                throw new XMLRecordException (e);
            } catch (SecurityException e) {
                throw new XMLRecordException (e);
            } catch (NoSuchMethodException e) {
                throw new XMLRecordException (e);
            } catch (IllegalArgumentException e) {
                throw new XMLRecordException (e);
            } catch (IllegalAccessException e) {
                throw new XMLRecordException (e);
            } catch (InvocationTargetException e) {
                throw new XMLRecordException (e);
            }

            // The check comes after the call, so a method returning some other type is rejected
            // with a message naming the class.
            if (o instanceof XMLRecordFactory) {
                XMLRecordFactory.me = (XMLRecordFactory) o;
            } else {
                throw new XMLRecordException ("Class [ " + className + " ] is not an instance of XMLRecordFactory");
            }
        }

        return me;
    }

    protected XMLRecordFactory () throws CIRGException {
        try {

            // The context covers that one package, and the single unmarshaller made from it lives
            // as long as the factory and is handed out by getUnmarshaller.
            jc = JAXBContext.newInstance ("edu.washington.cirg.cnics.jaxb");
            u = jc.createUnmarshaller ();
        } catch (JAXBException e) {
            throw new CIRGException (e);
        }
    }

}
