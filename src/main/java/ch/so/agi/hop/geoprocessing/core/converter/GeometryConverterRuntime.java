/*
 * Converts one row along a compiled plan: reads the geometry in the input format, applies the
 * SRID mode and writes the output format into the target fields. A value that cannot be read or
 * written is the codec's GeometryCodecException, a data error for the row; a value of the wrong
 * Java type is a ConverterIntegrationException.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

import com.atolcd.hop.gis.geometry.codec.GeoJsonProfile;
import com.atolcd.hop.gis.geometry.codec.GeometryCodec;
import com.atolcd.hop.gis.geometry.codec.GeometryCodecException;

import java.util.stream.IntStream;

import org.apache.hop.core.row.RowDataUtil;
import org.locationtech.jts.geom.Geometry;

/**
 * One instance serves one compiled plan and keeps no per-row state, so each call to convert
 * depends only on the row passed in.
 */
public class GeometryConverterRuntime {

  private final CompiledConversionPlan plan;
  private final GeometryConverterSettings settings;
  private final GeometryCodec codec;
  /**
   * Output positions of the targets in use, in the order main field, X, Y, Z, M, with the -1 of
   * unused ones dropped; coordinate output to new X and Y fields after a four-field input gives
   * {4, 5}.
   */
  private final int[] targetIndexes;

  public GeometryConverterRuntime(CompiledConversionPlan plan, GeometryCodec codec) {
    this.plan = plan;
    this.settings = plan.settings();
    this.codec = codec;
    this.targetIndexes =
        IntStream.of(
                plan.outputIndex(),
                plan.outputXIndex(),
                plan.outputYIndex(),
                plan.outputZIndex(),
                plan.outputMIndex())
            .filter(index -> index >= 0)
            .toArray();
  }

  /**
   * Reads and re-tags the geometry before building the output row, so a codec or type failure is
   * thrown before any output exists; a missing geometry returns the input with all targets null,
   * counted as an all-null output and never as an omitted SRID.
   */
  public ConversionResult convert(Object[] row)
      throws GeometryCodecException, ConverterIntegrationException {
    Geometry geometry = applySrid(read(row));
    Object[] output = nullOutputs(row);
    if (geometry == null) {
      return new ConversionResult(output, true, false);
    }
    // Whether the written value still holds the geometry's SRID: the Geometry object and the
    // extended EWKT and EWKB forms do, while plain WKT, WKB and coordinates do not.
    boolean sridCarried =
        switch (settings.outputFormat()) {
          case GEOMETRY -> {
            output[plan.outputIndex()] = geometry;
            yield true;
          }
          case GEOJSON -> {
            output[plan.outputIndex()] =
                codec.writeGeoJson(
                    geometry,
                    settings.geoJsonOutputProfile(),
                    (String) value(row, plan.outputContextIndex(), String.class),
                    settings.geoJsonDropZ(),
                    settings.geoJsonDropM(),
                    settings.geoJsonEmptyToNull());
            // JSON_FG output counts as carrying any SRID, but RFC7946 output carries only 4326, so
            // a 2056 geometry written under RFC7946 counts as omitted.
            yield settings.geoJsonOutputProfile() == GeoJsonProfile.JSON_FG
                || geometry.getSRID() == 4326;
          }
          case WKT -> {
            output[plan.outputIndex()] = codec.writeWkt(geometry);
            yield false;
          }
          case EWKT -> {
            output[plan.outputIndex()] = codec.writeEwkt(geometry);
            yield true;
          }
          case WKB_BYTES, EWKB_BYTES -> {
            boolean extended = settings.outputFormat() == ConverterOutputFormat.EWKB_BYTES;
            output[plan.outputIndex()] =
                codec.writeWkb(geometry, settings.byteOrder(), extended);
            yield extended;
          }
          case WKB_HEX, EWKB_HEX -> {
            boolean extended = settings.outputFormat() == ConverterOutputFormat.EWKB_HEX;
            output[plan.outputIndex()] =
                codec.writeWkbHex(geometry, settings.byteOrder(), extended);
            yield extended;
          }
          case COORDINATES -> {
            // The codec gives the point's ordinates in X, Y, Z, M order, matched by position to
            // the targets; a target left unconfigured (-1) is skipped.
            Double[] coordinates = codec.pointCoordinates(geometry);
            int[] targets = {
              plan.outputXIndex(), plan.outputYIndex(), plan.outputZIndex(), plan.outputMIndex()
            };
            for (int i = 0; i < targets.length; i++) {
              if (targets[i] >= 0) {
                output[targets[i]] = coordinates[i];
              }
            }
            yield false;
          }
        };
    // True when every target ended up null, as when the GeoJSON writer turns an empty geometry
    // into null.
    boolean allNull = true;
    for (int index : targetIndexes) {
      allNull &= output[index] == null;
    }
    // An SRID of 0 means none, so only a set SRID that the format could not carry is reported;
    // SRID 2056 written as WKT counts, written as EWKT it does not.
    return new ConversionResult(
        output, allNull, geometry.getSRID() != 0 && !sridCarried);
  }

