/*
 * Runs the converter end to end in Hop's local engine. pipeline() chains an Injector named "rows",
 * converters c0, c1 and so on, and a Dummy named "output", and gives each converter an enabled
 * error hop to its own Dummy errors<i>. Because the converters form a chain, each one sees the
 * fields added by those before it, so later converters can read what earlier ones wrote. run()
 * passes the pipeline and the Injector's row layout to HopStandIn.run. The rows collected at each
 * end transform, the engine's error count and the log then feed the assertions.
 */
package ch.so.agi.hop.geoprocessing.transform.geometryconverter;

import static ch.so.agi.hop.geoprocessing.core.converter.ConverterOutputFormat.EWKT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.hop.geoprocessing.core.converter.ConverterErrorMode;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterInputFormat;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterOutputFormat;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterSridMode;
import ch.so.agi.hop.stubs.HopStandIn;

import com.atolcd.hop.gis.geometry.codec.GeometryByteOrder;

import java.util.Arrays;
import java.util.List;

import org.apache.hop.core.HopEnvironment;
import org.apache.hop.core.RowMetaAndData;
import org.apache.hop.core.exception.HopException;
import org.apache.hop.core.logging.HopLogStore;
import org.apache.hop.core.plugins.IPlugin;
import org.apache.hop.core.plugins.PluginRegistry;
import org.apache.hop.core.plugins.TransformPluginType;
import org.apache.hop.core.variables.Variables;
import org.apache.hop.pipeline.PipelineHopMeta;
import org.apache.hop.pipeline.PipelineMeta;
import org.apache.hop.pipeline.engines.local.LocalPipelineEngine;
import org.apache.hop.pipeline.transform.ITransformMeta;
import org.apache.hop.pipeline.transform.TransformErrorMeta;
import org.apache.hop.pipeline.transform.TransformMeta;
import org.apache.hop.pipeline.transforms.dummy.DummyMeta;
import org.apache.hop.pipeline.transforms.injector.InjectorField;
import org.apache.hop.pipeline.transforms.injector.InjectorMeta;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs converters in Hop's engine: Injector → converters → output, each with an error hop. */
class GeometryConverterPipelineTest {

  @BeforeAll
  static void initHop() throws HopException {
    HopEnvironment.init();
  }

  /**
   * Input or output names may be null when the format takes its values from separate coordinate
   * fields instead.
   */
  static GeometryConverterMeta converter(
      String input, ConverterInputFormat inputFormat, String output, ConverterOutputFormat format) {
    GeometryConverterMeta meta = new GeometryConverterMeta();
    meta.setInputFormat(inputFormat);
    meta.setInputFieldName(input);
    meta.setOutputFormat(format);
    meta.setOutputFieldName(output);
    return meta;
  }

  static GeometryConverterMeta wkt(String output, ConverterOutputFormat format) {
    return converter("wkt", ConverterInputFormat.WKT_EWKT, output, format);
  }

  // fields: "name:HopType,…"; converter i is named c<i> and routes errors to errors<i>.
  static PipelineMeta pipeline(String fields, ITransformMeta... converters) {
    PipelineMeta pipeline = new PipelineMeta();
    InjectorMeta injector = new InjectorMeta();
    // Each spec such as "x:Number" gives an Injector field name and type; length and precision are
    // left empty.
    for (String field : fields.split(",")) {
      String[] parts = field.split(":");
      injector.getInjectorFields().add(new InjectorField(parts[0], parts[1], "", ""));
    }
    TransformMeta previous = add(pipeline, "Injector", "rows", injector);
    // Each converter gets its rows from the previous transform, so the row grows by each
    // converter's outputs in order.
    for (int i = 0; i < converters.length; i++) {
      TransformMeta converter =
          add(pipeline, "GEOMETRY_CONVERTER_TRANSFORM", "c" + i, converters[i]);
      TransformMeta errors = add(pipeline, "Dummy", "errors" + i, new DummyMeta());
      pipeline.addPipelineHop(new PipelineHopMeta(previous, converter));
      pipeline.addPipelineHop(new PipelineHopMeta(converter, errors));
      // These four names become fields of each error row; the tests read "field" and "code" by
      // name.
      TransformErrorMeta errorMeta =
          new TransformErrorMeta(converter, errors, "nr", "description", "field", "code");
      errorMeta.setEnabled(true);
      converter.setTransformErrorMeta(errorMeta);
      previous = converter;
    }
    // The last converter, or the Injector when none is given, feeds "output". It and every
    // errors<i> have no outgoing hops, which is how HopStandIn picks the transforms whose rows it
    // collects.
    pipeline.addPipelineHop(
        new PipelineHopMeta(previous, add(pipeline, "Dummy", "output", new DummyMeta())));
    return pipeline;
  }

