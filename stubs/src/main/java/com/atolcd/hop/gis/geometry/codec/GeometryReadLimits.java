/*
 * Stand-in for the GIS library's geometry codec; JTS does the actual work.
 */
package com.atolcd.hop.gis.geometry.codec;

// Bounds on what a read accepts: input length (chars of text or bytes of WKB) and coordinates.
public record GeometryReadLimits(int maxInputLength, int maxCoordinates) {

  // Generous enough for real data, small enough to stop a runaway row.
  public static GeometryReadLimits defaults() {
    return new GeometryReadLimits(64 << 20, 10_000_000);
  }
}
