package com.tellelin.enroll;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvaro.work.log.Logger;
import com.tellelin.autodiscovery.NetworkDiscoveryException;

import java.net.URLDecoder;

public class GetServerInfoInvitationURLTask extends AsyncTask<String, Void, Boolean> {

    private Context mContext;
    private ICallback mCallback;
    private Logger logger = Logger.getLogger(GetServerInfoInvitationURLTask.class.getSimpleName());

    public interface ICallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Attempt to get server info
     *
     * @param context  the app context
     * @param callback callback when completed
     */
    public GetServerInfoInvitationURLTask(Context context,
                                          ICallback callback) {
        super();
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(String... inviteUrlString) {
        String inviteUrl = inviteUrlString[0];
        String path = "";
        String host = "";
        String responseStr = "";
        String[] parms = inviteUrl.substring(inviteUrl.indexOf("enroll?") + 7).split("[&]");

        try {
            int port = -1;

            for (String s : parms) {
                int i = s.indexOf('=');
                if (i < 0) {
                    logger.w("bad parameter:" + s);
                } else {
                    String p = s.substring(0, i);
                    String v = URLDecoder.decode(s.substring(i + 1), "UTF-8");

                    if (p.equals("p")) {
                        path = v;
                    } else if (p.equals("s")) {
                        host = v;
                        port = 443;
                        int j = v.indexOf(':');
                        if (j > 0) {
                            host = v.substring(0, j);
                            port = Integer.parseInt(v.substring(j + 1));
                        }
                    } else {
                        logger.w("unknown parameter " + s);
                    }
                }
            }
            responseStr = EnrollUtil.checkDefautEnroll(mContext, host, port, true, path);
            EnrollUtil.parseEnrollModesAndSharedWorkProperties(mContext,responseStr);
        } catch (NetworkDiscoveryException e) {
            logger.e("Error fetching server details", e);
            return false;
        } catch (Exception e) {
            logger.e("Error occurred with invitation URL : " + inviteUrl, e);
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean bool) {
        super.onPostExecute(bool);

        if (bool) {
            // Success
            mCallback.onSuccess();
        } else {
            // Failure
            mCallback.onFailure();
        }
    }
}