  static HopStandIn.Outcome run(String fields, List<Object[]> rows, ITransformMeta... converters)
      throws HopException {
    PipelineMeta pipeline = pipeline(fields, converters);
    // The Injector's output layout gives the row meta under which the rows are put into the
    // pipeline.
    return HopStandIn.run(
        pipeline, pipeline.getTransformFields(new Variables(), "rows"), rows);
  }

  private static TransformMeta add(
      PipelineMeta pipeline, String pluginId, String name, ITransformMeta meta) {
    TransformMeta transformMeta = new TransformMeta(pluginId, name, meta);
    pipeline.addTransform(transformMeta);
    return transformMeta;
  }

  static String text(RowMetaAndData row, String field) throws HopException {
    return HopStandIn.text(row, row.getRowMeta().indexOfValue(field));
  }

  static void assertLogged(HopStandIn.Outcome outcome, String text) {
    assertTrue(outcome.log().contains(text), outcome.log());
  }

  static RowMetaAndData only(HopStandIn.Outcome outcome, String transform) {
    List<RowMetaAndData> rows = outcome.rows().get(transform);
    // The log goes into the failure message, so a wrong count shows why the rows went elsewhere.
    assertEquals(1, rows.size(), transform + " " + outcome.log());
    return rows.get(0);
  }

  @Test
  void hopFindsTheTransformThroughTheIndex() {
    // The transform has to be found by its plugin id, with its name, category and an icon that is
    // on the test class path.
    IPlugin plugin =
        PluginRegistry.getInstance()
            .findPluginWithId(TransformPluginType.class, "GEOMETRY_CONVERTER_TRANSFORM");
    assertEquals("Geometry Converter", plugin.getName());
    assertEquals("Geospatial", plugin.getCategory());
    assertTrue(
        getClass().getClassLoader().getResource(plugin.getImageFile()) != null,
        plugin.getImageFile());
  }

  @Test
  void convertsWktToEveryOutputAndReadsItBack() throws HopException {
    GeometryConverterMeta wkbLittle = wkt("wkb", ConverterOutputFormat.WKB_BYTES);
    wkbLittle.setByteOrder(GeometryByteOrder.LITTLE_ENDIAN);
    GeometryConverterMeta ewkbHexLittle = wkt("ewkb_hex", ConverterOutputFormat.EWKB_HEX);
    ewkbHexLittle.setByteOrder(GeometryByteOrder.LITTLE_ENDIAN);
    // A single EWKT row passes through every output format; wkb and ewkb_hex use little-endian,
    // the other byte formats the default order. The last three converters read back the EWKB
    // bytes, the EWKB hex and the geometry written earlier and write EWKT again, to check that the
    // SRID and Z survive each path.
    HopStandIn.Outcome outcome =
        run(
            "wkt:String",
            List.<Object[]>of(new Object[] {"SRID=2056;POINT Z (1 2 3)"}),
            wkt("plain", ConverterOutputFormat.WKT),
            wkt("ewkt", ConverterOutputFormat.EWKT),
            wkbLittle,
            wkt("ewkb", ConverterOutputFormat.EWKB_BYTES),
            wkt("wkb_hex", ConverterOutputFormat.WKB_HEX),
            ewkbHexLittle,
            wkt("geometry", ConverterOutputFormat.GEOMETRY),
            wkt("json", ConverterOutputFormat.GEOJSON),
            converter("ewkb", ConverterInputFormat.WKB_BYTES, "from_bytes", EWKT),
            converter("ewkb_hex", ConverterInputFormat.WKB_HEX, "from_hex", EWKT),
            converter("geometry", ConverterInputFormat.GEOMETRY, "from_geometry", EWKT));
    RowMetaAndData row = only(outcome, "output");
    assertEquals("POINT Z (1 2 3)", text(row, "plain"));
    assertEquals("SRID=2056;POINT Z (1 2 3)", text(row, "ewkt"));
    // HopStandIn.text prints byte arrays as upper-case hex, so byte and hex outputs are compared
    // as the same kind of string.
    assertEquals("0101000080000000000000F03F00000000000000400000000000000840", text(row, "wkb"));
    assertEquals(
        "00A0000001000008083FF000000000000040000000000000004008000000000000", text(row, "ewkb"));
    assertEquals(
        "00800000013FF000000000000040000000000000004008000000000000", text(row, "wkb_hex"));
    assertEquals(
        "01010000A008080000000000000000F03F00000000000000400000000000000840",
        text(row, "ewkb_hex"));
    // A geometry value prints as EWKT through the Geometry value type, so it keeps the SRID.
    assertEquals("SRID=2056;POINT Z (1 2 3)", text(row, "geometry"));
    assertEquals("{\"type\":\"Point\",\"coordinates\":[1,2,3]}", text(row, "json"));
    for (String field : List.of("from_bytes", "from_hex", "from_geometry")) {
      assertEquals("SRID=2056;POINT Z (1 2 3)", text(row, field), field);
    }
  }

