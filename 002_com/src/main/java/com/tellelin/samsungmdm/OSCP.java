/*
 * Turns certificate revocation and OCSP checking on or off for one package inside the container;
 * only the container path is supported, and any other call throws.
 */
package com.tellelin.samsungmdm;

import android.content.Context;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.keystore.CertificatePolicy;

/**
 * Online Certificate Status Protocol settings
 */
public class OSCP
{

	public static boolean enableOcsp(Context context, boolean enable, String packageName, boolean isContainer)
			throws Exception
	{
		if (isContainer)
		{
			if (Version.getKnoxAPILevel(context) < 14)
				throw new Exception("Knox API < 2.3");

			CertificatePolicy certPolicy = EnterpriseKnoxManager.getInstance(context)
					.getKnoxContainerManager(Container.getId(context)).getCertificatePolicy();
			// Because of &&, the OCSP call is skipped when the revocation call returns false, and
			// the method then returns false.
			return certPolicy.enableRevocationCheck(packageName, enable)
					&& certPolicy.enableOcspCheck(packageName, enable);

		}
		else
		{
			throw new Exception("Knox API not create");
		}
	}
}
