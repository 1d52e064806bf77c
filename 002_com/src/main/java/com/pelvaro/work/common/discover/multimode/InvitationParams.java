/*
 * Read-only connection details of an invitation: host, SSL flag, port, path, token and user name.
 */
package com.pelvaro.work.common.discover.multimode;

public interface InvitationParams {
  String getHost();
  boolean isUseSsl();
  int getPort();
  String getPath();
  String getToken();

  String getUserName();

  boolean looksGood();
}
