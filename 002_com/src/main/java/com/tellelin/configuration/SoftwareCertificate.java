/*
 * Builds the device's certificate inventory in two forms: InventoryCommand objects wrapped in an
 * InventoryServiceHandler, and a list of ParcelableCertInventoryCommand objects. Both methods
 * first refresh the Samsung VPN and Exchange certificate inventories when the Samsung API is
 * present. They then read every stored CertificateInventoryEntry, map its service name to a
 * numeric certificate type, decode its Base64 signature into a fingerprint and set an ownership
 * flag. They differ only in how that flag is chosen. An exception while reading ends the loop, but
 * what was collected so far is still returned.
 */
package com.tellelin.configuration;

import android.content.Context;

import com.pelvaro.work.EMM.AndroidWork.cope.ParcelableCertInventoryCommand;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.services.InventoryCommand;
import com.melveren.npcommon.services.InventoryServiceHandler;
import com.tellelin.android.util.Base64;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;
import com.tellelin.samsungmdm.Check;
import com.tellelin.samsungmdm.ExchangeActiveSync;
import com.tellelin.samsungmdm.Vpn;

import java.io.IOException;
import java.util.ArrayList;

public class SoftwareCertificate
{
	private static Logger logger = Logger.getLogger("SoftwareCertificate");

	public static InventoryServiceHandler execute(Context context, int flags)
	{

		ArrayList<InventoryCommand> cmdList = new ArrayList<InventoryCommand>();
		InventoryCommand cmd;

		/*
		 * need to refresh certificate inventory for Samsung devices
		 */
		if (Check.haveSamsungAPI(context))
		{
			// The refresh runs before CertificateInventory.readAll so that the entries read below
			// include the current Samsung VPN and Exchange certificates.
			Vpn.refreshCertInventory(context);
			ExchangeActiveSync.refreshCertInventory(context);
		}

		try
		{
			ArrayList<CertificateInventoryEntry> certEntries = CertificateInventory.readAll(context);

			///////////////////////
			// DEVICE OWNER TEST //
			///////////////////////

			// 0: no bound users, 1: profile owner, 2: device owner
			int usertype = 0;

			// usertype stays 0 when no users are bound as device admin. Otherwise it is 2 for a
			// device owner and 1 for anyone else; for example, bound users on a device-owner
			// device give flag 2.
			if (EMMUtil.getBindDeviceAdminTargetUsers(context).size() > 0)
			{
				usertype = EMMUtil.isDeviceOwner(context) ? 2 : 1;
			}

			for (CertificateInventoryEntry certEntry : certEntries)
			{
				logger.d("name " + certEntry.getCertName());
				logger.d("service " + certEntry.getServiceName());
				logger.d("sign " + certEntry.getCertSignature());

				// Each entry gets its own command built with code 7, the same code as the wrapping
				// handler at the end of the method.
				cmd = new InventoryCommand(7);
				cmd.setCertId(certEntry.getCertName());

				// default for general
				if (certEntry.getServiceName().equals(CertificateInventoryEntry.CERT_INSTALL))
				{
					cmd.setCertType(1);
				}
				// The CERT_INSTALL and CERT_USER checks are separate if statements, so the else-if
				// chain starting at CERT_ROOT is still evaluated afterwards. A service name that
				// matches no constant never reaches setCertType. A null service name throws at the
				// first equals; the outer catch handles it, and no further entries are read.
				if (certEntry.getServiceName().equals(CertificateInventoryEntry.CERT_USER))
				{
					cmd.setCertType(1);
				}

				if (certEntry.getServiceName().equals(CertificateInventoryEntry.CERT_ROOT))
				{
					cmd.setCertType(1);
				}
				else if (certEntry.getServiceName().equals(CertificateInventoryEntry.CERT_TOUCHDOWN))
				{
					cmd.setCertType(3);
				}
				else if (certEntry.getServiceName().equals(CertificateInventoryEntry.CERT_SAMSUNG_EMAIL))
				{
					cmd.setCertType(5);
				}
				else if (certEntry.getServiceName().equals(CertificateInventoryEntry.CERT_SAMSUNG_VPN))
				{
					cmd.setCertType(4);
				}
				else if (certEntry.getServiceName().equals(CertificateInventoryEntry.CERT_WIFI))
				{
					cmd.setCertType(2);
				}
				else if (certEntry.getServiceName().equals(CertificateInventoryEntry.CERT_ANYCONNECT))
				{
					cmd.setCertType(6);
				}
				else if (certEntry.getServiceName().equals(CertificateInventoryEntry.CERT_SAMSUNG_ENTERPRISE_VPN))
				{
					cmd.setCertType(7);
				}
				else if(certEntry.getServiceName().equals(CertificateInventoryEntry.CERT_AMAZON_VPN))
				{
					cmd.setCertType(8);
				}

				try
				{
					// A missing signature gives an empty fingerprint instead of null. If decoding
					// fails, the IOException is only logged: the fingerprint stays unset, but the
					// command is still added to the list.
					if (certEntry.getCertSignature() != null)
					{
						byte[] certFinger = Base64.decode(certEntry.getCertSignature());
						cmd.setCertFingerprint(certFinger);
					}
					else
						cmd.setCertFingerprint(new byte[0]);
				}
				catch (IOException e)
				{
					logger.e("", e);
				}

				cmd.setFlags(usertype); //marks the certificates of users bound as device admin, if any
				//ownership status flag

				cmdList.add(cmd);
			}
		}
		catch (Exception e)
		{
			logger.e("", e);
		}

		// The handler wraps a fresh code-7 command and carries the collected list. It is returned
		// even when the list is empty or partial after an exception.
		InventoryServiceHandler isc = new InventoryServiceHandler(new InventoryCommand(7));
		isc.setCmdList(cmdList);
		return isc;
	}

