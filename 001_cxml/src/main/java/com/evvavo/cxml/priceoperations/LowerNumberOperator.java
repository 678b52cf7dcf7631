/*
 * Returns the rule's modification amount when the input, read as a number, is smaller than the
 * rule's value, so "2.5" against "3" applies it.
 */
package com.evvavo.cxml.priceoperations;

import com.xpn.xwiki.objects.BaseObject;

public class LowerNumberOperator extends NumberOperator {

  public LowerNumberOperator(BaseObject rule) {
    super(rule);
  }

  @Override
  public float run(String value) {
    if ((rule != null)
        && (rule.getStringValue("value") != null)
        && !value.equals(rule.getStringValue("value"))
        && (getNumber(value) < getNumber(rule.getStringValue("value")))) {
      return getPriceDifference(rule.getStringValue("modification"));
    }
    return 0;
  }

}
