/*
 * Holds the saved settings of the Geometry Converter transform and turns them into a validated
 * GeometryConverterSettings record. toSettings resolves variables in the field names and the SRID.
 * It fills only the fields that the chosen input and output formats use, and it throws a
 * ConverterConfigurationException carrying every issue the validator finds. getFields runs the
 * same conversion and compiles a plan against the upstream row layout to publish the output row,
 * while check turns the same issues, plus the error hop rules, into Hop check results. The field
 * initialisers, setDefault and copyFrom each list every property, so all three must change
 * together.
 */
package ch.so.agi.hop.geoprocessing.transform.geometryconverter;

import ch.so.agi.hop.geoprocessing.core.converter.CompiledConversionPlan;
import ch.so.agi.hop.geoprocessing.core.converter.ConfigurationIssue;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterConfigurationException;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterErrorMode;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterFieldNameResolver;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterInputFormat;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterOutputFormat;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterSridMode;
import ch.so.agi.hop.geoprocessing.core.converter.GeometryConverterSchema;
import ch.so.agi.hop.geoprocessing.core.converter.GeometryConverterSettings;
import ch.so.agi.hop.geoprocessing.core.converter.GeometryConverterValidator;

import com.atolcd.hop.gis.geometry.codec.GeoJsonProfile;
import com.atolcd.hop.gis.geometry.codec.GeometryByteOrder;

import java.util.ArrayList;
import java.util.List;

import org.apache.hop.core.CheckResult;
import org.apache.hop.core.ICheckResult;
import org.apache.hop.core.annotations.Transform;
import org.apache.hop.core.exception.HopTransformException;
import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.variables.IVariables;
import org.apache.hop.metadata.api.HopMetadataProperty;
import org.apache.hop.metadata.api.IHopMetadataProvider;
import org.apache.hop.pipeline.PipelineMeta;
import org.apache.hop.pipeline.transform.BaseTransformMeta;
import org.apache.hop.pipeline.transform.TransformErrorMeta;
import org.apache.hop.pipeline.transform.TransformMeta;

/**
 * Registers the transform with Hop under this id; plugins that name the same classLoaderGroup
 * share one class loader.
 */
@Transform(
    id = "GEOMETRY_CONVERTER_TRANSFORM",
    name = "Geometry Converter",
    description = "Convert geometry representations and point coordinate fields",
    image = "ch/so/agi/hop/geoprocessing/transform/geometryconverter/icons/geometry-converter.svg",
    categoryDescription = "Geospatial",
    documentationUrl =
        "https://docs.example/hop-geoprocessing-plugin/geoprocessing/main/index.html#geometry-converter",
    classLoaderGroup = "sogeo-geometry",
    keywords = {"geometry", "WKT", "WKB", "EWKT", "EWKB", "coordinates", "point", "GeoJSON", "JSON-FG"})
