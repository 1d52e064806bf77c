package com.pelvaro.work.appmanagement;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.MAM.encryption.EncryptionKeyManager;
import com.pelvaro.work.common.Constants;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.storeservice.StoreServiceClient;
import com.pelvaro.work.deliveryservices.storeservice.parser.IManifestParserCallback;
import com.pelvaro.work.deliveryservices.storeservice.parser.ManifestContentHandler;
import com.pelvaro.work.deliveryservices.storeservice.parser.ManifestMAM;
import com.pelvaro.work.deliveryservices.storeservice.results.MamZipFileDownloadResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.util.ContentHandlersUtils;
import com.pelvaro.work.util.FileUtils;
import com.tellelin.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class  DSDownloadMAMFileHelper
{
    private static final Logger m_logger = Logger.getLogger(DSDownloadMAMFileHelper.class);
	private ProfileData m_profileData;
	private IAppInstallProgressCallback m_appInstallProgress;

    public DSDownloadMAMFileHelper(ProfileData profileData, IAppInstallProgressCallback appInstallProgress)
    {
        m_profileData = profileData;
        m_appInstallProgress = appInstallProgress;
    }

    public boolean isWrappedApk(String apkStringName)
    {
        boolean isWrappedApk = false;
        File apkFile = new File (apkStringName);
        String entryName;
        FileInputStream fin = null;
        ZipInputStream zin = null;
        try
        {
            fin = new FileInputStream (apkFile);
            zin = new ZipInputStream (fin);
            ZipEntry entry;
            while ( (entry = zin.getNextEntry()) != null)
            {
                entryName = entry.getName();
                if (entryName.contains ("res/layout/ctxmam_") == true)
                {
                    isWrappedApk = true;
                    break;
                }
            }
            zin.close();
            fin.close();
        }
        catch (IOException ie)
        {
            ie.printStackTrace();
        }
        finally
        {
            try
            {
                if (zin != null)
                    zin.close();
                if (fin != null)
                    fin.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return isWrappedApk;
    }

	/**
	 * Download mam
	 * @param clientExecutionContext
	 * @param context - application context
	 * @param app - application 
	 * @return the path of the downloaded APK file
	 */
    public String performDownload (DSClientExecutionContext clientExecutionContext, Context context, Application app)
        throws DeliveryServicesException
	{
        // Notify the UI
        m_appInstallProgress.onDownloadStarting (app);

        String apkFilePath = null;

        if (TextUtils.isEmpty (app.m_MAMAppDownloadUrl) == true)
        {
            // The application has no download URL
            m_logger.d ("Invalid Download URL");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusInvalidAddress);
        }
        else if ("pending".equals (app.m_dSSubscriptionStatus) == true)
        {
            m_logger.d("Subscription status pending");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceSubscriptionStatusInvalid);
        }
        else
        {
            clientExecutionContext.throwIfCancelled();

            m_logger.d("App is subscribed, now getting Zip File");

            // Get the StoreServices client to access StoreService server
            StoreServiceClient client = m_profileData.getStoreServiceClient (clientExecutionContext);

            // Get the ZipFile + the content of the zip file
            MamZipFileDownloadResult zipFile = null;
            publishProgress (0); // the first call of the "downloading" progress update
            boolean downloadSucceeded = false;
            // Set the connection Strategy to Keep_Alive
            try
            {
              try
              {
                m_profileData.setConnectionReuseStrategy (clientExecutionContext, new ConnectionReuseStrategy() {
                    @Override
                    public boolean keepAlive(
                            HttpResponse response,
                            HttpContext context) {
                        return true;
                    }
                });
                zipFile = client.downloadMAMZipFile (clientExecutionContext, app.m_MAMAppDownloadUrl);

                // Read the contents of the file (first)
                final AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper (context);
                final String profileId = app.m_mampkgId;
                final String packageName = app.m_mamPackage;

                // Manifest.xml will be in the directory (set as: <contextFilesDir parent>/<MAM package id>), so resources.asr and Icon.png
                // and so that we'll have one
                // directory per package
                File dir = new File (context.getFilesDir().getParent() + File.separatorChar + profileId);
                byte[] buffer = new byte[16384];

            	String mdxAppLoc = dir.getPath();
            	MDXAgent.updateInstallingAppState(context, app.m_mamPackage, mdxAppLoc, 1, null);

            	if (app.isMobileApkApp() || zipFile.isAPKFileType()) {
            		clientExecutionContext.throwIfCancelled();
            
            		apkFilePath = unpackAPKFile(clientExecutionContext, context, zipFile.getContent(), dir, profileId, packageName, buffer, zipFile.getContentLength());

            		if (apkFilePath == null) {
            		    m_logger.d("Could not download APK file");
            		    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidAPK); 
            		}

            		clientExecutionContext.throwIfCancelled();

            		if (isWrappedApk (apkFilePath)) {
            		    HashMap<Integer, String> hashCertificates = getCertificatesFromAPK (clientExecutionContext, new byte[1024], apkFilePath, this);
            		    for (int certificateHash: hashCertificates.keySet()) {
            		        MDXAgent.insertPackageSignature (context, packageName, certificateHash, "");
            		    }
            		}
            	} else {
            		apkFilePath = unpackMDXFile(clientExecutionContext, context, zipFile.getContent(), dir, profileId, buffer, zipFile.getContentLength());

            		if (apkFilePath == null)
            		{
            		    if (app.isPublicStoreApp())
            		    {
            		        clientExecutionContext.throwIfCancelled();
            		        apkFilePath = downloadPublicStoreAPKFile (clientExecutionContext, client, app, context);
            		    }
            		    else
            		    {
            		        m_logger.d("Public store URL is also empty");
            		        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidAPK);
            		    }
            		}
            		m_logger.d("Download succeeded ");
            		// Check again if the request was cancelled
            		clientExecutionContext.throwIfCancelled();

            		// get Encryption keys if needed
            		getEncryptionKeysIfNeeded (clientExecutionContext, context, app);     
            		clientExecutionContext.throwIfCancelled();

            		// Notify the MDX agent about the downloaded APK file
            		MDXAgent.updateInstallingAppState (context, app.m_mamPackage, null, 2, apkFilePath);

            		// Retrieve the available certificates stored within the APK
            		HashMap<Integer, String> hashCertificates = getCertificatesFromAPK (clientExecutionContext, buffer, apkFilePath, this);

            		// Parse the manifest.xml to find the registered signatures
            		File manifest = new File (dir, "manifest.xml");
            		FileInputStream stream = new FileInputStream(manifest);
            		int signature;
            		try
            		{
            		    signature = parseManifestXml(clientExecutionContext, dbHelper, stream, context, hashCertificates);
            		}
            		finally
            		{
            		    try
            		    {
            		        stream.close();
            		    }
            		    catch (IOException e)
            		    {
            		        e.printStackTrace();
            		    }
            		}

            		// check if the application is valid or not
            		Iterator<Integer> iterator = hashCertificates.keySet().iterator();
            		boolean found = false;
            		while (iterator.hasNext())
            		{
            		    if (signature == iterator.next())
            		    {
            		        // all is fine
            		        m_logger.i("APK signature matches MDX manifest");
            		        found = true;
            		        break;
            		    }
            		}
            		if (!found)
            		{
            		    m_logger.e("Did not find matching APK signature with MDX manifest, application is not valid");
            		    throw new DeliveryServicesException (AsyncTaskStatus.StatusErrorInvalidAPKCertificates);
            		}

            		MDXAgent.insertPackageSignature (clientExecutionContext.getApplicationContext(), packageName, signature, "");
            	}
              }
              catch (FileNotFoundException e) // InputStream if case of error
              {
                  throw new DeliveryServicesException (e);
              }
              downloadSucceeded = true;
            }
            finally
            {
                if (zipFile!= null)
                    zipFile.consumeContent();
                if (!downloadSucceeded)
                {
                    m_appInstallProgress.onDownloadCompleted (false);
                    FileUtils.deleteFiles (null, apkFilePath);
                    m_profileData.useDefaultConnectionStrategy (clientExecutionContext);
                }
            }

            m_appInstallProgress.onDownloadCompleted (true);

            m_profileData.useDefaultConnectionStrategy (clientExecutionContext);
            return apkFilePath;
        }
    }

	/**
	 * Download Public Store App
	 * 
	 * @param clientExecutionContext
	 * @param httpClient - store service client
	 * @param app - Application
	 * @param context - application context
	 * @return the path of the downloaded APK file
	 */
    private String downloadPublicStoreAPKFile (DSClientExecutionContext clientExecutionContext, StoreServiceClient httpClient, Application app, Context context) throws DeliveryServicesException
    {
		// Input stream to read file
		InputStream is = null;
		FileOutputStream fos = null;
		String strDownloadLocation = "";
		MamZipFileDownloadResult zipFile = null;

		try
		{
            clientExecutionContext.throwIfCancelled();
            zipFile = httpClient.downloadPublicStoreAPKFile (clientExecutionContext, app.m_publicStoreUrl);

            clientExecutionContext.throwIfCancelled();
		    // Get the external storage directory (/mnt/sdcard/download/)
            String strDumpFolder = Environment.getExternalStorageDirectory() + "/download/"; 
            File dumpFolder = new File(strDumpFolder);
            dumpFolder.mkdirs(); // Create the folder if it doesn't exist

            long nTotalBytes = zipFile.getContentLength();
            if (nTotalBytes <= 0)
            {
            	// the content-length is not set, but we want to have a progress bar to show some activity
            	// fix a most probable value of 20Mo, but still break when this has been cancelled
            	nTotalBytes = DEFAULT_APP_SIZE;
            }
            long nTransferredBytes = 0;

            String fileName = app.getMAMPkgName() + ".apk";
            byte[] buffer = new byte[1024];

            File file = new File (dumpFolder, fileName);

            // write the APK file to this file
            fos = new FileOutputStream (file);

            is = zipFile.getContent();

            // First check if the Magic 4 bytes is present for Zip files, Hex: 504b0304
        	byte[] actual = new byte[4];
	        byte[] expected = new BigInteger (ZipMagicHexString, 16).toByteArray();
	        is.read (actual);

            boolean likelyIsZip = Arrays.equals (actual, expected); 

	        if (likelyIsZip == false)
	        {
	        	// this is most certainly an HTML page, launch this somewhere: i.e., at the public store URL
                m_logger.d("DSDownloadMAMFileHelper.getPublicStoreAPKFileDid not find Magic 4 bytes of Zip, thus launching web page: " + app.m_publicStoreUrl);
                throw new DeliveryServicesException(AsyncTaskStatus.StatusInstallAppFromPublicStore);
	        }
            // Update
            publishProgress (0);
	        // write those 4 bytes off
            nTransferredBytes += 4;
        	fos.write (actual, 0, 4);        	

            int nLen = 0;
            while ((nLen = is.read (buffer)) != -1)
            {
                nTransferredBytes+= nLen;
                publishProgressDownload(nTransferredBytes, nTotalBytes);
                fos.write(buffer, 0, nLen);
                // Check if the transfer has been cancelled in the middle
                clientExecutionContext.throwIfCancelled();
            }
            strDownloadLocation = strDumpFolder + fileName;

            m_logger.d("DSDownloadMAMFileHelper.getPublicStoreAPKFileDownload Location - " + strDownloadLocation);
		}
		catch (SocketTimeoutException e) 
		{
            e.printStackTrace();
            throw new DeliveryServicesException(AsyncTaskStatus.StatusInstallAppFromPublicStore);
        }
		catch (IOException ex)
		{
            ex.printStackTrace();
            throw new DeliveryServicesException(ex);
        }
		finally
		{
            if (zipFile!= null)
                zipFile.consumeContent();
			// Closes I/O stream
			try
			{
                if (is != null)
                {
                    is.close();
                }
                if (fos != null)
                {
                    fos.flush();
                    fos.close();
                }
			}
			catch (IOException ex) 
			{
                throw new DeliveryServicesException(ex);
            }
		}
		return strDownloadLocation;
	}

	/**
	 * Parse APK file (.apk)
	 * 
	 * @param clientExecutionContext
	 * @param context - application context
	 * @param internalInputStream - content of the downloaded file
	 * @param dir - resources.asr, manifest.xml, icon files
	 * @param profileId - MAM package id
	 * @param packageName - MAM package name
	 * @param buffer - read buffer
	 * @param zipFileSizeInBytes
	 * @return the path of the unpacked APK file
	 */
    private String unpackAPKFile(DSClientExecutionContext clientExecutionContext, Context context, InputStream internalInputStream, File dir, String profileId, String packageName, byte[] buffer, long zipFileSizeInBytes) throws DeliveryServicesException
    {
		FileOutputStream fos = null;
		long nTransferredBytes = 0;

    	File apkDir;
	if (Util.ATLEAST_NOUGAT)
    	{
        apkDir = new File(Constants.apkFilePath);
    		if(!apkDir.isDirectory())
        {
            apkDir.mkdir();
        }
    	}
    	else
        apkDir = context.getDir("mamapk_" + packageName, Context.MODE_WORLD_READABLE);
	         
        // str will contain the APK file path
        String apkFilePath = null;
        BufferedInputStream bis = new BufferedInputStream(internalInputStream);
        try
        {
        	String filePath = null;
        	if (!dir.exists())
        		dir.mkdir();//create the directory
        	if (apkDir != null)
        	{
	        	// APK file is fetched as - <package name>.apk
	            File file = new File(apkDir, (packageName + ".apk"));
	            filePath = file.getPath();
                fos = new FileOutputStream (file, false);
                // the APK file needs to be readable for the package manager
                boolean isReadable = file.setReadable(true, false);
                m_logger.d("ResourcesClient:unpackMDXFilePermissions Set for apk file :" + isReadable);
	        }
        
	        if (fos != null)
	        {
	            int count = 0;
	            while ((count = bis.read(buffer, 0, buffer.length)) > 0)
	            {
	                nTransferredBytes += count;
	                publishProgressDownload(nTransferredBytes , zipFileSizeInBytes);
	                fos.write(buffer, 0, count);
	            }
	            fos.flush();
	            fos.close();
	            // Check for cancel in case the download returned without throwing Exception
	            clientExecutionContext.throwIfCancelled();
	        }
	        if (filePath != null) apkFilePath = filePath;
        } catch (FileNotFoundException e) {
            throw new DeliveryServicesException (e);
        } catch (IOException e) {
            throw new DeliveryServicesException (e);
        } finally
        {
            try
            {
                if (fos != null)
                {
                    fos.flush();
                    fos.close();
                }
                bis.close();
            }
            catch (IOException e)
            {
                throw new DeliveryServicesException (e);
            }
        }

        clientExecutionContext.throwIfCancelled();
		return apkFilePath;
	}

	/**
	 * Parse MDX file (.mdx)
	 * 
	 * @param clientExecutionContext
	 * @param context - application context
	 * @param internalInputStream - content of the zip file
	 * @param dir - resources.asr, manifest.xml, icon files
	 * @param profileId - MAM package id
	 * @param buffer - read buffer
	 * @param zipFileSizeInBytes
	 * @return the path of the extracted APK file, or null if the MDX file contains none
	 */
    private String unpackMDXFile(DSClientExecutionContext clientExecutionContext, Context context, InputStream internalInputStream, File dir, String profileId, byte[] buffer, long zipFileSizeInBytes) throws DeliveryServicesException
    {
		FileOutputStream fos = null;
		long nTransferredBytes = 0;

        boolean isSuccess = false;
        File apkDir;
    	if (Util.ATLEAST_NOUGAT)
    	{
			final String apkFilePath = Constants.apkFilePath;
	        apkDir = new File(apkFilePath);
    		
    		if(!apkDir.isDirectory())
        {
            apkDir.mkdir();
        }
    	}
    	else
        apkDir = context.getDir("mamapk_" + profileId, Context.MODE_WORLD_READABLE);

        String apkPath = null;
        if (!dir.exists())
        {
            dir.mkdir();
            // create the directory
        }

        clientExecutionContext.throwIfCancelled();
        
        // Unzip file
        BufferedInputStream bis = new BufferedInputStream(internalInputStream);
        ZipInputStream zis = new ZipInputStream(bis);
        ZipEntry entry;
        String destDirectoryPath = dir.getPath();
        String entryName;
        // Process one Zip Entry at a time
        try {
            while ((entry = zis.getNextEntry()) != null) {
                entryName = destDirectoryPath + File.separatorChar
                		+ entry.getName();
                if (entryName.contains(".apk")) {
                    // only one APK file per MDX file is allowed
                    if (TextUtils.isEmpty(apkPath)) {
                    	String strDirName = entry.getName();
                        if (apkDir != null) {
                            File file = new File(apkDir,
                                    strDirName);
                            if (!isInsideDirectory(apkDir, file)) {
                                m_logger.e("ResourcesClient:unpackMDXFileInvalid entry name in MDX file: " + strDirName);
                                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidAPK);
                            }
                            apkPath = file.getPath();
                            fos = new FileOutputStream(file, false);
                            boolean isReadable = file.setReadable(true, false);
                            m_logger.d("ResourcesClient:unpackMDXFilePermissions Set for apk file :" + isReadable);
                        }
                    } else {
                    	m_logger.e("ResourcesClient:unpackMDXFileSecond APK file found in MDX file");
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidAPK );
                    }
                } else if (entryName.contains(".png")) {
                    fos = null;
                } else {
                    File outFile = new File(entryName);
                    if (!isInsideDirectory(dir, outFile)) {
                        m_logger.e("ResourcesClient:unpackMDXFileInvalid entry name in MDX file: " + entry.getName());
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidAPK);
                    }
                    fos = new FileOutputStream(outFile);
                }
                if (fos != null) {
                    int count = 0;
                    clientExecutionContext.throwIfCancelled();
                    while ((count = zis.read(buffer, 0, buffer.length)) > 0) {
                        nTransferredBytes += count;
                        publishProgressDownload(nTransferredBytes, zipFileSizeInBytes);
                        fos.write(buffer, 0, count);
                        // Check if the transfer has been cancelled in the middle
                        clientExecutionContext.throwIfCancelled();
                    }
                    fos.flush();
                    fos.close();
                    fos = null;
                    clientExecutionContext.throwIfCancelled();
                }
            }
            clientExecutionContext.throwIfCancelled();
            zis.closeEntry();
            clientExecutionContext
                    .throwIfCancelled();
            zis.close();
            clientExecutionContext.throwIfCancelled();
            bis.close();
            clientExecutionContext.throwIfCancelled();
            // Successfully reached this point
            isSuccess = true;
        }
        catch (FileNotFoundException e) // InputStream if case of error
        {
            throw new DeliveryServicesException (e);
        } catch (IOException ex) {
            throw new DeliveryServicesException (ex);
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                    fos = null;
                }
                // remove the partially extracted APK file on failure
                if (!isSuccess && !TextUtils.isEmpty(apkPath)) {
                    File file = new File(apkPath);
                    file.delete();
                }
            } catch (IOException e) {
                throw new DeliveryServicesException (e);
            }
        }
        if (apkPath == null) {
            m_logger.e("ResourcesClient:unpackMDXFileFailed to find the APK file within the MDX file");
        }
        return apkPath;

    }

	/**
	 * Get encryption Keys (if applicable)
	 */
    public static void getEncryptionKeysIfNeeded(DSClientExecutionContext clientExecutionContext, Context context, Application app)  throws DeliveryServicesException
	{

        String policies = app.m_mampolicies;

        if (!TextUtils.isEmpty(policies))
        {
            clientExecutionContext.throwIfCancelled();

            // get the keys right away if required
            PolicyParser policyParser = new PolicyParser(policies);

            // check here if encryption is enabled
            if (EncryptionKeyManager.isEncryptionEnabled(policyParser))
            {
                clientExecutionContext.throwIfCancelled();

                EncryptionKeyManager encryptionKeyManager = new EncryptionKeyManager(context, app.m_profileId);

                // first try to get the encryption key for the package; if that fails, nothing more can be done
                byte[] encryptionKey = encryptionKeyManager.getEncryptionKey(clientExecutionContext, policyParser, app.m_mamPackage, app.m_mamPackage, 2);
                if (encryptionKey == null)
                {
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorEncryption);
                }

                // get also a per-security group encryption key if needed
                String securityGroupVaultName = EncryptionKeyManager.getSecurityGroupVaultName(policyParser);
                if (securityGroupVaultName != null)
                {
                    // if a per-sg key has been requested it does not matter if it is successful or not
                    encryptionKeyManager.getEncryptionKey(clientExecutionContext, policyParser, app.m_mamPackage, securityGroupVaultName, 2);
                }
            }
        }
	    else
	    {
	    	m_logger.d("Failure getting either profileId or policy string");
	    }
	}

	/**
	 * Get Certificates parsed from the APK file
	 * @param clientExecutionContext
	 * @param buffer - read buffer
	 * @param apkFilePath - Application APK file
	 * @param progressHelper - helper notified about the progress, may be null
	 * @throws DeliveryServicesException 
	 */
	public static HashMap<Integer, String> getCertificatesFromAPK(DSClientExecutionContext clientExecutionContext, byte[] buffer, String apkFilePath, DSDownloadMAMFileHelper progressHelper) 
        throws DeliveryServicesException
    {
        HashMap<Integer, String> hashCertificates = new HashMap<Integer, String>();
        int index = 0;
        JarFile jar = null;
        try {
            clientExecutionContext.throwIfCancelled();
            // Check for the available certificates
            // use a jar file for this and fill up a map with the
            // signatures that
            // it finds
            jar = new JarFile(apkFilePath);
            // first parse and get just the number of entries

            Enumeration<JarEntry> entitiesCount = jar.entries();

            int totalCount = 0;
            while (entitiesCount.hasMoreElements()) {
                totalCount++;
                entitiesCount.nextElement();
            }

            Enumeration<JarEntry> entities = jar.entries();
            int entriesLength = 0;
            while (entities.hasMoreElements()) {
                entriesLength++;
                clientExecutionContext.throwIfCancelled();
                JarEntry entry = entities.nextElement();
                String name = entry.getName();
                if (name.matches("META-INF/.*")) {
                    // then it might be a certificate
                    if (name.endsWith(".DSA") || name.endsWith(".RSA")) {
                        // then obtain a certificate behind this
                        BufferedInputStream bis = null;
                        try {
                            bis = new BufferedInputStream(jar.getInputStream(entry));
                            CertificateFactory afact;
                            afact = CertificateFactory
                                    .getInstance("X509");
                            Certificate cert = afact.generateCertificate(bis);

                            // this is the certificate, get the hash code
                                byte[] encodedCert = cert.getEncoded();
                                // now compute
                                int pkh = 0;
                                for (int i = 0; i < encodedCert.length; i++) {
                                    pkh += (encodedCert[i] * i);
                                }

                                // now store
                                hashCertificates.put(Integer.valueOf(pkh),
                                        cert.toString());
                                bis.close();
                        } catch (CertificateException ex) {
                            ex.printStackTrace();
                        }
                        index++;
                    }
                }
                if (progressHelper != null)
                {
                    progressHelper.publishProgressCerts (entriesLength, totalCount);
                }
            }
            jar.close();

            if (index == 0) {
                m_logger.e("ResourcesClient:getCertificatesInvalid number of certificates = " + index);
                throw new DeliveryServicesException (AsyncTaskStatus.StatusErrorInvalidAPKCertificates);
            } else if (hashCertificates.size() == 0) {
                m_logger.e("ResourcesClient:getCertificatesInconsistent number of certificates (" + hashCertificates.size() + " vs " + index);
                throw new DeliveryServicesException (AsyncTaskStatus.StatusErrorInvalidAPKCertificates);
            } else {
                m_logger.d("ResourcesClient:getCertificatesCertificates saved");
            }
        } catch (ZipException e) {
            e.printStackTrace();
            throw new DeliveryServicesException (AsyncTaskStatus.StatusErrorInvalidAPK);
        } catch (IOException e) {
            e.printStackTrace();
            throw new DeliveryServicesException (AsyncTaskStatus.StatusErrorInvalidAPK);
        } catch (SecurityException e) {
            m_logger.e("SecurityException : " + e.getMessage());
            throw new DeliveryServicesException (e);
        } finally {
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return hashCertificates;
    }

	/**
	 * Parse the MDX manifest and return the public key hash it registers
	 * @throws DeliveryServicesException 
	 */
    private static int parseManifestXml (DSClientExecutionContext clientExecutionContext, AndroidDatabaseHelper dbHelper, FileInputStream stream, Context context, HashMap<Integer, String> hashCertificates) 
        throws DeliveryServicesException
    {
        MyCallback callback = new MyCallback()
        {
            @Override
            public void onManifestParsed(ManifestMAM manifest)
            {
                String mamPkgName = manifest.getPkgName();
                try 
                {
                    myhash = Integer.valueOf(manifest.m_map
                            .get("PublicKeyHash"));
                } catch (NumberFormatException e) {
                    m_logger.e("Corrupt MDX file, missing PublicKeyHash for " + mamPkgName);
                }
            }

        };

        try
        {
            SAXParserFactory parserFactory = ContentHandlersUtils.getSaxParserFactoryInstance();

            SAXParser parser = parserFactory.newSAXParser();

            XMLReader xr = parser.getXMLReader();

            ManifestContentHandler manifestContentHandler = new ManifestContentHandler(callback);

            xr.setContentHandler(manifestContentHandler);

            InputSource inputSource = new InputSource(stream);

            xr.parse(inputSource);

            return callback.myhash;
        }
        catch (ParserConfigurationException e)
        {
            throw new DeliveryServicesException(e);
        }
        catch (SAXException e) 
        {
            throw new DeliveryServicesException(e);
        }
        catch (IOException e)
        {
            throw new DeliveryServicesException(e);
        }
    }

    private static boolean isInsideDirectory (File baseDir, File file) throws IOException
    {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
        {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    private void publishProgressDownload (long transferredIndex, long totalBytes)
    {
        final int progressValue = (int) ((transferredIndex > totalBytes ? totalBytes : transferredIndex) * PROGRESS_BEFORE_GETTING_CERTS / totalBytes);
        publishProgress (progressValue);
    }

    private void publishProgressCerts (int progressContentCurrent, final int progressContentMax)
    {
        int progressContentTotal = progressContentCurrent > progressContentMax ? progressContentMax : progressContentCurrent;
        int progress = PROGRESS_BEFORE_GETTING_CERTS + progressContentTotal * PROGRESS_OF_GETTING_CERTS / progressContentMax;
        publishProgress (progress);
    }

    private void publishProgress (final int progressValue)
    {
        if (m_appInstallProgress != null) {
            m_appInstallProgress.onUpdateDataProgessValue (progressValue);
        }
    }

    private abstract static class MyCallback implements IManifestParserCallback
    {
        public int myhash = 0;
    }
	
	// Zip Magic hex string
	private static final String ZipMagicHexString = "504b0304";
	
	// percentage of the task that is spent getting the certificates
	private static final int PROGRESS_OF_GETTING_CERTS = 40;
	// percentage of the task that is spent downloading, before getting the certificates
	private static final int PROGRESS_BEFORE_GETTING_CERTS = 60;

	// assumed application size when the content length is not known
	private static final long DEFAULT_APP_SIZE = 20 * 1024 * 1024L;
}
