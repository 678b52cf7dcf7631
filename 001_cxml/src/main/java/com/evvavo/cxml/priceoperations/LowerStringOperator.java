/*
 * Applies the rule's modification when the input sorts before the rule's value, ignoring case, so
 * text is compared alphabetically rather than numerically.
 */
package com.evvavo.cxml.priceoperations;

import com.xpn.xwiki.objects.BaseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LowerStringOperator extends IPriceOperator {

  public LowerStringOperator(BaseObject rule) {
    super(rule);
  }

  @Override
  public float run(String value) {
    if ((rule != null)
        && (rule.getStringValue("value") != null)
        && !value.equals(rule.getStringValue("value"))) {

      List<String> values = new ArrayList<String>();
      values.add(rule.getStringValue("value"));
      values.add(value);
      // After sorting, index 0 holds the earlier string; input "apple" against value "Banana"
      // lands there, so the modification applies.
      Collections.sort(values, String.CASE_INSENSITIVE_ORDER);

      if (values.get(0).equals(value)) {
        return getPriceDifference(rule.getStringValue("modification"));
      }
    }
    return 0;
  }

}
