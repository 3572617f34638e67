/*
 * Holds a byte array named colors next to an M3G VertexArray.
 */
package com.nokia.mid.appl.mitatra;

import javax.microedition.m3g.VertexArray;

class VertexColors {
    byte[] colors;
    VertexArray array;
}
