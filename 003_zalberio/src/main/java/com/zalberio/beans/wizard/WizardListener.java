package com.zalberio.beans.wizard;

import java.util.EventListener;

/**
 * Decides what the buttons of a wizard do: a listener validates the current page and then calls
 * the wizard's next(), previous(), finish() or cancel().
 */
public interface WizardListener extends EventListener {
  /**
   * With a listener set, the wizard does not move unless these methods call it.
   */
  void onNext(WizardEvent e);
  void onPrevious(WizardEvent e);
  void onCancel(WizardEvent e);
  void onFinish(WizardEvent e);
}
