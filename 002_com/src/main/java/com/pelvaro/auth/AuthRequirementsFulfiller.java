package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;

/**
 * Supplied by the host application: prompts the user for the credentials that a logon asks for, and is told
 * how the online authentication went.
 */
public interface AuthRequirementsFulfiller
{
  void onlineAuthStarting();

  CredentialMap fulfillAuthRequirements(AuthRequirements requirements) throws AuthManException;

  String fulfillWebViewRequirement(String postDataString, String startLoadingUrlStr, String completedUrlStr)
      throws AuthManException;

  void erasePassword();

  void onlineAuthSucceeded(String userName, String password);

  void onlineAuthFailed(AuthManException authManException);

  void onlineAuthFinished();
}
