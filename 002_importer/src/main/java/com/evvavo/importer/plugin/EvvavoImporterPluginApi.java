/*
 * Exposes the importer plugin to scripts, supplying the Api's own context on every call so callers
 * never pass one. Each preimport method first clears the current user's staged rows, then
 * dispatches on the filename suffix: ".csv" or ".xls", matched case-sensitively, while any other
 * suffix stages nothing. Results and errors come back as strings.
 */
package com.evvavo.importer.plugin;

import com.evvavo.importer.InputFormatException;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.api.Api;
import com.xpn.xwiki.api.Document;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EvvavoImporterPluginApi extends Api {

  private static Log mLogger = LogFactory.getFactory().getInstance(EvvavoImporterPluginApi.class);
  private EvvavoImporterPlugin plugin;
  
  public EvvavoImporterPluginApi(EvvavoImporterPlugin plugin,
      XWikiContext context) {
    super(context);
    setPlugin(plugin);
  }

  
  public EvvavoImporterPlugin getPlugin() {
    return plugin;
  }
  
  public void setPlugin(EvvavoImporterPlugin plugin) {
    this.plugin = plugin;
  }
  
  /**
   * Converts the long count to a string for script output.
   */
  public String getNrOfPreimported(String user, String database) {
    return "" + plugin.getNrOfPreimported(user, database, context);
  }
  
  /**
   * Cleanup is done for context.getUser(), not for a passed user. If cleanup fails, its message is
   * kept and the new file is still staged, with any import error appended.
   */
  public String preimportShopFile(Document doc, String filename, 
      String encoding, int inputLength, String artOrBook, 
      boolean hasTitleRow) {
    String exceptions="";
    if(!cleanupShopImport(context.getUser())) {
      exceptions = "$adminMsg.get('import_error_cleaning_old_preimports')";
    }
    if (filename.endsWith(".csv")) {
      exceptions += plugin.importRLSShopCSVFile(doc, filename, encoding, 
          inputLength, artOrBook, hasTitleRow, context);
    } else if (filename.endsWith(".xls")) {
      exceptions += plugin.importRLSShopXLSFile(doc, filename, encoding, 
          artOrBook, hasTitleRow, context);
    }
    return exceptions;
  }
  
  /**
   * Staged rows are cleared after the copy whatever the copy reported; the cleanup result is
   * ignored.
   */
  public String importShopData(String user, String artOrBook) {
    String result = plugin.importRLSShopData(user, artOrBook, context);
    cleanupShopImport(user);
    return result;
  }
  
  public String preimportCourseFile(Document doc, String filename, 
      String encoding, int inputLength, boolean hasTitleRow) {
    String exceptions="";
    if(!cleanupCourseImport(context.getUser())) {
      exceptions = "$adminMsg.get('import_error_cleaning_old_preimports')";
    }
    if (filename.endsWith(".csv")) {
      exceptions += plugin.importRLSCourseCSVFile(doc, filename, encoding, 
          inputLength, hasTitleRow, context);
    } else if(filename.endsWith(".xls")) {
      exceptions += plugin.importRLSCourseXLSFile(doc, filename, hasTitleRow, 
          context);
    }
    return exceptions;
  }
  
  /**
   * importingUser is used only for the explanation step, while cleanup uses the context user. Any
   * exception, not only an input error, is caught and returned as a stack-trace string.
   */
  public String preimportSGRMemberFile(String importingUser, Document doc, 
      String filename, String encoding, int inputLength, boolean hasTitleRow) {
    String exceptions = "";
    try {
      if(!cleanupSGRMemberImport(context.getUser())) {
        exceptions = "$adminMsg.get('import_error_cleaning_old_preimports')";
      }
      if(filename.endsWith(".csv")) {
        exceptions += plugin.preimportSGRMemeberCSVFile(importingUser, doc, 
            filename, encoding, inputLength, hasTitleRow, context);
      } else if(filename.endsWith(".xls")) {
        exceptions += plugin.preimportSGRMemberXLSFile(importingUser, doc, 
            filename, hasTitleRow, context);
      }
      return exceptions;
    } catch (Exception e) {
      // return the stacktrace if an exception other than InputFormatException occures
      mLogger.error(e);
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw, true);
      e.printStackTrace(pw);
      pw.flush();
      sw.flush();
      return sw.toString();
    }
  }
  
  /**
   * Imports the preimported members without updating user accounts.
   */
  public String importSGRMemeberFile(String importingUser) throws XWikiException {
    return importSGRMemeberFile(importingUser, false);
  }
  
  /**
   * An InputFormatException is returned as its toString text, while an XWikiException reaches the
   * caller.
   */
  public String importSGRMemeberFile(String importingUser, boolean withAccounts) 
      throws XWikiException {
    try {
      return plugin.importSGRMemeberFile(importingUser, withAccounts, context);
    } catch (InputFormatException e) {
      return e.toString();
    }
  }
  
  public boolean cleanupSGRMemberImport(String user) {
    return plugin.cleanupSGRMemberImport(user, context);
  }

  public boolean cleanupShopImport(String user) {
    return plugin.cleanupRLSShopImport(user, context);
  }
  
  public boolean cleanupCourseImport(String user) {
    return plugin.cleanupRLSCourseImport(user, context);
  }

  /**
   * Checks the "edit" right on the named page. A lookup or access error is logged, and false is
   * returned.
   */
  public boolean hasRights(String page) {
    boolean hasRights = false;
    try {
      hasRights = context.getWiki().checkAccess("edit", context.getWiki().getDocument(page, context), context);
    } catch (XWikiException e) {
      mLogger.error(e);
    }
    return hasRights;
  }
  
}
