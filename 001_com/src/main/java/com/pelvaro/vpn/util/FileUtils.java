/*
 * Saves byte arrays as files in the app's private "vpn" directory, named by a server string and a
 * profile id joined with "@", and reads or deletes them by absolute path. write returns the path
 * that read and delete later take, and getFilePath rebuilds the same name to find an existing
 * file.
 */
package com.pelvaro.vpn.util;

import android.content.Context;

import com.google.common.io.Files;

import com.pelvaro.vpn.log.VpnLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Utility class to persist files outside SD cards.
 */

public class FileUtils {
    private static final VpnLogger m_logger = VpnLogger.getLogger("Util");
    private static String DELIMITER = "@";
    private static String FOLDER = "vpn";

    /**
     * Takes a full path; a missing file is skipped silently, and a failed delete is only logged.
     */
    public static void delete(String fileName) {
        File file = new File(fileName);
        if(file.exists()){
             boolean result = file.delete();
             if(result)
                 m_logger.d("deleted the server config file" + file.getAbsolutePath());
            else
                 m_logger.d("the is no server config file/Couldn't delete it");
        }
    }

    /**
     * This function writes the configuration to the file system.
     */
    public static String write(Context ctx,String serverIP , String profileId, byte[] result) {
        boolean success = true;
        File file = null;
        File DIR = ctx.getDir(FOLDER, Context.MODE_PRIVATE);
        file = new File(DIR, serverIP + DELIMITER + profileId);

        m_logger.d("Writing config to file..." + file.getAbsolutePath());

        OutputStream output = null;
        try
        {
            // An existing file with the same name is truncated, so the new bytes replace the old
            // ones.
            output = new BufferedOutputStream(new FileOutputStream(file));
            output.write(result);
        }catch(FileNotFoundException e) {
            e.printStackTrace();
            success = false;
            m_logger.d("Writing to file failed");
        }
        catch(IOException e)
        {
            e.printStackTrace();
            success = false;
            m_logger.d("Writing to file failed");
        }
        finally {
            if(output != null)
                try {
                    // Closing flushes the buffer, so a failure here also marks the write as
                    // failed.
                    output.close();
                }catch(IOException e) {
                    e.printStackTrace();
                    success = false;
                    m_logger.d("Writing to file failed");
                }
        }

        // Callers get null on any failure instead of an exception.
        return (!success) ? null : file.getAbsolutePath();
    }


    public static byte[] read(String fileName){
        File file = new File(fileName);
        byte[] byteCfg = null;
        m_logger.d("Reading config from a file named : " + file.getAbsolutePath());
        try {
            // Loads the whole file into memory; on an IOException the method returns null.
            byteCfg = Files.toByteArray(file);
        } catch (IOException e) {
        	m_logger.e("IOException reading file", e);
        }
        return byteCfg;
    }

    public static String getFilePath(Context ctx, String mServer, int profileId) {
        File DIR = ctx.getDir(FOLDER, Context.MODE_PRIVATE);
        File file = new File(DIR, mServer + DELIMITER + profileId);
        // Returns null when nothing exists at that path or it is a directory.
        return file.isFile() ?  file.getAbsolutePath() : null;
    }
}
