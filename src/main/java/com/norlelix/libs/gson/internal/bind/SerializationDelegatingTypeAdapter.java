/*
 * Adapter type that can expose a separate adapter which performs its serialization.
 */
package com.norlelix.libs.gson.internal.bind;

import com.norlelix.libs.gson.TypeAdapter;

public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {
  public abstract TypeAdapter<T> getSerializationDelegate();
}
