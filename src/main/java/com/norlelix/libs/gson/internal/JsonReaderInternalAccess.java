/*
 * Volatile shared hook exposing one reader operation that makes the pending member name readable
 * as a value.
 */
package com.norlelix.libs.gson.internal;

import com.norlelix.libs.gson.stream.JsonReader;

import java.io.IOException;

public abstract class JsonReaderInternalAccess {

  public static volatile JsonReaderInternalAccess INSTANCE;

  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
