/*
 * One problem found in the converter configuration, identified by a stable code and the property
 * it concerns, so the meta's check, the dialog and start-up report it the same way.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

public record ConfigurationIssue(
    String code, Severity severity, String property, String value, String message) {

  public enum Severity {
    ERROR,
    WARNING
  }

  public static ConfigurationIssue error(
      String code, String property, String value, String message) {
    return new ConfigurationIssue(code, Severity.ERROR, property, value, message);
  }

  public static ConfigurationIssue warning(
      String code, String property, String value, String message) {
    return new ConfigurationIssue(code, Severity.WARNING, property, value, message);
  }

  public String describe() {
    return severity + " " + code + " [" + property + "]: " + message;
  }
}
