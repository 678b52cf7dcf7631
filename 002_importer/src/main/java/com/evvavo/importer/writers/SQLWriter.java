package com.evvavo.importer.writers;

import com.evvavo.importer.InputFormatException;
import com.xpn.xwiki.XWikiContext;

import java.sql.SQLException;

import javax.persistence.PersistenceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * Runs SQL statements on the wiki's database.
 */
public class SQLWriter extends Writer {

    private static Log mLogger = LogFactory.getFactory().getInstance(SQLWriter.class);

    private XWikiContext context;

    public SQLWriter(XWikiContext context) {
        this.context = context;
    }

    @Override
    public void writeWriter(String sql) throws InputFormatException {
        Session session = context.getWiki().getHibernateStore().getSessionFactory().openSession();
        try {
            session.createSQLQuery(sql).executeUpdate();
        } catch (PersistenceException e) {
            mLogger.error(e);
            // the database's own message
            Throwable cause = e;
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
