/*
 * What happens to a row whose geometry cannot be read or written.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

public enum ConverterErrorMode {
  FAIL, RETURN_NULL, ROUTE_TO_ERROR
}
