package com.pelvaro.work.rsa.softtoken.asynctasks.params;

import android.content.Context;

import com.pelvaro.work.rsa.softtoken.asynctasks.RSATokenImportTask;

/**
 * What RSATokenImportTask imports: the token data (a content URI or a CTF URL, as the source says)
 * and the password that protects it.
 */
public class RSATokenImportTaskParams
{
    public Context context;
    public String tokenData;
    public String tokenPassword;
    public RSATokenImportTask.TokenSource tokenSource;

    public RSATokenImportTaskParams(Context context, String tokenData, String tokenPassword,
                                    RSATokenImportTask.TokenSource tokenSource)
    {
        this.context = context;
        this.tokenData = tokenData;
        this.tokenPassword = tokenPassword;
        this.tokenSource = tokenSource;
    }
}
