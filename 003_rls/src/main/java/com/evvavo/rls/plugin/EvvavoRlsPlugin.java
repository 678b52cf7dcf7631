/*
 * An XWiki plugin that decides whether a page is "global", meaning a page of the same name exists
 * in space "ch" and carries a Classes.RlsPageGlobalFlag object with IsRequired set to 1. The flag
 * checks run from isGlobalPage through getGlobalPageDoc and getGlobalPageFlag, and isEditable,
 * submenuAllowed and hasGlobalContent build on that result. saveCourse stores a course page from
 * the current request. It first writes the page text and a companion detail page, either in the
 * default language or as a translation, then replaces the page's Classes.RLSCourseClass objects
 * with ones built from numbered request parameters. It needs a "vcontext" entry holding "language"
 * and "default_language", and request parameters nrOfCourses, objNrN and the courseXxxN fields.
 */
package com.evvavo.rls.plugin;

import com.evvavo.rls.RlsUtils;
import com.evvavo.web.plugin.EvvavoWebPlugin;
import com.xpn.xwiki.XWiki;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.api.Api;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;
import com.xpn.xwiki.plugin.XWikiDefaultPlugin;
import com.xpn.xwiki.plugin.XWikiPluginInterface;
import com.xpn.xwiki.web.XWikiRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;

public class EvvavoRlsPlugin extends XWikiDefaultPlugin {

    /**
     * Number of consecutive ids findSaveId probes past its start before it gives up and returns
     * -1.
     */
    private static final int COURSE_LIMIT = 1000;

    /**
     * Space that holds the global counterpart pages; a page already in this space is never itself
     * treated as global.
     */
    private static final String RLS_CH_SPACE = "ch";

    private static Log mLogger = LogFactory.getFactory().getInstance(
            EvvavoRlsPlugin.class);

    static RlsUtils util = new RlsUtils();

    public EvvavoRlsPlugin(String name, String className, XWikiContext context) {
        super(name, className, context);
        init(context);
    }

    /**
     * The plugin is cast to EvvavoRlsPlugin, so passing any other plugin type throws
     * ClassCastException.
     */
    public Api getPluginApi(XWikiPluginInterface plugin, XWikiContext context) {
        return new EvvavoRlsPluginApi((EvvavoRlsPlugin) plugin, context);
    }

    /**
     * Fixed name, independent of the name passed to the constructor.
     */
    public String getName() {
        mLogger.debug("Entered method getName");
        return "celementsrls";
    }

    public boolean isGlobalPage(XWikiContext context) {
        return isGlobalPage(context.getDoc(), context);
    }

    /**
     * A name with no stored document still gets a check: an unsaved document carrying only that
     * full name is built, so its page name can be mapped into "ch".
     */
    public boolean isGlobalPage(String fullname, XWikiContext context)
            throws XWikiException {
        XWiki wiki = context.getWiki();
        XWikiDocument lokaldoc = null;
        if (wiki.exists(fullname, context)) {
            lokaldoc = wiki.getDocument(fullname, context);
        } else {
            lokaldoc = new XWikiDocument();
            lokaldoc.setFullName(fullname);
        }
        return isGlobalPage(lokaldoc, context);
    }

    /**
     * Global only when the document is outside "ch", "ch.<page name>" exists, and its flag object
     * has IsRequired == 1. A missing flag object gives false, and an XWikiException is printed and
     * also yields false.
     */
    private boolean isGlobalPage(XWikiDocument doc, XWikiContext context) {
        boolean isGlobalPage = false;
        if (!RLS_CH_SPACE.equals(doc.getSpace())
                && (context.getWiki().exists(getGlobalPageFullName(doc), context))) {
            try {
                BaseObject pageGlobalFlag = getGlobalPageFlag(doc, context);
                if (pageGlobalFlag != null) {
                    isGlobalPage = pageGlobalFlag.getIntValue("IsRequired") == 1;
                }
            } catch (XWikiException e) {
                e.printStackTrace();
            }
        }
        return isGlobalPage;
    }

    /**
     * Returns null when the global document has no Classes.RlsPageGlobalFlag object; callers treat
     * that as "flag not set".
     */
    private BaseObject getGlobalPageFlag(XWikiDocument localDoc, XWikiContext context)
            throws XWikiException {
        return getGlobalPageDoc(localDoc, context).getObject("Classes.RlsPageGlobalFlag");
    }

    public XWikiDocument getGlobalPageDoc(String localFullName, XWikiContext context)
            throws XWikiException {
        return getGlobalPageDoc(context.getWiki().getDocument(localFullName, context),
                context);
    }

    private XWikiDocument getGlobalPageDoc(XWikiDocument localDoc, XWikiContext context)
            throws XWikiException {
        return context.getWiki().getDocument(getGlobalPageFullName(localDoc), context);
    }

    /**
     * Only the page name is kept and the space is dropped, so "Main.Kurs" and "Other.Kurs" both
     * map to "ch.Kurs".
     */
    private String getGlobalPageFullName(XWikiDocument doc) {
        return RLS_CH_SPACE + "." + doc.getName();
    }

