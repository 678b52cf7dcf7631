package com.xpn.xwiki.objects;

import com.xpn.xwiki.XWikiContext;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the XWiki platform's object: typed field values of one object of a class, held by
 * a document under its number. A missing value reads as "" for a string, 0 for a number and null
 * for a date.
 */
public class BaseObject {

  private Map<String, Object> values = new HashMap<String, Object>();
  private String className;
  private int number;

  /**
   * Returns the stored value itself, unlike XWiki, where get gives the field's property object.
   */
  public Object get(String field) {
    return values.get(field);
  }

  public void set(String field, Object value, XWikiContext context) {
    values.put(field, value);
  }

  public String getStringValue(String field) {
    Object value = values.get(field);
    return (value == null) ? "" : value.toString();
  }

  public void setStringValue(String field, String value) {
    values.put(field, value);
  }

  public void setLargeStringValue(String field, String value) {
    values.put(field, value);
  }

  public int getIntValue(String field) {
    Object value = values.get(field);
    return (value instanceof Number) ? ((Number) value).intValue() : 0;
  }

  public void setIntValue(String field, int value) {
    values.put(field, value);
  }

  public float getFloatValue(String field) {
    Object value = values.get(field);
    return (value instanceof Number) ? ((Number) value).floatValue() : 0;
  }

  public void setFloatValue(String field, float value) {
    values.put(field, value);
  }

  public double getDoubleValue(String field) {
    Object value = values.get(field);
    return (value instanceof Number) ? ((Number) value).doubleValue() : 0;
  }

  public Date getDateValue(String field) {
    Object value = values.get(field);
    return (value instanceof Date) ? (Date) value : null;
  }

  public void setDateValue(String field, Date value) {
    values.put(field, value);
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public int getNumber() {
    return number;
  }

  public void setNumber(int number) {
    this.number = number;
  }

  public com.xpn.xwiki.api.Object newObjectApi(BaseObject obj, XWikiContext context) {
    return new com.xpn.xwiki.api.Object(obj, context);
  }

}
