package com.evvavo.rls.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.xpn.xwiki.XWiki;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;
import com.xpn.xwiki.store.XWikiHibernateStore;
import com.xpn.xwiki.web.XWikiRequest;

import java.util.List;

import org.apache.velocity.VelocityContext;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class EvvavoRlsPluginTest {

  private XWikiContext context;
  private XWiki wiki;
  private EvvavoRlsPluginApi api;
  /**
   * Kept so a test can change the flag's values in place, without saving its document again.
   */
  private BaseObject globalFlag;

  @Before
  public void startWiki() throws Exception {
    context = new XWikiContext();
    wiki = new XWiki(new XWikiHibernateStore(), List.of("com.evvavo.rls.plugin.EvvavoRlsPlugin",
        "com.evvavo.web.plugin.EvvavoWebPlugin"), context);
    api = (EvvavoRlsPluginApi) wiki.getPluginApi("celementsrls", context);
    XWikiDocument globalDoc = wiki.getDocument("ch.Kurse", context);
    globalFlag = globalDoc.newObject("Classes.RlsPageGlobalFlag", context);
    globalFlag.setIntValue("IsRequired", 1);
    globalFlag.setIntValue("IsEditable", 0);
    globalFlag.setIntValue("submenu_allowed", 1);
    wiki.saveDocument(globalDoc, context);
  }

  private void savePage(String fullName, String content) throws Exception {
    XWikiDocument doc = wiki.getDocument(fullName, context);
    doc.setContent(content);
    wiki.saveDocument(doc, context);
  }

  @Test
  public void pagesOfTheChSpaceAreGlobalForTheRegions() throws Exception {
    // Bern.Kurse counts as global because ch.Kurse, the page of the same name in the ch space,
    // holds a required flag; the ch page itself does not, and Bern.Other has no flagged
    // counterpart.
    assertTrue(api.isGlobalPage("Bern.Kurse"));
    assertFalse(api.isGlobalPage("ch.Kurse"));
    assertFalse(api.isGlobalPage("Bern.Other"));
    context.setDoc(wiki.getDocument("Thun.Kurse", context));
    assertTrue(api.isGlobalPage());
    assertEquals("ch.Kurse", api.getGlobalPageDoc("Bern.Kurse").getDocument().getFullName());
    assertTrue(api.hasGlobalContent("Bern.Kurse"));
    // With IsEditable 0 the region page shows the global content and may not be edited; the
    // unflagged Bern.Other stays editable.
    assertFalse(api.isEditable("Bern.Kurse"));
    assertTrue(api.submenuAllowed("Bern.Kurse"));
    assertTrue(api.isEditable("Bern.Other"));
    assertTrue(api.submenuAllowed("Bern.Other"));

    // The flag is changed in place and not saved; flushCache comes before the checks that expect
    // the new values.
    globalFlag.setIntValue("IsEditable", 1);
    globalFlag.setIntValue("submenu_allowed", 0);
    api.flushCache();
    assertFalse(api.hasGlobalContent("Bern.Kurse"));
    assertTrue(api.isEditable("Bern.Kurse"));
    assertFalse(api.submenuAllowed("Bern.Kurse"));
    globalFlag.setIntValue("IsRequired", 0);
    assertFalse(api.isGlobalPage("Bern.Kurse"));
  }

  @Test
  public void pageWithOnlyEditorLeftoversIsEmpty() throws Exception {
    // The leftovers are a paragraph holding only &nbsp;, a newline and a line break; Bern.Neu is
    // never saved and has empty content, while an image tag alone counts as content.
    savePage("Bern.Leer", "<p>&nbsp;</p>\n<br />");
    savePage("Bern.Kurs", "<p>Kurs</p>");
    savePage("Bern.Bild", "<p><img src=\"a.png\" /></p>");
    assertTrue(api.isEmpty("Bern.Leer"));
    assertTrue(api.isEmpty("Bern.Neu"));
    assertFalse(api.isEmpty("Bern.Kurs"));
    assertFalse(api.isEmpty("Bern.Bild"));

    // A French translation with text makes the same page non-empty once the context's language is
    // fr, so isEmpty reads the translated content.
    XWikiDocument translation = new XWikiDocument("Bern", "Leer");
    translation.setLanguage("fr");
    translation.setContent("<p>Cours</p>");
    wiki.saveDocument(translation, context);
    context.setLanguage("fr");
    assertFalse(api.isEmpty("Bern.Leer"));
  }

  /**
   * Each course field carries its course number as a suffix; the numbers are 1 and 3, not 1 to
   * nrOfCourses, and objNr repeats each one. The third test expects the malformed times to come
   * out as 09:30 (from 9 and 3x0) and 10:00 (from 10h and -).
   */
  private MockHttpServletRequest courseRequest(String content) {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/xwiki/bin/save/Bern/Kurs1");
    request.addParameter("content", content);
    request.addParameter("detailContent", "Details " + content);
    request.addParameter("nrOfCourses", "2");
    for (String nr : new String[] {"1", "3"}) {
      request.addParameter("objNr" + nr, nr);
      request.addParameter("courseId" + nr, "K" + nr);
      request.addParameter("courseLocation" + nr, "Halle " + nr);
      request.addParameter("courseZip" + nr, "3000");
      request.addParameter("courseCity" + nr, "Bern");
      request.addParameter("courseDay" + nr, "Mo");
      request.addParameter("courseFromTimeHH" + nr, "9");
      request.addParameter("courseFromTimeMM" + nr, "3x0");
      request.addParameter("courseToTimeHH" + nr, "10h");
      request.addParameter("courseToTimeMM" + nr, "-");
    }
    // Set on the context, where saveCourse runs, and also returned so a test can change a
    // parameter before saving.
    context.setRequest(new XWikiRequest(request));
    return request;
  }

  /**
   * Sets the language both in the velocity context, stored under vcontext with de as default
   * language, and in the wiki context, and makes Bern.Kurs1 the current document.
   */
  private void saveCourse(String language, MockHttpServletRequest request) throws Exception {
    VelocityContext vcontext = new VelocityContext();
    vcontext.put("language", language);
    vcontext.put("default_language", "de");
    context.put("vcontext", vcontext);
    context.setLanguage(language);
    context.setDoc(wiki.getDocument("Bern.Kurs1", context));
    api.saveCourse();
  }

  @Test
  public void courseIsSavedWithItsDetailsAndCourses() throws Exception {
    saveCourse("de", courseRequest("Yoga"));
    XWikiDocument course = wiki.getDocument("Bern.Kurs1", context);
    assertEquals("Yoga", course.getContent());
    // The detail content lands on a page of the same name in a space named after the course's
    // space plus _KursDetails.
    assertEquals("Details Yoga", wiki.getDocument("Bern_KursDetails.Kurs1", context).getContent());
    assertEquals(2, course.getObjects("Classes.RLSCourseClass").size());
    BaseObject second = course.getObjects("Classes.RLSCourseClass").get(1);
    assertEquals("K3", second.getStringValue("course_id"));
    assertEquals("Halle 3", second.getStringValue("location"));
    assertEquals("09:30", second.getStringValue("from_time"));
    assertEquals("10:00", second.getStringValue("to_time"));

    MockHttpServletRequest request = courseRequest("Yoga");
    request.setParameter("nrOfCourses", "1");
    saveCourse("de", request);
    assertEquals(1, course.getObjects("Classes.RLSCourseClass").size());

    // A French save writes translations of both pages and leaves the default content and the empty
    // language of the original as they were.
    saveCourse("fr", courseRequest("Yoga fr"));
    assertEquals("Yoga fr", wiki.getDocument("Bern.Kurs1", context).getTranslatedDocument(context)
        .getContent());
    assertEquals("Details Yoga fr", wiki.getDocument("Bern_KursDetails.Kurs1", context)
        .getTranslatedDocument(context).getContent());
    assertEquals("Yoga", course.getContent());
    assertEquals("", course.getLanguage());
    assertEquals("Details Yoga", wiki.getDocument("Bern_KursDetails.Kurs1", context).getContent());
  }

}
