/*
 * Maps a reflected field to the JSON member name Gson uses for it.
 */
package com.norlelix.libs.gson;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {

  String translateName(Field f);
}
