package edu.washington.cirg.xml.record;

import edu.washington.cirg.codes.CodeSet;
import edu.washington.cirg.hibernate.HibernateUtil;
import edu.washington.cirg.xml.record.exception.InvalidRecordException;
import edu.washington.cirg.xml.record.exception.XMLPersistException;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * Represents a record parsed from an XML file.
 * <p>
 * Implementations must override:
 * <ul>
 * <li>validate</li>
 * <li>synchronize</li>
 * </ul>
 * 
 */
public abstract class XMLRecord {

    private static Log log = LogFactory.getLog (XMLRecord.class);

    /**
     * Indicates the status of this XML record
     */
    protected Status status;

    /**
     * Key used by loadDbRecord; setPrimaryKey sets it and also triggers the lookup.
     */
    public Serializable pk;

    /**
     * Copy of this record as loaded from the database, or null if none was found or none was
     * looked up. persist uses it to choose between save and update.
     */
    private XMLRecord dbRecord = null;
    private boolean triedToGetDBRecord = false;

    /**
     * Evaluates whether this record is valid or not
     * 
     * @throws InvalidRecordException
     *             if invalid
     */
    public abstract void validate (CodeSet codeSet) throws InvalidRecordException;

    /**
     * From the given newer XMLRecord, update the state of this instance to match the provided record (typically an
     * instance that matches information from an XML file).
     * 
     * @param newRecord
     *            record to update this object to
     */
    public abstract void synchronize (XMLRecord newRecord);

    /**
     * Sets the primary key, and pre-emptively gets a local copy of the equivalent database record
     * 
     * @param pk
     */
    public void setPrimaryKey (Serializable pk) {
        this.pk = pk;

        // The lookup runs only once a non-null key is set and no copy is held. A later call with
        // another key keeps the first copy.
        if (this.dbRecord == null && pk != null) {
            dbRecord = loadDbRecord ();
        }
    }

    public XMLRecord getDbRecord () {
        return dbRecord;
    }

    /**
     * @see HibernateUtil
     * @return this record, as it is represented in the database
     */
    public XMLRecord loadDbRecord () {
        // The flag limits the lookup to one attempt per instance, even when no row was found, so a
        // missing row is not queried again.
        if (!triedToGetDBRecord && this.dbRecord == null) {
            try {

                // Session.get returns null when no row has this key, which later makes persist
                // insert instead of update.
                dbRecord = HibernateUtil.getSession ().get (this.getClass (), pk);
            } catch (HibernateException e) {
                log.fatal (e);
                throw e;
            } finally {
                // Runs whether the lookup succeeded or threw, so the session is always closed and
                // a failed lookup is not retried.
                HibernateUtil.closeSession ();
                triedToGetDBRecord = true;
            }

        }
        return dbRecord;
    }

    /**
     * Save this record into the underlying database.
     * <p>
     * Begins and ends a transaction, and closes the Session afterwards.
     * 
     * @throws XMLPersistException
     */
    public void persist () throws XMLPersistException {
        Session sess;
        try {

            sess = HibernateUtil.getSession ();

            HibernateUtil.beginTransaction ();
            // A record whose key was never set, or whose row was not found, is saved as new.
            if (dbRecord == null) {
                sess.save (this);
            } else {
                sess.update (this);
            }

            HibernateUtil.commitTransaction ();
        } catch (HibernateException e) {
            // Rolled back before wrapping, so the session closed below holds no open transaction.
            HibernateUtil.rollbackTransaction ();
            throw new XMLPersistException (e);
        } finally {
            HibernateUtil.closeSession ();
        }

    }

    public Status getStatus () {
        return status;
    }

    public void setStatus (Status status) {
        this.status = status;
    }

    public enum Status {

        /**
         * Record was correctly parsed by SAX or JAXB
         */
        Parsed,

        /**
         * Record was not correctly parsed by SAX or JAXB
         */
        Error,

        /**
         * Record was properly created in a local database
         */
        Ok,

        /**
         * Record was skipped
         */
        Skipped
    }
}
