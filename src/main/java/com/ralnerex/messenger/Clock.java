/*
 * Gives the current time in milliseconds from the system clock.
 */
package com.ralnerex.messenger;

public final class Clock {

  public static long now() {
    return System.currentTimeMillis();
  }

}
