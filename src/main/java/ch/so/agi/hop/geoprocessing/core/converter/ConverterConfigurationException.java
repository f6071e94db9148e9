/*
 * Thrown when the settings cannot be resolved or validated; carries every issue found, or none
 * when it wraps another failure.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

import java.util.List;

public class ConverterConfigurationException extends Exception {

  private final List<ConfigurationIssue> issues;

  public ConverterConfigurationException(List<ConfigurationIssue> issues) {
    super(String.join("; ", issues.stream().map(ConfigurationIssue::describe).toList()));
    this.issues = List.copyOf(issues);
  }

  public ConverterConfigurationException(String message, Throwable cause) {
    super(message, cause);
    this.issues = List.of();
  }

  public List<ConfigurationIssue> issues() {
    return issues;
  }
}
