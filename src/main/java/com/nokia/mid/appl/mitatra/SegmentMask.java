/*
 * Holds 129 boolean flags, all false at creation, with no methods of its own.
 */
package com.nokia.mid.appl.mitatra;

class SegmentMask {
  boolean[] flags = new boolean[129];
}