	public static ArrayList<ParcelableCertInventoryCommand> getParcelableCommand(Context context)
	{
		ArrayList<ParcelableCertInventoryCommand> cmdList = new ArrayList<>();
		ParcelableCertInventoryCommand cmd;

		if (Check.haveSamsungAPI(context))
		{
			Vpn.refreshCertInventory(context);
			ExchangeActiveSync.refreshCertInventory(context);
		}
		try
		{
			ArrayList<CertificateInventoryEntry> certEntries = CertificateInventory.readAll(context);

			///////////////////////
			// DEVICE OWNER TEST //
			///////////////////////

			// 1: profile owner, 2: device owner
			boolean isDeviceOwner = EMMUtil.isDeviceOwner(context);
			// Unlike execute, the flag here is never 0. It is 2 for a device owner and otherwise
			// 1, even when no users are bound as device admin.
			int usertype = isDeviceOwner ? 2 : 1;

			for (CertificateInventoryEntry certEntry : certEntries)
			{
				logger.d("name " + certEntry.getCertName());
				logger.d("service " + certEntry.getServiceName());
				logger.d("sign " + certEntry.getCertSignature());

				cmd = new ParcelableCertInventoryCommand();
				cmd.setCertId(certEntry.getCertName());

				// default for general
				if (certEntry.getServiceName().equals(CertificateInventoryEntry.CERT_INSTALL)
						|| certEntry.getServiceName().equals(CertificateInventoryEntry.CERT_USER)
						|| certEntry.getServiceName().equals(CertificateInventoryEntry.CERT_ROOT))
				{
					// Install, user and root certificates get type 1, as in execute.
					cmd.setCertType(1);
				}
				else if (certEntry.getServiceName().equals(CertificateInventoryEntry.CERT_TOUCHDOWN))
				{
					cmd.setCertType(3);
				}
				else if (certEntry.getServiceName().equals(CertificateInventoryEntry.CERT_SAMSUNG_EMAIL))
				{
					cmd.setCertType(5);
				}
				else if (certEntry.getServiceName().equals(CertificateInventoryEntry.CERT_SAMSUNG_VPN))
				{
					cmd.setCertType(4);
				}
				else if (certEntry.getServiceName().equals(CertificateInventoryEntry.CERT_WIFI))
				{
					cmd.setCertType(2);
				}
				else if (certEntry.getServiceName().equals(CertificateInventoryEntry.CERT_ANYCONNECT))
				{
					cmd.setCertType(6);
				}
				else if (certEntry.getServiceName().equals(CertificateInventoryEntry.CERT_SAMSUNG_ENTERPRISE_VPN))
				{
					cmd.setCertType(7);
				}
				else if(certEntry.getServiceName().equals(CertificateInventoryEntry.CERT_AMAZON_VPN))
				{
					cmd.setCertType(8);
				}

				try
				{
					if (certEntry.getCertSignature() != null)
					{
						byte[] certFinger = Base64.decode(certEntry.getCertSignature());
						cmd.setFingerPrint(certFinger);
					}
					else
						cmd.setFingerPrint(new byte[0]);
				}
				catch (IOException e)
				{
					logger.e("", e);
				}
				cmd.setFlags(usertype); //ownership status flag

				cmdList.add(cmd);
			}
		}
		catch (Exception e)
		{
			logger.e("", e);
		}
		// The list can be partial if reading or mapping threw part-way through the entries.
		return cmdList;
	}
}