    /**
     * True only for a global page whose IsEditable flag is not 1, i.e. its content comes from the
     * "ch" page.
     */
    public boolean hasGlobalContent(String fullname, XWikiContext context)
            throws XWikiException {
        return (isGlobalPage(fullname, context) && (!isEditable(fullname, context)));
    }

    /**
     * Delegates to the plugin registered as "celementsweb"; the cast fails if that plugin is not
     * an EvvavoWebPlugin.
     */
    @SuppressWarnings("deprecation")
    public boolean isEmpty(String fullname, XWikiContext context) {
        return ((EvvavoWebPlugin) context.getWiki().getPlugin("celementsweb",
                context)).isEmptyRTEDocument(fullname, context);
    }

    /**
     * Non-global pages are always editable; for global pages the IsEditable flag on the "ch" page
     * decides.
     */
    public boolean isEditable(String fullname, XWikiContext context)
            throws XWikiException {
        return !isGlobalPage(fullname, context)
                || getIsEditableFlag(context.getWiki().getDocument(fullname, context),
                        context);
    }

    private boolean getIsEditableFlag(XWikiDocument localDoc, XWikiContext context)
            throws XWikiException {
        // Defaults to editable when no flag object is found.
        boolean isEditable = true;
        BaseObject pageGlobalFlag = getGlobalPageFlag(localDoc, context);
        if (pageGlobalFlag != null) {
            isEditable = pageGlobalFlag.getIntValue("IsEditable") == 1;
        }
        return isEditable;
    }

    /**
     * Same pattern as isEditable, but the fallback in getSubmenuAllowedFlag is false, so a global
     * page without the flag allows no submenu.
     */
    public boolean submenuAllowed(String fullname, XWikiContext context)
            throws XWikiException {
        return !isGlobalPage(fullname, context)
                || getSubmenuAllowedFlag(context.getWiki().getDocument(fullname, context),
                        context);
    }

    private boolean getSubmenuAllowedFlag(XWikiDocument localDoc, XWikiContext context)
            throws XWikiException {
        boolean submenu_allowed = false;
        BaseObject pageGlobalFlag = getGlobalPageFlag(localDoc, context);
        if (pageGlobalFlag != null) {
            submenu_allowed = pageGlobalFlag.getIntValue("submenu_allowed") == 1;
        }
        return submenu_allowed;
    }

