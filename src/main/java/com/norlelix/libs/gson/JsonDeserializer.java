/*
 * Custom hook turning a JSON element into a T, using the context for nested values.
 */
package com.norlelix.libs.gson;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {

  T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException;
}
