/*
 * The resolved and validated converter configuration; names a format does not use are null.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

import com.atolcd.hop.gis.geometry.codec.GeoJsonProfile;
import com.atolcd.hop.gis.geometry.codec.GeometryByteOrder;

/**
 * srid is read only when sridMode is not KEEP, byteOrder only by the WKB and EWKB writers, and the
 * GeoJSON profiles and flags only for GeoJSON input or output, while both context fields are
 * type-checked and indexed whatever the formats. overwriteExistingFields decides whether an output
 * name may already exist upstream.
 */
public record GeometryConverterSettings(
    int configurationVersion,
    ConverterInputFormat inputFormat,
    String inputFieldName,
    String inputXFieldName,
    String inputYFieldName,
    String inputZFieldName,
    String inputMFieldName,
    ConverterOutputFormat outputFormat,
    String outputFieldName,
    String outputXFieldName,
    String outputYFieldName,
    String outputZFieldName,
    String outputMFieldName,
    GeometryByteOrder byteOrder,
    ConverterSridMode sridMode,
    Integer srid,
    boolean overwriteExistingFields,
    ConverterErrorMode errorMode,
    GeoJsonProfile geoJsonInputProfile,
    GeoJsonProfile geoJsonOutputProfile,
    String geoJsonInputContextField,
    String geoJsonOutputContextField,
    boolean geoJsonDropZ,
    boolean geoJsonDropM,
    boolean geoJsonEmptyToNull) {}
