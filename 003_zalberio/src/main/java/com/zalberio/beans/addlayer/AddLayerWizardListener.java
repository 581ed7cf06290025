package com.zalberio.beans.addlayer;

import com.zalberio.beans.wizard.WizardEvent;
import com.zalberio.beans.wizard.WizardListener;

/**
 * Moves through the pages of an AddLayerWizard: a page must validate before Next or Finish; its
 * control values are kept as most recently used values, and Finish saves them with the wizard's
 * properties.
 */
public class AddLayerWizardListener implements WizardListener
{
  public void onNext(WizardEvent wizEvt)
  {
    AddLayerPage currentPage = (AddLayerPage)wizEvt.getCurrentPage();
    AddLayerWizard wizard = (AddLayerWizard)wizEvt.getSource();
    if (currentPage.validatePage(wizard))
    {
      // Values are recorded as most recently used before links are set and the wizard moves on.
      currentPage.setMRUValuesFromControls(wizard);
      currentPage.setPageLinks(wizard);
      wizard.next();
      // After next() the current page is the new one; it finishes initializing before its controls
      // are filled from the properties.
      currentPage = (AddLayerPage)wizard.getCurrentPage();
      currentPage.finishInitializing(wizard);
      currentPage.setControlsFromProperties(wizard);
    }
  }

  public void onPrevious(WizardEvent wizEvt)
  {
    AddLayerWizard wizard = (AddLayerWizard)wizEvt.getSource();
    AddLayerPage currentPage = (AddLayerPage)wizEvt.getCurrentPage();
    // Going back neither validates nor records values; only the links are set.
    currentPage.setPageLinks(wizard);
    wizard.previous();
  }

  public void onCancel(WizardEvent wizEvt)
  {
    ((AddLayerWizard)wizEvt.getSource()).cancel();
  }

  public void onFinish(WizardEvent wizEvt)
  {
    AddLayerPage currentPage = (AddLayerPage)wizEvt.getCurrentPage();
    AddLayerWizard wizard = (AddLayerWizard)wizEvt.getSource();
    // An invalid page leaves the wizard open on the same page.
    if (currentPage.validatePage(wizard))
    {
      currentPage.setMRUValuesFromControls(wizard);
      // Properties are saved before the wizard finishes.
      wizard.saveProperties();
      wizard.finish();
    }
  }
}
