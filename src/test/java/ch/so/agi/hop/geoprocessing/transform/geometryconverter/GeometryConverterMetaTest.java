/*
 * Tests the converter's metadata on its own, outside a running pipeline: the XML round trip and
 * defaults, the row layout that getFields builds, the remarks from check, and the validation in
 * toSettings. Each test builds a fresh meta and sets it up through setters. The helpers upstream,
 * check and firstIssue turn the meta's answers into plain values (a row layout, remark strings,
 * the first issue's text) so that the assertions can compare them.
 */
package ch.so.agi.hop.geoprocessing.transform.geometryconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.hop.geoprocessing.core.converter.ConverterConfigurationException;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterErrorMode;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterInputFormat;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterOutputFormat;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterSridMode;

import com.atolcd.hop.gis.geometry.codec.GeoJsonProfile;
import com.atolcd.hop.gis.geometry.codec.GeometryByteOrder;

import java.util.ArrayList;
import java.util.List;

import org.apache.hop.core.HopEnvironment;
import org.apache.hop.core.ICheckResult;
import org.apache.hop.core.exception.HopException;
import org.apache.hop.core.exception.HopTransformException;
import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.RowMeta;
import org.apache.hop.core.row.value.ValueMetaInteger;
import org.apache.hop.core.row.value.ValueMetaString;
import org.apache.hop.core.variables.Variables;
import org.apache.hop.core.xml.XmlHandler;
import org.apache.hop.metadata.serializer.memory.MemoryMetadataProvider;
import org.apache.hop.pipeline.transform.TransformErrorMeta;
import org.apache.hop.pipeline.transform.TransformMeta;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GeometryConverterMetaTest {

  @BeforeAll
  static void initHop() throws HopException {
    // Hop sets up its environment and plugin registry once for the class, before any test creates
    // Hop types.
    HopEnvironment.init();
  }

  /**
   * The second field is named "geometry", which the default output field takes as well, so
   * getFields meets an existing output field; a non-string "wkt" field triggers the type remark in
   * check.
   */
  private static IRowMeta upstream(boolean wktIsString) {
    IRowMeta rowMeta = new RowMeta();
    rowMeta.addValueMeta(wktIsString ? new ValueMetaString("wkt") : new ValueMetaInteger("wkt"));
    rowMeta.addValueMeta(new ValueMetaString("geometry"));
    return rowMeta;
  }

  @Test
  void settingsSurviveThePipelineFileAndNewTransformsGetTheDefaults() throws HopException {
    GeometryConverterMeta meta = new GeometryConverterMeta();
    meta.setInputFormat(ConverterInputFormat.GEOJSON);
    meta.setInputFieldName("json");
    meta.setOutputFormat(ConverterOutputFormat.EWKB_HEX);
    meta.setByteOrder(GeometryByteOrder.LITTLE_ENDIAN);
    meta.setSridMode(ConverterSridMode.REPLACE);
    meta.setSridValue("${SRID}");
    meta.setOverwriteExistingFields(true);
    meta.setErrorMode(ConverterErrorMode.ROUTE_TO_ERROR);
    meta.setGeoJsonInputProfile(GeoJsonProfile.JSON_FG);
    meta.setGeoJsonDropM(true);
    String xml = meta.getXml();
    // getXml writes the variable reference unresolved, so resolving is left to run time.
    assertTrue(xml.contains("<srid_value>${SRID}</srid_value>"), xml);

    GeometryConverterMeta loaded = new GeometryConverterMeta();
    // loadXml expects the transform node itself, so the fragment is wrapped in a transform element
    // and that element is picked out again.
    loaded.loadXml(
        XmlHandler.getSubNode(
            XmlHandler.loadXmlString("<transform>" + xml + "</transform>"), "transform"),
        new MemoryMetadataProvider());
    // Identical XML shows that every value set above was read back.
    assertEquals(xml, loaded.getXml());

    // setDefault brings a loaded meta back to the state of a new one, whose input format is
    // WKT_EWKT.
    loaded.setDefault();
    assertEquals(new GeometryConverterMeta().getXml(), loaded.getXml());
    assertTrue(loaded.getXml().contains("<input_format>WKT_EWKT</input_format>"));
  }

  @Test
  void getFieldsAppendsNewFieldsAndReplacesExistingOnlyWithOverwrite() throws HopException {
    GeometryConverterMeta meta = new GeometryConverterMeta();
    meta.setInputFieldName("wkt");
    IRowMeta rowMeta = upstream(true);
    // With overwrite off, an output name that already exists upstream is refused.
    HopTransformException refused =
        assertThrows(
            HopTransformException.class,
            () -> meta.getFields(rowMeta, "c", null, null, new Variables(), null));
    assertTrue(refused.getMessage().contains("GC_OUTPUT_FIELD_EXISTS"), refused.getMessage());

    meta.setOverwriteExistingFields(true);
    // With overwrite on, the field is replaced where it stands: there are still two fields, and
    // index 1 becomes a Geometry with origin "c".
    meta.getFields(rowMeta, "c", null, null, new Variables(), null);
    assertEquals(List.of("wkt", "geometry"), List.of(rowMeta.getFieldNames()));
    assertEquals("Geometry", rowMeta.getValueMeta(1).getTypeDesc());
    assertEquals("c", rowMeta.getValueMeta(1).getOrigin());

    // COORDINATES output appends one field for each axis after the existing fields, here "x", "y"
    // and the "z" named above, all typed Number.
    meta.setOutputFormat(ConverterOutputFormat.COORDINATES);
    meta.setOutputZFieldName("z");
    meta.getFields(rowMeta, "c", null, null, new Variables(), null);
    assertEquals(List.of("wkt", "geometry", "x", "y", "z"), List.of(rowMeta.getFieldNames()));
    assertEquals("Number", rowMeta.getValueMeta(4).getTypeDesc());
  }

  /**
   * Places the meta in a transform named "c". When errorHop is set, an enabled error hop to a
   * Dummy is attached. Each remark becomes its type number and the text before " [", for example
   * "4 ERROR GC_MISSING_INPUT_FIELD".
   */
  private static List<String> check(GeometryConverterMeta meta, IRowMeta prev, boolean errorHop) {
    TransformMeta transformMeta = new TransformMeta("GEOMETRY_CONVERTER_TRANSFORM", "c", meta);
    if (errorHop) {
      TransformMeta target = new TransformMeta("Dummy", "errors", null);
      TransformErrorMeta errorMeta = new TransformErrorMeta(transformMeta, target);
      errorMeta.setEnabled(true);
      transformMeta.setTransformErrorMeta(errorMeta);
    }
    List<ICheckResult> remarks = new ArrayList<>();
    meta.check(remarks, null, transformMeta, prev, null, null, null, new Variables(), null);
    // Type and the text before the property, e.g. "4 ERROR GC_MISSING_INPUT_FIELD".
    return remarks.stream().map(r -> r.getType() + " " + r.getText().split(" \\[")[0]).toList();
  }

  @Test
  void checkReportsInputFieldsAndTheErrorHop() {
    GeometryConverterMeta meta = new GeometryConverterMeta();
    meta.setInputFieldName("wkt");
    meta.setOutputFieldName("ewkt");
    meta.setErrorMode(ConverterErrorMode.ROUTE_TO_ERROR);
    // A String input and ROUTE_TO_ERROR with an enabled hop give a single OK remark.
    assertEquals(
        List.of("1 Geometry Converter configuration is valid"),
        check(meta, upstream(true), true));

    // An Integer input field and no error hop give two ERROR remarks, in this order.
    assertEquals(
        List.of("4 ERROR GC_INPUT_FIELD_TYPE", "4 ERROR GC_ERROR_HOP_REQUIRED"),
        check(meta, upstream(false), false));

    // A missing input field is an error; under FAIL an error hop is not required, so the same code
    // is reported only as a warning.
    meta.setInputFieldName("missing");
    meta.setErrorMode(ConverterErrorMode.FAIL);
    assertEquals(
        List.of("4 ERROR GC_MISSING_INPUT_FIELD", "3 WARNING GC_ERROR_HOP_REQUIRED"),
        check(meta, upstream(true), true));
  }

  private static String firstIssue(GeometryConverterMeta meta) {
    // Expects toSettings to throw and returns the code and message of the first issue listed.
    ConverterConfigurationException e =
        assertThrows(ConverterConfigurationException.class, () -> meta.toSettings(new Variables()));
    return e.issues().get(0).code() + " " + e.issues().get(0).message();
  }

  @Test
  void toSettingsRejectsBadValuesOnlyInTheFieldsTheFormatsUse()
      throws ConverterConfigurationException {
    GeometryConverterMeta meta = new GeometryConverterMeta();
    // A new meta has no input field name, and that is the first issue reported.
    assertEquals("GC_REQUIRED_VALUE_MISSING A value is required", firstIssue(meta));
    // The input name is trimmed to "wkt". Under the default SRID mode and the WKT input, the
    // unresolved X variable and the non-numeric SRID are never read, so they cause no issue.
    meta.setInputFieldName(" wkt ");
    meta.setInputXFieldName("${UNUSED}");
    meta.setSridValue("not read with KEEP");
    assertEquals("wkt", meta.toSettings(new Variables()).inputFieldName());

    meta.setSridMode(ConverterSridMode.SET_IF_MISSING);
    // Once the SRID is read, -1, 0 and 2147483648 (one past Integer.MAX_VALUE) are all rejected.
    for (String srid : List.of("-1", "0", "2147483648")) {
      meta.setSridValue(srid);
      assertTrue(firstIssue(meta).startsWith("GC_CONFIG_INVALID SRID"), srid);
    }
    // Blanks around the number are trimmed, giving 4326.
    meta.setSridValue(" 4326 ");
    assertEquals(4326, meta.toSettings(new Variables()).srid());

    meta.setOutputFormat(ConverterOutputFormat.GEOJSON);
    // AUTO is accepted as an input profile only; as an output profile it is rejected.
    meta.setGeoJsonOutputProfile(GeoJsonProfile.AUTO);
    assertTrue(firstIssue(meta).startsWith("GC_CONFIG_INVALID AUTO is an input profile only"));

    meta.setOutputFormat(ConverterOutputFormat.COORDINATES);
    meta.setOutputZFieldName("X");
    assertTrue(firstIssue(meta).startsWith("GC_DUPLICATE_OUTPUT_FIELD"));
  }
}
