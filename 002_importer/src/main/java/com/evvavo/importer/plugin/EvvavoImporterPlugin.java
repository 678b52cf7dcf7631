/*
 * Imports uploaded CSV or XLS attachments in two stages for XWiki scripts: rows are parsed by an
 * Importer, turned into SQL and parameters by a converter, and written by SQLWriter into per-user
 * staging ("import") tables; a later call copies one user's staged rows into the live tables and
 * clears that user's staging rows. getNrOfPreimported counts a user's staged rows with HQL over
 * the import classes, and every copy and cleanup step runs only when that count is above zero.
 * Each database step opens its own Hibernate session and closes it in a finally block. Errors come
 * back as strings, often as $adminMsg.get(...) message-key expressions. On the "sgrcms" database,
 * virtualInit also makes sure an event registration class document exists.
 */
package com.evvavo.importer.plugin;

import com.evvavo.importer.Importer;
import com.evvavo.importer.InputFormatException;
import com.evvavo.importer.converters.RLSCourseConverter;
import com.evvavo.importer.converters.RLSShopArticleConverter;
import com.evvavo.importer.converters.RLSShopBooksConverter;
import com.evvavo.importer.converters.SGRMemberConverter;
import com.evvavo.importer.utils.UpdateSGRUserAccounts;
import com.evvavo.importer.writers.SQLWriter;
import com.evvavo.importer.writers.Writer;
import com.xpn.xwiki.XWiki;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.api.Api;
import com.xpn.xwiki.api.Document;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.classes.BaseClass;
import com.xpn.xwiki.plugin.XWikiDefaultPlugin;
import com.xpn.xwiki.plugin.XWikiPluginInterface;
import com.xpn.xwiki.store.XWikiHibernateStore;
import com.xpn.xwiki.store.XWikiStoreInterface;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.Session;

public class EvvavoImporterPlugin extends XWikiDefaultPlugin {

  /**
   * SHOP, COURSE and MEMBER are the `database` codes that getNrOfPreimported accepts; SHOP_ARTICLE
   * and SHOP_BOOK are the `artOrBook` codes that pick which half of the shared shop tables is
   * converted or replaced.
   */
  public static final String SHOP = "s";
  public static final String SHOP_ARTICLE = "a";
  public static final String SHOP_BOOK = "b";
  public static final String COURSE = "c";
  public static final String MEMBER = "m";  
  
  private static Log mLogger = LogFactory.getFactory().getInstance(
      EvvavoImporterPlugin.class);

  public EvvavoImporterPlugin(String name, String className,
      XWikiContext context) {
    super(name, className, context);
    init(context);
  }
  
  /**
   * The cast requires the passed plugin to be an instance of this class.
   */
  public Api getPluginApi(XWikiPluginInterface plugin, XWikiContext context) {
    return new EvvavoImporterPluginApi((EvvavoImporterPlugin) plugin,
        context);
  }

  public String getName() {
    mLogger.debug("Entered method getName");
    return "celementsimporter";
  }
  
  public void init(XWikiContext context) {
    super.init(context);
  }
  
  /**
   * A failure to create or update the registration class is logged as fatal and swallowed, so
   * super.virtualInit still runs.
   */
  public void virtualInit(XWikiContext context) {
    try {
      getSGREventRegistrationClass(context);
    } catch (Exception e) {
      mLogger.fatal(e);
    }
    super.virtualInit(context);
  }
  
