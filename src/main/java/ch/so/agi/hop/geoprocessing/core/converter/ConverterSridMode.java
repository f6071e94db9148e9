/*
 * How the configured SRID is applied to each geometry before it is written.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

public enum ConverterSridMode {
  KEEP, SET_IF_MISSING, REPLACE
}
