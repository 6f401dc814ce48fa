/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.classic.lurdes;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.classic.lurdes.permission.C2D_MESSAGE";
  }
}
