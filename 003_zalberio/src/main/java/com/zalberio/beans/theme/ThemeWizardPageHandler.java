/*
 * Hooks a theme wizard page implements for validation, linking and setup.
 */
package com.zalberio.beans.theme;

public interface ThemeWizardPageHandler
{
  public boolean validatePage(ThemeWizard wizard);
  
  public void setPageLinks(ThemeWizard wizard);
  
  public void finishInitializing(ThemeWizard wizard);
}
