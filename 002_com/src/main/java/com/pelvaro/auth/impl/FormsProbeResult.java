package com.pelvaro.auth.impl;

/**
 * The answer of the gateway's forms-support probe (HEAD /cgi/authenticate).
 */
public class FormsProbeResult
{
  /** True when the probe got an answer at all. */
  public boolean probeWasSuccessful;
  /** True when the gateway answered with the forms content type. */
  public boolean supportsForms;
  /** The forms start path the gateway named, or null. */
  public String optionalFormsStartPath;
}
