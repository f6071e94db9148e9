/*
 * Stand-in for the GIS library's geometry codec; JTS does the actual work.
 */
package com.atolcd.hop.gis.geometry.codec;

public enum GeometryCodecErrorCode {
  INVALID_WKT,
  INVALID_WKB,
  INVALID_HEX,
  INVALID_GEOJSON,
  INVALID_COORDINATE,
  NOT_A_POINT,
  UNREPRESENTABLE_EMPTY,
  UNREPRESENTABLE_DIMENSION,
  READ_LIMIT_EXCEEDED
}
