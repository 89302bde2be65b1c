/*
 * Strategy choosing which Number representation results when a JSON number is read.
 */
package com.norlelix.libs.gson;

import com.norlelix.libs.gson.stream.JsonReader;

import java.io.IOException;

public interface ToNumberStrategy {

  Number readNumber(JsonReader in) throws IOException;
}