  @Test
  void buildsPointsFromNumbersAndSplitsThem() throws HopException {
    GeometryConverterMeta build =
        converter(null, ConverterInputFormat.COORDINATES, "point", ConverterOutputFormat.EWKT);
    build.setInputXFieldName("x");
    build.setInputYFieldName("y");
    build.setInputZFieldName("z");
    build.setInputMFieldName("m");
    GeometryConverterMeta split = wkt(null, ConverterOutputFormat.COORDINATES);
    split.setOutputZFieldName("pz");
    split.setOutputXFieldName("px");
    split.setOutputYFieldName("py");
    split.setErrorMode(ConverterErrorMode.ROUTE_TO_ERROR);
    HopStandIn.Outcome outcome =
        run(
            "x:Number,y:Number,z:Integer,m:Number,wkt:String",
            List.of(
                new Object[] {1.5, 2.5, 3L, 4.0, "POINT Z (5 6 7)"},
                new Object[] {null, null, null, null, "LINESTRING (0 0, 1 1)"}),
            build,
            split);
    RowMetaAndData row = only(outcome, "output");
    assertEquals("POINT ZM (1.5 2.5 3 4)", text(row, "point"));
    // The row holds x, y, z, m and wkt at 0 to 4, "point" at 5 and px, py, pz at 6 to 8, so
    // subList(6, 9) yields 5.0, 6.0 and 7.0.
    assertEquals(List.of(5.0, 6.0, 7.0), Arrays.asList(row.getData()).subList(6, 9));
    // The second row has all-null coordinates, and its null point still reaches the split
    // converter. There the LINESTRING is routed to errors1 with NOT_A_POINT.
    RowMetaAndData error = only(outcome, "errors1");
    assertNull(error.getData()[5], "no point without coordinates");
    assertEquals("NOT_A_POINT", text(error, "code"));
  }

  @Test
  void appliesTheSridModesAndCountsOmittedSrids() throws HopException {
    GeometryConverterMeta setIfMissing = wkt("set", ConverterOutputFormat.EWKT);
    setIfMissing.setSridMode(ConverterSridMode.SET_IF_MISSING);
    setIfMissing.setSridValue("2056");
    GeometryConverterMeta replace = wkt("replaced", ConverterOutputFormat.EWKT);
    replace.setSridMode(ConverterSridMode.REPLACE);
    replace.setSridValue("2056");
    HopStandIn.Outcome outcome =
        run(
            "wkt:String",
            List.of(new Object[] {"POINT (1 2)"}, new Object[] {"SRID=4326;POINT (1 2)"}),
            wkt("kept", ConverterOutputFormat.EWKT),
            setIfMissing,
            replace,
            wkt("plain", ConverterOutputFormat.WKT));
    List<String> results = new java.util.ArrayList<>();
    for (RowMetaAndData row : outcome.rows().get("output")) {
      results.add(text(row, "kept") + " | " + text(row, "set") + " | " + text(row, "replaced"));
    }
    assertEquals(
        List.of(
            "POINT (1 2) | SRID=2056;POINT (1 2) | SRID=2056;POINT (1 2)",
            "SRID=4326;POINT (1 2) | SRID=4326;POINT (1 2) | SRID=2056;POINT (1 2)"),
        results);
    // c0 writes EWKT, so it omits no SRID. c3 writes plain WKT and drops the SRID only from the
    // second row, so its count is 1; "c3.0" is the transform name followed by its copy number.
    assertLogged(
        outcome,
        "c0.0 - Geometry Converter summary: input=2, normal=2, errors=0,"
            + " nullOutputs=0, sridOmitted=0");
    assertLogged(
        outcome,
        "c3.0 - Geometry Converter summary: input=2, normal=2, errors=0,"
            + " nullOutputs=0, sridOmitted=1");
  }

