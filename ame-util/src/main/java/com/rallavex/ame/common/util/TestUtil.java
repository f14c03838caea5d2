/*
 * Prints a fixed marker line to standard output when test() is called.
 */
package com.rallavex.ame.common.util;

public class TestUtil {

  public static void test() {
    System.out.println("test util module");
  }
}
