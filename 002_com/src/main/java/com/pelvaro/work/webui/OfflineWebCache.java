package com.pelvaro.work.webui;

import android.net.Uri;
import android.util.DisplayMetrics;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.database.Dao.SiteServices;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.tellelin.monitor.Monitor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OfflineWebCache syncs a remote web site down to local disk and generates local urls for its online web access.
 */
public class OfflineWebCache implements  WebCacheSelfTask.Callback
{

//	local file structure:
//	<baseDirectory>/<m_siteId>/<n>	numbered cache folders
//		_start.html	(main page without manifest attribute)
//		_index.txt	(local index file)
//		manifest and other web resource files

	/**
	 * Web cache download callback interface 
	 *
	 */
	public interface IWebCacheDownloadCallback {
		
		/**
		 * Method to be called after web cache syncing succeeds.
		 * 
		 * @param localUrl	local url for online web access
		 * @param bNewFolderCreated	true when new cache folder created; false otherwise
		 */
		void onWebCacheDownloadSucceeded(String localUrl, boolean bNewFolderCreated);
		
		
	    /**
	     * Method to be called after web cache syncing fails
	     * @param errorCode failure cause, one of WEBCACHE_DOWNLOAD_* codes.
	     */
		void onWebCacheDownloadFailed(int errorCode);
	}

	
	/** Web download failure code: network error. */
	public static final int WEBCACHE_DOWNLOAD_NETWORK_ERROR = 1;			//network failure

	/** Web download failure code: download error. */
	public static final int WEBCACHE_DOWNLOAD_ERROR = 2;					//download failure, no main page, etc

	/** Web download failure code: local system error. */
	public static final int WEBCACHE_DOWNLOAD_LOCAL_ERROR = 3;				//local file IO failure

	/** Web download failure code: resource specification dismatch error. */
	public static final int WEBCACHE_DOWNLOAD_OUTOFSYNC = 4;				//requested resource not in current download list

	/** Web file caching modes */
	public enum CacheMode		
	{
		Cached,						//use cached copy if it exists
		CheckManifest,				//check if manifest changed. If yes, download newer version
		CheckAll,					//check all file changes and download newer versions if changed
	};
	
	
	public static class NoManifestException extends Exception {}			//exception thrown when manifest not found
	
	
	/// Constants
	private static final int TASK_PRE_PROCESS = 1;
	private static final int TASK_DOWNLOAD_FILE = 2;
	private static final String TMP_INDEX_FILE = "_partindex.txt";
	private static final String INDEX_FILE = "_index.txt";			//local web resource index file
	private static final String START_PAGE = "_start.html";		//start page filename
	private static final int MAX_RETRIES = 4;
	private static final int DEFAULT_DIR = 1;			//first (default) folder name to create
	private static final int MANIFEST_SECTION_NEEDED = 1;
	private static final int MANIFEST_SECTION_NOT_NEEDED = 2;
	private static final int MANIFEST_COMMENT_LINE = 3;

	private static final Logger  m_logger = Logger.getLogger(OfflineWebCache.class);

	// maximum number of download threads
	private static int NUM_DOWNLOAD_THREADS = 4;
	// number of low priority threads
	private static int NUM_LOW_PRIORITY_THREADS = 2;
	// pool used to run the downloads
	private ExecutorService m_executor;

	// worker thread priority
	private static int WORKER_THREAD_PRIORITY_UNDEFINED = -100;
	private int m_workerThreadyPriority = WORKER_THREAD_PRIORITY_UNDEFINED;

	// current fetch mode
	private CacheMode m_cacheMode;			
	private boolean m_dontChangeCurrent = true;

	// date and etag of each previously cached file
	private HashMap<String, OfflineFileInfo> m_oldMap;

	// site id string
	private String m_siteId;
	
	// m_webUri uri
	private final Uri m_webUri;

	// list containing web resources to be downloaded
	private ArrayList<OfflineFileInfo> m_files;

	// the path and name of the cache manifest
	private String m_manifestFile;

	// number of the read directory
	private int m_readDirNum;

	// number of files processed so far (downloaded or copied)
	private Integer m_totalDownloaded;
	// number of files to be processed asynchronously
	private int m_totalFiles;

	// UI callback interface
	private IUIActivityCallback m_uiCallBack;
	
	// download callback object
	private IWebCacheDownloadCallback m_downloadCallback;
	
	// true if there was an error getting the download list
	private boolean m_downloadError;

	// if non-null, avoid deleting the folder containing this URL
	private String m_keepLocalFolder;
	
	// true while all files are being deleted
	private static volatile boolean m_isDeletingAllFiles = false;


	// current directory containing the previous web resources
	private File readDirectory;
	// new directory containing the newly downloaded web resources
	private File writeDirectory;
	
	private boolean m_isCanceled;
	
	private Future<?> m_preProcessFuture;
	
	// base directory holding the numbered cache folders
	private final File baseDirectory;
	

	/**
	 * OfflineWebCache constructor
	 * 
	 * @param siteId
	 * @param webUri
	 * @param baseUrl
	 * @param uiCallBack
	 * @param downloadCallback
	 */
	public OfflineWebCache(String siteId, Uri webUri, File baseUrl, IUIActivityCallback uiCallBack, IWebCacheDownloadCallback downloadCallback)
	{
		// initialize necessary information
        m_siteId = siteId;
        m_webUri = webUri;
		m_uiCallBack = uiCallBack;
		// callback object 
		m_downloadCallback = downloadCallback;

        // siteId may be null
        if(siteId == null) {
            // With a null site id, the cache folders sit directly in baseUrl.
            m_siteId = "";
        }        
		baseDirectory = new File(baseUrl, m_siteId);
	}