  /**
   * Acts only on the "sgrcms" database and returns null elsewhere. If loading the document throws,
   * a new document is built in space Classes and marked for saving. The document is saved only
   * when a field was added, the mapping changed or the content was empty, so repeated calls on an
   * unchanged class write nothing.
   */
  private BaseClass getSGREventRegistrationClass(XWikiContext context) 
      throws XWikiException {
    if(context.getDatabase().equals("sgrcms")) {
      XWiki xwiki = context.getWiki();
      XWikiDocument doc;
      boolean needsUpdate = false;
      try {
        doc = xwiki.getDocument("Classes.SGREventRegistrationClass", context);
      } catch (Exception e) {
        doc = new XWikiDocument();
        doc.setSpace("Classes");
        doc.setName("SGREventRegistrationClass");
        needsUpdate = true;
      }
      BaseClass bclass = doc.getxWikiClass();
      bclass.setName("Classes.SGREventRegistrationClass");
      // `|=` instead of `||` makes every add call run; short-circuiting would skip the remaining
      // fields once one field reported a change.
      needsUpdate |= bclass.addTextField("title", "title", 30);
      needsUpdate |= bclass.addTextField("firstname", "firstname", 30);
      needsUpdate |= bclass.addTextField("name", "name", 30);
      needsUpdate |= bclass.addTextField("address", "address", 30);
      needsUpdate |= bclass.addTextField("zipCity", "zipCity", 30);
      needsUpdate |= bclass.addTextField("phone", "phone", 30);
      needsUpdate |= bclass.addTextField("email", "email", 30);
      needsUpdate |= bclass.addTextAreaField("comments", "comments", 80, 15);
      needsUpdate |= bclass.addDateField("date", "date");
      needsUpdate |= bclass.addTextField("event", "event", 30);
      // Any mapping other than "internal", including none, is replaced and forces a save.
      if (!"internal".equals(bclass.getCustomMapping())) {
      	needsUpdate = true;
      	bclass.setCustomMapping("internal");
      }
      // an empty document gets a blank content
      String content = doc.getContent();
      if ((content == null) || content.equals("")) {
        needsUpdate = true;
        doc.setContent(" ");
      }
      // finally save the class
      if (needsUpdate) {
        xwiki.saveDocument(doc, context);
      }
      return bclass;
    }
    return null;
  }
  
  /**
   * Builds a fresh Importer for each call. inputLength is passed as the expected number of
   * columns, and hasTitleRow tells the importer whether the first row is a header.
   */
  public List<String[]> parseImportCSVFile(Document doc, String filename, 
      String encoding, int inputLength, boolean hasTitleRow,
      XWikiContext context) throws InputFormatException {
    Importer importer = new Importer();
    importer.setHasTitleRow(hasTitleRow);
    importer.setNrOfColumns(inputLength);
    importer.setEncoding(encoding);
    return importer.importCSV(doc.getDocument(), filename, context);
  }

  /**
   * SHOP sums two counts, one from the article import class and one from the category import class
   * (loop = 2); COURSE and MEMBER each run one query. For example, 3 staged articles and 2 staged
   * categories give 5. A query that fails is logged and adds nothing, so errors lower the total
   * instead of throwing.
   */
  public long getNrOfPreimported(String user, String database, 
      XWikiContext context) {
    String[] className = new String[2];
    List<Object> nrOfImports = new ArrayList<Object>();
    int loop =1;
    if(database.equals(SHOP)) {
      className[0]= "Classes.RLSShopArticleImportClass";
      className[1]= "Classes.RLSShopCategoryImportClass";
      loop=2;      
    } else if(database.equals(COURSE)) {
      className[0]= "Classes.RLSCourseImportClass";
    } else if(database.equals(MEMBER)) {
      className[0]= "Classes.SGRMemberImportClass";
    }
    for (int i=0; i<loop; i++) {
      String hql = "select count(ic.id) from " + className[i] 
          + " as ic where ic.importing_user=:user";
      try {
        // The explicit type argument lets the count list be added to the List<Object> accumulator.
        nrOfImports.addAll(this.<Object>searchForUser(hql, user, context));
      } catch (XWikiException e) {
        mLogger.error(e);
      }
    }
    if(nrOfImports.size() > 0) {
      Long nr = 0L;
      Iterator<Object> nrs = nrOfImports.iterator();
      while(nrs.hasNext())  {
        // Relies on each count result coming back as a Long; any other type fails the cast here.
        nr += (Long)nrs.next();
      }
      return nr;
    } else {
      return 0;
    }
  }

