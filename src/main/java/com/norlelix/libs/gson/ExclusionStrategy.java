/*
 * Contract deciding which fields and whole classes Gson leaves out when converting objects.
 */
package com.norlelix.libs.gson;

public interface ExclusionStrategy {

  boolean shouldSkipField(FieldAttributes f);

  boolean shouldSkipClass(Class<?> clazz);
}
