/*
 * Holds the per-copy state of the converter transform: the resolved settings, the plan, runtime
 * and output metadata built on the first row, flags for one-time setup and summary logging, and
 * the row counters the summary reports.
 */
package ch.so.agi.hop.geoprocessing.transform.geometryconverter;

import ch.so.agi.hop.geoprocessing.core.converter.CompiledConversionPlan;
import ch.so.agi.hop.geoprocessing.core.converter.GeometryConverterRuntime;
import ch.so.agi.hop.geoprocessing.core.converter.GeometryConverterSettings;

import com.atolcd.hop.gis.geometry.codec.GeometryCodecErrorCode;

import java.util.EnumMap;

import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.pipeline.transform.BaseTransformData;
import org.apache.hop.pipeline.transform.ITransformData;

public class GeometryConverterData extends BaseTransformData implements ITransformData
{
  GeometryConverterSettings settings;
  CompiledConversionPlan plan;
  GeometryConverterRuntime runtime;
  IRowMeta outputRowMeta;
  boolean initialized;
  boolean summaryLogged;

  long inputRows;
  long normalRows;
  long errorRows;
  long nullOutputRows;
  long sridOmittedRows;
  /**
   * Final and cleared in init rather than replaced; counts per codec error code are kept in enum
   * order.
   */
  final EnumMap<GeometryCodecErrorCode, Long> failuresByCode =
      new EnumMap<>(GeometryCodecErrorCode.class);
}
