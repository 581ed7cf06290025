package com.zalberio.beans.wizard;

import java.util.EventObject;

/**
 * A button of a wizard was pressed while the given page was showing. The source is the wizard.
 */
public class WizardEvent extends EventObject {

  private WizardPage currentPage;

  public WizardEvent(Wizard wizard, WizardPage currentPage) {
    super(wizard);
    // The page is null when the wizard has no pages.
    this.currentPage = currentPage;
  }

  public WizardPage getCurrentPage() {
    return currentPage;
  }
}
