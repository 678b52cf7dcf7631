/*
 * Applies the rule's modification when the input sorts after the rule's value, ignoring case, so
 * text is compared alphabetically rather than numerically.
 */
package com.evvavo.cxml.priceoperations;

import com.xpn.xwiki.objects.BaseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HigherStringOperator extends IPriceOperator {

  public HigherStringOperator(BaseObject rule) {
    super(rule);
  }

  @Override
  public float run(String value) {
    if ((rule != null)
        && (rule.getStringValue("value") != null)
        && !value.equals(rule.getStringValue("value"))) {

      List<String> values = new ArrayList<String>();
      values.add(value);
      values.add(rule.getStringValue("value"));
      // After sorting, index 1 holds the later string; input "beta" against value "Alpha" lands
      // there, so the modification applies.
      Collections.sort(values, String.CASE_INSENSITIVE_ORDER);

      if (values.get(1).equals(value)) {
        return getPriceDifference(rule.getStringValue("modification"));
      }
    }
    return 0;
  }

}
