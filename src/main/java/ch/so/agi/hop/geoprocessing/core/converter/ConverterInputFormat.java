/*
 * Where the transform reads the geometry: one field in a given representation, or point
 * coordinate fields.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

public enum ConverterInputFormat {
  GEOMETRY, WKT_EWKT, WKB_BYTES, WKB_HEX, GEOJSON, COORDINATES
}
