/*
 * Returns the rule's modification amount whenever the input differs from the rule's value, case
 * included; an identical input or a missing rule gives 0.
 */
package com.evvavo.cxml.priceoperations;

import com.xpn.xwiki.objects.BaseObject;

public class NotEqualsOperator extends IPriceOperator {

  public NotEqualsOperator(BaseObject rule) {
    super(rule);
  }

  @Override
  public float run(String value) {
    if ((rule != null)
        && (rule.getStringValue("value") != null) && !value.equals(rule.getStringValue("value"))) {
      return getPriceDifference(rule.getStringValue("modification"));
    }
    return 0;
  }

}
