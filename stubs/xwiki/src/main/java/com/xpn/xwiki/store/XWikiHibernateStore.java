package com.xpn.xwiki.store;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.query.Query;

/**
 * Stand-in for the XWiki platform's store. Documents are kept in memory; the database is an
 * in-process H2 reached through Hibernate. Each store has a database of its own, built from the
 * stand-in's own mapping and schema (xwiki.hbm.xml, xwiki.sql) and the given classpath resources:
 * Hibernate mappings (*.hbm.xml) and SQL scripts. Saving a document writes the name, class name
 * and number of its objects to the table that Hibernate maps as BaseObject.
 */
public class XWikiHibernateStore implements XWikiStoreInterface {

  private static int databases = 0;

  private SessionFactory sessionFactory;
  private Map<String, XWikiDocument> documents = new HashMap<String, XWikiDocument>();
  private Map<String, XWikiDocument> translations = new HashMap<String, XWikiDocument>();

  public XWikiHibernateStore(String... resources) {
    Configuration configuration = new Configuration()
        .setProperty(AvailableSettings.URL, "jdbc:h2:mem:xwiki" + (++databases) + ";DB_CLOSE_DELAY=-1")
        .setProperty(AvailableSettings.AUTOCOMMIT, "true")
        .setProperty(AvailableSettings.ALLOW_UPDATE_OUTSIDE_TRANSACTION, "true");
    List<String> scripts = new ArrayList<String>();
    List<String> allResources = new ArrayList<String>(List.of("xwiki.hbm.xml", "xwiki.sql"));
    allResources.addAll(List.of(resources));
    for (String resource : allResources) {
      if (resource.endsWith(".hbm.xml")) {
        configuration.addResource(resource);
      } else {
        scripts.add(resource);
      }
    }
    sessionFactory = configuration.buildSessionFactory();
    Session session = sessionFactory.openSession();
    try {
      for (String script : scripts) {
        session.createNativeQuery("RUNSCRIPT FROM 'classpath:/" + script + "'").executeUpdate();
      }
    } finally {
      session.close();
    }
  }

  public SessionFactory getSessionFactory() {
    return sessionFactory;
  }

  /**
   * @return the saved document, or the new one handed out for that name until it is saved
   */
  public XWikiDocument loadXWikiDoc(String fullName) {
    if (!documents.containsKey(fullName)) {
      XWikiDocument doc = new XWikiDocument();
      doc.setFullName(fullName);
      documents.put(fullName, doc);
    }
    return documents.get(fullName);
  }

  /**
   * @return the saved translation of the document in that language, or null
   */
  public XWikiDocument loadTranslation(String fullName, String language) {
    return translations.get(fullName + ":" + language);
  }

  public boolean exists(String fullName) {
    return documents.containsKey(fullName) && !documents.get(fullName).isNew();
  }

  public boolean exists(XWikiDocument doc, XWikiContext context) {
    return exists(doc.getFullName());
  }

  public List<String> getSpaceDocsName(String space) {
    List<String> names = new ArrayList<String>();
    for (XWikiDocument doc : documents.values()) {
      if (!doc.isNew() && doc.getSpace().equals(space)) {
        names.add(doc.getName());
      }
    }
    return names;
  }

  /**
   * A document whose language is set and differs from its default language is stored as that
   * translation.
   */
  public void saveXWikiDoc(XWikiDocument doc, XWikiContext context) throws XWikiException {
    String language = doc.getLanguage();
    if (!"".equals(language) && !language.equals(doc.getDefaultLanguage())) {
      translations.put(doc.getFullName() + ":" + language, doc);
    } else {
      documents.put(doc.getFullName(), doc);
      saveObjectRows(doc);
    }
    doc.setNew(false);
  }

  private void saveObjectRows(XWikiDocument doc) {
    Session session = sessionFactory.openSession();
    try {
      session.createNativeQuery("delete from xwikiobjects where XWO_NAME = :name")
          .setParameter("name", doc.getFullName()).executeUpdate();
      for (List<BaseObject> classObjects : doc.getxWikiObjects().values()) {
        for (BaseObject obj : classObjects) {
          if (obj != null) {
            session.createNativeQuery("insert into xwikiobjects (XWO_NAME, XWO_CLASSNAME,"
                + " XWO_NUMBER) values (:name, :className, :number)")
                .setParameter("name", doc.getFullName())
                .setParameter("className", obj.getClassName())
                .setParameter("number", obj.getNumber()).executeUpdate();
          }
        }
      }
    } finally {
      session.close();
    }
  }

  @SuppressWarnings("unchecked")
  public <T> List<T> search(String hql, int nb, int start, XWikiContext context)
      throws XWikiException {
    Session session = sessionFactory.openSession();
    try {
      Query<T> query = session.createQuery(hql);
      query.setFirstResult(start);
      if (nb > 0) {
        query.setMaxResults(nb);
      }
      return query.list();
    } catch (RuntimeException e) {
      throw new XWikiException(XWikiException.MODULE_XWIKI_STORE,
          XWikiException.ERROR_XWIKI_STORE_HIBERNATE_SEARCH, "Exception while searching", e);
    } finally {
      session.close();
    }
  }

}
