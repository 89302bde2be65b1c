/*
 * Custom hook turning a value of type T into a JSON element tree.
 */
package com.norlelix.libs.gson;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {

  JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
