package com.pelvaro.work.common.discover.automation;

/**
 * Factory object to create automation providers.
 */
public class AutomationProviderFactory {
   private AutomationProviderFactory() {
   }

   /**
    * Always returns a new base AutomationProvider.
    */
   public static AutomationProvider build() {
      return new AutomationProvider();
   }
}
