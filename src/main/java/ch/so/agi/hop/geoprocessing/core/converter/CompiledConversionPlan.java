/*
 * The settings bound to one input row layout: where each input and target field sits (-1 where a
 * field is not used) and the output row layout.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

import org.apache.hop.core.row.IRowMeta;

public record CompiledConversionPlan(
    GeometryConverterSettings settings,
    IRowMeta inputRowMeta,
    IRowMeta outputRowMeta,
    int singleInputIndex,
    int inputXIndex,
    int inputYIndex,
    int inputZIndex,
    int inputMIndex,
    int inputContextIndex,
    int outputContextIndex,
    int outputIndex,
    int outputXIndex,
    int outputYIndex,
    int outputZIndex,
    int outputMIndex) {}