	/**
	 * 
	 * Load the web site to local storage.
	 * 
	 * @param cacheMode: caching mode
	 * @param keepLocalFolder: if non-null, do not delete the cache folder containing this url
	 * @param isURLsofUnknownSyntax: unused
	 * 
	 * @return local url loaded. Null indicates the caller must wait for callback method onWebCacheDownloadSucceeded().
	 */
	public String loadWebSite(CacheMode cacheMode, String keepLocalFolder, boolean isURLsofUnknownSyntax)
	{
		m_cacheMode = cacheMode;
		m_isCanceled = false;

		m_keepLocalFolder = keepLocalFolder;
		// Drops the leading seven characters and the trailing file name, leaving a folder path
		// that folderToKeep compares against absolute paths.
		if (keepLocalFolder != null)	//e.g. file://.../1/...html
		{
			//truncate to /.../1
			m_keepLocalFolder = keepLocalFolder.substring(7, keepLocalFolder.lastIndexOf("/"));
			m_logger.i("local url to keep : " + keepLocalFolder);
			m_logger.i("local folder to keep : " + m_keepLocalFolder);
		}
		// get the read directory 
		m_readDirNum = locateReadDirectory();			//read file dir
		
		//just pass the cached content back if the cache mode set to Cached
		if (m_cacheMode == CacheMode.Cached && dirCachesCompleteWebContent(readDirectory))
		{
			return formReturnUrl(readDirectory);
		}

		// Create thread pool to do downloads
		if (m_executor == null) {
			// Threads are capped by processor count, and by NUM_LOW_PRIORITY_THREADS outside
			// Cached mode. E.g. 8 cores give 4 threads in Cached mode and 2 in the other modes.
			int numThreads = NUM_DOWNLOAD_THREADS;
			int numProcessors = Runtime.getRuntime().availableProcessors();
			if (numProcessors < numThreads) {
				numThreads = numProcessors;
			}
			if(m_cacheMode != CacheMode.Cached)
			{
				// if not for caching, use only at most NUM_LOW_PRIORITY_THREADS download thread
				if (numThreads > NUM_LOW_PRIORITY_THREADS)
					numThreads = NUM_LOW_PRIORITY_THREADS;
			}
			m_executor = Executors.newFixedThreadPool(numThreads);
		}

		//call pre-process task
		m_preProcessFuture = m_executor.submit((Callable<?>) new WebCacheSelfTask(this, TASK_PRE_PROCESS));
		
		return null;
	}