  /**
   * Opens a separate session from the store's session factory, binds the single named parameter
   * :user and returns the raw result list, cast unchecked to the caller's element type. Hibernate
   * errors are wrapped in an XWikiException, and the session is closed on every path.
   */
  @SuppressWarnings("unchecked")
  private <T> List<T> searchForUser(String hql, String user,
      XWikiContext context) throws XWikiException {
    XWikiHibernateStore hstore = context.getWiki().getHibernateStore();
    Session session = hstore.getSessionFactory().openSession();
    try {
      Query query = session.createQuery(hql);
      query.setString("user", user);
      return query.list();
    } catch (org.hibernate.HibernateException e) {
      throw new XWikiException(XWikiException.MODULE_XWIKI_STORE,
          XWikiException.ERROR_XWIKI_STORE_HIBERNATE_SEARCH,
          "Exception while searching", e);
    } finally {
      session.close();
    }
  }
  
  ////////////////
  //
  // RLS-Shop Import
  //
  ////////////////
  
  public boolean cleanupRLSShopImport(String user, XWikiContext context) {
    // Returns true without touching the database when the user has nothing staged. executeUpdate
    // returns an affected-row count, so `>= 0` holds for any statement that completes; a statement
    // that fails throws out of the method after the session is closed.
    boolean successful = true;
    if(getNrOfPreimported(user, SHOP, context)>0) {
      XWikiHibernateStore hstore = context.getWiki().getHibernateStore();
      Session session = hstore.getSessionFactory().openSession();
      try {
        String sql = "delete from rls_shop_article_import "
          + "where RSA_IMPORTER=:user";
        Query query = session.createSQLQuery(sql);
        query.setString("user", user);
        successful = (query.executeUpdate() >= 0);
        sql = "delete from rls_shop_category_import "
          + "where RSC_IMPORTER=:user";
        query = session.createSQLQuery(sql);
        query.setString("user", user);
        successful &= (query.executeUpdate() >= 0);
      } finally {
        session.close();
      }
    }
    return successful;
  }

  /**
   * Same pattern as the shop cleanup, here for the single course staging table; the gating count
   * comes from RLSCourseImportClass.
   */
  public boolean cleanupRLSCourseImport(String user, XWikiContext context) {
    boolean successful = true;
    if(getNrOfPreimported(user, COURSE, context)>0) {
      XWikiHibernateStore hstore = context.getWiki().getHibernateStore();
      Session session = hstore.getSessionFactory().openSession();
      try {
        String sql = "delete from rls_courses_import "
          + "where CC_IMPORTER=:user";
        Query query = session.createSQLQuery(sql);
        query.setString("user", user);
        successful = (query.executeUpdate() >= 0);
      } finally {
        session.close();
      }
    }
    return successful;
  }
  
  /**
   * Passes an empty parameter list, so the given SQL must not contain any placeholders.
   */
  public void writeWriter(String sql, Writer writer) 
      throws InputFormatException {
    writer.writeWriter(sql, new ArrayList<String>());
  }
  