  // The input values with every target null: overwritten fields included, appended ones added.
  public Object[] nullOutputs(Object[] row) {
    // Input values fill the leading positions because the schema built the output layout as a copy
    // of the input layout, with new fields appended after it.
    Object[] output = RowDataUtil.allocateRowData(plan.outputRowMeta().size());
    System.arraycopy(row, 0, output, 0, plan.inputRowMeta().size());
    // A replaced field loses its upstream value even when no new value is written for it.
    for (int index : targetIndexes) {
      output[index] = null;
    }
    return output;
  }

  private Geometry read(Object[] row)
      throws GeometryCodecException, ConverterIntegrationException {
    if (settings.inputFormat() == ConverterInputFormat.COORDINATES) {
      Double x = number(row, plan.inputXIndex());
      Double y = number(row, plan.inputYIndex());
      // A row without both coordinates has no point; only a half-given one is wrong.
      if (x == null && y == null) {
        return null;
      }
      // Z and M are optional and go to the codec as null when unconfigured or empty; a lone X or Y
      // also reaches the codec here.
      return codec.point(x, y, number(row, plan.inputZIndex()), number(row, plan.inputMIndex()));
    }
    int index = plan.singleInputIndex();
    if (settings.inputFormat() == ConverterInputFormat.GEOMETRY) {
      // Returned as the upstream object itself; applySrid copies it before any change.
      return (Geometry) value(row, index, Geometry.class);
    }
    if (settings.inputFormat() == ConverterInputFormat.WKB_BYTES) {
      byte[] bytes = (byte[]) value(row, index, byte[].class);
      return bytes == null ? null : codec.readWkb(bytes);
    }
    // The remaining formats are text; a null text gives no geometry, which convert writes as
    // all-null targets.
    String text = (String) value(row, index, String.class);
    if (text == null) {
      return null;
    }
    return switch (settings.inputFormat()) {
      case WKB_HEX -> codec.readWkbHex(text);
      case GEOJSON ->
          codec.readGeoJson(
              text,
              settings.geoJsonInputProfile(),
              (String) value(row, plan.inputContextIndex(), String.class));
      // Only WKT_EWKT reaches this branch.
      default -> codec.readWkt(text);
    };
  }

  // Works on a copy, because a Geometry input value is the upstream row's own object.
  private Geometry applySrid(Geometry geometry) {
    // KEEP never changes the SRID, SET_IF_MISSING changes only an SRID of 0, and REPLACE always
    // does: with srid 2056, SET_IF_MISSING turns SRID 0 into 2056 but leaves 4326 alone.
    if (geometry == null
        || settings.sridMode() == ConverterSridMode.KEEP
        || (settings.sridMode() == ConverterSridMode.SET_IF_MISSING && geometry.getSRID() != 0)) {
      return geometry;
    }
    Geometry copy = geometry.copy();
    copy.setSRID(settings.srid());
    return copy;
  }

  /**
   * Any Number subclass is accepted and widened to double, so a Long 5 from an Integer field
   * becomes 5.0.
   */
  private Double number(Object[] row, int index) throws ConverterIntegrationException {
    Number number = (Number) value(row, index, Number.class);
    return number == null ? null : number.doubleValue();
  }

  // Null for an unused field (-1) or a null value.
  private Object value(Object[] row, int index, Class<?> type)
      throws ConverterIntegrationException {
    // An index of -1 reads as null, so an unconfigured context, Z or M field behaves like an empty
    // value.
    Object value = index < 0 ? null : row[index];
    // A value of another Java type means the upstream type is declared wrongly, which stops the
    // transform instead of failing only this row.
    if (value != null && !type.isInstance(value)) {
      throw new ConverterIntegrationException(
          "Field '"
              + plan.inputRowMeta().getValueMeta(index).getName()
              + "' holds a "
              + value.getClass().getName()
              + " where a "
              + type.getSimpleName()
              + " is expected");
    }
    return value;
  }
}
