/*
 * Runs a Hop pipeline transform that converts geometry values in each incoming row into another
 * representation, handing the per-row work to a runtime built from a compiled conversion plan.
 * init resolves the settings and requires an enabled error hop before any row is read. The plan
 * and runtime are built on the first row, because the input row metadata is only available once
 * getRow has returned a row. Each row is either passed on with its converted values or, when the
 * codec fails, handled by the configured error mode. Counters in the shared data object feed a
 * single summary log, written at end of input or on dispose.
 */
package ch.so.agi.hop.geoprocessing.transform.geometryconverter;

import ch.so.agi.hop.geoprocessing.core.converter.ConversionResult;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterConfigurationException;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterInputFormat;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterIntegrationException;
import ch.so.agi.hop.geoprocessing.core.converter.GeometryConverterRuntime;
import ch.so.agi.hop.geoprocessing.core.converter.GeometryConverterSchema;

import com.atolcd.hop.gis.geometry.codec.GeometryCodec;
import com.atolcd.hop.gis.geometry.codec.GeometryCodecErrorCode;
import com.atolcd.hop.gis.geometry.codec.GeometryCodecException;
import com.atolcd.hop.gis.geometry.codec.GeometryReadLimits;

import java.util.Map;

import org.apache.hop.core.exception.HopException;
import org.apache.hop.core.exception.HopTransformException;
import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.pipeline.Pipeline;
import org.apache.hop.pipeline.PipelineMeta;
import org.apache.hop.pipeline.transform.BaseTransform;
import org.apache.hop.pipeline.transform.TransformErrorMeta;
import org.apache.hop.pipeline.transform.TransformMeta;

