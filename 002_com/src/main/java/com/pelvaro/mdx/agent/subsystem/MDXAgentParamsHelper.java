/*
 * Fills an MDXAgentParams for a store authentication request from the database and the app's
 * policies. getMamAgentParams loads stored values into the object and returns whether it found
 * any; if not, nothing else happens. Otherwise an upgrade request records an installer row, the
 * gateway FQDN and possibly the certificate label come from the app's policy string, and the
 * agent's auth APIs receive the completed object last.
 */
package com.pelvaro.mdx.agent.subsystem;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXApplication;
import com.pelvaro.mdx.agent.subsystem.database.dao.MobileAppManagement;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MamAppInstallHelper;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MobileAppManagementHelper;
import com.pelvaro.mdx.lib.PolicyParser;

public class MDXAgentParamsHelper {

    public static void initializeMDXAgentParams(Context context, SQLiteDatabase db, MDXAgentParams agentParams) {
        if (MobileAppManagementHelper.getMamAgentParams(db, agentParams)) {
            if (agentParams.isOperationPresent(MDXAgentParams.AuthenticateToStoreOperations.Upgrade)) {
                MDXApplication app = MDXAgent.agent.applicationAPIs().getMDXApplication(context, agentParams.pkgName,
                        agentParams.resourceId);
                if (app != null) {
                    // The literal 1 equals MDXAgent.MAM_APP_DOWNLOADING, so a requested upgrade is
                    // recorded as downloading. A null app from the agent skips this step.
                    MamAppInstallHelper.updateOrInsertMAMInstallerPackage(db, app, 1);
                }
            }
            String policies = MobileAppManagement.getAppPolicies(context, agentParams.pkgName);
            PolicyParser pp = new PolicyParser(policies);
            agentParams.agFQDN = pp.getAuthenticationAGFQDN();

            // A label already on the params takes priority. The policy CertificateLabel is used
            // only for a GetClientCerts request, and only when it is non-empty.
            if (agentParams.isOperationPresent(MDXAgentParams.AuthenticateToStoreOperations.GetClientCerts)
                    && TextUtils.isEmpty(agentParams.certLabel)) {
                String label = pp.getString("CertificateLabel");
                if (!TextUtils.isEmpty(label)) {
                    agentParams.certLabel = label;
                }
            }

            // Runs last so the auth APIs see agFQDN and certLabel already filled in.
            MDXAgent.agent.authAPIs().initializeAuthCustomArgs(agentParams);
        }
    }

}
