/*
 * Compares two member lists keyed by email and turns their differences into account changes on
 * wiki pages. The constructor indexes both lists. runUpdate then walks the new members for
 * creations and group moves, and the old members for deactivations. It writes one report line per
 * change and saves user and group pages only in update mode. The explain and update entry points
 * share that walk, so both produce the same report text.
 */
package com.evvavo.importer.utils;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Brings the user accounts in line with the members after an import. A member is known by email;
 * rows are [email, userGroup, firstname, name, city, region]. A new member gets an account and
 * joins the group, a member who is gone has the account deactivated, and a member whose userGroup
 * changed moves to the new group.
 */
public class UpdateSGRUserAccounts {

    private static Log mLogger = LogFactory.getFactory().getInstance(UpdateSGRUserAccounts.class);

    /**
     * Both maps keep list order, are built once in the constructor and are read only by runUpdate.
     */
    private Map<String, Object[]> oldUsers;
    private Map<String, Object[]> newUsers;

    public UpdateSGRUserAccounts(List<Object[]> oldUsers, List<Object[]> newUsers) {
        this.oldUsers = getUsersByEmail(oldUsers);
        this.newUsers = getUsersByEmail(newUsers);
    }

    /**
     * A later row with the same email replaces the earlier one but keeps the first one's position,
     * because LinkedHashMap does not reorder on re-put. A null list gives an empty map, so every
     * member of the other list counts as new or gone.
     */
    private Map<String, Object[]> getUsersByEmail(List<Object[]> users) {
        Map<String, Object[]> usersByEmail = new LinkedHashMap<String, Object[]>();
        if (users != null) {
            for (Object[] user : users) {
                usersByEmail.put((String) user[0], user);
            }
        }
        return usersByEmail;
    }

    /**
     * @return the account changes an update would make, one line each; nothing is changed
     */
    public String explainUpdateUserAccounts(XWikiContext context) throws XWikiException {
        return runUpdate(false, context);
    }

    /**
     * @return the account changes made, one line each
     */
    public String updateUserAccounts(XWikiContext context) throws XWikiException {
        return runUpdate(true, context);
    }

    /**
     * The report is built the same way in both modes; update only decides whether pages are
     * written. Creations and moves follow the new list's order, and deactivations come last.
     */
    private String runUpdate(boolean update, XWikiContext context) throws XWikiException {
        String changes = "";
        for (Object[] newUser : newUsers.values()) {
            String email = (String) newUser[0];
            String userName = getUserName(email);
            // Groups are compared after trimming and prefixing, so " Bern" and "Bern" are the same
            // group. A blank or null group compares as "".
            if (!oldUsers.containsKey(email)) {
                changes += "create " + userName + " (" + email + ") in group '"
                        + getGroupName(newUser) + "'\n";
                if (update) {
                    createAccount(userName, newUser, context);
                    addMember(getGroupName(newUser), userName, context);
                }
            } else if (!getGroupName(oldUsers.get(email)).equals(getGroupName(newUser))) {
                changes += "move " + userName + " (" + email + ") from group '"
                        + getGroupName(oldUsers.get(email)) + "' to '" + getGroupName(newUser) + "'\n";
                if (update) {
                    // An empty old or new group makes the matching call skip its page. Moving into
                    // or out of no group therefore only adds or only removes.
                    removeMember(getGroupName(oldUsers.get(email)), userName, context);
                    addMember(getGroupName(newUser), userName, context);
                }
            }
        }
        // Only members missing from the new list are deactivated. Members present in both lists
        // with an unchanged group produce no line at all.
        for (String email : oldUsers.keySet()) {
            if (!newUsers.containsKey(email)) {
                changes += "deactivate " + getUserName(email) + " (" + email + ")\n";
                if (update) {
                    deactivateAccount(getUserName(email), context);
                }
            }
        }
        mLogger.debug("user account changes: " + changes);
        return changes;
    }

    private void createAccount(String userName, Object[] user, XWikiContext context)
            throws XWikiException {
        // getObject with true creates the user object when the page has none. A page that already
        // exists keeps its object, which gets the new values and active 1.
        XWikiDocument userDoc = context.getWiki().getDocument(userName, context);
        BaseObject userObj = userDoc.getObject("XWiki.XWikiUsers", true, context);
        userObj.setStringValue("email", (String) user[0]);
        userObj.setStringValue("first_name", (String) user[2]);
        userObj.setStringValue("last_name", (String) user[3]);
        userObj.setStringValue("city", (String) user[4]);
        userObj.setStringValue("region", (String) user[5]);
        userObj.setIntValue("active", 1);
        context.getWiki().saveDocument(userDoc, context);
    }

    private void deactivateAccount(String userName, XWikiContext context) throws XWikiException {
        XWikiDocument userDoc = context.getWiki().getDocument(userName, context);
        // Without a user object there is nothing to deactivate, and the page is not saved.
        BaseObject userObj = userDoc.getObject("XWiki.XWikiUsers");
        if (userObj != null) {
            userObj.setIntValue("active", 0);
            context.getWiki().saveDocument(userDoc, context);
        }
    }

    private void addMember(String group, String userName, XWikiContext context)
            throws XWikiException {
        // An empty group name means no group, so no page is touched.
        if (!"".equals(group)) {
            XWikiDocument groupDoc = context.getWiki().getDocument(group, context);
            // Checking first means a member is never listed twice in a group, and an unchanged
            // group page is not saved.
            if (groupDoc.getObject("XWiki.XWikiGroups", "member", userName) == null) {
                groupDoc.newObject("XWiki.XWikiGroups", context).setStringValue("member", userName);
                context.getWiki().saveDocument(groupDoc, context);
            }
        }
    }

    private void removeMember(String group, String userName, XWikiContext context)
            throws XWikiException {
        if (!"".equals(group)) {
            XWikiDocument groupDoc = context.getWiki().getDocument(group, context);
            BaseObject memberObj = groupDoc.getObject("XWiki.XWikiGroups", "member", userName);
            if (memberObj != null) {
                groupDoc.removeObject(memberObj);
                context.getWiki().saveDocument(groupDoc, context);
            }
        }
    }

    /**
     * The account page is named after the email, e.g. hans.muster@example.ch gives
     * XWiki.hans_muster_example_ch.
     */
    private String getUserName(String email) {
        return "XWiki." + email.replaceAll("[^A-Za-z0-9]", "_");
    }

    /**
     * Column 1 holds the group. " Thun " gives XWiki.Thun, while a blank or null group gives "",
     * which addMember and removeMember skip.
     */
    private String getGroupName(Object[] user) {
        String userGroup = (String) user[1];
        if ((userGroup == null) || "".equals(userGroup.trim())) {
            return "";
        }
        return "XWiki." + userGroup.trim();
    }

}
