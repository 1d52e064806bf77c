/*
 * Unchecked exception with no message or cause; callers need not declare it.
 */
package com.pelvaro.work.common.discover.multimode.authentication

class UserCanceledException : RuntimeException() {
}
