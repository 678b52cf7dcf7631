/*
 * Checks the price operators. Each operator is built from a rule object that holds a "value" to
 * compare against and a "modification" amount. run(input) returns the modification when its
 * comparison holds and 0 otherwise. String operators compare text by case, and number operators
 * compare the input as a number. getPriceDifference accepts a signed amount with at most two
 * decimals and yields 0 for anything else.
 */
package com.evvavo.cxml.priceoperations;

import static org.junit.Assert.assertEquals;

import com.xpn.xwiki.objects.BaseObject;

import org.junit.Test;

public class PriceOperatorTest {

  /**
   * Fills only the two fields the operators read from a rule.
   */
  private static BaseObject rule(String value, String modification) {
    BaseObject rule = new BaseObject();
    rule.setStringValue("value", value);
    rule.setStringValue("modification", modification);
    return rule;
  }

  @Test
  public void operatorsApplyTheModificationWhenTheValueMatches() {
    // Equality is case-sensitive, so "m" matches and "M" does not.
    BaseObject rule = rule("m", "2.5");
    assertEquals(2.5f, new EqualsOperator(rule).run("m"), 0);
    assertEquals(0f, new EqualsOperator(rule).run("M"), 0);
    assertEquals(2.5f, new NotEqualsOperator(rule).run("M"), 0);
    assertEquals(0f, new NotEqualsOperator(rule).run("m"), 0);
    // "n" sorts after "m" and so counts as higher, while "L" counts as lower.
    assertEquals(2.5f, new HigherStringOperator(rule).run("n"), 0);
    assertEquals(0f, new HigherStringOperator(rule).run("L"), 0);
    assertEquals(2.5f, new LowerStringOperator(rule).run("L"), 0);
    assertEquals(0f, new LowerStringOperator(rule).run("n"), 0);

    // Compared as numbers, 10.5 is above 10 and 9 is below it. A match yields the negative
    // modification -1.
    BaseObject numberRule = rule("10", "-1");
    assertEquals(-1f, new HigherNumberOperator(numberRule).run("10.5"), 0);
    assertEquals(0f, new HigherNumberOperator(numberRule).run("9"), 0);
    assertEquals(-1f, new LowerNumberOperator(numberRule).run("9"), 0);
    assertEquals(0f, new LowerNumberOperator(numberRule).run("11"), 0);
    // text that is no number counts as 0
    assertEquals(-1f, new LowerNumberOperator(numberRule).run("abc"), 0);
    // values differing only in case are neither lower nor higher
    assertEquals(0f, new LowerStringOperator(rule).run("M"), 0);
    assertEquals(0f, new HigherStringOperator(rule).run("M"), 0);
  }

  @Test
  public void modificationIsASignedAmountWithAtMostTwoDecimals() {
    // A null rule is enough for parsing amounts. run on such an operator still gives 0.
    IPriceOperator operator = new EqualsOperator(null);
    assertEquals(5f, operator.getPriceDifference("+5"), 0);
    assertEquals(-2.5f, operator.getPriceDifference("-2.50"), 0);
    assertEquals(0f, operator.getPriceDifference("1.234"), 0);
    assertEquals(0f, operator.getPriceDifference(".5"), 0);
    assertEquals(0f, new EqualsOperator(null).run("m"), 0);
  }

}
