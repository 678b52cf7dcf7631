/*
 * Each test starts with a fresh wiki on database xwiki as XWiki.admin and reaches the plug-in
 * through its API registered as celementsimporter. Import files are attached to Admin.Import, and
 * the returned Document is what the API's preimport calls read them from. rows, execute and count
 * each open and close their own Hibernate session on the wiki store, so tests can seed and inspect
 * tables directly.
 */
package com.evvavo.importer.plugin;

import com.xpn.xwiki.XWiki;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.api.Document;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.store.XWikiHibernateStore;

import java.io.ByteArrayOutputStream;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.hibernate.Session;
import org.junit.Before;

/**
 * A wiki with the importer plug-in loaded as the host loads it, its database built from the
 * importer's schema and mapping, and an admin page to attach the import files to.
 */
public abstract class ImporterWikiTestCase {

  protected XWikiContext context;
  protected XWiki wiki;
  protected EvvavoImporterPluginApi api;
  protected XWikiDocument importPage;

  @Before
  public void startWiki() throws Exception {
    startWiki("xwiki");
  }

  /**
   * Tests call this again with another database to restart the wiki there. Every field is
   * reassigned, so values read before the restart refer to the old wiki.
   */
  protected void startWiki(String database) throws Exception {
    context = new XWikiContext();
    context.setDatabase(database);
    context.setUser("XWiki.admin");
    wiki = new XWiki(new XWikiHibernateStore("importer.hbm.xml", "importer-schema.sql"),
        List.of("com.evvavo.importer.plugin.EvvavoImporterPlugin"), context);
    api = (EvvavoImporterPluginApi) wiki.getPluginApi("celementsimporter", context);
    importPage = wiki.getDocument("Admin.Import", context);
  }

  protected Document attach(String filename, byte[] content) {
    importPage.addAttachment(filename, content);
    // Returns the API view of the page that now carries the attachment, which is the argument the
    // import calls take.
    return importPage.newDocument(context);
  }

  protected Document attachCsv(String filename, String charset, String... lines)
      throws Exception {
    // Lines are joined with CRLF, and the last line also ends with one. The text is encoded in the
    // given charset, so ISO-8859-1 stores ü as a single byte.
    return attach(filename, (String.join("\r\n", lines) + "\r\n").getBytes(charset));
  }

  protected Document attachXls(String filename, String[]... rows) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    WritableWorkbook workbook = Workbook.createWorkbook(out);
    WritableSheet sheet = workbook.createSheet("import", 0);
    for (int row = 0; row < rows.length; row++) {
      for (int col = 0; col < rows[row].length; col++) {
        // An empty string writes no cell at all, so an all-empty row stays blank in the sheet.
        if (!"".equals(rows[row][col])) {
          sheet.addCell(new Label(col, row, rows[row][col]));
        }
      }
    }
    // write puts the workbook into out and close finishes it; the byte array is taken only after
    // both.
    workbook.write();
    workbook.close();
    return attach(filename, out.toByteArray());
  }

  protected List<?> rows(String sql) {
    Session session = wiki.getHibernateStore().getSessionFactory().openSession();
    try {
      // A single-column query lists the values themselves, while several columns give one Object[]
      // per row, which is why callers cast.
      return session.createNativeQuery(sql).list();
    } finally {
      session.close();
    }
  }

  protected void execute(String sql) {
    Session session = wiki.getHibernateStore().getSessionFactory().openSession();
    try {
      session.createNativeQuery(sql).executeUpdate();
    } finally {
      session.close();
    }
  }

  protected long count(String table) {
    // The table argument may carry a where clause. The count comes back as some Number subtype, so
    // it is read through Number.
    return ((Number) rows("select count(*) from " + table).get(0)).longValue();
  }

}
