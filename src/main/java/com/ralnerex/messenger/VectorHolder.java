/*
 * Holds one private static Vector, created empty with capacity zero.
 */
package com.ralnerex.messenger;

import java.util.Vector;

public final class VectorHolder {

  private static Vector items = new Vector(0);

}
