package com.xpn.xwiki.doc;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.api.Document;
import com.xpn.xwiki.objects.BaseObject;
import com.xpn.xwiki.objects.classes.BaseClass;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Stand-in for the XWiki platform's document: name, content, title, languages, its objects by
 * class (numbered from 0 per class), its class definition and its attachments (file name to
 * bytes). The store keeps it in memory.
 */
public class XWikiDocument {

  private String space = "Main";
  private String name = "WebHome";
  private String content = "";
  private String title = "";
  private String language = "";
  private String defaultLanguage = "";
  private boolean isNew = true;
  private BaseClass xWikiClass;
  private Map<String, Vector<BaseObject>> objects = new LinkedHashMap<String, Vector<BaseObject>>();
  private Map<String, byte[]> attachments = new HashMap<String, byte[]>();

  public XWikiDocument() {
  }

  public XWikiDocument(String space, String name) {
    this.space = space;
    this.name = name;
  }

  public String getFullName() {
    return space + "." + name;
  }

  public void setFullName(String fullName) {
    space = fullName.substring(0, fullName.indexOf('.'));
    name = fullName.substring(fullName.indexOf('.') + 1);
  }

  public String getSpace() {
    return space;
  }

  public void setSpace(String space) {
    this.space = space;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public String getDefaultLanguage() {
    return defaultLanguage;
  }

  public void setDefaultLanguage(String defaultLanguage) {
    this.defaultLanguage = defaultLanguage;
  }

  public boolean isNew() {
    return isNew;
  }

  public void setNew(boolean isNew) {
    this.isNew = isNew;
  }

  /**
   * @return the saved translation in the context's language, else this document
   */
  public XWikiDocument getTranslatedDocument(XWikiContext context) throws XWikiException {
    String lang = context.getLanguage();
    XWikiDocument tdoc = null;
    if (!"".equals(lang) && !lang.equals(defaultLanguage)) {
      tdoc = context.getWiki().getHibernateStore().loadTranslation(getFullName(), lang);
    }
    return (tdoc == null) ? this : tdoc;
  }

  public BaseClass getxWikiClass() {
    if (xWikiClass == null) {
      xWikiClass = new BaseClass();
    }
    return xWikiClass;
  }

  public Map<String, Vector<BaseObject>> getxWikiObjects() {
    return objects;
  }

  public Vector<BaseObject> getObjects(String className) {
    return objects.get(className);
  }

  public BaseObject getObject(String className) {
    Vector<BaseObject> classObjects = objects.get(className);
    if (classObjects != null) {
      for (BaseObject obj : classObjects) {
        if (obj != null) {
          return obj;
        }
      }
    }
    return null;
  }

  public BaseObject getObject(String className, boolean create, XWikiContext context) {
    BaseObject obj = getObject(className);
    if ((obj == null) && create) {
      obj = addObject(className);
    }
    return obj;
  }

  public BaseObject getObject(String className, String key, String value) {
    return getObject(className, key, value, false);
  }

  /**
   * @return the first object whose field key holds value; with failover the first object of the
   *         class when none does
   */
  public BaseObject getObject(String className, String key, String value, boolean failover) {
    Vector<BaseObject> classObjects = objects.get(className);
    if (classObjects != null) {
      for (BaseObject obj : classObjects) {
        if ((obj != null) && obj.getStringValue(key).equals(value)) {
          return obj;
        }
      }
    }
    return failover ? getObject(className) : null;
  }

  /**
   * The context is ignored and the object is a bare BaseObject, unlike XWiki, which builds it from
   * the class found through the context.
   */
  public BaseObject newObject(String className, XWikiContext context) throws XWikiException {
    return addObject(className);
  }

  private BaseObject addObject(String className) {
    if (!objects.containsKey(className)) {
      objects.put(className, new Vector<BaseObject>());
    }
    BaseObject obj = new BaseObject();
    obj.setClassName(className);
    obj.setNumber(objects.get(className).size());
    objects.get(className).add(obj);
    return obj;
  }

  /**
   * Leaves the object's number empty, as the other objects keep theirs.
   */
  public void removeObject(BaseObject obj) {
    Vector<BaseObject> classObjects = objects.get(obj.getClassName());
    if (classObjects != null) {
      classObjects.set(obj.getNumber(), null);
    }
  }

  public void removeObjects(String className) {
    objects.remove(className);
  }

  public int getObjectNumbers(String className) {
    Vector<BaseObject> classObjects = objects.get(className);
    return (classObjects == null) ? 0 : classObjects.size();
  }

  public String getStringValue(String className, String field) {
    BaseObject obj = getObject(className);
    return (obj == null) ? "" : obj.getStringValue(field);
  }

  public void addAttachment(String filename, byte[] content) {
    attachments.put(filename, content);
  }

  public byte[] getAttachmentContent(String filename) {
    return attachments.get(filename);
  }

  public Document newDocument(XWikiContext context) {
    return new Document(this, context);
  }

}
