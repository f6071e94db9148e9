/*
 * Edits a private clone of the transform metadata for a dialog, so changes reach the caller only
 * through toMeta, which returns another clone. The accessor pairs read and write that clone
 * directly without checks. Validation runs the same toSettings resolution the transform uses at
 * start-up and turns its exception into a list of issues, which decides whether a commit may go
 * ahead with variables still unresolved. Derived helpers tell which option groups apply, and
 * others suggest default output field names per format.
 */
package ch.so.agi.hop.geoprocessing.transform.geometryconverter;

import ch.so.agi.hop.geoprocessing.core.converter.ConfigurationIssue;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterConfigurationException;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterErrorMode;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterInputFormat;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterOutputFormat;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterSridMode;
import ch.so.agi.hop.geoprocessing.core.converter.GeometryConverterSettings;

import com.atolcd.hop.gis.geometry.codec.GeoJsonProfile;
import com.atolcd.hop.gis.geometry.codec.GeometryByteOrder;

import java.util.List;

import org.apache.hop.core.variables.IVariables;

final class GeometryConverterDialogModel
{
  private final GeometryConverterMeta meta;

  private GeometryConverterDialogModel(GeometryConverterMeta meta)
  {
    // Cloned so that dialog edits never touch the caller's metadata until toMeta is used.
    this.meta = (GeometryConverterMeta) meta.clone();
  }

  static GeometryConverterDialogModel from(GeometryConverterMeta source)
  {
    return new GeometryConverterDialogModel(source);
  }

  GeometryConverterMeta toMeta()
  {
    // Cloned again so that edits made after this call do not change the returned metadata.
    return (GeometryConverterMeta) meta.clone();
  }

  GeometryConverterSettings toSettings(IVariables variables)
      throws ConverterConfigurationException
  {
    // Unlike tryValidate, this lets the configuration exception reach the caller.
    return meta.toSettings(variables);
  }

  List<ConfigurationIssue> tryValidate(IVariables variables)
  {
    try
    {
      // The resolved settings are discarded; only whether resolution throws matters, and an empty
      // list means valid.
      meta.toSettings(variables);
      return List.of();
    }
    catch (ConverterConfigurationException e)
    {
      // An exception that carries no issues becomes one generic GC_CONFIG_INVALID error on
      // "settings", so a failure always yields a non-empty list.
      return e.issues().isEmpty()
          ? List.of(ConfigurationIssue.error("GC_CONFIG_INVALID", "settings", null, e.getMessage()))
          : e.issues();
    }
  }

  boolean canCommitWithDeferredVariables(IVariables variables)
  {
    List<ConfigurationIssue> issues = tryValidate(variables);
    // Also true for a valid configuration, since allMatch on an empty stream is true, so a commit
    // is allowed when nothing is wrong or only variables are unresolved.
    return issues.stream().allMatch(issue -> "GC_UNRESOLVED_VARIABLE".equals(issue.code()));
  }

  boolean hasOnlyDeferredVariableIssues(IVariables variables)
  {
    List<ConfigurationIssue> issues = tryValidate(variables);
    // Differs from canCommitWithDeferredVariables by requiring at least one issue: with no issues
    // this returns false, while with a single GC_UNRESOLVED_VARIABLE issue both methods return
    // true.
    return !issues.isEmpty()
        && issues.stream().allMatch(issue -> "GC_UNRESOLVED_VARIABLE".equals(issue.code()));
  }

  ConverterInputFormat inputFormat()
  {
    return meta.getInputFormat();
  }

  void inputFormat(ConverterInputFormat format)
  {
    // The setters write straight into the clone without validation; problems surface only through
    // tryValidate or toSettings.
    meta.setInputFormat(format);
  }

  ConverterOutputFormat outputFormat()
  {
    return meta.getOutputFormat();
  }

  void outputFormat(ConverterOutputFormat format)
  {
    meta.setOutputFormat(format);
  }

  String inputField()
  {
    return meta.getInputFieldName();
  }

  void inputField(String value)
  {
    meta.setInputFieldName(value);
  }

  String inputX()
  {
    return meta.getInputXFieldName();
  }

  void inputX(String value)
  {
    meta.setInputXFieldName(value);
  }

  String inputY()
  {
    return meta.getInputYFieldName();
  }

  void inputY(String value)
  {
    meta.setInputYFieldName(value);
  }

  String inputZ()
  {
    return meta.getInputZFieldName();
  }

  void inputZ(String value)
  {
    meta.setInputZFieldName(value);
  }

  String inputM()
  {
    return meta.getInputMFieldName();
  }

  void inputM(String value)
  {
    meta.setInputMFieldName(value);
  }

  String outputField()
  {
    return meta.getOutputFieldName();
  }

  void outputField(String value)
  {
    meta.setOutputFieldName(value);
  }

  String outputX()
  {
    return meta.getOutputXFieldName();
  }

  void outputX(String value)
  {
    meta.setOutputXFieldName(value);
  }

