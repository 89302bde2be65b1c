/*
 * Levels of how strictly JSON text is checked against the standard syntax.
 */
package com.norlelix.libs.gson;

public enum Strictness {

  LENIENT,

  LEGACY_STRICT,

  STRICT
}
