/*
 * Drives page moves for ThemeWizard: Next and Finish go ahead only when the current page
 * validates, and a page sets its own links before the wizard leaves it. After a forward move the
 * new current page gets finishInitializing, so it can act on values stored by earlier pages.
 */
package com.zalberio.beans.theme;

import com.zalberio.beans.wizard.WizardEvent;
import com.zalberio.beans.wizard.WizardListener;

public class ThemeWizardListener implements WizardListener
{
  public void onNext(WizardEvent wizEvt)
  {
    ThemeWizardPage currentPage = (ThemeWizardPage)wizEvt.getCurrentPage();
    ThemeWizard wizard = (ThemeWizard)wizEvt.getSource();

    if (currentPage.validatePage(wizard))
    {
      currentPage.setPageLinks(wizard);
      wizard.next();
      currentPage = (ThemeWizardPage)wizard.getCurrentPage();
      currentPage.finishInitializing(wizard);
    }    
  }

  public void onPrevious(WizardEvent wizEvt)
  {
    ThemeWizard wizard = (ThemeWizard)wizEvt.getSource();
    ThemeWizardPage currentPage = (ThemeWizardPage)wizEvt.getCurrentPage();

    // Back skips validation but still recomputes links from the values stored so far.
    currentPage.setPageLinks(wizard);
    wizard.previous();
  }

  public void onCancel(WizardEvent wizEvt)
  {
    ThemeWizard wizard = (ThemeWizard)wizEvt.getSource();
    wizard.cancel();
  }

  public void onFinish(WizardEvent wizEvt)
  {
    ThemeWizardPage currentPage = (ThemeWizardPage)wizEvt.getCurrentPage();
    ThemeWizard wizard = (ThemeWizard)wizEvt.getSource();

    if (currentPage.validatePage(wizard))
      wizard.finish();
  }  
}
