// Stands in for Hop GUI's desktop TextSizeUtilFacadeImpl: measures text with an SWT GC.
package org.apache.hop.ui.hopgui;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

public class TextSizeUtilFacadeImpl extends TextSizeUtilFacade {
  @Override
  Point textExtentInternal(String text) {
    GC gc = new GC(Display.getDefault());
    try {
      return gc.textExtent(text);
    } finally {
      gc.dispose();
    }
  }
}