  /**
   * The converter's parameters are read after converteToSQL has run, so the SQL and its parameters
   * describe the same rows. An empty string means success. An InputFormatException contributes
   * only its message; any other exception is logged and its full stack trace is returned as text.
   */
  public String importRLSCourseCSVFile(Document doc, String filename, 
      String encoding, int inputLength, boolean hasTitleRow, 
      XWikiContext context) {
    String exceptions = "";
    try {
      List<String[]> result = parseImportCSVFile(doc, filename, encoding, 
          inputLength, hasTitleRow, context);
      RLSCourseConverter conv = new RLSCourseConverter(context);
      String sql = conv.converteToSQL(result, hasTitleRow);
      new SQLWriter(context).writeWriter(sql, conv.getParams());
    } catch (InputFormatException e) {
      exceptions += e.getMessage();
    } catch (Exception e) {
      // return the stacktrace if an exception other than InputFormatException occures
      mLogger.error(e);
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw, true);
      e.printStackTrace(pw);
      pw.flush();
      sw.flush();            
      exceptions += sw.toString();
    }    
    return exceptions;
  }
  
  /**
   * Unlike the CSV variant, this sets neither an encoding nor a column count, and it catches only
   * InputFormatException, so any other exception reaches the caller.
   */
  public String importRLSCourseXLSFile(Document doc, String filename, 
      boolean hasTitleRow, XWikiContext context) {
    String exceptions = "";
    try {
      Importer importer = new Importer();
      importer.setHasTitleRow(hasTitleRow);
      List<String[]> result = importer.importXLS(doc.getDocument(), filename, 
          context);
      RLSCourseConverter conv = new RLSCourseConverter(context);
      String sql = conv.converteToSQL(result, hasTitleRow);
      new SQLWriter(context).writeWriter(sql, conv.getParams());
    } catch (InputFormatException e) {
      exceptions += e.getMessage();
    }
    return exceptions;
  }
  
  /**
   * The only exception caught is InputFormatException, whose message becomes the result; an empty
   * string means the rows were staged.
   */
  public String importRLSShopCSVFile(Document doc, String filename, 
      String encoding, int inputLength, String artOrBook, boolean hasTitleRow, 
      XWikiContext context) {
    String exceptions = "";
    try {
      Importer importer = new Importer();
      importer.setEncoding(encoding);
      importer.setHasTitleRow(hasTitleRow);
      importer.setNrOfColumns(inputLength);
      List<String[]> result = importer.importCSV(doc.getDocument(), filename, context);
      convertAndWriteShopData(artOrBook, hasTitleRow, context, result);
    } catch (InputFormatException e) {
      exceptions += e.getMessage();
    }
    return exceptions;
  }

  /**
   * Sets an encoding and title-row flag but no column count; the column check of the CSV path is
   * not configured here.
   */
  public String importRLSShopXLSFile(Document doc, String filename, 
      String encoding, String artOrBook, boolean hasTitleRow, 
      XWikiContext context) {
    String exceptions = "";
    try {
      Importer importer = new Importer();
      importer.setEncoding(encoding);
      importer.setHasTitleRow(hasTitleRow);
      List<String[]> result = importer.importXLS(doc.getDocument(), filename, 
          context);
      convertAndWriteShopData(artOrBook, hasTitleRow, context, result);
    } catch (InputFormatException e) {
      exceptions += e.getMessage();
    }
    return exceptions;
  }
  
  /**
   * A NullPointerException from either converter is reported as a wrong-category input error.
   * Category rows are written before article rows. An artOrBook value other than SHOP_ARTICLE or
   * SHOP_BOOK converts and writes nothing.
   */
  private void convertAndWriteShopData(String artOrBook, boolean hasTitleRow, XWikiContext context,
    List<String[]> result) throws InputFormatException {
    Writer writer = new SQLWriter(context);
    if (artOrBook.equals(SHOP_ARTICLE)) {
      RLSShopArticleConverter conv = new RLSShopArticleConverter(context);
      try {
        conv.converteToSQL(result, hasTitleRow);
      } catch (NullPointerException npe) {
        throw new InputFormatException("$adminMsg.get('rls_import_shop_wrong_category')");
      }
      writer.writeWriter(conv.getCategorySQL(), conv.getCategoryParams());
      writer.writeWriter(conv.getArticleSQL(), conv.getParams());
    } else if (artOrBook.equals(SHOP_BOOK)) {
      RLSShopBooksConverter conv = new RLSShopBooksConverter(context);
      try {
        conv.converteToSQL(result, hasTitleRow);
      } catch (NullPointerException npe) {
        throw new InputFormatException("$adminMsg.get('rls_import_shop_wrong_category')");
      }
      writer.writeWriter(conv.getCategorySQL(), conv.getCategoryParams());
      writer.writeWriter(conv.getArticleSQL(), conv.getParams());
    }
  }
  
  /**
   * Articles and books share the live tables and are told apart by main category and the sign of
   * RSA_ID: SHOP_ARTICLE uses "ah1" with RSA_ID >= 0, SHOP_BOOK uses "doc1" with RSA_ID < 0. For
   * example, a staged row with RSA_ID 12 is copied in an article run, and one with -5 in a book
   * run. The live rows of the chosen half are deleted, then the user's staged rows of that half
   * are copied in.
   */
  public String importRLSShopData(String user, String artOrBook, 
      XWikiContext context) {
    String result = "";
    if(getNrOfPreimported(user, SHOP, context)>0) {
      XWikiHibernateStore hstore = context.getWiki().getHibernateStore();
      Session session = hstore.getSessionFactory().openSession();
      String mainCat = null;
      String op = null;
      if(artOrBook.equals(SHOP_ARTICLE)) {
        mainCat = "ah1";
        op = ">=";
      } else if(artOrBook.equals(SHOP_BOOK)) {
        mainCat = "doc1";
        op = "<";        
      }
      boolean successful = true;
      try {
        String sql;
        Query query;
        if (mainCat != null) {
          sql = "delete from rls_shop_category "
            + "where RSC_HAUPTKATEGORIE=:cat";
          query = session.createSQLQuery(sql);
          query.setString("cat", mainCat);
          // successful starts as true, so the first `&=` is in effect an assignment.
          successful &= (query.executeUpdate() >= 0);
          if(!successful) { 
            result += "$adminMsg.get('rls_import_shop_error_removing_categories')\n"; 
          }
          sql = "delete from rls_shop_article "
            + "where RSA_ID " + op + "0";
          query = session.createSQLQuery(sql);
          successful &= (query.executeUpdate() >= 0);
          if(!successful) { 
            result += "$adminMsg.get('rls_import_shop_error_removing_articles')\n"; 
          }
        }
        // Copying is skipped when a delete failed, so live rows are not duplicated on top of rows
        // that could not be removed.
        if (successful) {
          sql = "insert into rls_shop_category (RSC_KATEGORIE, "
              + "RSC_HAUPTKATEGORIE, RSC_LANG, RSC_BEZEICHNUNG) ";
          sql += "select RSC_KATEGORIE, RSC_HAUPTKATEGORIE, RSC_LANG, "
              + "RSC_BEZEICHNUNG from rls_shop_category_import ";
          sql += "where RSC_HAUPTKATEGORIE=:cat and RSC_IMPORTER=:user";
          query = session.createSQLQuery(sql);
          query.setString("cat", mainCat);
          query.setString("user", user);
          successful &= (query.executeUpdate() >= 0);
          if(!successful) { 
            result += "$adminMsg.get('rls_import_shop_error_copying_categories')\n"; 
          }
          sql = "insert into rls_shop_article (RSA_ID, RSA_RLS_ID, "
            + "RSA_LANG, RSA_KATEGORIE, RSA_PREIS, RSA_TITEL, "
            + "RSA_BEZEICHNUNG) ";
          sql += "select RSA_ID, RSA_RLS_ID, RSA_LANG, RSA_KATEGORIE, "
            + "RSA_PREIS, RSA_TITEL, RSA_BEZEICHNUNG from "
            + "rls_shop_article_import ";
          sql += "where RSA_ID" + op + "0 and RSA_IMPORTER=:user";
          query = session.createSQLQuery(sql);
          query.setString("user", user);
          successful &= (query.executeUpdate() >= 0);
          if(!successful) { 
            result += "$adminMsg.get('rls_import_shop_error_copying_articles')\n"; 
          }
        }
      } finally {
        session.close();
      }
    } else {
      result += "$adminMsg.get('rls_import_shop_error_no_preimport')";
    }
    return result;
  }
  
  ////////////////
  //
  // SGR-Member Import
  //
  ////////////////
  
  
  public boolean cleanupSGRMemberImport(String user, XWikiContext context) {
    boolean successful = true;
    if(getNrOfPreimported(user, MEMBER, context)>0) {
      XWikiHibernateStore hstore = context.getWiki().getHibernateStore();
      Session session = hstore.getSessionFactory().openSession();
      try {
        String sql = "delete from sgr_member_import "
          + "where SM_IMPORTER=:user";
        Query query = session.createSQLQuery(sql);
        query.setString("user", user);
        successful = (query.executeUpdate() >= 0);
      } finally {
        session.close();
      }
      mLogger.debug("deleted - preimported for " + user + ": " + getNrOfPreimported(user, MEMBER, context));
    }
    return successful;
  }
  
  /**
   * Parses, converts and stages the member rows, then appends a text explaining how the accounts
   * would change. An InputFormatException stops the sequence and its message is returned instead.
   */
  public String preimportSGRMemeberCSVFile(String importingUser, Document doc, 
      String filename, String encoding, int inputLength, boolean hasTitleRow,
      XWikiContext context) {
    String resultString = "";
    try {
      Importer importer = new Importer();
      importer.setEncoding(encoding);
      importer.setHasTitleRow(hasTitleRow);
      importer.setNrOfColumns(inputLength);
      List<String[]> result = importer.importCSV(doc.getDocument(), filename, context);
      convertAndWriteSGRMember(result, hasTitleRow, context);
      resultString += explainSGRImport(importingUser, context);
    } catch (InputFormatException e) {
      resultString += e.getMessage();
    }
    return resultString;
  }
  
  /**
   * Java evaluates arguments left to right, so converteToSQL runs before getParams reads the
   * parameters it filled.
   */
  private void convertAndWriteSGRMember(List<String[]> result, 
      boolean hasTitleRow, XWikiContext context) throws InputFormatException {
    SGRMemberConverter conv = new SGRMemberConverter(context);
    Writer writer = new SQLWriter(context);      
    writer.writeWriter(conv.converteToSQL(result, hasTitleRow), conv.getParams());
  }

  public String preimportSGRMemberXLSFile(String importingUser, Document doc, 
      String filename, boolean hasTitleRow, XWikiContext context) {
    String resultString = "";
    try {
      Importer importer = new Importer();
      importer.setHasTitleRow(hasTitleRow);
      List<String[]> result = importer.importXLS(doc.getDocument(), filename, 
          context);
      convertAndWriteSGRMember(result, hasTitleRow, context);
      resultString += explainSGRImport(importingUser, context);
    } catch (InputFormatException e) {
      resultString += e.getMessage();
    }
    return resultString;
  }

  /**
   * Compares live members that have a non-empty email with the importing user's staged members
   * that have a non-empty email, and returns UpdateSGRUserAccounts' explanation prefixed with an
   * "<!-- explain -->" marker. A search error is logged, and an empty string is returned.
   */
  private String explainSGRImport(String importingUser, XWikiContext context) 
      throws InputFormatException {
    String hqlOld = "select email, userGroup, firstname, name, city, region "
      + "from Classes.SGRMemberClass " 
      + "where length(email)>0";
    String hqlNew = "select email, userGroup, firstname, name, city, region " 
      + "from Classes.SGRMemberImportClass " 
      + "where length(email)>0 and importing_user=:user";
    XWikiStoreInterface storage = context.getWiki().getStore();
    String expl = "";
    try {
      List<Object[]> oldUsers = storage.search(hqlOld, 0, 0, context);
      List<Object[]> newUsers = this.<Object[]>searchForUser(hqlNew,
          importingUser, context);
      expl = "<!-- explain -->" + new UpdateSGRUserAccounts(oldUsers, newUsers)
      .explainUpdateUserAccounts(context);
    } catch (XWikiException e) {
      mLogger.error("Error while explaining!", e);
    }
    mLogger.info("EXPLAIN: " + expl);
    return expl;
  }
  
  
  
  /**
   * Replaces the whole live member table with the importing user's staged rows and then clears
   * those staged rows. With withAccounts set, live members are read before and after the
   * replacement and both lists go to UpdateSGRUserAccounts; its text then becomes the entire
   * result. Nothing happens, apart from the error message, when the user has no staged rows.
   */
  public String importSGRMemeberFile(String importingUser, 
      boolean withAccounts, XWikiContext context) 
      throws InputFormatException, XWikiException {
    String result = "";
    String sql;
    if(getNrOfPreimported(importingUser, MEMBER, context)>0) {
      XWikiHibernateStore hstore = context.getWiki().getHibernateStore();
      boolean successful = true;
      List<Object[]> oldUsers = null;
      List<Object[]> newUsers = null;
      String hql = "select email, userGroup, firstname, name, city, region "
        + "from Classes.SGRMemberClass " 
        + "where length(email)>0";

      
      XWikiStoreInterface storage = context.getWiki().getStore();
      if(withAccounts) {
        // The old snapshot must be taken before the delete below; reading it afterwards would make
        // it equal to the new one.
        oldUsers = storage.search(hql, 0, 0, context);
      }
      // opened once the search is done, so a failed search leaves no session open
      Session session = hstore.getSessionFactory().openSession();
      try {
        // This delete removes every live member, not only rows linked to the importing user.
        sql = "delete from sgr_member";
        Query query = session.createSQLQuery(sql);
        successful &= (query.executeUpdate() >= 0);
        if(!successful) { 
          result += "$adminMsg.get('sgr_import_member_error_removing_members')\n"; 
        }
        if (successful) {
          sql = "insert into sgr_member (SM_ID, SM_NAME, SM_FIRSTNAME, " 
              + "SM_ADDITION, SM_ADDRESS, ";
          sql += "SM_POBOX, SM_ZIP, SM_CITY, SM_REGION, SM_PHONE, SM_FAX, "
            + "SM_EMAIL, SM_WEBPAGE, ";
          sql += "SM_COUNTRY, SM_IN_INDEX, SM_SGR, SM_USER_GROUP) ";
          sql += "select SM_ID, SM_NAME, SM_FIRSTNAME, SM_ADDITION, "
              + "SM_ADDRESS, ";
          sql += "SM_POBOX, SM_ZIP, SM_CITY, SM_REGION, SM_PHONE, "
            + "SM_FAX, SM_EMAIL, SM_WEBPAGE, ";
          sql += "SM_COUNTRY, SM_IN_INDEX, SM_SGR, SM_USER_GROUP ";
          sql += "from sgr_member_import ";
          sql += "where SM_IMPORTER=:user";
          query = session.createSQLQuery(sql);
          query.setString("user", importingUser);
          successful &= (query.executeUpdate() >= 0);
          if(!successful) { 
            result += "$adminMsg.get('sgr_import_member_error_copying_members')\n"; 
          }
        }
      } finally {
        session.close();
      }
      // Staged rows are kept when the copy failed, so the import can be retried without a new
      // preimport.
      if(successful) {
        successful &= cleanupSGRMemberImport(importingUser, context);
      }
      if(successful && withAccounts) {
        try {
          // A failed read of the new members is logged and rethrown, after the table has already
          // been replaced and staging cleared.
          newUsers = storage.search(hql, 0, 0, context);
        } catch (XWikiException e) {
          mLogger.error(e);
          throw e;
        }
        String userMutations = new UpdateSGRUserAccounts(oldUsers, newUsers)
          .updateUserAccounts(context);        
        result = userMutations;
      }
    } else {
      result += "$adminMsg.get('sgr_import_member_error_no_preimport')";
    }
    return result;
  }
  
}
