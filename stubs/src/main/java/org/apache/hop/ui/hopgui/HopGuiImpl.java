// Stands in for Hop GUI's desktop HopGuiImpl: one HopGui on the current display.
package org.apache.hop.ui.hopgui;

public class HopGuiImpl implements ISingletonProvider {
  private HopGui hopGui;

  @Override
  public synchronized Object getInstanceInternal() {
    if (hopGui == null) {
      hopGui = new HopGui();
    }
    return hopGui;
  }
}
