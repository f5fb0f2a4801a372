/*
 * Holds the app's custom permission name as a string constant.
 */
package com.alrovan.soft.mobile.isj.dl;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String MIPUSH_RECEIVE = "com.alrovan.soft.mobile.isj.dl.permission.MIPUSH_RECEIVE";
  }
}
