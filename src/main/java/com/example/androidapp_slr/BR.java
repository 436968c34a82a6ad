/*
 * Holds the data-binding id constant _all, fixed at zero.
 */
package com.example.androidapp_slr;

public class BR {
  public static final int _all = 0;
}
