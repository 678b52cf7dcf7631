package com.xpn.xwiki;

import com.xpn.xwiki.api.Api;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;
import com.xpn.xwiki.plugin.XWikiPluginInterface;
import com.xpn.xwiki.store.XWikiHibernateStore;
import com.xpn.xwiki.store.XWikiStoreInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the XWiki platform's wiki: it loads the plug-ins named in its configuration, hands
 * out documents from its store and answers for the rights of users.
 */
public class XWiki {

  private XWikiHibernateStore store;
  private Map<String, XWikiPluginInterface> plugins = new LinkedHashMap<String, XWikiPluginInterface>();

  /**
   * Creates each plug-in through its (name, className, context) constructor, registers it under
   * getName() and runs its virtualInit, as the wiki does for the classes listed in xwiki.plugins.
   */
  public XWiki(XWikiHibernateStore store, List<String> pluginClassNames, XWikiContext context)
      throws ReflectiveOperationException {
    this.store = store;
    context.setWiki(this);
    for (String className : pluginClassNames) {
      XWikiPluginInterface plugin = (XWikiPluginInterface) Class.forName(className).getConstructor(
          String.class, String.class, XWikiContext.class).newInstance(className, className, context);
      plugins.put(plugin.getName(), plugin);
    }
    for (XWikiPluginInterface plugin : plugins.values()) {
      plugin.virtualInit(context);
    }
  }

  public XWikiPluginInterface getPlugin(String name, XWikiContext context) {
    return plugins.get(name);
  }

  public Api getPluginApi(String name, XWikiContext context) {
    XWikiPluginInterface plugin = plugins.get(name);
    return plugin.getPluginApi(plugin, context);
  }

  /**
   * @return the stored document, or a new one that is handed out again until it is saved
   */
  public XWikiDocument getDocument(String fullName, XWikiContext context) throws XWikiException {
    return store.loadXWikiDoc(fullName);
  }

  public XWikiDocument getDocument(String space, String name, XWikiContext context)
      throws XWikiException {
    return store.loadXWikiDoc(space + "." + name);
  }

  public boolean exists(String fullName, XWikiContext context) {
    return store.exists(fullName);
  }

  public void saveDocument(XWikiDocument doc, XWikiContext context) throws XWikiException {
    store.saveXWikiDoc(doc, context);
  }

  public List<String> getSpaceDocsName(String space, XWikiContext context) {
    return store.getSpaceDocsName(space);
  }

  public boolean checkAccess(String level, XWikiDocument doc, XWikiContext context)
      throws XWikiException {
    return hasAccessLevel(level, context.getUser(), doc.getFullName(), context);
  }

  /**
   * The rights objects that name the level decide: those of the document (XWiki.XWikiRights),
   * else those of its space's WebPreferences, else those of XWiki.XWikiPreferences (both
   * XWiki.XWikiGlobalRights). Where none names it, every user has the level, but for programming,
   * which nobody has then; else only the users and the members of the groups that an allowing
   * object lists.
   */
  public boolean hasAccessLevel(String level, String user, String docname, XWikiContext context) {
    XWikiDocument doc = store.loadXWikiDoc(docname);
    List<BaseObject> rights = getRights(level, doc, "XWiki.XWikiRights");
    if (rights.isEmpty()) {
      rights = getRights(level, store.loadXWikiDoc(doc.getSpace() + ".WebPreferences"),
          "XWiki.XWikiGlobalRights");
    }
    if (rights.isEmpty()) {
      rights = getRights(level, store.loadXWikiDoc("XWiki.XWikiPreferences"),
          "XWiki.XWikiGlobalRights");
    }
    boolean allowed = rights.isEmpty() && !"programming".equals(level);
    for (BaseObject right : rights) {
      allowed |= (right.getIntValue("allow") == 1) && (isListed(user, right.getStringValue("users"))
          || isInGroups(user, right.getStringValue("groups")));
    }
    return allowed;
  }

  private List<BaseObject> getRights(String level, XWikiDocument doc, String rightsClass) {
    List<BaseObject> rights = new ArrayList<BaseObject>();
    if (doc.getObjects(rightsClass) != null) {
      for (BaseObject right : doc.getObjects(rightsClass)) {
        if ((right != null) && ("," + right.getStringValue("levels").replace(" ", "") + ",")
            .contains("," + level + ",")) {
          rights.add(right);
        }
      }
    }
    return rights;
  }

  private boolean isInGroups(String user, String groups) {
    for (String group : groups.split(",")) {
      if (!"".equals(group.trim())) {
        List<BaseObject> members = store.loadXWikiDoc(getFullUserName(group.trim())).getObjects(
            "XWiki.XWikiGroups");
        if (members != null) {
          for (BaseObject member : members) {
            if ((member != null) && isListed(user, member.getStringValue("member"))) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  private boolean isListed(String user, String users) {
    for (String listedUser : users.split(",")) {
      if (getFullUserName(listedUser.trim()).equals(getFullUserName(user))) {
        return true;
      }
    }
    return false;
  }

  private String getFullUserName(String name) {
    return (name.indexOf('.') < 0) ? "XWiki." + name : name;
  }

  public XWikiStoreInterface getStore() {
    return store;
  }

  public XWikiHibernateStore getHibernateStore() {
    return store;
  }

}
