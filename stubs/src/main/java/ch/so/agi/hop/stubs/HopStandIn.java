/*
 * Stand-in for the Hop programs, which no registry serves (Hop's engine is served, its
 * command-line runner and GUI are not). "run <pipeline.hpl> <rows.tsv>" feeds the TSV rows into
 * the pipeline's Injector and prints every row that reaches a transform without outgoing hops,
 * beside Hop's own log. "edit <pipeline.hpl> <transform>" opens that transform's dialog as Hop
 * GUI does and on OK writes the pipeline file back. Hop finds the plugins on the class path
 * through their Jandex indexes.
 */
package ch.so.agi.hop.stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hop.core.HopEnvironment;
import org.apache.hop.core.RowMetaAndData;
import org.apache.hop.core.exception.HopException;
import org.apache.hop.core.logging.HopLogStore;
import org.apache.hop.core.plugins.IPlugin;
import org.apache.hop.core.plugins.PluginRegistry;
import org.apache.hop.core.plugins.TransformPluginType;
import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.IValueMeta;
import org.apache.hop.core.row.value.ValueMetaString;
import org.apache.hop.core.variables.IVariables;
import org.apache.hop.core.variables.Variables;
import org.apache.hop.core.xml.XmlHandler;
import org.apache.hop.metadata.serializer.memory.MemoryMetadataProvider;
import org.apache.hop.pipeline.PipelineMeta;
import org.apache.hop.pipeline.RowProducer;
import org.apache.hop.pipeline.engines.local.LocalPipelineEngine;
import org.apache.hop.pipeline.transform.ITransform;
import org.apache.hop.pipeline.transform.ITransformDialog;
import org.apache.hop.pipeline.transform.ITransformMeta;
import org.apache.hop.pipeline.transform.RowAdapter;
import org.apache.hop.pipeline.transform.TransformMeta;
import org.apache.hop.ui.core.PropsUi;
import org.apache.hop.ui.hopgui.HopGui;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class HopStandIn {

  /** The rows each end transform wrote, the engine's error count and the pipeline's log. */
  public record Outcome(Map<String, List<RowMetaAndData>> rows, int errors, String log) {}

  private HopStandIn() {}

  public static void main(String[] args) throws Exception {
    HopEnvironment.init();
    IVariables variables = Variables.getADefaultVariableSpace();
    PipelineMeta pipelineMeta =
        new PipelineMeta(args[1], new MemoryMetadataProvider(), variables);
    if ("run".equals(args[0])) {
      IRowMeta rowMeta = pipelineMeta.getTransformFields(variables, injector(pipelineMeta));
      Outcome outcome = run(pipelineMeta, rowMeta, readTsv(Path.of(args[2]), rowMeta));
      outcome.rows().forEach((transform, rows) -> rows.forEach(row -> print(transform, row)));
      System.exit(outcome.errors() == 0 ? 0 : 1);
    }
    if ("edit".equals(args[0])) {
      edit(pipelineMeta, variables, args[2]);
      System.exit(0);
    }
    System.err.println("usage: run <pipeline.hpl> <rows.tsv> | edit <pipeline.hpl> <transform>");
    System.exit(2);
  }

  // Runs the pipeline with the given rows injected, collecting what reaches each end transform.
  public static Outcome run(PipelineMeta pipelineMeta, IRowMeta rowMeta, List<Object[]> rows)
      throws HopException {
    LocalPipelineEngine pipeline =
        new LocalPipelineEngine(pipelineMeta, Variables.getADefaultVariableSpace(), null);
    // prepareExecution activates the parameters, with the defaults the pipeline file gives.
    pipeline.copyParametersFromDefinitions(pipelineMeta);
    pipeline.prepareExecution();
    RowProducer producer = pipeline.addRowProducer(injector(pipelineMeta), 0);
    Map<String, List<RowMetaAndData>> collected = new LinkedHashMap<>();
    for (TransformMeta transformMeta : pipelineMeta.getTransforms()) {
      if (pipelineMeta.findNextTransforms(transformMeta).isEmpty()) {
        List<RowMetaAndData> sink = new ArrayList<>();
        collected.put(transformMeta.getName(), sink);
        for (ITransform transform : pipeline.getTransforms(transformMeta.getName())) {
          transform.addRowListener(
              new RowAdapter() {
                @Override
                public void rowWrittenEvent(IRowMeta meta, Object[] row) {
                  synchronized (sink) {
                    sink.add(new RowMetaAndData(meta.clone(), row));
                  }
                }
              });
        }
      }
    }
    pipeline.startThreads();
    for (Object[] row : rows) {
      producer.putRow(rowMeta, row);
    }
    producer.finished();
    pipeline.waitUntilFinished();
    String log =
        HopLogStore.getAppender().getBuffer(pipeline.getLogChannelId(), false).toString();
    return new Outcome(collected, pipeline.getErrors(), log);
  }

  // Opens the transform's dialog as Hop GUI does; OK (a non-null name) saves the pipeline file.
  private static void edit(PipelineMeta pipelineMeta, IVariables variables, String name)
      throws Exception {
    Display display = new Display();
    HopGui hopGui = HopGui.getInstance();
    hopGui.setProps(PropsUi.getInstance());
    hopGui.setParametersAsVariablesInUI(pipelineMeta, variables);
    TransformMeta transformMeta = pipelineMeta.findTransform(name);
    ITransformMeta meta = transformMeta.getTransform();
    PluginRegistry registry = PluginRegistry.getInstance();
    IPlugin plugin = registry.getPlugin(TransformPluginType.class, meta);
    Class<ITransformDialog> dialogClass = registry.getClass(plugin, meta.getDialogClassName());
    ITransformDialog dialog =
        dialogClass
            .getConstructor(Shell.class, IVariables.class, meta.getClass(), PipelineMeta.class)
            .newInstance(hopGui.getShell(), variables, meta, pipelineMeta);
    String newName = dialog.open();
    if (newName != null) {
      transformMeta.setName(newName);
      Files.writeString(
          Path.of(pipelineMeta.getFilename()),
          XmlHandler.getXmlHeader() + pipelineMeta.getXml(variables));
    }
    display.dispose();
  }

  private static String injector(PipelineMeta pipelineMeta) throws HopException {
    for (TransformMeta transformMeta : pipelineMeta.getTransforms()) {
      if ("Injector".equals(transformMeta.getTransformPluginId())) {
        return transformMeta.getName();
      }
    }
    throw new HopException("The pipeline has no Injector transform");
  }

  // The header names the Injector's fields; values are converted to their types, empty is null.
  private static List<Object[]> readTsv(Path file, IRowMeta rowMeta) throws Exception {
    List<String> lines = Files.readAllLines(file);
    String[] header = lines.get(0).split("\t", -1);
    List<Object[]> rows = new ArrayList<>();
    for (String line : lines.subList(1, lines.size())) {
      String[] cells = line.split("\t", -1);
      Object[] row = new Object[rowMeta.size()];
      for (int i = 0; i < header.length; i++) {
        int index = rowMeta.indexOfValue(header[i]);
        if (!cells[i].isEmpty()) {
          row[index] =
              rowMeta.getValueMeta(index).convertData(new ValueMetaString(header[i]), cells[i]);
        }
      }
      rows.add(row);
    }
    return rows;
  }

  private static void print(String transform, RowMetaAndData row) {
    List<String> fields = new ArrayList<>();
    for (int i = 0; i < row.size(); i++) {
      IValueMeta valueMeta = row.getRowMeta().getValueMeta(i);
      try {
        fields.add(valueMeta.getName() + "=" + text(row, i));
      } catch (HopException e) {
        fields.add(valueMeta.getName() + "=" + row.getData()[i]);
      }
    }
    System.out.println(transform + ": " + String.join(", ", fields));
  }

  // A value as the start prints it: byte arrays as upper-case hex, others as their type shows them.
  public static String text(RowMetaAndData row, int index) throws HopException {
    Object value = row.getData()[index];
    return value instanceof byte[] bytes
        ? HexFormat.of().withUpperCase().formatHex(bytes)
        : row.getRowMeta().getValueMeta(index).getString(value);
  }
}