public class GeometryConverterMeta
    extends BaseTransformMeta<GeometryConverter, GeometryConverterData> {

  // Passed unchanged into the settings record; nothing in this class reads or upgrades it.
  @HopMetadataProperty(key = "configuration_version")
  private int configurationVersion = 1;

  // Decides which input names toSettings resolves: COORDINATES uses the X/Y/Z/M names, and every
  // other format uses inputFieldName.
  @HopMetadataProperty(key = "input_format")
  private ConverterInputFormat inputFormat = ConverterInputFormat.WKT_EWKT;

  // Resolved as a required name only when the input format is not COORDINATES; otherwise it is
  // ignored and the settings get null.
  @HopMetadataProperty(key = "input_field")
  private String inputFieldName = "";

  // With COORDINATES input, X and Y are resolved as required names, while Z and M below are
  // resolved as optional ones.
  @HopMetadataProperty(key = "input_x_field")
  private String inputXFieldName = "";

  @HopMetadataProperty(key = "input_y_field")
  private String inputYFieldName = "";

  @HopMetadataProperty(key = "input_z_field")
  private String inputZFieldName = "";

  @HopMetadataProperty(key = "input_m_field")
  private String inputMFieldName = "";

  // Mirrors inputFormat for the output side: COORDINATES uses the output X/Y/Z/M names, and every
  // other format uses outputFieldName.
  @HopMetadataProperty(key = "output_format")
  private ConverterOutputFormat outputFormat = ConverterOutputFormat.GEOMETRY;

  @HopMetadataProperty(key = "output_field")
  private String outputFieldName = "geometry";

  @HopMetadataProperty(key = "output_x_field")
  private String outputXFieldName = "x";

  @HopMetadataProperty(key = "output_y_field")
  private String outputYFieldName = "y";

  @HopMetadataProperty(key = "output_z_field")
  private String outputZFieldName = "";

  @HopMetadataProperty(key = "output_m_field")
  private String outputMFieldName = "";

  // Copied into the settings whatever the output format; this class never checks whether the
  // format uses it.
  @HopMetadataProperty(key = "byte_order")
  private GeometryByteOrder byteOrder = GeometryByteOrder.BIG_ENDIAN;

  // Only SET_IF_MISSING and REPLACE make toSettings read sridValue; any other mode leaves the SRID
  // null.
  @HopMetadataProperty(key = "srid_mode")
  private ConverterSridMode sridMode = ConverterSridMode.KEEP;

  // Kept as text so that it can be resolved through variables in toSettings before parseSrid turns
  // it into an integer.
  @HopMetadataProperty(key = "srid_value")
  private String sridValue = "";

  @HopMetadataProperty(key = "overwrite_existing_fields")
  private boolean overwriteExistingFields;

  @HopMetadataProperty(key = "error_mode")
  private ConverterErrorMode errorMode = ConverterErrorMode.FAIL;

  // Reaches the settings only when the input format is GEOJSON; otherwise toSettings passes AUTO,
  // so a stale value here has no effect.
  @HopMetadataProperty(key = "geojson_input_profile")
  private GeoJsonProfile geoJsonInputProfile = GeoJsonProfile.AUTO;

  // Reaches the settings only when the output format is GEOJSON; otherwise toSettings passes
  // RFC7946.
  @HopMetadataProperty(key = "geojson_output_profile")
  private GeoJsonProfile geoJsonOutputProfile = GeoJsonProfile.RFC7946;

  // Both context field names are resolved whenever either side is GEOJSON, and are null in the
  // settings when neither side is.
  @HopMetadataProperty(key = "geojson_input_context_field")
  private String geoJsonInputContextField = "";

  @HopMetadataProperty(key = "geojson_output_context_field")
  private String geoJsonOutputContextField = "";

  // This flag and the two below take effect only with GEOJSON output; toSettings ANDs each one
  // with that check.
  @HopMetadataProperty(key = "geojson_drop_z")
  private boolean geoJsonDropZ = false;

  @HopMetadataProperty(key = "geojson_drop_m")
  private boolean geoJsonDropM = false;

  @HopMetadataProperty(key = "geojson_empty_to_null")
  private boolean geoJsonEmptyToNull = false;

  // Resets every property to the same value as its field initialiser; a new property needs an
  // entry here, in copyFrom and in toSettings.
  @Override
  public void setDefault() {
    configurationVersion = 1;
    inputFormat = ConverterInputFormat.WKT_EWKT;
    inputFieldName = "";
    inputXFieldName = "";
    inputYFieldName = "";
    inputZFieldName = "";
    inputMFieldName = "";
    outputFormat = ConverterOutputFormat.GEOMETRY;
    outputFieldName = "geometry";
    outputXFieldName = "x";
    outputYFieldName = "y";
    outputZFieldName = "";
    outputMFieldName = "";
    byteOrder = GeometryByteOrder.BIG_ENDIAN;
    sridMode = ConverterSridMode.KEEP;
    sridValue = "";
    overwriteExistingFields = false;
    errorMode = ConverterErrorMode.FAIL;
    geoJsonInputProfile = GeoJsonProfile.AUTO;
    geoJsonOutputProfile = GeoJsonProfile.RFC7946;
    geoJsonInputContextField = "";
    geoJsonOutputContextField = "";
    geoJsonDropZ = false;
    geoJsonDropM = false;
    geoJsonEmptyToNull = false;
  }

  // Describes the output row by building the settings, compiling them against the incoming row
  // layout and copying the plan's fields back into rowMeta.
  @Override
  public void getFields(
      IRowMeta rowMeta,
      String origin,
      IRowMeta[] info,
      TransformMeta nextTransform,
      IVariables variables,
      IHopMetadataProvider metadataProvider)
      throws HopTransformException {
    try {
      // Resolves variables and validates first, so a bad configuration stops the field calculation
      // before any compilation.
      GeometryConverterSettings settings = toSettings(variables);
      CompiledConversionPlan plan =
          GeometryConverterSchema.compile(rowMeta, settings, origin);
      // Replaces the whole field list, so the plan's output row must already contain whatever
      // upstream fields are passed through, not just the new ones; the copy keeps rowMeta from
      // holding the plan's own list.
      rowMeta.setValueMetaList(new ArrayList<>(plan.outputRowMeta().getValueMetaList()));
    } catch (ConverterConfigurationException e) {
      // Rewraps the converter's exception in the checked exception type that getFields declares,
      // keeping the message and cause.
      throw new HopTransformException(e.getMessage(), e);
    }
  }

  // Collects all configuration problems into one list and turns each into a Hop remark, adding an
  // OK remark only when none of them is an error.
  @Override
  public void check(
      List<ICheckResult> remarks,
      PipelineMeta pipelineMeta,
      TransformMeta transformMeta,
      IRowMeta prev,
      String[] input,
      String[] output,
      IRowMeta info,
      IVariables variables,
      IHopMetadataProvider metadataProvider) {
    // Stays null when toSettings fails, which turns off the schema check and the error-mode
    // warning further down.
    GeometryConverterSettings settings = null;
    List<ConfigurationIssue> issues = new ArrayList<>();
    try {
      settings = toSettings(variables);
    } catch (ConverterConfigurationException e) {
      // An exception that carries no issues is reported as one generic GC_CONFIG_INVALID error
      // built from its message, so a failure always yields at least one remark.
      issues.addAll(
          e.issues().isEmpty()
              ? List.of(
                  ConfigurationIssue.error(
                      "GC_CONFIG_INVALID",
                      "settings",
                      null,
                      e.getMessage()))
              : e.issues());
    }

    // Without upstream fields the input schema cannot be checked, so the validator is skipped and
    // a missing-input error is reported instead.
    if (prev == null || prev.isEmpty()) {
      issues.add(
          ConfigurationIssue.error(
              "GC_MISSING_INPUT_FIELD",
              "input",
              null,
              "No upstream fields are available for schema validation"));
    } else if (settings != null) {
      issues.addAll(GeometryConverterValidator.validateInputSchema(settings, prev));
    }

    // An enabled error hop with a target is required in every error mode, so without one check
    // reports an error even if settings could not be built.
    if (!hasUsableErrorHop(transformMeta)) {
      issues.add(
          ConfigurationIssue.error(
              "GC_ERROR_HOP_REQUIRED",
              "error_mode",
              null,
              "Geometry Converter requires an enabled Hop error connection with a target transform"));
    } else if (settings != null && settings.errorMode() != ConverterErrorMode.ROUTE_TO_ERROR) {
      issues.add(
          ConfigurationIssue.warning(
              "GC_ERROR_HOP_REQUIRED",
              "error_mode",
              null,
              "An error connection is configured but the current error mode does not use it"));
    }

    // Severities other than ERROR, warnings included, map to Hop warning results.
    for (ConfigurationIssue issue : issues) {
      remarks.add(
          issue.severity() == ConfigurationIssue.Severity.ERROR
              ? new CheckResult(ICheckResult.TYPE_RESULT_ERROR, issue.describe(), transformMeta)
              : new CheckResult(ICheckResult.TYPE_RESULT_WARNING, issue.describe(), transformMeta));
    }
    // Warnings alone still allow the OK remark; a single error suppresses it.
    if (issues.stream().noneMatch(issue -> issue.severity() == ConfigurationIssue.Severity.ERROR)) {
      remarks.add(
          new CheckResult(
              ICheckResult.TYPE_RESULT_OK,
              "Geometry Converter configuration is valid",
              transformMeta));
    }
  }

  // Lets Hop attach error hops to this transform, which check expects to find.
  @Override
  public boolean supportsErrorHandling() {
    return true;
  }

  // Builds the settings record in four steps: input names, output names, SRID, then GeoJSON
  // options, before validating the whole record at the end. Names that the chosen formats do not
  // use are never resolved and stay null, so stale values in those properties cannot cause errors.
  // A failure to resolve a name or parse the SRID throws at once, before validateSettings runs;
  // only the final validation collects several issues into one exception.
  public GeometryConverterSettings toSettings(IVariables variables)
      throws ConverterConfigurationException {
    String inputField = null;
    String inputX = null;
    String inputY = null;
    String inputZ = null;
    String inputM = null;
    // Exactly one of the two input branches runs, so the settings hold either inputField or the
    // coordinate names, never both.
    if (inputFormat == ConverterInputFormat.COORDINATES) {
      inputX =
          ConverterFieldNameResolver.resolveRequired(inputXFieldName, "input_x_field", variables);
      inputY =
          ConverterFieldNameResolver.resolveRequired(inputYFieldName, "input_y_field", variables);
      inputZ = ConverterFieldNameResolver.resolveOptional(inputZFieldName, "input_z_field", variables);
      inputM = ConverterFieldNameResolver.resolveOptional(inputMFieldName, "input_m_field", variables);
    } else {
      inputField =
          ConverterFieldNameResolver.resolveRequired(inputFieldName, "input_field", variables);
    }

    String outputField = null;
    String outputX = null;
    String outputY = null;
    String outputZ = null;
    String outputM = null;
    // Same split for the output: the coordinate names or outputField, with the other side left
    // null.
    if (outputFormat == ConverterOutputFormat.COORDINATES) {
      outputX =
          ConverterFieldNameResolver.resolveRequired(
              outputXFieldName, "output_x_field", variables);
      outputY =
          ConverterFieldNameResolver.resolveRequired(
              outputYFieldName, "output_y_field", variables);
      outputZ = ConverterFieldNameResolver.resolveOptional(outputZFieldName, "output_z_field", variables);
      outputM = ConverterFieldNameResolver.resolveOptional(outputMFieldName, "output_m_field", variables);
    } else {
      outputField =
          ConverterFieldNameResolver.resolveRequired(outputFieldName, "output_field", variables);
    }

    Integer srid = null;
    // With KEEP the SRID stays null and sridValue is never read, even if it holds invalid text.
    if (sridMode == ConverterSridMode.SET_IF_MISSING || sridMode == ConverterSridMode.REPLACE) {
      String resolved =
          ConverterFieldNameResolver.resolveRequired(sridValue, "srid_value", variables);
      srid = parseSrid(resolved);
    }

    // True when either side is GEOJSON, for example WKT in and GEOJSON out, which makes both
    // context names get resolved.
    boolean geoJson =
        inputFormat == ConverterInputFormat.GEOJSON
            || outputFormat == ConverterOutputFormat.GEOJSON;
    String inputContext =
        geoJson
            ? ConverterFieldNameResolver.resolveOptional(geoJsonInputContextField, "geojson_input_context_field", variables)
            : null;
    String outputContext =
        geoJson
            ? ConverterFieldNameResolver.resolveOptional(geoJsonOutputContextField, "geojson_output_context_field", variables)
            : null;
    GeometryConverterSettings settings =
        new GeometryConverterSettings(
            configurationVersion,
            inputFormat,
            inputField,
            inputX,
            inputY,
            inputZ,
            inputM,
            outputFormat,
            outputField,
            outputX,
            outputY,
            outputZ,
            outputM,
            byteOrder,
            sridMode,
            srid,
            overwriteExistingFields,
            errorMode,
            inputFormat == ConverterInputFormat.GEOJSON
                ? geoJsonInputProfile
                : GeoJsonProfile.AUTO,
            outputFormat == ConverterOutputFormat.GEOJSON
                ? geoJsonOutputProfile
                : GeoJsonProfile.RFC7946,
            inputContext,
            outputContext,
            outputFormat == ConverterOutputFormat.GEOJSON && geoJsonDropZ,
            outputFormat == ConverterOutputFormat.GEOJSON && geoJsonDropM,
            outputFormat == ConverterOutputFormat.GEOJSON && geoJsonEmptyToNull);

    // Runs last so that it sees the fully assembled record; any issue at all, warnings included,
    // makes toSettings throw.
    List<ConfigurationIssue> issues = GeometryConverterValidator.validateSettings(settings);
    if (!issues.isEmpty()) {
      throw new ConverterConfigurationException(issues);
    }
    return settings;
  }

  // Accepts trimmed decimal digits only and rejects them in a fixed order: wrong form, above
  // Integer.MAX_VALUE, then not positive. Examples: " 4326 " becomes 4326; "-1" and "1e3" fail the
  // pattern; "0" passes the pattern but fails as not positive; "2147483648" is over the limit.
  private Integer parseSrid(String value) throws ConverterConfigurationException {
    // A null value is treated as empty text, which fails the digit pattern below.
    String text = value == null ? "" : value.trim();
    if (!text.matches("[0-9]+")) {
      throw configurationError(
          "srid_value", "SRID must be a non-negative decimal integer: " + value);
    }
    try {
      // Parsing as a long lets values just above the int range be caught by the bound check
      // instead of throwing.
      long parsed = Long.parseLong(text);
      if (parsed > Integer.MAX_VALUE) {
        throw configurationError("srid_value", "SRID exceeds Integer.MAX_VALUE: " + value);
      }
      if (parsed <= 0L) {
        throw configurationError("srid_value", "SRID must be positive: " + value);
      }
      return (int) parsed;
    } catch (NumberFormatException e) {
      throw new ConverterConfigurationException("SRID is not a valid integer: " + value, e);
    }
  }

  // Wraps a single GC_CONFIG_INVALID error for the given property so that check can report it like
  // validator issues.
  private ConverterConfigurationException configurationError(String property, String message) {
    return new ConverterConfigurationException(
        List.of(
            ConfigurationIssue.error("GC_CONFIG_INVALID", property, null, message)));
  }

  // Treats the hop as usable only if the transform, its error meta and the target transform all
  // exist and the meta is enabled; a null transformMeta counts as no hop.
  private boolean hasUsableErrorHop(TransformMeta transformMeta) {
    if (transformMeta == null) {
      return false;
    }
    TransformErrorMeta errorMeta = transformMeta.getTransformErrorMeta();
    return errorMeta != null && errorMeta.isEnabled() && errorMeta.getTargetTransform() != null;
  }

  // Copies every saved property from source through its getter and setter; enum values and strings
  // are shared, not copied, and a new property must be added here too.
  void copyFrom(GeometryConverterMeta source) {
    setConfigurationVersion(source.getConfigurationVersion());
    setInputFormat(source.getInputFormat());
    setInputFieldName(source.getInputFieldName());
    setInputXFieldName(source.getInputXFieldName());
    setInputYFieldName(source.getInputYFieldName());
    setInputZFieldName(source.getInputZFieldName());
    setInputMFieldName(source.getInputMFieldName());
    setOutputFormat(source.getOutputFormat());
    setOutputFieldName(source.getOutputFieldName());
    setOutputXFieldName(source.getOutputXFieldName());
    setOutputYFieldName(source.getOutputYFieldName());
    setOutputZFieldName(source.getOutputZFieldName());
    setOutputMFieldName(source.getOutputMFieldName());
    setByteOrder(source.getByteOrder());
    setSridMode(source.getSridMode());
    setSridValue(source.getSridValue());
    setOverwriteExistingFields(source.isOverwriteExistingFields());
    setErrorMode(source.getErrorMode());
    setGeoJsonInputProfile(source.getGeoJsonInputProfile());
    setGeoJsonOutputProfile(source.getGeoJsonOutputProfile());
    setGeoJsonInputContextField(source.getGeoJsonInputContextField());
    setGeoJsonOutputContextField(source.getGeoJsonOutputContextField());
    setGeoJsonDropZ(source.isGeoJsonDropZ());
    setGeoJsonDropM(source.isGeoJsonDropM());
    setGeoJsonEmptyToNull(source.isGeoJsonEmptyToNull());
  }

  public int getConfigurationVersion() {
    return configurationVersion;
  }

  public void setConfigurationVersion(int configurationVersion) {
    this.configurationVersion = configurationVersion;
  }

  public ConverterInputFormat getInputFormat() {
    return inputFormat;
  }

  public void setInputFormat(ConverterInputFormat inputFormat) {
    this.inputFormat = inputFormat;
  }

  public String getInputFieldName() {
    return inputFieldName;
  }

  public void setInputFieldName(String inputFieldName) {
    this.inputFieldName = inputFieldName;
  }

  public String getInputXFieldName() {
    return inputXFieldName;
  }

  public void setInputXFieldName(String inputXFieldName) {
    this.inputXFieldName = inputXFieldName;
  }

  public String getInputYFieldName() {
    return inputYFieldName;
  }

  public void setInputYFieldName(String inputYFieldName) {
    this.inputYFieldName = inputYFieldName;
  }

  public String getInputZFieldName() {
    return inputZFieldName;
  }

  public void setInputZFieldName(String inputZFieldName) {
    this.inputZFieldName = inputZFieldName;
  }

  public String getInputMFieldName() {
    return inputMFieldName;
  }

  public void setInputMFieldName(String inputMFieldName) {
    this.inputMFieldName = inputMFieldName;
  }

  public ConverterOutputFormat getOutputFormat() {
    return outputFormat;
  }

  public void setOutputFormat(ConverterOutputFormat outputFormat) {
    this.outputFormat = outputFormat;
  }

  public String getOutputFieldName() {
    return outputFieldName;
  }

  public void setOutputFieldName(String outputFieldName) {
    this.outputFieldName = outputFieldName;
  }

  public String getOutputXFieldName() {
    return outputXFieldName;
  }

  public void setOutputXFieldName(String outputXFieldName) {
    this.outputXFieldName = outputXFieldName;
  }

  public String getOutputYFieldName() {
    return outputYFieldName;
  }

  public void setOutputYFieldName(String outputYFieldName) {
    this.outputYFieldName = outputYFieldName;
  }

  public String getOutputZFieldName() {
    return outputZFieldName;
  }

  public void setOutputZFieldName(String outputZFieldName) {
    this.outputZFieldName = outputZFieldName;
  }

  public String getOutputMFieldName() {
    return outputMFieldName;
  }

  public void setOutputMFieldName(String outputMFieldName) {
    this.outputMFieldName = outputMFieldName;
  }

  public GeometryByteOrder getByteOrder() {
    return byteOrder;
  }

  public void setByteOrder(GeometryByteOrder byteOrder) {
    this.byteOrder = byteOrder;
  }

  public ConverterSridMode getSridMode() {
    return sridMode;
  }

  public void setSridMode(ConverterSridMode sridMode) {
    this.sridMode = sridMode;
  }

  public String getSridValue() {
    return sridValue;
  }

  // Setters store values exactly as given with no checks; empty or invalid text comes to light
  // only when toSettings resolves and validates it.
  public void setSridValue(String sridValue) {
    this.sridValue = sridValue;
  }

  public boolean isOverwriteExistingFields() {
    return overwriteExistingFields;
  }

  public void setOverwriteExistingFields(boolean overwriteExistingFields) {
    this.overwriteExistingFields = overwriteExistingFields;
  }

  public ConverterErrorMode getErrorMode() {
    return errorMode;
  }

  public void setErrorMode(ConverterErrorMode errorMode) {
    this.errorMode = errorMode;
  }

  public GeoJsonProfile getGeoJsonInputProfile() {
    return geoJsonInputProfile;
  }

  public void setGeoJsonInputProfile(GeoJsonProfile value) {
    geoJsonInputProfile = value;
  }

  public GeoJsonProfile getGeoJsonOutputProfile() {
    return geoJsonOutputProfile;
  }

  public void setGeoJsonOutputProfile(GeoJsonProfile value) {
    geoJsonOutputProfile = value;
  }

  public String getGeoJsonInputContextField() {
    return geoJsonInputContextField;
  }

  public void setGeoJsonInputContextField(String value) {
    geoJsonInputContextField = value;
  }

  public String getGeoJsonOutputContextField() {
    return geoJsonOutputContextField;
  }

  public void setGeoJsonOutputContextField(String value) {
    geoJsonOutputContextField = value;
  }

  public boolean isGeoJsonDropZ() {
    return geoJsonDropZ;
  }

  public void setGeoJsonDropZ(boolean value) {
    geoJsonDropZ = value;
  }

  public boolean isGeoJsonDropM() {
    return geoJsonDropM;
  }

  public void setGeoJsonDropM(boolean value) {
    geoJsonDropM = value;
  }

  // Read by toSettings only together with GEOJSON output, like the drop flags above.
  public boolean isGeoJsonEmptyToNull() {
    return geoJsonEmptyToNull;
  }

  public void setGeoJsonEmptyToNull(boolean value) {
    geoJsonEmptyToNull = value;
  }
}
