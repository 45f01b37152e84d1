/*
 * Builds one SessionFactory from the classpath Hibernate configuration when the class loads, and
 * keeps a Session and a Transaction for each thread in ThreadLocals. getSession opens a session
 * when the thread has none or its own is closed. beginTransaction starts a transaction on that
 * session and stores it, and commitTransaction or rollbackTransaction later acts on the stored
 * one. closeSession ends the thread's use of its session.
 */
package edu.washington.cirg.hibernate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

/**
 * Holds the one SessionFactory, built from hibernate.cfg.xml on the classpath, and gives each
 * thread its own Session and Transaction.
 */
public class HibernateUtil {

    private static Log log = LogFactory.getLog (HibernateUtil.class);

    private static final SessionFactory sessionFactory;

    private static final ThreadLocal<Session> session = new ThreadLocal<Session> ();

    private static final ThreadLocal<Transaction> transaction = new ThreadLocal<Transaction> ();

    static {
        try {
            // configure() with no argument reads hibernate.cfg.xml from the classpath root; any
            // failure, including an Error, lands in the catch below.
            sessionFactory = new Configuration ().configure ().buildSessionFactory ();
        } catch (Throwable t) {
            log.fatal ("Unable to build the SessionFactory", t);
            // Wrapping the failure in ExceptionInInitializerError makes loading the class fail, so
            // the class cannot be used without a factory.
            throw new ExceptionInInitializerError (t);
        }
    }

    private HibernateUtil () {
    }

    /**
     * @return this thread's Session, opened on first use
     */
    public static Session getSession () {
        Session s = session.get ();
        // A session closed elsewhere is replaced rather than returned.
        if (s == null || !s.isOpen ()) {
            s = sessionFactory.openSession ();
            session.set (s);
        }
        return s;
    }

    public static void closeSession () {
        Session s = session.get ();
        // Clearing the slot before closing leaves the thread without a stale session even if close
        // throws.
        session.set (null);
        if (s != null && s.isOpen ()) {
            s.close ();
        }
    }

    public static void beginTransaction () {
        // getSession opens the thread's session first if it has none.
        transaction.set (getSession ().beginTransaction ());
    }

    public static void commitTransaction () {
        Transaction tx = transaction.get ();
        // The slot is cleared before commit, so a failed commit does not leave the transaction
        // stored.
        transaction.set (null);
        // Nothing happens without an earlier beginTransaction or when the transaction is no longer
        // active.
        if (tx != null && tx.isActive ()) {
            tx.commit ();
        }
    }

    public static void rollbackTransaction () {
        Transaction tx = transaction.get ();
        // As in commitTransaction, the slot is emptied first and an inactive or missing
        // transaction is skipped.
        transaction.set (null);
        if (tx != null && tx.isActive ()) {
            tx.rollback ();
        }
    }
}
