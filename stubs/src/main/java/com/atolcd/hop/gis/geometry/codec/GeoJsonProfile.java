/*
 * Stand-in for the GIS library's geometry codec; JTS does the actual work.
 */
package com.atolcd.hop.gis.geometry.codec;

public enum GeoJsonProfile {
  AUTO,
  RFC7946,
  JSON_FG
}
