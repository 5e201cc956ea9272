/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package com.evsania.s4h;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.evsania.g24.permission.C2D_MESSAGE";
  }
}
