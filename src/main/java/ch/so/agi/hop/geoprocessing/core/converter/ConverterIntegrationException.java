/*
 * Thrown when a row value is not of the Java type its field's Hop type declares: a fault in how
 * the pipeline is wired, not in the data, so the transform stops.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

public class ConverterIntegrationException extends Exception {

  public ConverterIntegrationException(String message) {
    super(message);
  }
}
