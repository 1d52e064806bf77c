package com.pelvaro.auth;

/**
 * Priority of AuthMan requests: while the level is High, only high-priority requests may start a logon.
 */
public enum PriorityLevel
{
  Normal,
  High
}
