/*
 * Stand-in for the GIS library's geometry codec; JTS does the actual work.
 */
package com.atolcd.hop.gis.geometry.codec;

public enum GeometryByteOrder {
  BIG_ENDIAN,
  LITTLE_ENDIAN
}