	/** Delete all cached files of a site **/
	public static synchronized void deleteAllFiles(String siteId)
	{
		// Only numeric-named folders under the site folder are removed. The class lock is shared
		// with deleteDirectory, so whole-site deletes run one at a time.
		if(siteId == null || siteId.isEmpty())
			return;			
		
		//stop all in progress download
		m_isDeletingAllFiles = true;

		//files stored in baseDirectory
		File appHomedir = Monitor.getAppContext().getFilesDir();

		File delDir = new File(appHomedir, siteId); 
		
		File [] files = delDir.listFiles(new NumericFileFilter());
		if (files != null)
		{
			//for all directories
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory())
				{
					m_logger.i("folder to delete: "+files[i].getAbsolutePath());
					deleteDirectory(files[i]);
				}
			}
		}
		
		//reset state
		m_isDeletingAllFiles = false;
	}

	
	public static void deleteAllFiles(int profileId)
	{
		// -1 means no profile; profiles without a web UI have nothing cached.
		if (profileId == -1)
			return;			
		ProfileData mProfileData = ProfileManager.getInstance().getProfile(profileId);
		
		SiteServices dbSite = (mProfileData == null) ? null : mProfileData.getAccountServices();
		if (dbSite == null || dbSite.m_webUI == null)
			return;			
		
		String siteId = String.valueOf(dbSite.m_siteId);

		deleteAllFiles(siteId);
	}	
	
	
	/**
	 * Takes effect only when set before the pre-process task starts. The value must be in Thread's
	 * priority range, or setPriority throws IllegalArgumentException.
	 */
	public void setThreadPriority(int priority)
	{
		m_workerThreadyPriority = priority;
	}
	
	
	/**
	 * Set custom thread priority of a worker thread 
	 */
	private void setWorkerThreadPriority()
	{
		//if undefined, keep default thread priority
		if (m_workerThreadyPriority == WORKER_THREAD_PRIORITY_UNDEFINED)
			return;
		
		// Only the pre-process task applies the priority. The pool thread keeps it for any later
		// tasks it runs.
		Thread thr = Thread.currentThread();
		thr.setPriority(m_workerThreadyPriority);
		m_logger.i("worker thread priority = " + Thread.currentThread().getPriority());
	}

	/**
	 * 
	 * Locate the read directory (newest complete cache folder) and delete all other cache folders
	 * @return index number of the read directory
	 */
	private int locateReadDirectory()
	{
		File [] files = baseDirectory.listFiles(new NumericFileFilter());
		if (files == null || files.length == 0)
		{
			//first time creating
			return getDefaultReadDirectory();
		}
		

		ArrayList<File> listFiles = new ArrayList<File>();

		//find all folders
		for (int i=0; i<files.length; i++)
		{
			if (files[i].isDirectory())
			{
				listFiles.add(files[i]);
			}				
		}
		if (listFiles.isEmpty())
		{
			//first time creating
			return getDefaultReadDirectory();
		}


		//Sort files that their creation order is based on their name and not on their date

		Collections.sort(listFiles, new NumericDirComparator());

		//find the read directory based on the creation sequence
		
		//if there is a fully download folder, choose it as read directory
		readDirectory = null;
		for (int i=0; i<listFiles.size(); i++)
		{
			if (dirCachesCompleteWebContent(listFiles.get(i)))
			{
				readDirectory = listFiles.get(i);
				break;
			}
		}

		// CheckAll drops the read directory after the search, so every folder except
		// m_keepLocalFolder is deleted below and reading restarts at folder DEFAULT_DIR.
		if(m_cacheMode == CacheMode.CheckAll)
		{
		        //will force redownload
		        readDirectory = null;
		}

		
		if (readDirectory != null)
			m_logger.i("read directory detected: " + readDirectory.getAbsolutePath());
		
		//delete all folders, except the current used
		for (int i=0; i<listFiles.size(); i++)
		{
			File file = listFiles.get(i);
			
			if (folderToKeep(file))
				continue;

			//delete
			m_logger.i("folder to delete: "+file.getAbsolutePath());
			
			//delete index file
			File indexFile = new File(file, INDEX_FILE);
			if (indexFile.exists())
			{
				// The index file is removed before the rest of the folder. If the recursive delete
				// stops partway, the folder no longer counts as complete and is not chosen as a
				// read directory later.
				if (indexFile.delete() == false)
				{
					m_logger.d("Can not delete index file "+indexFile.getAbsolutePath());
				}
			}
			deleteDirectory(file);
		}
			
		if (readDirectory == null)
			return getDefaultReadDirectory();


		// read folder number from its name
		int readDirNum = Integer.parseInt(readDirectory.getName());

		return readDirNum;
		
	} //end locateReadDirectory


	/**
	 * If the input folder should not be deleted by this app
	 * @param file
	 * @return
	 */
	private boolean folderToKeep(File file)
	{
		// Identity comparison: readDirectory is the same File object that came from listFiles.
		if (file == readDirectory)
			return true;
		
		if (m_keepLocalFolder == null)
			return false;
		
		return file.getAbsolutePath().compareTo(m_keepLocalFolder) == 0;
	}

	
	/**
	 * Test whether there is any cached content 
	 */
	private boolean dirCachesCompleteWebContent(File dir)
	{
		// Both the start page and the index file must exist; the index is written last, so the
		// pair marks a finished download.
		File startFile = new File(dir, START_PAGE);
		File indexFile = new File(dir, INDEX_FILE);
		if(startFile.exists() && indexFile.exists()) return true;
		return false;
	}
	
	
	private String formReturnUrl(File dir)
	{
		return formReturnUrl(dir.getAbsolutePath());
	}

	private String formReturnUrl(String absolutePath)
	{
		StringBuilder builder = new StringBuilder();
		// e.g. file://<dir>/_start.html?query#fragment
		builder.append("file://");
		builder.append(absolutePath);
		builder.append("/");
		builder.append(START_PAGE);
		if( m_webUri.getQuery() != null ) {
		    builder.append("?");
		    builder.append(m_webUri.getQuery());
		}
		if( m_webUri.getFragment() != null) {
		    builder.append("#");
		    builder.append(m_webUri.getFragment());
		}
		return builder.toString();

	}
	
	
	private int getDefaultReadDirectory()
	{
		readDirectory = new File(baseDirectory, String.valueOf(DEFAULT_DIR));
		
		return DEFAULT_DIR;
	}


	private static class NumericFileFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name)
		{
			for (int i = 0; i < name.length(); i ++)
			{
				char ch = name.charAt(i);
				if (ch < '0' || ch > '9')
					return false;
			}
			return true;
		}

	}

	private class NumericDirComparator implements Comparator<File> {
		@Override
		public int compare(File dir1, File dir2) {
			int n1, n2;
			n1 = Integer.parseInt(dir1.getName());
			n2 = Integer.parseInt(dir2.getName());

			//sort in descending order
			return n2-n1;
		}
	}

	/**
	 * 
	 * Delete the whole html tree
	 * 
	 * @param dir parent directory
	 */
	private static synchronized void deleteDirectory(File dir) 
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		for (File file : files)
		{
			if (file.isDirectory())
			{
				deleteDirectory(file);				
			}
			else
			{
				if (file.delete() == false)
				{
					m_logger.d("Can not delete file: "+file.getAbsolutePath());
				}
			}
		}
		if (dir.delete() == false)
		{
			m_logger.d("Can not delete folder: "+dir.getAbsolutePath());
		}
	}
	
	
	/**
	 * copy file in the read directory to the write directory
	 * 
	 * @param filename
	 */
	private void copyFile(String filename) throws Exception {
		m_logger.i("copied file from readDirectory " + filename);
		File src = resolveInDirectory(readDirectory, filename);
		File dest = resolveInDirectory(writeDirectory, filename);
		FileInputStream from = null;
		FileOutputStream to = null;

		// Read and write folders are the same object here. createNewFile leaves an existing file
		// untouched and creates an empty one only if it is absent.
		if(readDirectory == writeDirectory)
		{
		        //just touch a new file and prevent re-download
		        dest.createNewFile();
		        return;
		}
		
		try {
			byte[] buffer = new byte[4096];

			from =  new FileInputStream(src);
			to = new FileOutputStream(dest);
			while (true) {
				int numRead = from.read(buffer);
				if (numRead < 0) {
					break;
				}
				to.write(buffer, 0, numRead);
			}
		}
		
		finally
		{
			try
			{
				if (from != null)
					from.close();
				if (to != null)
					to.close();
				
			} catch (Exception e)
			{
				throw e;
			}
		}

	}

	/**
	 * Cancel download.
	 */
	public void cancel()
	{
	    m_isCanceled = true;
	}
	
	/**
	 * 
	 * Check whether download should be canceled
	 * 
	 * @return true when download should be interrupted and canceled
	 */
	private synchronized boolean isCanceled()
	{
		// The static flag latches this instance into canceled state; only the next loadWebSite
		// sets m_isCanceled back to false.
		if (m_isDeletingAllFiles)
			m_isCanceled = true;
		return m_isCanceled;
	}


	/**
	 * Cancel download and clean up.
	 */
	public void cleanup( )
	{
		if(m_executor != null)
		{
			// shutdown() does not stop running tasks. The cancel(true) calls below interrupt them,
			// and clearing m_executor makes the next loadWebSite build a fresh pool.
			m_executor.shutdown();		// Disable new tasks from being submitted
			m_executor=null;
		}

		if(m_preProcessFuture != null)
		{
			m_preProcessFuture.cancel(true);
			m_preProcessFuture = null;
		}
		
		// cancel all submitted tasks
		if(m_files != null)
		{
			for (int i = 0; i < m_files.size(); i++)
			{
				OfflineFileInfo info = m_files.get(i);
				if(info.getFuture() != null)
				{
					synchronized (info)
					{
					    info.getFuture().cancel(true);
					    info.setFuture(null);
					}
				}
			}
        	}
	}

	//interface to run the task work
	@Override
	public void runTask(int taskId, Object ...args)
	{
		// Unknown task ids are ignored.
		switch (taskId)
		{
			case TASK_PRE_PROCESS:
				setWorkerThreadPriority();
				runTaskPreProcess();
				break;			
				
			case TASK_DOWNLOAD_FILE:
				runTaskDownloadFile(args);
				break;
		}
		
	}
	
	/**
	 * 
	 * Generate the list of files that need to be downloaded
	 * 
	 */	
	private void runTaskPreProcess() {
		// initialize members	
		m_files = null;
		m_downloadError = false;
		
		// get the list of files to be downloaded
		if(!dirCachesCompleteWebContent(readDirectory))
		{
			// if there is nothing downloaded, get the list from web site 
			// and write directly into the read directory
			writeDirectory = readDirectory;
			m_logger.i("read and write Directory=" + readDirectory.getAbsolutePath());
			getDownloadListFromMainFile();
		}
		else 
		{
			// second time loading folder using index file 			
			int writeDirectoryNum = m_readDirNum+1;
			// The write folder is the first unused number after the read folder, e.g. read 3 tries
			// 4, then 5, and so on.
			do
			{
				writeDirectory = new File(baseDirectory, String.valueOf(writeDirectoryNum++));
			}while(writeDirectory.exists());
	
			m_logger.i("readDirectory="+readDirectory.getAbsolutePath());
			m_logger.i("writeDirectory="+writeDirectory.getAbsolutePath());
			getDownloadListFromIndexFile();	
		}
		
		// check for cancel
		if( isCanceled() ) {
		    return;
		}

		// download list failure
		if( m_downloadError ) {
			returnFailed(WEBCACHE_DOWNLOAD_ERROR);				// return download error
			return;
		}
		
		if (m_files == null) {
			return;
		}
		
		// m_files starts with the manifest file
		m_totalFiles = m_files.size()-1;                                                // -1: excluding manifest file
		m_totalDownloaded = 0;
		m_logger.i("total files to download : " + m_totalFiles);
		if (m_totalFiles == 0) {
			processAllFilesDownloaded();
			return;
		}
		
		//download web resources through asynchronous tasks
		for (int i = 0; i < m_totalFiles; i++) {
			// check for cancel
			if( isCanceled() ) {
			    return;
			}

			OfflineFileInfo info = m_files.get(i+1);						// additional +1: excluding manifest file
			String filePath = info.getPath();
			
			// create parent directory if not exists
			try {
				File localPath = getLocalFilePath(filePath, false);
				File parentPath = localPath.getParentFile();
				if ( !parentPath.exists() )
					parentPath.mkdirs();
			} catch (IOException e) {
				e.printStackTrace();
				returnFailed(WEBCACHE_DOWNLOAD_ERROR);				// return download error
				return;
			}

			//submit download task
			Future<?> f = m_executor.submit((Callable<?>) new WebCacheSelfTask(this, TASK_DOWNLOAD_FILE, i+1, filePath));            // i+1: skip manifest file
			
			info.setFuture(f);
		}
		
	}	//end runTaskPreProcess



	/**
	 * Get the contents of the main html file and its manifest (if any), and save in memory.
	 * 
	 */
	private void getDownloadListFromMainFile()
	{
		try {
			
			//get main file
			String fileName = getMainWebFileName();
	        OfflineFileInfo mainfileInfo = new OfflineFileInfo(fileName);
	        Object fileContent = getMainWebFileContent(fileName, mainfileInfo);
	        
	        //check canceled
	        if( isCanceled() ) {
	        	return;
	        }

	        // parse main file and get manifest: figure out the name of the manifest file that we need to download
	        m_manifestFile = processMainPageAndLocateManifest((byte[])fileContent);

	        //get manifest file
	        OfflineFileInfo fileInfo = new OfflineFileInfo(m_manifestFile);
			m_logger.i("manifest file name : " + m_manifestFile);
			Object content = getManifestFileContent(m_manifestFile, fileInfo);
			
			if( isCanceled() ) {
                return;
            }
			if(content == null)
			{
				m_downloadError = true;
				return;
			}
		
			// parse the manifest file, create list of files that need to be downloaded
			if (processManifestFile((byte[]) content, fileInfo) == false)
			{
				m_downloadError = true;
				return;
			}
			
			//cache manifest
			saveToFile((byte[])content, m_manifestFile);


		} catch (Exception e) {
			e.printStackTrace();
			m_logger.e("Can not get download list from main file " + getMainWebFileName());
			m_downloadError = true;
			return;
		}

	}	//end getDownloadListFromMainFile

    public Object getMainWebFileContent(String filePath, OfflineFileInfo fileInfo) throws Exception {
        return getFile(filePath,fileInfo);
    }
    
    public Object getManifestFileContent(String manifestFile, OfflineFileInfo fileInfo) throws Exception {
        return getFile(manifestFile, fileInfo);
    }

    public Object getIndividualFileContent(String filePath, OfflineFileInfo fileInfo) throws Exception {
        return getFile(filePath, fileInfo);
    }


	/**
	 * 
	 * Get information of web resources to be downloaded from the index file.
	 * First check if the manifest file changed. If downloaded manifest file identical to the cached one, stop downloading.
	 * Otherwise, build the download list from the new manifest using the cached file info.
	 * 
	 */
	private void getDownloadListFromIndexFile()
	{
		try {
			// read index file from read directory
			OfflineFileInfo fileInfo = readIndexFile();
			m_logger.i("index file read into, m_manifestFile = " + m_manifestFile);
			// get manifest file content 
			Object result = getFile(m_manifestFile, fileInfo);
			if( isCanceled() ) {
				return;
			}

			boolean bCachedManifest = false;
			if (result instanceof byte[]) {
				bCachedManifest = identicalFileContent(new String((byte[]) result), getLocalFilePath(m_manifestFile, true));
			}

			
			// In CheckManifest mode an unchanged manifest ends the sync. Either the request gave
			// no body, or the body matches the copy in the read directory. The read folder is
			// reused and no new folder is reported.
			if (m_cacheMode == CacheMode.CheckManifest
					&& (result instanceof OfflineFileInfo || bCachedManifest))
			{
				//Return the cached content
				returnSucceed(false);
				return;
			}

			// no manifest content to process
			if( result instanceof OfflineFileInfo ) { 
				throw new Exception();
			}
			
			// parse the manifest file and get the list of files to be downloaded
			if (processManifestFile((byte[]) result, fileInfo) == false) {
				throw new Exception();
			}
			//cache manifest
			saveToFile((byte[])result, m_manifestFile);

			if( isCanceled() ) {
				return;
			}

			//old file info no longer needed
			m_oldMap = null;                    

			// get main file and locate manifest file
			String fileName = getMainWebFileName();                
			// The main page is fetched again and written as _start.html into the new write folder.
			// The manifest name it returns is not used here; m_manifestFile came from the index
			// file.
			OfflineFileInfo mainFileInfo = new OfflineFileInfo(fileName);
			Object mainFileContent = getFile(fileName,mainFileInfo);
			// check cancel
			if( isCanceled() ) {
			    return;
			}
			processMainPageAndLocateManifest((byte[])mainFileContent);
			
		} catch( Exception e ) {
			e.printStackTrace();
			m_logger.e("Can not get download list from index file " + INDEX_FILE);
			m_downloadError = true;
		}

	}	// end getDownloadListFromIndexFile


	/**
	 * 
	 * Get the list of previously cached web resources from the existing index file.
	 * 
	 * @return file info of the manifest file (first index entry)
	 */
	private OfflineFileInfo readIndexFile() throws IOException
	{
		HashMap<String, OfflineFileInfo> oldMap = new HashMap<String, OfflineFileInfo>();
		OfflineFileInfo mainFileInfo = null;

		// read to string
		String content = readFileAsString(new File(readDirectory, INDEX_FILE));			

		// split each line components
		String[] lines = content.split("\n");
		for (int i=0; i<lines.length; i++) 
		{
			// keep empty date/etag fields
			String [] nameAndDateEtag = lines[i].split("\t", -1);

			//path
			nameAndDateEtag[0] = nameAndDateEtag[0].trim();
			// A blank path fails the whole index read, which getDownloadListFromIndexFile reports
			// as a download list error.
			if( nameAndDateEtag[0].isEmpty() ) {
			    throw new IOException();
			}
			String date = (nameAndDateEtag.length > 1 && !nameAndDateEtag[1].isEmpty()) ? nameAndDateEtag[1] : null;
			String eTag = (nameAndDateEtag.length > 2 && !nameAndDateEtag[2].isEmpty()) ? nameAndDateEtag[2] : null;
			OfflineFileInfo fileInfo = new OfflineFileInfo(null, date, eTag);

			oldMap.put(nameAndDateEtag[0], fileInfo);
            // The first index line is always the manifest, matching the order writeIndexFile uses.
            if(mainFileInfo == null) {
                m_manifestFile = nameAndDateEtag[0];
                fileInfo.setPath(m_manifestFile);
                mainFileInfo = fileInfo;
            }
		}
        m_oldMap = oldMap;
		// manifest file info
		return mainFileInfo;
        
	}	//end readIndexFile

	

	/**
	 * Determine if two cached file contents are identical
	 * 
	 * @param fileContent
	 * @param file
	 * @return
	 * @throws IOException 
	 */
	private boolean identicalFileContent(String fileContent, File file) throws IOException
	{
		// Both sides are decoded with the platform default charset, so identical bytes compare
		// equal.
		String cachedContent = readFileAsString(file);
		if (fileContent.equals(cachedContent) == true)
			return true;
		
		return false;
	}
	
	
	
	/**
	 * Read input file as string
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	private String readFileAsString(File file) throws IOException {
		BufferedInputStream  in = new BufferedInputStream(new FileInputStream(file));
		byte[] buf= new byte[4096];
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int len;
		while ((len=in.read(buf)) != -1) {
			out.write(buf, 0 ,len);
		}
		String content= out.toString();
		out.close();
		in.close();
		
		return content;
	}


	/**
	 * Parse the downloaded main page. 
	 * Locate the manifest configuration file and save its name. Finally writes the main file locally.
	 * 
	 * @param fileData: downloaded content of the main page
	 * @return the local manifest file path
	 * @throws NoManifestException If the manifest config file is not found
	 * @throws IOException If write local file fails
	 */
	private String processMainPageAndLocateManifest(byte[] fileData) throws NoManifestException, IOException
	{
		String content = new String(fileData);

		// The attribute must be preceded by whitespace. E.g. `<html _manifest="a.appcache">` gives
		// start at the space and end after '='; the quote character is '"', the manifest name is
		// "a.appcache", and the saved page becomes `<html>`.
		Matcher m = Pattern.compile("\\s_manifest\\s*=\\s*").matcher(content);
		boolean found = m.find();
		if( !found ) {
		    m = Pattern.compile("\\smanifest\\s*=\\s*").matcher(content);
		    found = m.find();
		}
		int start = -1;
		int end = -1;
		
		if (found) {
			start = m.start();
			end = m.end();
		}
				
		if (start == -1) {
			throw new NoManifestException();
		}		
		
		//the manifest value is enclosed in the quote character that follows '='
		char ch = content.charAt(end);
		int next = content.indexOf(ch, end+1);
		String manifestFile = content.substring(end+1, next);
		
		//remove the manifest attribute from the page
		content = content.substring(0, start) + content.substring(next+1);
		
		// Always written into writeDirectory under the fixed name _start.html, whatever the page's
		// own name.
		saveToFile(content.getBytes(), START_PAGE);

		return manifestFile.trim();
	}	//end processMainPageAndLocateManifest

	

	/**
	 * 
	 * Save a downloaded file locally.
	 * The main page is processed by "processMainPageAndLocateManifest" and saved as START_PAGE.
	 * 
	 * @param fileData: downloaded file content
	 * @param path: relative path of the file
	 * @throws IOException when the file can not be written locally
	 */
	private void saveDownloadedFile(byte[] fileData, String path) throws IOException, NoManifestException
	{		

		// If the manifest lists the main page itself, it goes through
		// processMainPageAndLocateManifest so it is stored as _start.html without its manifest
		// attribute.
		if (path.compareToIgnoreCase(getMainWebFileName()) == 0)	// all main files written as START_PAGE
			processMainPageAndLocateManifest(fileData);
		else
			saveToFile(fileData, path);
	}	//end saveDownloadedFile

	
	
	
	/**
	 * 
	 * Download web content file and return the file contents along their modification date (if available).
	 *  
	 * On error, retry the download up to MAX_RETRIES times before reporting failure. 
	 * 
	 * @param fileUri	relative path of the file
	 * @return Object	byte array on file get success; the file info if the file was not returned; null when canceled
	 * @throws Exception when all attempts fail
	 */
	private Object getFile(String fileUri, OfflineFileInfo fileInfo) throws Exception
	{
		String fileUrl = getWebFileUri(fileUri);     
        final WebHttpTask webTask = new WebHttpTask(fileUrl, m_uiCallBack, Monitor.getAppContext());
	    //set modification date of the file to fetch
	    webTask.setIfModifiedSince(fileInfo.getDate());
	    //set Etag
	    webTask.setEtag(fileInfo.getEtag());
	    
	    //retry up to MAX_RETRIES times before fail
        int nfailCount = 0;
        while( !isCanceled() ) {
            try {
            	byte[] result = webTask.execute();
                // check for cancel
                if( isCanceled() ) {
                    cleanup();
                    return null;
                }
                
                String date = webTask.getLastModified();
                String eTag = webTask.getETag();
                // update date and eTag
    			synchronized(fileInfo){
    				fileInfo.setDate(date);
    				fileInfo.setEtag(eTag);
    				// Clearing the future under the same lock as cleanup() keeps a finished
    				// download from being canceled afterwards.
    				fileInfo.setFuture(null);
                }
                // A null body from the task is returned as the file info, with its date and ETag
                // updated. Callers take that to mean the cached copy still holds and copy it
                // instead of saving new data.
                if(result == null) {
                	return fileInfo;
                } else {
                	return result;
                }
            } catch( Exception e) {
                e.printStackTrace();
                // MAX_RETRIES is 4, so a file gets up to 5 attempts before the last exception is
                // thrown to the caller.
                if( ++nfailCount > MAX_RETRIES) {
                    m_logger.e("webui download error for file " + fileUri);
                    throw e;                                
                } else {
                    try {
                        // The wait doubles per failure: 1, 3, 7 and 15 ms for failures 1 to 4.
                        Thread.sleep(getSleepTime(nfailCount));
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
                
            }
        }

        return null;
		
	}
	
	
	
	/**
	 * 
	 * Download a single web resource. 
	 *
	 */
	private void runTaskDownloadFile(Object ...args)
	{
		int fileIdx = (int)args[0];
		String filePath = (String)args[1];
	    Object fileData;
		
		//check index match
		if (fileIdx < 0 || fileIdx > m_files.size())
		{
			m_logger.e("download file failed on fileIdx = " + fileIdx);
			returnFailed(WEBCACHE_DOWNLOAD_OUTOFSYNC);
			return;	//just discard this fetch request
		}
		OfflineFileInfo fileInfo = m_files.get(fileIdx);
		
		//check path match		
		if (fileInfo.getPath().equals(filePath) == false)
		{
			m_logger.e("download file failed on filePath = " + filePath);
			returnFailed(WEBCACHE_DOWNLOAD_OUTOFSYNC);
			return;	//just discard this fetch request
		}
		
		// download file
		try {
		    fileData = getIndividualFileContent(filePath, fileInfo);
	        // check cancel
	        if( isCanceled() ) {
	            cleanup();
	            return;
	        }

			//file info returned indicates the cached copy is still valid
			if (fileData instanceof OfflineFileInfo)
			{
				//copy file from cache folder to new write folder
				copyFile(filePath);
			}
			else
			{
				saveDownloadedFile((byte[])fileData, filePath);
			}

			// synchronize and update the number of files downloaded
			int totalDownloaded;
			// Only the task whose increment reaches m_totalFiles sees equality, so
			// processAllFilesDownloaded runs once per download.
			synchronized(this)
			{
				m_totalDownloaded = m_totalDownloaded + 1;
				totalDownloaded = m_totalDownloaded;
			}

			// if it is the last file of currently downloaded  
			if(m_totalFiles == totalDownloaded)
			{
				// if download is not canceled, continue with next step 
				if( !isCanceled() )
				{
					processAllFilesDownloaded();						//success
				}
			}

		} catch( Exception e) {
			e.printStackTrace();
			m_logger.d("download file failed: "+filePath);
			returnFailed(WEBCACHE_DOWNLOAD_NETWORK_ERROR);
		}
		
	}	//end runTaskDownloadFile

	

	/**
	 * Failed callback
	 */
	private void returnFailed(int errCode)
	{
		//stop all downloads
		cancel();
		cleanup();
		
		//delete write folder on failure
		if (writeDirectory != null && folderToKeep(writeDirectory) == false)
			deleteDirectory(writeDirectory);
		
		if(m_downloadCallback != null) {
			m_downloadCallback.onWebCacheDownloadFailed(errCode);
		}
	}
	
	/**
	 * Success callback
	 */
	private void returnSucceed(boolean bNewFolderCreated) {
	    
	    String localUrl;
	    if(bNewFolderCreated) {
	      localUrl = formReturnUrl(writeDirectory);
	        
	        //remove read directory on successfully downloading
	        if (readDirectory != writeDirectory && folderToKeep(readDirectory) == false)
	        {
	            deleteDirectory(readDirectory);
	        }

	    } else {
	        localUrl = formReturnUrl(readDirectory);
	    }
            // report success
	    m_logger.i("returnSucceed() localUrl="+localUrl+", bNewFolderCreated="+bNewFolderCreated);
	    if(m_downloadCallback != null) {
	        m_downloadCallback.onWebCacheDownloadSucceeded(localUrl, bNewFolderCreated);
	    }
	}
	

	
	
	/**
	 * 
	 * Identifies the files to download from a manifest configuration file
	 * @param fileData :	manifest content
	 * @param mainFile: file info put first in the list (the manifest file)
	 * @return true if a CACHE MANIFEST line was found
	 */
	private boolean processManifestFile(byte[] fileData, OfflineFileInfo mainFile) 
	{
		String content = new String(fileData);
		boolean cacheSectionDetected = false;
		boolean retResult = false;
		
		m_files = new ArrayList<OfflineFileInfo>();
		
		//put the given file info at the beginning of the list
		if (mainFile != null)
			m_files.add(mainFile);

		// process one line at a time
		String[] lines = content.split("\n");

		//judge whether the section is needed from the subsection tag and the screen density
		int nSectionNeeded = MANIFEST_SECTION_NEEDED;
		
		for (int i=0; i<lines.length; i++) 
		{
			//take each individual path
			String filePath = lines[i].trim();
			if (filePath.isEmpty())
				continue;

			// comment or subsection line
			if (filePath.charAt(0) ==  '#')
			{
				// "##SUBSECTION" lines switch the cache section on or off by screen density. Other
				// '#' lines are plain comments and leave the current section state unchanged.
				nSectionNeeded = isSectionNeeded(filePath);
				if (nSectionNeeded == MANIFEST_SECTION_NEEDED)
					cacheSectionDetected = true;
				else if (nSectionNeeded == MANIFEST_SECTION_NOT_NEEDED)
					cacheSectionDetected = false;
				continue;
			}
			//check for the 'CACHE MANIFEST' line
			if(filePath.compareToIgnoreCase("CACHE MANIFEST") == 0)			
			{
				cacheSectionDetected = true;
				retResult = true;
				continue;
			}
			//detect cache mode
			else if(filePath.compareToIgnoreCase("CACHE:") == 0)
			{
				cacheSectionDetected = true;
				continue;
			}
			else if((filePath.compareToIgnoreCase("SETTINGS:") == 0) ||
 			   (filePath.compareToIgnoreCase("NETWORK:") == 0) ||
			   (filePath.compareToIgnoreCase("FALLBACK:") == 0))
			{
				// terminate cache section
				cacheSectionDetected = false;
				continue;
			}
			
			// if detected cache folder
			if(cacheSectionDetected == true)
			{
				OfflineFileInfo fileInfo = new OfflineFileInfo(filePath);

				updateWithOldFileInfo(fileInfo);
				
				m_files.add(fileInfo);
			}
		}
		
		//clean up results if missing CACHE MANIFEST
		if (retResult == false)
			m_files.clear();
		
		return retResult;
		
	}	//end processManifestFile


	
	private int isSectionNeeded(String filePath) {
		
		filePath = filePath.toUpperCase();
		final String subsection = "##SUBSECTION";
		int nRet = MANIFEST_COMMENT_LINE;
		
		if (!filePath.startsWith(subsection))
			return nRet;
		
		String defineName = filePath.substring(subsection.length()).trim();
		
		// These subsections are always downloaded, whatever the screen density.
		if (defineName.equals("PHONE") || 
		    defineName.equals("MEDIUM") ||
			defineName.equals("LARGE") ||
			defineName.equals("IMAGES") ||
			defineName.equals("JS"))
		{
			nRet = MANIFEST_SECTION_NEEDED;
			return nRet;
		}

		int fileDPI = Monitor.getAppContext().getResources().getDisplayMetrics().densityDpi;

		if (defineName.equals("LDPI"))
		{
			// DENSITY_MEDIUM is 160 dpi. LDPI sections are kept at or below it and HDPI sections
			// above it, so a device gets exactly one of the two.
			if (fileDPI <= DisplayMetrics.DENSITY_MEDIUM)
				nRet = MANIFEST_SECTION_NEEDED;
			else
				nRet = MANIFEST_SECTION_NOT_NEEDED;
		}
		else if (defineName.equals("HDPI"))
		{
			if (fileDPI > DisplayMetrics.DENSITY_MEDIUM)
				nRet = MANIFEST_SECTION_NEEDED;
			else
				nRet = MANIFEST_SECTION_NOT_NEEDED;
		}
		
		return nRet;
	}


	/**
	 * Copying the previous date and ETag lets getFile send a conditional request, so unchanged
	 * files come back without a body and are copied locally.
	 */
	private void updateWithOldFileInfo(OfflineFileInfo fileInfo) {
		if(m_oldMap == null)
		{
			return;
		}
		String fileName = fileInfo.getPath();
		if(m_oldMap.containsKey(fileName))
		{
			OfflineFileInfo old = m_oldMap.get(fileName);
			fileInfo.setDate(old.getDate());
			fileInfo.setEtag(old.getEtag());
		}
	}

	
	
	/**
	 * 
	 * Called when all the elements needed for the page to run have been downloaded. Once this is done,
	 * the new page needs to be displayed.
	 * 
	 */
	private void processAllFilesDownloaded()
	{
		m_logger.i("total files async downloaded: " + m_totalDownloaded);

		//write index file
		try {
			writeIndexFile();
			returnSucceed(true);
		} catch (Exception e) {
			e.printStackTrace();
			//failed
			m_logger.e("all files downloaded, local file writing error");
			returnFailed(WEBCACHE_DOWNLOAD_LOCAL_ERROR);
		}

	}	//end processAllFilesDownloaded
	
	
		
	

	/**
	 * Retrieve the file name of the original web url
	 * e.g. returns main.html for http://example.com/1/main.html
	 * @return
	 */
	private String getMainWebFileName()
	{
		// E.g. /1/main.html gives main.html. A path ending in "/" gives an empty name.
		String path = m_webUri.getPath();
		int pos = path.lastIndexOf("/");
		return path.substring(pos+1);
	}
	
	
	
	/**
	 * Return full uri of a file given web url and relative path
	 * e.g. returns http://example.com/1/a/b/c.js for http://example.com/1/main.html,a/b/c.js
	 * @param relPath
	 * @return
	 */
	private String getWebFileUri(String relPath)
	{
		String path = m_webUri.toString();						//full web url
		int pos = path.lastIndexOf("/");						//last "/"
		return path.substring(0, pos+1)+relPath;			//component before last "/" + relative path
	}



	/**
	 * Create the index file listing the files of the completed download.
	 * The list is written to a temporary file first and then renamed.
	 * 
	 * Format: 
	 * filePath   \t    date    \t    eTag \n
	 * 
	 * @throws IOException 
	 * 
	 */
	private void writeIndexFile() throws IOException
	{
	    // One line per entry, path TAB date TAB ETag, with null fields left empty. readIndexFile
	    // reads this format back.
	    StringBuffer buffer = new StringBuffer();
	    
		// write info
		for (int i = 0; i < m_files.size(); i++)
		{
			OfflineFileInfo fileInfo = m_files.get(i);
			buffer.append(fileInfo.getPath());
			buffer.append("\t");
			if( fileInfo.getDate() != null ) {
			    buffer.append(fileInfo.getDate());
			}
			buffer.append("\t");
			if( fileInfo.getEtag() != null ) {
			    buffer.append(fileInfo.getEtag());
			}
			buffer.append("\n");
		}

		// save partial file first
		byte[] data = buffer.toString().getBytes();
		saveToFile(data, TMP_INDEX_FILE);
		
		// If canceled, only _partindex.txt remains, so the folder still counts as incomplete.
		if ( !isCanceled() )
		{
            // The index file appears only through this rename, once every resource is written.
            // dirCachesCompleteWebContent treats a folder as complete only when both _index.txt
            // and _start.html exist, so an interrupted download never leaves a folder that looks
            // complete.
            File tmpFile = getLocalFilePath(TMP_INDEX_FILE, false);
            File indexFile = getLocalFilePath(INDEX_FILE, false);
            // rename index file
            if( !tmpFile.renameTo(indexFile) ) {
                // On rename failure the whole write folder is removed and the IOException goes to
                // processAllFilesDownloaded, which reports WEBCACHE_DOWNLOAD_LOCAL_ERROR.
                indexFile.delete();
                // failed to rename file
                deleteDirectory(writeDirectory);
                throw new IOException();
            }			
		}

	}	//end writeIndexFile




	/**
	 * Writes a file locally
	 * 
	 * @param filecontent:			array of bytes forming the file
	 * @param filePath:			path where the file will be written
	 * @throws IOException when unable to write file locally
	 */
	private void saveToFile(byte[] filecontent, String filePath) throws IOException
	{
		int readSize = 0;
		byte[] buffer = new byte[4096];

		// get full path of the local copy of the file
		File vf= getLocalFilePath(filePath, false);

		// save to file
		ByteArrayInputStream dataStream = new ByteArrayInputStream(filecontent);

		FileOutputStream fos = new FileOutputStream(vf);

		while (true) {
			readSize = dataStream.read(buffer);
			if (readSize == -1) {
				break;
			}

			fos.write(buffer, 0, readSize);
		}

		dataStream.close();
		fos.close();
		
		m_logger.i("file saved to " + vf.getAbsolutePath());
	
	}	//end saveToFile



	/**
	 * 	Find the path where the file should be saved
	 *
	 * @param filePath	relative path of a file
	 * @return full local path to save the file
	 * @throws IOException if directory can not be created
	 */
	private File getLocalFilePath(String filePath, boolean bReadDir) throws IOException
	{
		// get full path of the local copy of the file
		File dir = bReadDir ? readDirectory : writeDirectory;
		
		File vf= resolveInDirectory(dir, filePath);
		
		// if parent dir does not exist for the copy file path, write the corresponding directories 
		File dParent = vf.getParentFile();
		// Missing parent folders are created even when resolving in the read folder; a failed
		// mkdirs throws IOException.
		if (dParent.exists() == false)
		{
			int fo = (dParent.mkdirs() == true) ? 0 : -1;
			if (fo < 0) 
				throw new IOException();
		}
		return vf;		
	}	//end getLocalFilePath


	/**
	 * Resolve a relative path against a cache folder, requiring the result to stay inside that folder.
	 *
	 * @param dir	cache folder
	 * @param filePath	relative path of a file
	 * @return file inside the cache folder
	 * @throws IOException if the path resolves outside the cache folder
	 */
	private static File resolveInDirectory(File dir, String filePath) throws IOException
	{
		File vf = new File(dir, filePath);
		// Canonical paths resolve "..", "." and links on both sides before the prefix test, so
		// relative paths taken from a manifest or index file cannot escape the cache folder.
		String base = dir.getCanonicalPath();
		String target = vf.getCanonicalPath();
		// Appending the separator keeps a sibling folder from passing, e.g. base /x/1 must not
		// accept /x/10/a.js. Paths containing "../" that leave the folder are rejected, and so is
		// a path that resolves to the folder itself.
		if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
			throw new IOException("Path outside cache folder: " + filePath);
		return vf;
	}



	private int getSleepTime(int nfailCount)
	{
		//exponential back off strategy
		int n = 1;
		for(int i=0; i<nfailCount; i++)
		{
			n = n << 1;
		}
		// n is 2^nfailCount, so this returns 2^nfailCount - 1, e.g. 3 gives 7.
		return n-1;		
	}
	
	
}
