/*
 * Declares an empty class with no members in the compatibility package.
 */
package com.tellelin.compatibility;

public class Jellybean {
}
