/*
 * Names the two IAP server zones; each constant's value is the same as its name.
 */
package com.pridalio.android;

/**
 * The zone of the IAP server that a service talks to: the real one or the development one.
 */
public enum ServiceZone {
  REAL("REAL"),
  DEFAULT("DEFAULT");

  private final String value;

  ServiceZone(final String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
