/*
 * One converted output row, with the two facts the transform counts for its summary.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

public record ConversionResult(Object[] row, boolean allTargetValuesNull, boolean sridOmitted) {}
