/*
 * The converter's configuration rules: those on the settings alone, and those that need the
 * upstream row layout. Each returns every issue it finds rather than stopping at the first.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

import ch.so.agi.hop.geoprocessing.core.RowMetaSupport;

import com.atolcd.hop.gis.geometry.codec.GeoJsonProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.IValueMeta;

public final class GeometryConverterValidator {

  private GeometryConverterValidator() {}

  /**
   * Needs no row layout, so it can run before any upstream field is known.
   */
  public static List<ConfigurationIssue> validateSettings(GeometryConverterSettings settings) {
    List<ConfigurationIssue> issues = new ArrayList<>();
    // Hop matches field names without regard to case, so neither may the coordinate targets.
    List<String> coordinates = coordinateOutputNames(settings);
    // Each pair is compared once, so X, Y and Z all named "a" give three issues, one per pair; the
    // main output name takes no part in this check.
    for (int i = 0; i < coordinates.size(); i++) {
      for (int j = i + 1; j < coordinates.size(); j++) {
        if (coordinates.get(i).equalsIgnoreCase(coordinates.get(j))) {
          issues.add(
              ConfigurationIssue.error(
                  "GC_DUPLICATE_OUTPUT_FIELD",
                  "output_field",
                  coordinates.get(j),
                  "Output coordinate fields must differ: " + coordinates.get(j)));
        }
      }
    }
    // AUTO only says how to recognise a profile when reading; a writer must be told one.
    if (settings.outputFormat() == ConverterOutputFormat.GEOJSON
        && settings.geoJsonOutputProfile() == GeoJsonProfile.AUTO) {
      // The profile's name is reported as the value, pointing at the one setting to change.
      issues.add(
          ConfigurationIssue.error(
              "GC_CONFIG_INVALID",
              "geojson_output_profile",
              GeoJsonProfile.AUTO.name(),
              "AUTO is an input profile only; choose RFC7946 or JSON_FG for output"));
    }
    return issues;
  }

  public static List<ConfigurationIssue> validateInputSchema(
      GeometryConverterSettings settings, IRowMeta prev) {
    List<ConfigurationIssue> issues = new ArrayList<>();
    // Names of upstream fields whose type suits the input format; without the Geometry plugin the
    // geometry list is empty, so any geometry input is reported as having the wrong type.
    List<String> expected =
        switch (settings.inputFormat()) {
          case GEOMETRY -> RowMetaSupport.geometryFieldNames(prev);
          case WKT_EWKT, WKB_HEX, GEOJSON ->
              RowMetaSupport.fieldNamesOfType(prev, IValueMeta.TYPE_STRING);
          case WKB_BYTES -> RowMetaSupport.fieldNamesOfType(prev, IValueMeta.TYPE_BINARY);
          case COORDINATES -> RowMetaSupport.numericFieldNames(prev);
        };
    // This type label is used only in the wrong-type message.
    String typeName =
        switch (settings.inputFormat()) {
          case GEOMETRY -> "Geometry";
          case WKB_BYTES -> "Binary";
          case COORDINATES -> "numeric";
          default -> "String";
        };
    // All five input names are held to the same type; names the format does not use are null and
    // skipped, so only the ones in use are checked.
    for (String name :
        Arrays.asList(
            settings.inputFieldName(),
            settings.inputXFieldName(),
            settings.inputYFieldName(),
            settings.inputZFieldName(),
            settings.inputMFieldName())) {
      checkInput(issues, prev, name, expected, typeName);
    }
    // Context fields must be String whatever the formats, and a null context name is skipped.
    List<String> strings = RowMetaSupport.fieldNamesOfType(prev, IValueMeta.TYPE_STRING);
    checkInput(issues, prev, settings.geoJsonInputContextField(), strings, "String");
    checkInput(issues, prev, settings.geoJsonOutputContextField(), strings, "String");

    List<String> outputs = new ArrayList<>(coordinateOutputNames(settings));
    if (settings.outputFieldName() != null) {
      outputs.add(settings.outputFieldName());
    }
    for (String name : outputs) {
      // Existence is decided with indexOfValue, the same lookup the schema uses to replace a field
      // instead of appending one.
      if (prev.indexOfValue(name) >= 0 && !settings.overwriteExistingFields()) {
        issues.add(
            ConfigurationIssue.error(
                "GC_OUTPUT_FIELD_EXISTS",
                "overwrite_existing_fields",
                name,
                "Output field '" + name + "' already exists upstream; enable overwrite"));
      }
    }
    return issues;
  }

  private static void checkInput(
      List<ConfigurationIssue> issues,
      IRowMeta prev,
      String name,
      List<String> expected,
      String typeName) {
    if (name == null) {
      return;
    }
    // A missing field and a field of the wrong type are separate issues; the type test looks up
    // the upstream field's own spelling, since the expected lists hold upstream names and the
    // configured name may differ in case.
    int index = prev.indexOfValue(name);
    if (index < 0) {
      issues.add(
          ConfigurationIssue.error(
              "GC_MISSING_INPUT_FIELD",
              "input",
              name,
              "Input field '" + name + "' does not exist upstream"));
    } else if (!expected.contains(prev.getValueMeta(index).getName())) {
      issues.add(
          ConfigurationIssue.error(
              "GC_INPUT_FIELD_TYPE",
              "input",
              name,
              "Input field '" + name + "' must be of type " + typeName));
    }
  }

  /**
   * The X, Y, Z and M names in that order with unused ones dropped; both the duplicate check and
   * the existing-field check use this list.
   */
  private static List<String> coordinateOutputNames(GeometryConverterSettings settings) {
    return Stream.of(
            settings.outputXFieldName(),
            settings.outputYFieldName(),
            settings.outputZFieldName(),
            settings.outputMFieldName())
        .filter(Objects::nonNull)
        .toList();
  }
}
