/*
 * The default provider returns addresses unchanged and ignores server info updates.
 */
package com.pelvaro.work.common.discover.automation;

import com.tellelin.autodiscovery.ServerInfo;

/**
 * Basic implementation of automation provider.
 */
public class AutomationProvider {
   public void updateServerInfo(String processedAddress, ServerInfo serverInfo) {

   }

   public String getUrl(String inputUrl) {
      return inputUrl;
   }
}
