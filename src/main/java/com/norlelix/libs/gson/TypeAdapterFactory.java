/*
 * Produces a type adapter for the requested type token, or null when unsupported.
 */
package com.norlelix.libs.gson;

import com.norlelix.libs.gson.reflect.TypeToken;

public interface TypeAdapterFactory {

  <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
