/*
 * Returns the rule's parsed modification amount when the input equals the rule's value exactly,
 * case included; a mismatch or a missing rule gives 0.
 */
package com.evvavo.cxml.priceoperations;

import com.xpn.xwiki.objects.BaseObject;

public class EqualsOperator extends IPriceOperator {

  public EqualsOperator(BaseObject rule) {
    super(rule);
  }

  @Override
  public float run(String value) {
    if ((rule != null)
        && (rule.getStringValue("value") != null) && value.equals(rule.getStringValue("value"))) {
      return getPriceDifference(rule.getStringValue("modification"));
    }
    return 0;
  }

}