    /**
     * Descriptions are saved before the course objects, and the document is saved once more at the
     * end. Without that final save, the objects saveCourses adds only in memory would be lost.
     * Exceptions are logged and rethrown.
     */
    public void saveCourse(XWikiContext context) throws XWikiException {
        XWikiDocument doc = context.getDoc();
        try {
            mLogger.info("Start saving course descriptions.");
            saveDescriptions(doc, context);
            mLogger.info("End saving course descriptions.");
            mLogger.info("Start saving course details (where, when, ...).");
            saveCourses(doc, context);
            mLogger.info("End saving course details (where, when, ...).");

            context.getWiki().saveDocument(doc, context);
        } catch (XWikiException e) {
            mLogger.error("Error while saving course!");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The detail page lives in "<space>_KursDetails" under the same name, e.g. "Kurse.Yoga" pairs
     * with "Kurse_KursDetails.Yoga". A null "language" in vcontext throws NullPointerException at
     * the comparison.
     */
    private void saveDescriptions(XWikiDocument doc, XWikiContext context)
            throws XWikiException {
        XWikiRequest request = context.getRequest();
        VelocityContext vcontext = (VelocityContext) context.get("vcontext");
        String language = (String) vcontext.get("language");
        String defaultLanguage = (String) vcontext.get("default_language");
        boolean isTranslation = (!language.equals(defaultLanguage));

        String detailContent = request.get("detailContent");
        XWikiDocument detailDoc = context.getWiki().getDocument(
                doc.getSpace() + "_KursDetails." + doc.getName(), context);

        // A new document gets the default language before its first save, so later translations
        // have a base language.
        if (doc.isNew()) {
            mLogger.info("Course document is new");
            doc.setDefaultLanguage(defaultLanguage);
        }
        if (detailDoc.isNew()) {
            mLogger.info("Course detail document is new");
            detailDoc.setDefaultLanguage(defaultLanguage);
        }

        if (isTranslation) {
            mLogger.info("Saving translation of a course");
            // An empty language means the returned document is not a translation, so a new
            // translation document for the current language is created instead.
            XWikiDocument tdoc = doc.getTranslatedDocument(context);
            if (tdoc.getLanguage().equals("")) {
                tdoc = new XWikiDocument(doc.getSpace(), doc.getName());
                tdoc.setLanguage(language);
            }
            tdoc.setContent(request.get("content"));
            context.getWiki().saveDocument(tdoc, context);

            XWikiDocument detailTdoc = detailDoc.getTranslatedDocument(context);
            if (detailTdoc.getLanguage().equals("")) {
                detailTdoc = new XWikiDocument(detailDoc.getSpace(), detailDoc.getName());
                detailTdoc.setLanguage(language);
            }
            detailTdoc.setContent(request.get("detailContent"));
            context.getWiki().saveDocument(detailTdoc, context);

            context.getWiki().saveDocument(detailDoc, context);
        } else {
            mLogger.info("Saving default language of a course");
            doc.setContent(request.get("content"));
            detailDoc.setContent(detailContent);
        }
        context.getWiki().saveDocument(doc, context);
        context.getWiki().saveDocument(detailDoc, context);
    }

    /**
     * nrOfCourses must be an integer, or parseInt throws NumberFormatException. When it is 0 or
     * negative, the existing course objects are left untouched. Otherwise all of them are removed
     * and rebuilt from the request.
     */
    private void saveCourses(XWikiDocument doc, XWikiContext context)
            throws XWikiException {
        XWikiRequest request = context.getRequest();
        int nrOfCourses = Integer.parseInt(request.get("nrOfCourses"));
        mLogger.info(nrOfCourses + " course(s) to save.");
        if (nrOfCourses > 0) {
            doc.removeObjects("Classes.RLSCourseClass");
            int id = 0;
            for (int i = 1; i <= nrOfCourses; i++) {
                id++;
                // Ids may have gaps: each search starts one past the last id found. For example,
                // with objNr1 and objNr4 present, the first pass finds 1 and the second searches
                // from 2 and finds 4.
                id = findSaveId(request, id);
                if (id < 0) {
                    // fewer courses were sent than nrOfCourses announced
                    break;
                }
                BaseObject obj = doc.newObject("Classes.RLSCourseClass", context);
                mLogger.info("course_id: 'courseId" + id + "' -> "
                        + request.get("courseId" + id));
                obj.set("course_id", request.get("courseId" + id), context);
                mLogger.info("location: 'courseLocation" + id + "' -> "
                        + request.get("courseLocation" + id));
                obj.set("location", request.get("courseLocation" + id), context);
                mLogger.info("zip: 'courseZip" + id + "' -> "
                        + request.get("courseZip" + id));
                obj.set("zip", request.get("courseZip" + id), context);
                mLogger.info("city: 'courseCity" + id + "' -> "
                        + request.get("courseCity" + id));
                obj.set("city", request.get("courseCity" + id), context);
                mLogger.info("day: 'courseDay" + id + "' -> "
                        + request.get("courseDay" + id));
                obj.set("day", request.get("courseDay" + id), context);
                // Times are stored as "HH:MM" strings built from separate hour and minute fields.
                obj.set("from_time", getFormatedTime(request, "courseFromTimeHH" + id,
                        "courseFromTimeMM" + id), context);
                obj.set("to_time", getFormatedTime(request, "courseToTimeHH" + id,
                        "courseToTimeMM" + id), context);

            }
        }
    }

    /**
     * Example: hour "9" and minute "5" give "09:05"; missing fields give "00:00".
     */
    private String getFormatedTime(XWikiRequest request, String hourName,
            String minuteName) {
        mLogger.info("hh: '" + hourName + "' -> " + request.get(hourName));
        String hoursStr = request.get(hourName);
        mLogger.info("mm: '" + minuteName + "' -> " + request.get(minuteName));
        String minutesStr = request.get(minuteName);
        mLogger.info("timeString is: '" + getFormatedTime(hoursStr) + ":"
                + getFormatedTime(minutesStr) + "'");

        return (getFormatedTime(hoursStr) + ":" + getFormatedTime(minutesStr));
    }

    /**
     * Examples: null, "" or "ab" have no digit and become "00". "9" becomes "09", "1-2-3" becomes
     * "12" after stripping and truncating, and "123" keeps its first two digits, "12". Values are
     * not range-checked.
     */
    private String getFormatedTime(String time) {
        if ((time == null) || (!time.matches("(.*)?[1234567890](.*)?"))) {
            time = "00";
        }
        // we clear out all non numeric data like "-" or "*"
        time = time.replaceAll("[^1234567890]", "");
        if (time.length() > 2) {
            time = time.substring(0, 2);
        } else if (time.length() == 1) {
            time = "0" + time;
        }

        return time;
    }

    // next id from start on with an "objNr" request parameter, -1 if none
    // is found within COURSE_LIMIT ids
    private int findSaveId(XWikiRequest request, int start) {
        // Probes objNr<start> upward. For example, with start 1 and only objNr3 present, it checks
        // 1, 2, 3 and returns 3. A value found exactly at start + COURSE_LIMIT still yields -1,
        // because the check below uses >=.
        int nextId = start - 1;
        String nextName = null;
        String value = null;

        do {
            nextId++;
            nextName = "objNr" + nextId;
            value = request.get(nextName);
        } while ((value == null) && ((nextId - start) < COURSE_LIMIT));

        if ((nextId - start) >= COURSE_LIMIT) {
            nextId = -1;
        }

        mLogger.info("Save id is: " + nextId);

        return nextId;
    }

}
