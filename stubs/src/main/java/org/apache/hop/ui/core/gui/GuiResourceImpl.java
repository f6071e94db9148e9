// Stands in for Hop GUI's desktop GuiResourceImpl: one GuiResource on the current display.
package org.apache.hop.ui.core.gui;

import org.apache.hop.ui.hopgui.ISingletonProvider;

public class GuiResourceImpl implements ISingletonProvider {
  private GuiResource guiResource;

  @Override
  public synchronized Object getInstanceInternal() {
    if (guiResource == null) {
      guiResource = new GuiResource();
    }
    return guiResource;
  }
}
