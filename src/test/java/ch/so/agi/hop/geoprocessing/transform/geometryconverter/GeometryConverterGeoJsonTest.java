package ch.so.agi.hop.geoprocessing.transform.geometryconverter;

import static ch.so.agi.hop.geoprocessing.transform.geometryconverter.GeometryConverterPipelineTest.assertLogged;
import static ch.so.agi.hop.geoprocessing.transform.geometryconverter.GeometryConverterPipelineTest.converter;
import static ch.so.agi.hop.geoprocessing.transform.geometryconverter.GeometryConverterPipelineTest.run;
import static ch.so.agi.hop.geoprocessing.transform.geometryconverter.GeometryConverterPipelineTest.text;
import static ch.so.agi.hop.geoprocessing.transform.geometryconverter.GeometryConverterPipelineTest.wkt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.hop.geoprocessing.core.converter.ConverterErrorMode;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterInputFormat;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterOutputFormat;
import ch.so.agi.hop.stubs.HopStandIn;

import com.atolcd.hop.gis.geometry.codec.GeoJsonProfile;

import java.util.ArrayList;
import java.util.List;

import org.apache.hop.core.HopEnvironment;
import org.apache.hop.core.RowMetaAndData;
import org.apache.hop.core.exception.HopException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GeometryConverterGeoJsonTest {

  /**
   * Has a single closing brace, so replace("}", …) appends a member at the end of the object.
   */
  private static final String POINT = "{\"type\":\"Point\",\"coordinates\":[1,2]}";

  @BeforeAll
  static void initHop() throws HopException {
    HopEnvironment.init();
  }

  private static GeometryConverterMeta reader(String output, GeoJsonProfile profile) {
    // EWKT output makes the SRID the reader assigned visible in the result text.
    GeometryConverterMeta meta =
        converter("json", ConverterInputFormat.GEOJSON, output, ConverterOutputFormat.EWKT);
    meta.setGeoJsonInputProfile(profile);
    meta.setGeoJsonInputContextField("context");
    return meta;
  }

  private static GeometryConverterMeta writer(String output, GeoJsonProfile profile) {
    GeometryConverterMeta meta = wkt(output, ConverterOutputFormat.GEOJSON);
    meta.setGeoJsonOutputProfile(profile);
    meta.setGeoJsonOutputContextField("context");
    // Error routing turns a writer failure into a row on that converter's error stream instead of
    // a failed run.
    meta.setErrorMode(ConverterErrorMode.ROUTE_TO_ERROR);
    return meta;
  }

  /**
   * Flattens row by row and, within a row, field by field, so three rows and three fields give
   * nine values in that order.
   */
  private static List<String> values(List<RowMetaAndData> rows, String... fields)
      throws HopException {
    List<String> values = new ArrayList<>();
    for (RowMetaAndData row : rows) {
      for (String field : fields) {
        values.add(text(row, field));
      }
    }
    return values;
  }

  @Test
  void readsTheSridByProfileFromTheGeometryOrTheContext() throws HopException {
    String withCrs = POINT.replace("}", ",\"coordRefSys\":\"[EPSG:2056]\"}");
    String context = "{\"coordRefSys\":\"http://www.opengis.net/def/crs/EPSG/0/3857\"}";
    HopStandIn.Outcome outcome =
        run(
            "json:String,context:String",
            List.of(
                new Object[] {withCrs, null},
                new Object[] {POINT, context},
                new Object[] {POINT, null}),
            reader("rfc", GeoJsonProfile.RFC7946),
            reader("fg", GeoJsonProfile.JSON_FG),
            reader("auto", GeoJsonProfile.AUTO));
    // RFC7946 always gives 4326, whatever the geometry or the context says; JSON_FG and AUTO take
    // the geometry's own coordRefSys first, then the context's, then 4326.
    assertEquals(
        List.of(
            "SRID=4326;POINT (1 2)", "SRID=2056;POINT (1 2)", "SRID=2056;POINT (1 2)",
            "SRID=4326;POINT (1 2)", "SRID=3857;POINT (1 2)", "SRID=3857;POINT (1 2)",
            "SRID=4326;POINT (1 2)", "SRID=4326;POINT (1 2)", "SRID=4326;POINT (1 2)"),
        values(outcome.rows().get("output"), "rfc", "fg", "auto"));
  }

  @Test
  void writesTheCrsOnlyWhereTheProfileAndContextNeedIt() throws HopException {
    HopStandIn.Outcome outcome =
        run(
            "wkt:String,context:String",
            List.of(
                new Object[] {"SRID=2056;POINT (1 2)", null},
                new Object[] {"SRID=2056;POINT (1 2)", "{\"coordRefSys\":\"[EPSG:2056]\"}"}),
            writer("rfc", GeoJsonProfile.RFC7946),
            writer("fg", GeoJsonProfile.JSON_FG));
    String named =
        POINT.replace("}", ",\"coordRefSys\":\"http://www.opengis.net/def/crs/EPSG/0/2056\"}");
    // RFC7946 never writes a CRS; JSON_FG names 2056 only in the row whose context does not
    // already declare it.
    assertEquals(
        List.of(POINT, named, POINT, POINT),
        values(outcome.rows().get("output"), "rfc", "fg"));
    // The RFC7946 writer counts both 2056 rows as omitted SRIDs, while the JSON_FG writer counts
    // none.
    assertLogged(
        outcome,
        "c0.0 - Geometry Converter summary: input=2, normal=2, errors=0,"
            + " nullOutputs=0, sridOmitted=2");
    assertLogged(
        outcome,
        "c1.0 - Geometry Converter summary: input=2, normal=2, errors=0,"
            + " nullOutputs=0, sridOmitted=0");
  }

  @Test
  void dropsOrdinatesAndTurnsEmptyIntoNullOnlyWhenAsked() throws HopException {
    GeometryConverterMeta lenient = writer("flat", GeoJsonProfile.RFC7946);
    lenient.setGeoJsonDropZ(true);
    lenient.setGeoJsonDropM(true);
    lenient.setGeoJsonEmptyToNull(true);
    HopStandIn.Outcome outcome =
        run(
            "wkt:String,context:String",
            List.of(
                new Object[] {"POINT ZM (1 2 3 4)", null},
                new Object[] {"POINT EMPTY", null},
                new Object[] {"POINT Z (1 2 3)", null}),
            lenient,
            writer("strict", GeoJsonProfile.RFC7946));
    // Only the Z point passes both writers: the lenient one flattens it to two ordinates and the
    // strict one keeps Z.
    assertEquals(
        List.of(POINT, "{\"type\":\"Point\",\"coordinates\":[1,2,3]}"),
        values(outcome.rows().get("output"), "flat", "strict"));
    // The strict writer rejects the ZM point as UNREPRESENTABLE_DIMENSION and the empty point as
    // UNREPRESENTABLE_EMPTY; the empty row's flat value is null because the lenient writer turned
    // the empty geometry into null, mapped to "" here for comparison.
    assertEquals(
        List.of(POINT, "UNREPRESENTABLE_DIMENSION", "", "UNREPRESENTABLE_EMPTY"),
        values(outcome.rows().get("errors1"), "flat", "code").stream()
            .map(value -> value == null ? "" : value)
            .toList());
  }
}