  @Test
  void dataErrorsFollowTheErrorMode() throws HopException {
    // The second row's WKT is cut off, so it fails to parse.
    List<Object[]> rows = List.of(new Object[] {"POINT (1 2)"}, new Object[] {"POINT (1"});
    GeometryConverterMeta meta = wkt("ewkt", ConverterOutputFormat.EWKT);

    // Under the default error mode the failing row counts as an engine error and is logged with
    // the field and the failure code.
    HopStandIn.Outcome failed = run("wkt:String", rows, meta);
    assertTrue(failed.errors() > 0);
    assertLogged(failed, "Geometry conversion failed for field 'wkt' (INVALID_WKT)");

    meta.setErrorMode(ConverterErrorMode.RETURN_NULL);
    // RETURN_NULL lets both rows reach the output, with a null ewkt (index 1) on the bad row.
    HopStandIn.Outcome nulled = run("wkt:String", rows, meta);
    assertEquals(0, nulled.errors());
    assertEquals(2, nulled.rows().get("output").size());
    assertNull(nulled.rows().get("output").get(1).getData()[1]);

    meta.setErrorMode(ConverterErrorMode.ROUTE_TO_ERROR);
    // ROUTE_TO_ERROR sends only the bad row to errors0. The summary then counts one normal row and
    // one error, and tallies the failures by code.
    HopStandIn.Outcome routed = run("wkt:String", rows, meta);
    RowMetaAndData error = only(routed, "errors0");
    assertEquals("wkt", text(error, "field"));
    assertEquals("INVALID_WKT", text(error, "code"));
    assertLogged(
        routed,
        "Geometry Converter summary: input=2, normal=1, errors=1, nullOutputs=0,"
            + " sridOmitted=0, failures=INVALID_WKT:1");
  }

  @Test
  void resolvesVariablesAtStartAndStopsOnAnUnresolvedOne() throws HopException {
    GeometryConverterMeta meta = wkt("${OUT}", ConverterOutputFormat.EWKT);
    meta.setInputFieldName("${IN}");
    meta.setSridMode(ConverterSridMode.REPLACE);
    meta.setSridValue("${SRID}");
    // The run's default variable space takes system properties, so these settle the input name,
    // the output name and the SRID when the transform starts.
    System.setProperty("IN", "wkt");
    System.setProperty("OUT", "ewkt");
    System.setProperty("SRID", "2056");
    HopStandIn.Outcome outcome = run("wkt:String", List.of(new Object[][] {{"POINT (1 2)"}}), meta);
    assertEquals("SRID=2056;POINT (1 2)", text(only(outcome, "output"), "ewkt"));

    // With SRID unset, the configuration fails before any row is processed, so run throws. The
    // message is therefore read from the global log buffer instead of an Outcome.
    System.clearProperty("SRID");
    assertThrows(HopException.class, () -> run("wkt:String", List.of(), meta));
    assertTrue(
        HopLogStore.getAppender().getBuffer().toString().contains(
            "Invalid Geometry Converter configuration: ERROR GC_UNRESOLVED_VARIABLE [srid_value]"));
  }

  @Test
  void aValueOfTheWrongJavaTypeAbortsInEveryErrorMode() throws HopException {
    GeometryConverterMeta meta = wkt("ewkt", ConverterOutputFormat.EWKT);
    meta.setErrorMode(ConverterErrorMode.RETURN_NULL);
    // A Long in a String field is not treated as a data error, so even under RETURN_NULL it aborts
    // the run as an integration failure.
    HopStandIn.Outcome outcome = run("wkt:String", List.<Object[]>of(new Object[] {42L}), meta);
    assertTrue(outcome.errors() > 0);
    assertLogged(outcome, "Geometry Converter integration failure");
  }

  @Test
  void doesNotStartWithoutAnEnabledErrorHop() throws HopException {
    GeometryConverterMeta meta = wkt("ewkt", ConverterOutputFormat.EWKT);
    meta.setErrorMode(ConverterErrorMode.RETURN_NULL);
    PipelineMeta pipelineMeta = new PipelineMeta();
    // The transform is created directly, with no hops at all, so there is no enabled error
    // connection. Under RETURN_NULL that makes init return false.
    TransformMeta transformMeta = add(pipelineMeta, "GEOMETRY_CONVERTER_TRANSFORM", "c", meta);
    GeometryConverter converter =
        new GeometryConverter(
            transformMeta,
            meta,
            new GeometryConverterData(),
            0,
            pipelineMeta,
            new LocalPipelineEngine(pipelineMeta));
    assertFalse(converter.init());
    assertTrue(
        HopLogStore.getAppender().getBuffer().toString().contains(
            "requires an enabled Hop error connection with a target transform"
                + " (error mode RETURN_NULL)"));
  }
}