public class GeometryConverter
    extends BaseTransform<GeometryConverterMeta, GeometryConverterData>
{
  public GeometryConverter(
      TransformMeta transformMeta,
      GeometryConverterMeta meta,
      GeometryConverterData data,
      int copyNr,
      PipelineMeta pipelineMeta,
      Pipeline pipeline)
  {
    super(transformMeta, meta, data, copyNr, pipelineMeta, pipeline);
  }

  @Override
  public boolean init()
  {
    // Base initialisation must succeed first; if it fails, no settings are resolved and the
    // transform reports failure.
    if (!super.init())
    {
      return false;
    }

    try
    {
      // Settings are resolved with this transform as the variable source, so a configuration error
      // stops start-up here rather than on the first row.
      data.settings = meta.toSettings(this);
    }
    catch (ConverterConfigurationException e)
    {
      logError("Invalid Geometry Converter configuration: " + e.getMessage());
      return false;
    }

    try
    {
      // Runs after the settings are resolved because its message includes
      // data.settings.errorMode(). The check applies in every error mode, not only ROUTE_TO_ERROR.
      validateErrorHandlingConfiguration();
    }
    catch (HopException e)
    {
      logError(e.getMessage());
      return false;
    }

    // Clears the failure counts and forces the plan to be rebuilt on the first row; the other row
    // counters are not reset here.
    data.failuresByCode.clear();
    data.initialized = false;
    data.summaryLogged = false;
    return true;
  }

  @Override
  public boolean processRow() throws HopException
  {
    Object[] row = getRow();
    // A null row means input is exhausted, so the summary is logged once and downstream is told
    // that no more rows follow.
    if (row == null)
    {
      logConverterSummary();
      setOutputDone();
      return false;
    }

    // The plan is compiled only on the first row, since getInputRowMeta is only reliable after
    // getRow has returned one.
    if (!data.initialized)
    {
      initializeFromInputRowMeta();
    }

    // Counted before conversion, so failed rows still count as input; 10 rows with 2 routed
    // failures log input=10, normal=8, errors=2.
    data.inputRows++;
    ConversionResult result;
    try
    {
      result = data.runtime.convert(row);
    }
    catch (GeometryCodecException e)
    {
      // A codec failure affects only this row: it goes to the error mode, and processing continues
      // with the next row unless that mode throws.
      handleDataError(row, e);
      return true;
    }
    catch (ConverterIntegrationException e)
    {
      // An integration failure is not tied to row data, so it aborts the pipeline in every error
      // mode.
      throw new HopException("Geometry Converter integration failure", e);
    }

    putRow(data.outputRowMeta, result.row());
    data.normalRows++;
    // The null-output and SRID-omitted counters overlap with normalRows rather than splitting it,
    // so one row can raise all three.
    if (result.allTargetValuesNull())
    {
      data.nullOutputRows++;
    }
    if (result.sridOmitted())
    {
      data.sridOmittedRows++;
    }
    return true;
  }

  private void initializeFromInputRowMeta() throws HopException
  {
    IRowMeta inputRowMeta = getInputRowMeta();
    if (inputRowMeta == null)
    {
      throw new HopException("Geometry Converter input row metadata is unavailable");
    }
    try
    {
      // Compiles against the actual input layout; a configuration error found at this point
      // becomes a HopException that stops the pipeline.
      data.plan = GeometryConverterSchema.compile(inputRowMeta, data.settings, getTransformName());
    }
    catch (ConverterConfigurationException e)
    {
      throw new HopException("Geometry Converter schema compilation failed", e);
    }
    data.outputRowMeta = data.plan.outputRowMeta();
    // The codec uses the default read limits; there is no setting that changes them.
    data.runtime = new GeometryConverterRuntime(
        data.plan, new GeometryCodec(GeometryReadLimits.defaults()));
    // Set last, so the flag is true only when the plan, output metadata and runtime all exist.
    data.initialized = true;
  }

  private void validateErrorHandlingConfiguration() throws HopException
  {
    TransformMeta transformMeta = getTransformMeta();
    TransformErrorMeta errorMeta =
        transformMeta == null ? null : transformMeta.getTransformErrorMeta();
    // All three must hold: error metadata present, error handling enabled, and a target transform
    // to receive rows.
    if (errorMeta == null
        || !errorMeta.isEnabled()
        || errorMeta.getTargetTransform() == null)
    {
      throw new HopException(
          "Geometry Converter requires an enabled Hop error connection with a target transform"
              + " (error mode " + data.settings.errorMode() + ")");
    }
  }

  private void handleDataError(Object[] original, GeometryCodecException error)
      throws HopException
  {
    // Counted in every mode, including FAIL before it throws, so the summary includes the row that
    // stopped the run.
    data.errorRows++;
    // Adds one to the count for this code, starting at 1 if the code is absent; a third failure
    // with the same code takes it from 2 to 3.
    data.failuresByCode.merge(error.code(), 1L, Long::sum);
    String fieldName = fieldNameForError();
    String description = "Geometry conversion failed for field '" + fieldName
        + "' (" + error.code() + "): " + error.getMessage();
    switch (data.settings.errorMode())
    {
      case FAIL -> throw new HopException(description, error);
      case RETURN_NULL -> {
        // The replacement row is built by the runtime from the original row and counts as both
        // normal and null-output.
        Object[] nullRow = data.runtime.nullOutputs(original);
        putRow(data.outputRowMeta, nullRow);
        data.normalRows++;
        data.nullOutputRows++;
      }
      case ROUTE_TO_ERROR -> {
        try
        {
          // Uses the input row metadata because the original row has not been extended with output
          // fields; the field name and error code name go into the error row's fields.
          putError(getInputRowMeta(), original, 1L, description, fieldName, error.code().name());
        }
        catch (HopTransformException e)
        {
          throw new HopException("Unable to route Geometry Converter error row", e);
        }
      }
    }
  }

  private String fieldNameForError()
  {
    // In coordinate input the X field stands in for the failing field, or "coordinates" if the
    // plan has not resolved it.
    if (data.settings.inputFormat() == ConverterInputFormat.COORDINATES)
    {
      if (data.plan != null && data.plan.inputXIndex() >= 0)
      {
        return data.plan.inputRowMeta().getValueMeta(data.plan.inputXIndex()).getName();
      }
      return "coordinates";
    }
    if (data.plan != null && data.plan.singleInputIndex() >= 0)
    {
      return data.plan.inputRowMeta().getValueMeta(data.plan.singleInputIndex()).getName();
    }
    // Otherwise uses the plan's single input field, then the configured name, then "geometry".
    return data.settings.inputFieldName() == null ? "geometry" : data.settings.inputFieldName();
  }

  private void logConverterSummary()
  {
    // Both end of input and dispose call this method, so the flag makes the summary appear only
    // once.
    if (data.summaryLogged)
    {
      return;
    }
    data.summaryLogged = true;
    StringBuilder summary = new StringBuilder("Geometry Converter summary: input=")
        .append(data.inputRows)
        .append(", normal=")
        .append(data.normalRows)
        .append(", errors=")
        .append(data.errorRows)
        .append(", nullOutputs=")
        .append(data.nullOutputRows)
        .append(", sridOmitted=")
        .append(data.sridOmittedRows);
    if (!data.failuresByCode.isEmpty())
    {
      summary.append(", failures=");
      boolean first = true;
      // EnumMap iterates in enum declaration order, giving output such as
      // failures=<code>:2,<code>:1, with commas and no spaces.
      for (Map.Entry<GeometryCodecErrorCode, Long> entry : data.failuresByCode.entrySet())
      {
        if (!first)
        {
          summary.append(',');
        }
        summary.append(entry.getKey()).append(':').append(entry.getValue());
        first = false;
      }
    }
    logBasic(summary.toString());
  }

  @Override
  public void dispose()
  {
    // Logs the summary when a run stops before end of input; the flag prevents a second log after
    // a normal finish.
    logConverterSummary();
    // Drops the plan, runtime and metadata references; counters and flags stay until the next
    // init.
    data.settings = null;
    data.plan = null;
    data.runtime = null;
    data.outputRowMeta = null;
    super.dispose();
  }
}
