/*
 * Supplies new instances of a given type when Gson deserializes into it.
 */
package com.norlelix.libs.gson;

import java.lang.reflect.Type;

public interface InstanceCreator<T> {

  T createInstance(Type type);
}
