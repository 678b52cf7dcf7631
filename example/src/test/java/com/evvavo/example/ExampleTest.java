/*
 * Runs Example.main in-process and checks what it prints: the ping's success status, then an
 * Unauthorized status and a ProfileResponse for ProfileRequest.xml.
 */
package com.evvavo.example;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ExampleTest {

  /**
   * System.out is restored in finally, so a failing main leaves no redirected output.
   */
  private static String run(String... args) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      Example.main(args);
    } finally {
      System.setOut(out);
    }
    return printed.toString("UTF-8");
  }

  @Test
  public void wikiAnswersAPingAndTheGivenRequest() throws Exception {
    String ping = run();
    assertTrue(ping, ping.contains("<Status code=\"200\" text=\"success\" />"));
    String profile = run("ProfileRequest.xml");
    assertTrue(profile, profile.contains("<Status code=\"401\" text=\"Unauthorized\" />")
        && profile.contains("<ProfileResponse />"));
  }

}
