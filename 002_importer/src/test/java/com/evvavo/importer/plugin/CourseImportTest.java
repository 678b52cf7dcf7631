/*
 * Runs course files through preimportCourseFile into rls_courses_import and checks the stored
 * rows. preimport builds a CSV with a title row and one course per given day name. Courses are
 * named K0, K1 and so on in order, so days() returns their day numbers in input order. The tests
 * show day names mapped to 0 to 6 starting at Monday and the language inferred from the names.
 * They also show blank XLS rows skipped and one bad day rejecting the whole file.
 */
package com.evvavo.importer.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xpn.xwiki.api.Document;

import org.junit.Test;

public class CourseImportTest extends ImporterWikiTestCase {

  private static final String TITLE = "PLZ,Ort,Lokal,Tag,Von,Bis,Kurs,Typ,Kategorie";

  private String preimport(String... days) throws Exception {
    String[] lines = new String[days.length + 1];
    lines[0] = TITLE;
    for (int i = 0; i < days.length; i++) {
      // Ids are K plus the index, so ordering by CC_COURSE_ID keeps input order only up to ten
      // courses, since K10 would sort before K2.
      lines[i + 1] = "8000,Zürich,Halle,"+ days[i] + ",18:00,19:30,K" + i + ",Yoga,Sport";
    }
    Document doc = attachCsv("courses.csv", "ISO-8859-1", lines);
    // 9 matches the nine title columns.
    return api.preimportCourseFile(doc, "courses.csv", "ISO-8859-1", 9, true);
  }

  private Object[] days() {
    return rows("select CC_DAY from rls_courses_import order by CC_COURSE_ID").toArray();
  }

  @Test
  public void coursesArePreimportedWithTheirDayNumbers() throws Exception {
    // An empty answer means success. Lu, Je and Di read as French give Monday 0, Thursday 3 and
    // Sunday 6.
    assertEquals("", preimport("Lu", "Je", "Di"));
    assertArrayEquals(new Object[] {0, 3, 6}, days());
    // CC_IMPORTER records the context user, here XWiki.admin.
    assertArrayEquals(new Object[] {"8000", "Zürich", "Halle", "18:00", "19:30", "Yoga", "Sport",
        "XWiki.admin"}, (Object[]) rows("select CC_ZIP, CC_CITY, CC_LOCATION, CC_FROM_TIME,"
        + " CC_TO_TIME, CC_COURSE_TYPE, CC_COURSE_CATEGORY, CC_IMPORTER from rls_courses_import"
        + " where CC_COURSE_ID = 'K0'").get(0));
  }

  @Test
  public void dayNamesTellTheLanguage() throws Exception {
    preimport("Mo", "Di", "Do");
    assertArrayEquals(new Object[] {0, 1, 3}, days());
    preimport("Ma", "Gi", "Do");
    assertArrayEquals(new Object[] {1, 3, 6}, days());
    // Lu, Ma, Me and Ve are French or Italian; the first of those remaining wins
    preimport("Lu", "Me", "Di");
    assertArrayEquals(new Object[] {0, 2, 6}, days());
  }

  @Test
  public void coursesFromXlsSkipBlankRows() throws Exception {
    // The middle row is empty and is skipped. The empty Kategorie cell is simply not written by
    // attachXls.
    Document doc = attachXls("courses.xls", TITLE.split(","), new String[0],
        new String[] {"8000", "Zürich", "Halle", "Je", "18:00", "19:30", "K0", "Yoga", ""});
    assertEquals("", api.preimportCourseFile(doc, "courses.xls", "UTF-8", 9, true));
    assertArrayEquals(new Object[] {3}, days());
  }

  @Test
  public void shortOrUnknownDayIsRejected() throws Exception {
    // Row numbers count the title line, so the second course is row 3. A one-letter day fails just
    // like the unknown Xy.
    String answer = preimport("Je", "L");
    assertTrue(answer, answer.startsWith("$adminMsg.get('rls_import_course_wrong_date', ['3'])"));
    answer = preimport("L", "Je");
    assertTrue(answer, answer.startsWith("$adminMsg.get('rls_import_course_wrong_date', ['2'])"));
    answer = preimport("Je", "Xy");
    assertTrue(answer, answer.startsWith("$adminMsg.get('rls_import_course_wrong_date', ['3'])"));
    // None of the three rejected files left rows behind.
    assertEquals(0, count("rls_courses_import"));
  }

}
