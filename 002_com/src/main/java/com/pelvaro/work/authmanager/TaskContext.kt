/*
 * Carries per-task state, here only whether Device Admin is deprecated.
 */
package com.pelvaro.work.authmanager

data class TaskContext(val isDaDeprecated: Boolean)
