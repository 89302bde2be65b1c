/*
 * Holds the library version string as a constant in a non-instantiable class.
 */
package com.norlelix.libs.gson.internal;

public final class GsonBuildConfig {

  public static final String VERSION = "2.11.0";

  private GsonBuildConfig() {}
}
