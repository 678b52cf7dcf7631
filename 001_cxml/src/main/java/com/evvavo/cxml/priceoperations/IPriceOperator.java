/*
 * Base for rule-driven price checks: each subclass compares an input string with its rule and
 * returns a price change.
 */
package com.evvavo.cxml.priceoperations;

import com.xpn.xwiki.objects.BaseObject;

public abstract class IPriceOperator {
  BaseObject rule;

  IPriceOperator(BaseObject rule) {
    this.rule = rule;
  }

  public abstract float run(String value);

  public void setRule(BaseObject rule) {
    this.rule = rule;
  }

  // accepts signed amounts with at most two decimal places
  float getPriceDifference(String stringValue) {
    // "+5.50" yields 5.5, while "5.555" or "abc" yields 0.
    if (stringValue.matches("[+-]?\\d+(\\.\\d{1,2})?")) {
      return Float.parseFloat(stringValue);
    }
    return 0;
  }

}
