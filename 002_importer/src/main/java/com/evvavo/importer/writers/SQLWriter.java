/*
 * Each call opens its own session from the wiki's Hibernate store and closes it in finally,
 * whether the statement succeeds or not. A failure is logged and rethrown as an
 * InputFormatException. Its text is a message key followed by the underlying database message.
 */
package com.evvavo.importer.writers;

import com.evvavo.importer.InputFormatException;
import com.xpn.xwiki.XWikiContext;

import java.sql.SQLException;
import java.util.List;

import javax.persistence.PersistenceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.query.NativeQuery;

/**
 * Runs SQL statements on the wiki's database, binding the values of their ? placeholders.
 */
public class SQLWriter extends Writer {

    private static Log mLogger = LogFactory.getFactory().getInstance(SQLWriter.class);

    private XWikiContext context;

    public SQLWriter(XWikiContext context) {
        this.context = context;
    }

    @Override
    public void writeWriter(String sql, List<String> params) throws InputFormatException {
        Session session = context.getWiki().getHibernateStore().getSessionFactory().openSession();
        try {
            NativeQuery<?> query = session.createSQLQuery(sql);
            for (int i = 0; i < params.size(); i++) {
                // Positions start at 1, so params.get(0) fills the first ?.
                query.setParameter(i + 1, params.get(i));
            }
            query.executeUpdate();
        } catch (PersistenceException e) {
            mLogger.error(e);
            // the database's own message
            Throwable cause = e;
            // Walks down the cause chain and stops at the first SQLException or at the deepest
            // cause. That cause's message is usually the one naming the bad value.
            while ((cause.getCause() != null) && !(cause instanceof SQLException)) {
                cause = cause.getCause();
            }
            throw new InputFormatException("$adminMsg.get('import_sql_exception')\n"
                    + cause.getMessage());
        } finally {
            session.close();
        }
    }

}
