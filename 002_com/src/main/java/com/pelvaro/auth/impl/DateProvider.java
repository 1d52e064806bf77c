package com.pelvaro.auth.impl;

import java.util.Date;

/**
 * The clock that Utils reads; tests set one to fix the time.
 */
public interface DateProvider
{
    Date getCurrentDateTime();
}
