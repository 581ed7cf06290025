/*
 * Base page for the theme wizard that stores the initial next and previous page names and supplies
 * empty hooks; validation passes unless a subclass overrides it.
 */
package com.zalberio.beans.theme;

import com.zalberio.beans.wizard.WizardPage;

public class ThemeWizardPage extends WizardPage implements ThemeWizardPageHandler
{
  public ThemeWizardPage(String name, String title, int buttonSet, 
                         String nextPageName, String previousPageName)
  {
    super(name, title, buttonSet);  
    super.setNextPageName(nextPageName);
    super.setPreviousPageName(previousPageName);
  }
  
  public boolean validatePage(ThemeWizard wizard)
  {
    return true;
  }
  
  public void setPageLinks(ThemeWizard wizard)
  {
  }
  
  public void finishInitializing(ThemeWizard wizard)
  {
  }  
}
