/*
 * Runs off the main thread to turn a picked-content Intent into a local file and register it with
 * a ScreenshotAttachmentController, then reports back on the main thread. doInBackground reads the
 * Intent's Uri and copies its content into the app cache through getFileFromUri. It wraps the copy
 * in an AttachmentItem, hands it to the controller's addAttachment and keeps the returned status
 * in m_result. onPostExecute reads that status and either passes the item to the callback or shows
 * a toast with the matching error text. The controller is shared with the caller, and its
 * attachment set is changed from the background thread.
 */
package com.pelvaro.work.log.screenshots;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.Toast;

import com.pelvaro.work.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;

public class AttachmentFetcherTask extends
        AsyncTask<Intent, Void, AttachmentItem>
{
    private static final Logger                  m_logger   = Logger.getLogger( AttachmentFetcherTask.class );
    private AttachmentFetcherTaskCallback        m_callback;
    private Context                              m_context;
    private ScreenshotAttachmentController        m_controller;

    /**
     * Status code from ScreenshotAttachmentController, written in doInBackground and read in
     * onPostExecute. The returned item alone can't carry it, because a refused item is still
     * returned non-null.
     */
    private int                                  m_result;

    /**
     * Called on the main thread only when the controller accepted the item.
     */
    public interface AttachmentFetcherTaskCallback
    {
        void onSuccess(AttachmentItem attachmentItem);
    }

    public AttachmentFetcherTask(
        Context context, AttachmentFetcherTaskCallback callback,
        ScreenshotAttachmentController controller )
    {
        m_context = context;
        m_callback = callback;
        m_controller = controller;
    }

    @Override
    protected AttachmentItem doInBackground(Intent... data)
    {
        Uri selectedImage = null;

        try
        {
            // A failure reading the Uri, such as an empty argument array, is logged and leaves
            // selectedImage null instead of stopping the task.
            selectedImage = data[0].getData();
        }
        catch (Exception e)
        {
            m_logger.d( "IOException: ", e );
        }

        File imageFile = getFileFromUri( selectedImage );

        if (imageFile != null)
        {
            m_logger.d( "Image File Path == " + imageFile.getPath() );
            AttachmentItem item = new AttachmentItem( imageFile );
            // The item is returned even when the controller refuses it, so onPostExecute must
            // decide by m_result, not by a non-null item.
            m_result = m_controller.addAttachment( item );
            return item;
        }
        else
        {
            m_logger.w( "Attachment file is null " );
            // Set here because no controller call is made on this path; the toast then shows the
            // not-found text.
            m_result = ScreenshotAttachmentController.STATUS_INVALID_ATTACHMENT;
        }

        return null;
    }

    @Override
    public void onPostExecute(AttachmentItem item)
    {
        if (m_result == ScreenshotAttachmentController.STATUS_SUCCESS)
        {
            m_callback.onSuccess( item );
        }
        else
        {
            // Any other status, including the invalid status set in doInBackground, becomes a
            // short toast built from the controller's status-to-text mapping.
            Toast.makeText(
                m_context,
                ScreenshotAttachmentController.getAttachmentErrorString(
                    m_context, m_result ), Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * Copies the Uri's content into a folder of getCacheDir() kept for that Uri, under its display
     * name. It returns null when the name can't be read or the copy fails.
     */
    private File getFileFromUri(Uri uri)
    {
        File file = null;
        String displayName = null;

        try (Cursor returnCursor = m_context.getContentResolver().query( uri,
            new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null ))
        {
            // Only the first row is read; a Uri that yields no row or no name column fails inside
            // this try, leaving displayName null so no copy is attempted.
            returnCursor.moveToFirst();
            displayName = returnCursor.getString( returnCursor
                .getColumnIndex( OpenableColumns.DISPLAY_NAME ) );
        }
        catch (Exception e)
        {
            m_logger.d( "IOException: ", e );

        }

        if (displayName != null)
        {
            // Keep only the last path segment so the copy stays inside the cache folder. The Uri's
            // own folder keeps two pictures of the same name apart, while the same picture picked
            // again lands on its earlier copy and is refused as a duplicate.
            File uriFolder = new File( m_context.getCacheDir(), Integer.toHexString( uri.hashCode() ) );
            uriFolder.mkdirs();
            file = new File( uriFolder, new File( displayName ).getName() );

            // The descriptor and both streams are closed by the nested try-with-resources blocks
            // in reverse order of opening.
            try (ParcelFileDescriptor inputPFD = m_context
                .getContentResolver().openFileDescriptor( uri, "r" ))
            {
                try (FileInputStream inputStream = new FileInputStream(
                    inputPFD.getFileDescriptor() ))
                {
                    try (FileOutputStream outPutStream = new FileOutputStream( file ))
                    {
                        IOUtils.copy( inputStream, outPutStream );
                    }
                }

            }
            catch (Exception e)
            {
                m_logger.d( "Exception: ", e );
                // Returning null makes doInBackground report the attachment as invalid.
                file = null;
            }
        }

        return file;
    }

}
