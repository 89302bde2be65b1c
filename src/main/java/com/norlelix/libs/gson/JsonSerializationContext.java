/*
 * Callback handed to custom serializers to turn nested objects into JSON trees.
 */
package com.norlelix.libs.gson;

import java.lang.reflect.Type;

public interface JsonSerializationContext {

  JsonElement serialize(Object src);

  JsonElement serialize(Object src, Type typeOfSrc);
}
