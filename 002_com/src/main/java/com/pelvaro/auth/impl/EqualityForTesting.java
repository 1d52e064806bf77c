package com.pelvaro.auth.impl;

/**
 * A deep, field-by-field comparison for tests of persisted state, kept apart from equals (which some
 * classes define by identity or id only).
 */
public interface EqualityForTesting
{
  boolean equalityForTesting(Object o);
}
