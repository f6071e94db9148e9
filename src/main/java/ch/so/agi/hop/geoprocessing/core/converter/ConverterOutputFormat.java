/*
 * The representation written to the output field, or point coordinate fields.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

public enum ConverterOutputFormat {
  GEOMETRY, GEOJSON, WKT, EWKT, WKB_BYTES, EWKB_BYTES, WKB_HEX, EWKB_HEX, COORDINATES
}
