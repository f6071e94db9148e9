package ch.so.agi.hop.geoprocessing.transform.geometryconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.hop.geoprocessing.core.converter.ConverterErrorMode;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterOutputFormat;

import java.lang.reflect.Field;

import org.apache.hop.core.HopEnvironment;
import org.apache.hop.core.exception.HopException;
import org.apache.hop.core.variables.IVariables;
import org.apache.hop.core.variables.Variables;
import org.apache.hop.pipeline.PipelineMeta;
import org.apache.hop.ui.hopgui.HopGui;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GeometryConverterDialogTest {

  @BeforeAll
  static void initHop() throws HopException {
    HopEnvironment.init();
  }

  // Injector (wkt String, x and y Number, id Integer) -> c0 -> output, errors to errors0.
  @Test
  void okSavesTheChosenOutputFormatWithItsDefaultName() throws Exception {
    GeometryConverterMeta meta = new GeometryConverterMeta();
    meta.setInputFieldName("wkt");
    meta.setErrorMode(ConverterErrorMode.ROUTE_TO_ERROR);
    PipelineMeta pipelineMeta =
        GeometryConverterPipelineTest.pipeline("wkt:String,x:Number,y:Number,id:Integer", meta);

    // The UI thread is this test's thread; the display stays for any later dialog test.
    Display display = Display.getDefault();
    GeometryConverterDialog dialog =
        new GeometryConverterDialog(
            HopGui.getInstance().getShell(), new Variables(), meta, pipelineMeta);
    // Runs inside the dialog's event loop, once open() has built and shown the shell.
    display.asyncExec(
        () -> {
          Combo outputFormat = widget(dialog, "wOutputFormat");
          Shell shell = outputFormat.getShell();
          display.timerExec(30_000, () -> shell.dispose()); // never hang the build
          // Blank X and Y take the first two of the three numeric fields.
          Combo inputFormat = widget(dialog, "wInputFormat");
          inputFormat.setText("COORDINATES");
          outputFormat.setText("WKT");
          for (Control control : shell.getChildren()) {
            if (control instanceof Button button && "OK".equals(button.getText())) {
              button.notifyListeners(SWT.Selection, new Event());
              return; // OK disposed the shell
            }
          }
        });

    assertEquals("c0", dialog.open());
    assertEquals("x", meta.getInputXFieldName());
    assertEquals("y", meta.getInputYFieldName());
    assertEquals(ConverterOutputFormat.WKT, meta.getOutputFormat());
    assertEquals("geometry_wkt", meta.getOutputFieldName());
    assertEquals(ConverterErrorMode.ROUTE_TO_ERROR, meta.getErrorMode(), "saved settings kept");
  }

  @Test
  void onlyUnresolvedVariablesMayBeCommitted() {
    IVariables variables = new Variables();
    GeometryConverterMeta meta = new GeometryConverterMeta();
    meta.setInputFieldName("${GC_TEST_UNSET}");
    GeometryConverterDialogModel model = GeometryConverterDialogModel.from(meta);
    assertTrue(model.canCommitWithDeferredVariables(variables));
    assertTrue(model.hasOnlyDeferredVariableIssues(variables));

    // Valid: a commit is allowed, but there is no deferred issue to tell about.
    model.inputField("wkt");
    assertTrue(model.canCommitWithDeferredVariables(variables));
    assertFalse(model.hasOnlyDeferredVariableIssues(variables));

    // toSettings stops at the first unresolved name, so another issue cannot come along with one;
    // it is one the validator finds once every name resolves: equal coordinate output names.
    model.outputFormat(ConverterOutputFormat.COORDINATES);
    model.outputY("X");
    assertFalse(model.canCommitWithDeferredVariables(variables));
    assertFalse(model.hasOnlyDeferredVariableIssues(variables));
  }

  @SuppressWarnings("unchecked")
  private static <T> T widget(Object dialog, String name) {
    try {
      Field field = GeometryConverterDialog.class.getDeclaredField(name);
      field.setAccessible(true);
      return (T) field.get(dialog);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
