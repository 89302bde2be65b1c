/*
 * Creates a fresh instance of T with no arguments, for deserialization to fill.
 */
package com.norlelix.libs.gson.internal;

public interface ObjectConstructor<T> {

  T construct();
}
