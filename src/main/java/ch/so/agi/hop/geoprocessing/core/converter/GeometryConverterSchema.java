/*
 * Binds validated settings to an input row layout: checks the upstream fields, finds their
 * positions and lays out the output row, so that the runtime only moves values by index.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

import java.util.List;

import org.apache.hop.core.exception.HopPluginException;
import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.IValueMeta;
import org.apache.hop.core.row.value.ValueMetaFactory;

public final class GeometryConverterSchema {

  private GeometryConverterSchema() {}

  /**
   * Only error issues stop compilation, and warnings pass. After validation every configured input
   * and context name exists upstream with a suitable type, so the indexes taken below point at
   * real fields.
   */
  public static CompiledConversionPlan compile(
      IRowMeta inputRowMeta, GeometryConverterSettings settings, String origin)
      throws ConverterConfigurationException {
    List<ConfigurationIssue> errors =
        GeometryConverterValidator.validateInputSchema(settings, inputRowMeta).stream()
            .filter(issue -> issue.severity() == ConfigurationIssue.Severity.ERROR)
            .toList();
    if (!errors.isEmpty()) {
      throw new ConverterConfigurationException(errors);
    }
    // Cloning keeps every input field at its input position, so the runtime can copy the input row
    // in one block and then append or replace the targets.
    IRowMeta output = inputRowMeta.clone();
    // All targets share one type: coordinate targets are all Number, the raw WKB forms are Binary
    // and every text format is String.
    int targetType =
        switch (settings.outputFormat()) {
          case GEOMETRY -> ValueMetaFactory.getIdForValueMeta("Geometry");
          case WKB_BYTES, EWKB_BYTES -> IValueMeta.TYPE_BINARY;
          case COORDINATES -> IValueMeta.TYPE_NUMBER;
          default -> IValueMeta.TYPE_STRING;
        };
    // Targets are placed in the order main, X, Y, Z, M, so new ones are appended in that order;
    // after a four-field input, new X and Y fields land at 4 and 5.
    return new CompiledConversionPlan(
        settings,
        inputRowMeta,
        output,
        inputRowMeta.indexOfValue(settings.inputFieldName()),
        inputRowMeta.indexOfValue(settings.inputXFieldName()),
        inputRowMeta.indexOfValue(settings.inputYFieldName()),
        inputRowMeta.indexOfValue(settings.inputZFieldName()),
        inputRowMeta.indexOfValue(settings.inputMFieldName()),
        inputRowMeta.indexOfValue(settings.geoJsonInputContextField()),
        inputRowMeta.indexOfValue(settings.geoJsonOutputContextField()),
        target(output, settings.outputFieldName(), targetType, origin),
        target(output, settings.outputXFieldName(), targetType, origin),
        target(output, settings.outputYFieldName(), targetType, origin),
        target(output, settings.outputZFieldName(), targetType, origin),
        target(output, settings.outputMFieldName(), targetType, origin));
  }

  // Replaces an existing field in place, which validation allowed only with overwrite, or
  // appends a new one; returns its index, or -1 for an unused name.
  private static int target(IRowMeta output, String name, int type, String origin)
      throws ConverterConfigurationException {
    if (name == null) {
      return -1;
    }
    // The field is created before the position lookup, so a missing value-type plugin fails as a
    // configuration error whether the field is new or replaced.
    IValueMeta valueMeta;
    try {
      valueMeta = ValueMetaFactory.createValueMeta(name, type);
    } catch (HopPluginException e) {
      throw new ConverterConfigurationException("Unable to create output field " + name, e);
    }
    valueMeta.setOrigin(origin);
    int index = output.indexOfValue(name);
    // A replaced field keeps its position but takes the new type and origin.
    if (index >= 0) {
      output.setValueMeta(index, valueMeta);
      return index;
    }
    output.addValueMeta(valueMeta);
    return output.size() - 1;
  }
}