  String outputY()
  {
    return meta.getOutputYFieldName();
  }

  void outputY(String value)
  {
    meta.setOutputYFieldName(value);
  }

  String outputZ()
  {
    return meta.getOutputZFieldName();
  }

  void outputZ(String value)
  {
    meta.setOutputZFieldName(value);
  }

  String outputM()
  {
    return meta.getOutputMFieldName();
  }

  void outputM(String value)
  {
    meta.setOutputMFieldName(value);
  }

  GeometryByteOrder byteOrder()
  {
    return meta.getByteOrder();
  }

  void byteOrder(GeometryByteOrder value)
  {
    meta.setByteOrder(value);
  }

  ConverterSridMode sridMode()
  {
    return meta.getSridMode();
  }

  void sridMode(ConverterSridMode value)
  {
    meta.setSridMode(value);
  }

  String sridValue()
  {
    return meta.getSridValue();
  }

  void sridValue(String value)
  {
    meta.setSridValue(value);
  }

  boolean overwriteExistingFields()
  {
    return meta.isOverwriteExistingFields();
  }

  void overwriteExistingFields(boolean value)
  {
    meta.setOverwriteExistingFields(value);
  }

  ConverterErrorMode errorMode()
  {
    return meta.getErrorMode();
  }

  void errorMode(ConverterErrorMode value)
  {
    meta.setErrorMode(value);
  }

  GeoJsonProfile geoJsonInputProfile()
  {
    return meta.getGeoJsonInputProfile();
  }

  void geoJsonInputProfile(GeoJsonProfile value)
  {
    meta.setGeoJsonInputProfile(value);
  }

  GeoJsonProfile geoJsonOutputProfile()
  {
    return meta.getGeoJsonOutputProfile();
  }

  void geoJsonOutputProfile(GeoJsonProfile value)
  {
    meta.setGeoJsonOutputProfile(value);
  }

  String geoJsonInputContextField()
  {
    return meta.getGeoJsonInputContextField();
  }

  void geoJsonInputContextField(String value)
  {
    meta.setGeoJsonInputContextField(value);
  }

  String geoJsonOutputContextField()
  {
    return meta.getGeoJsonOutputContextField();
  }

  void geoJsonOutputContextField(String value)
  {
    meta.setGeoJsonOutputContextField(value);
  }

  boolean geoJsonDropZ()
  {
    return meta.isGeoJsonDropZ();
  }

  void geoJsonDropZ(boolean value)
  {
    meta.setGeoJsonDropZ(value);
  }

  boolean geoJsonDropM()
  {
    return meta.isGeoJsonDropM();
  }

  void geoJsonDropM(boolean value)
  {
    meta.setGeoJsonDropM(value);
  }

  boolean geoJsonEmptyToNull()
  {
    return meta.isGeoJsonEmptyToNull();
  }

  void geoJsonEmptyToNull(boolean value)
  {
    meta.setGeoJsonEmptyToNull(value);
  }

  boolean inputUsesCoordinates()
  {
    return inputFormat() == ConverterInputFormat.COORDINATES;
  }

  boolean outputUsesCoordinates()
  {
    return outputFormat() == ConverterOutputFormat.COORDINATES;
  }

  boolean binaryOutput()
  {
    // True for the four WKB and EWKB formats, raw or hex; GEOMETRY, GEOJSON, WKT, EWKT and
    // COORDINATES give false.
    return outputFormat() == ConverterOutputFormat.WKB_BYTES
        || outputFormat() == ConverterOutputFormat.EWKB_BYTES
        || outputFormat() == ConverterOutputFormat.WKB_HEX
        || outputFormat() == ConverterOutputFormat.EWKB_HEX;
  }

  boolean sridValueActive()
  {
    // The SRID value matters only when the SRID is set if missing or replaced; every other mode
    // ignores it.
    return sridMode() == ConverterSridMode.SET_IF_MISSING
        || sridMode() == ConverterSridMode.REPLACE;
  }

  String defaultOutputName(ConverterOutputFormat format)
  {
    // The switch has no default, so every output format constant must be listed here for the code
    // to compile; COORDINATES shares "geometry" with GEOMETRY.
    return switch (format)
    {
      case GEOMETRY -> "geometry";
      case GEOJSON -> "geometry_json";
      case WKT -> "geometry_wkt";
      case EWKT -> "geometry_ewkt";
      case WKB_BYTES -> "geometry_wkb";
      case EWKB_BYTES -> "geometry_ewkb";
      case WKB_HEX -> "geometry_wkb_hex";
      case EWKB_HEX -> "geometry_ewkb_hex";
      case COORDINATES -> "geometry";
    };
  }

  String defaultOutputName(ConverterInputFormat format)
  {
    // Every input format maps to "geometry"; the split into two cases does not change the result.
    return switch (format)
    {
      case GEOMETRY, WKT_EWKT, WKB_BYTES, WKB_HEX, GEOJSON -> "geometry";
      case COORDINATES -> "geometry";
    };
  }
}
