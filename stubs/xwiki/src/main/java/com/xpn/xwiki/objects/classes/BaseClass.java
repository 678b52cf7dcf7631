package com.xpn.xwiki.objects.classes;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the XWiki platform's class definition: its fields by name with their kind, and the
 * custom mapping. Each add call answers true only when it added the field.
 */
public class BaseClass {

  private String name;
  private String customMapping;
  private Map<String, String> fields = new HashMap<String, String>();

  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return the kind of the field, e.g. "text", "number integer", "boolean", "date", or null
   */
  public String getFieldType(String fieldName) {
    return fields.get(fieldName);
  }

  private boolean addField(String fieldName, String type) {
    if (fields.containsKey(fieldName)) {
      return false;
    }
    fields.put(fieldName, type);
    return true;
  }

  public boolean addTextField(String fieldName, String fieldPrettyName, int size) {
    return addField(fieldName, "text");
  }

  public boolean addTextAreaField(String fieldName, String fieldPrettyName, int cols, int rows) {
    return addField(fieldName, "textarea");
  }

  public boolean addNumberField(String fieldName, String fieldPrettyName, int size, String type) {
    return addField(fieldName, "number " + type);
  }

  public boolean addBooleanField(String fieldName, String fieldPrettyName, String displayType) {
    return addField(fieldName, "boolean");
  }

  public boolean addDateField(String fieldName, String fieldPrettyName) {
    return addField(fieldName, "date");
  }

  public String getCustomMapping() {
    return customMapping;
  }

  public void setCustomMapping(String customMapping) {
    this.customMapping = customMapping;
  }

}
