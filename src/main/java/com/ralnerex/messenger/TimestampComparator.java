/*
 * Orders colon-separated message strings by their fifth field read as a long. For example,
 * "a:b:c:d:5" sorts before "a:b:c:d:9".
 */
package com.ralnerex.messenger;

import unnamed.Comparer;
import unnamed.Utils;

public final class TimestampComparator implements Comparer {

  private static String extractTimestamp(String msg) {
    String[] tokens = Utils.split(msg, ":");
    return tokens[4];
  }

  public final int compare(Object o1, Object o2) {
    String msg1 = (String) o1;
    String msg2 = (String) o2;
    String ts1 = extractTimestamp(msg1);
    String ts2 = extractTimestamp(msg2);

    // Long.parseLong throws NumberFormatException when that field is not numeric.
    long tsLong1 = Long.parseLong(ts1);
    long tsLong2 = Long.parseLong(ts2);

    if (tsLong1 > tsLong2) {
      return 1;
    } else if (tsLong1 == tsLong2) {
      return 0;
    } else {
      return -1;
    }
  }

}
