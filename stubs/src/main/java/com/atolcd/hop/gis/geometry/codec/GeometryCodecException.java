/*
 * Stand-in for the GIS library's geometry codec; JTS does the actual work.
 */
package com.atolcd.hop.gis.geometry.codec;

// Checked, so callers must decide per row what a bad value means.
public class GeometryCodecException extends Exception {
  private final GeometryCodecErrorCode code;

  public GeometryCodecException(GeometryCodecErrorCode code, String message) {
    this(code, message, null);
  }

  public GeometryCodecException(GeometryCodecErrorCode code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public GeometryCodecErrorCode code() {
    return code;
  }
}
