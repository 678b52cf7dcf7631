package com.evvavo.example;

import com.evvavo.cxml.plugin.PunchOutPluginApi;
import com.xpn.xwiki.XWiki;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.store.XWikiHibernateStore;
import com.xpn.xwiki.web.XWikiRequest;
import com.xpn.xwiki.web.XWikiResponse;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Does the host's part: starts the stand-in wiki with its database and the four plug-ins, then
 * hands each cXML file named on the command line to the cXML plug-in as an HTTP POST and prints
 * the answer. With no file it sends one GET, which answers a ping.
 */
public class Example {

  private static final String CXML_PAGE = "/xwiki/bin/view/Main/cXML";

  public static void main(String[] args) throws Exception {
    XWikiContext context = new XWikiContext();
    context.setURL(new URL("http://localhost" + CXML_PAGE));
    new XWiki(new XWikiHibernateStore("importer.hbm.xml", "importer-schema.sql"), Arrays.asList(
        "com.evvavo.cxml.plugin.PunchOutPlugin", "com.evvavo.importer.plugin.EvvavoImporterPlugin",
        "com.evvavo.rls.plugin.EvvavoRlsPlugin", "com.evvavo.web.plugin.EvvavoWebPlugin"), context);
    if (args.length == 0) {
      System.out.println(handle(new MockHttpServletRequest("GET", CXML_PAGE), context));
    }
    for (String file : args) {
      MockHttpServletRequest request = new MockHttpServletRequest("POST", CXML_PAGE);
      request.setContent(Files.readAllBytes(Paths.get(file)));
      System.out.println(handle(request, context));
    }
  }

  private static String handle(MockHttpServletRequest request, XWikiContext context) {
    context.setRequest(new XWikiRequest(request));
    context.setResponse(new XWikiResponse(new MockHttpServletResponse()));
    return ((PunchOutPluginApi) context.getWiki().getPluginApi("celementscxml", context))
        .handle_cXML_Request();
  }

}
