/*
 * Resolves variables in a configured name or value, so that a reference left unresolved and a
 * blank value are reported as configuration issues under the property they belong to.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

import java.util.List;

import org.apache.hop.core.variables.IVariables;

public final class ConverterFieldNameResolver {

  private ConverterFieldNameResolver() {}

  public static String resolveRequired(String value, String property, IVariables variables)
      throws ConverterConfigurationException {
    String resolved = resolveOptional(value, property, variables);
    if (resolved == null) {
      throw failure("GC_REQUIRED_VALUE_MISSING", property, value, "A value is required");
    }
    return resolved;
  }

  // Returns null for a blank value; Hop leaves an unknown ${…} reference in the text as it is.
  public static String resolveOptional(String value, String property, IVariables variables)
      throws ConverterConfigurationException {
    String resolved = value == null ? "" : variables.resolve(value).trim();
    if (resolved.contains("${")) {
      throw failure(
          "GC_UNRESOLVED_VARIABLE", property, value, "Unresolved variable in '" + value + "'");
    }
    return resolved.isEmpty() ? null : resolved;
  }

  private static ConverterConfigurationException failure(
      String code, String property, String value, String message) {
    return new ConverterConfigurationException(
        List.of(ConfigurationIssue.error(code, property, value, message)));
  }
}
