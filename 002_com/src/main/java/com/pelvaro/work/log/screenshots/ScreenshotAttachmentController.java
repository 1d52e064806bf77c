/*
 * Keeps the set of screenshot attachments the user picked, each copied into a screenshots folder
 * under the logging directory, and enforces limits on their count and size. addAttachment
 * validates an item and copies or downsamples it through copyAttachmentFile. On success it adds
 * the item to m_attachments and the copy's length to m_totalSizeInBytes; removeAttachment and
 * removeAllAttachments undo both. Results are STATUS_ codes that getAttachmentErrorString turns
 * into user text. The attachment folder is cleared whenever a controller is built.
 */
package com.pelvaro.work.log.screenshots;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.CtxIoUtils;
import com.pelvaro.worx.sdk.CtxLog;
import com.tellelin.R;
import com.tellelin.android.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ScreenshotAttachmentController
{
    /**
     * Per-image limit of 3 MB, checked against the original file before copying; larger images are
     * refused, not reduced.
     */
    private static final long                   MAXINUM_SCREENSHOT_ATTACHMENT_SIZE_ALLOWED = 1024 * 1024
                                                                                               * 3;
    /**
     * Originals under 1 MB are copied byte for byte; from 1 MB up to the 3 MB limit they are
     * downsampled and saved as JPEG.
     */
    private static final long                   MININUM_SCREENSHOT_ATTACHMENT_SIZE_TO_REDUCE = 1024 * 1024;
    private static final int                    MAX_ALLOWED_ATTACHMENTS                     = 10;
    /**
     * Cap of 5 MB on the sum of the copied files, whose lengths can differ from the originals for
     * downsampled images.
     */
    private static final long                   MAX_ALLOWED_SIZE_IN_BYTES                   = 1024 * 1024 * 5;
    /**
     * Status codes returned by addAttachment; protected so classes in this package, such as the
     * fetcher task, can compare them.
     */
    protected static final int                  STATUS_SUCCESS                              = 1;
    protected static final int                  STATUS_INVALID_ATTACHMENT                   = 2;
    protected static final int                  STATUS_ATTACHMENT_SIZE_EXCEEDED             = 3;
    protected static final int                  STATUS_NUMBER_EXCEEDED                      = 4;
    protected static final int                  STATUS_SIZE_EXCEEDED                        = 5;
    protected static final int                  STATUS_DUPLICATE                            = 6;
    private static final String                 ATTACHMENT_FOLDER                           = "screenshots";
    private final Logger                        m_logger                                    = Logger.getLogger( ScreenshotAttachmentController.class
                                                                                              .getSimpleName() );
    /**
     * Pixel bound that the halving loop in copyAttachmentFile keeps both decoded edges at or
     * above.
     */
    private static final int                    REQUIRED_SIZE                               = 75;
    private static final int                    REQUIRED_IMAGE_QUALITY                      = 100;
    private static final int                    DEFAULT_SAMPLE_SIZE                         = 6;

    private Set<AttachmentItem>                 m_attachments;
    /**
     * Sum in bytes of the lengths of the copied files for the items in m_attachments.
     */
    private long                                m_totalSizeInBytes;

    public ScreenshotAttachmentController()
    {
        m_attachments = new HashSet<AttachmentItem>();
        m_totalSizeInBytes = 0;
        // Removes copies left in the attachment folder so that the folder matches the empty set.
        clearAttachmentFolder();
    }

    public static String getAttachmentErrorString(Context context,
        int attachmentStatus)
    {
        // Fallback for any code without a case, STATUS_SUCCESS included.
        String errorString = "invalid screenshot attachment status";

        switch (attachmentStatus)
        {
            case STATUS_DUPLICATE:
                errorString = context
                    .getString( R.string.attachment_duplicate );
                break;
            case STATUS_SIZE_EXCEEDED:
                errorString = context
                    .getString( R.string.attachment_total_size_exceeded );
                break;
            case STATUS_NUMBER_EXCEEDED:
                errorString = context
                    .getString( R.string.attachment_number_exceeded );
                break;
            case STATUS_ATTACHMENT_SIZE_EXCEEDED:
                errorString = context
                    .getString( R.string.attachment_size_exceeded );
                break;
            case STATUS_INVALID_ATTACHMENT:
                errorString = context.getString( R.string.attachmentNotFound );
                break;
        }

        return errorString;
    }

    public Set<AttachmentItem> getAttachments()
    {
        // Returns the controller's own set, not a copy; removing through it leaves
        // m_totalSizeInBytes and the copied file as they were, which removeAttachment handles.
        return m_attachments;
    }

    public int getAttachmentCount()
    {
        return m_attachments.size();
    }

    public int addAttachment(AttachmentItem attachment)
    {
        // Default result: it stays unchanged both when the running total has already reached the 5
        // MB cap and when the new copy would push the total past the cap.
        int result = STATUS_SIZE_EXCEEDED;

        m_logger.d( "Adding attachment " );

        if ((attachment == null)
            || TextUtils.isEmpty( attachment.m_orignalPath ))
        {
            result = STATUS_INVALID_ATTACHMENT;
            m_logger.i( "Adding null attachment " );
        }
        else if (m_attachments.contains( attachment ))
        {
            // Duplicate by the set's equality for AttachmentItem, checked before any file work.
            result = STATUS_DUPLICATE;
        }
        else if (m_attachments.size() >= MAX_ALLOWED_ATTACHMENTS)
        {
            result = STATUS_NUMBER_EXCEEDED;
        }
        else if (m_totalSizeInBytes < (MAX_ALLOWED_SIZE_IN_BYTES))
        {
            // Checks run on the original path: existence and a decodable image header first, then
            // the 3 MB per-file limit.
            File selectedImage = new File( attachment.m_orignalPath );

            if (!selectedImage.exists() || !isImageFile( selectedImage ))
            {
                result = STATUS_INVALID_ATTACHMENT;
            }
            else if (selectedImage.length() > MAXINUM_SCREENSHOT_ATTACHMENT_SIZE_ALLOWED)
            {
                // Do not reduce the size for images > 3 MB
                result = STATUS_ATTACHMENT_SIZE_EXCEEDED;
            }
            else
            {
                File copiedImage = copyAttachmentFile( attachment );

                // A null copy means copyAttachmentFile failed. Otherwise the total is checked with
                // the copy's length, so a downsampled image counts at its reduced size; with 4.5
                // MB held, a 0.8 MB copy gives 5.3 MB, so the copy is deleted and
                // STATUS_SIZE_EXCEEDED is returned.
                if (copiedImage == null)
                {
                    result = STATUS_INVALID_ATTACHMENT;
                }
                else if (m_totalSizeInBytes + copiedImage.length() <= MAX_ALLOWED_SIZE_IN_BYTES)
                {
                    if (!m_attachments.add( attachment ))
                    {
                        result = STATUS_INVALID_ATTACHMENT;
                    }
                    else
                    {
                        m_logger.i( "adding attachement was success" );
                        m_totalSizeInBytes += copiedImage.length();
                        result = STATUS_SUCCESS;
                    }
                }
                else
                {
                    // Deleting the refused copy keeps the folder in line with the set.
                    copiedImage.delete();
                }
            }
        }

        m_logger.d( "Add attachment result  == " + result );

        return result;
    }

    public boolean removeAttachment(AttachmentItem attachment)
    {
        boolean result = false;

        if ((attachment == null) || TextUtils.isEmpty( attachment.m_orignalPath ))
        {
            m_logger.w( "removeAttachment: invalid argument passed" );
        }
        else
        {
            result = m_attachments.remove( attachment );

            if (result)
            {
                // Subtracts the length of the copy at m_newPath, matching what addAttachment
                // added, and must run before the delete, after which length() would return 0.
                File selectedImage = new File( attachment.m_newPath );
                m_totalSizeInBytes -= selectedImage.length();
                selectedImage.delete();
            }
        }

        return result;
    }

    public void removeAllAttachments()
    {

        // Clears the folder's files first, then the set and the total, leaving the controller as
        // freshly built.
        clearAttachmentFolder();
        m_attachments.clear();
        m_totalSizeInBytes = 0;
    }

    private boolean isImageFile(File imageFile)
    {
        boolean result = false;

        if (imageFile != null && imageFile.exists())
        {
            // Just decode the image header without loading the actual image
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is parsed; a file BitmapFactory can't read leaves outWidth and
            // outHeight at -1, which marks it as not an image.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile( imageFile.getAbsolutePath(), options );
            if ((options.outWidth != -1) && (options.outHeight != -1))
            {
                result = true;
            }
        }

        return result;
    }

    private File copyAttachmentFile(AttachmentItem attachment)
    {
        File copiedFile = null;
        File orignalImage = new File( attachment.m_orignalPath );
        // The copy keeps the original name; if that name is already taken in the folder, the
        // current time in milliseconds is put in front of the name.
        File destinationImage = new File( getAttachmentFolder(),
            orignalImage.getName() );
        if (destinationImage.exists())
        {
            destinationImage = new File( getAttachmentFolder(), new Date()
                .getTime() + orignalImage.getName() );
        }
        // m_newPath is set before copying, so removeAttachment later deletes this path.
        attachment.m_newPath = destinationImage.getAbsolutePath();
        FileInputStream fIn = null;
        FileOutputStream fOut = null;

        try
        {
            if (orignalImage.length() < MININUM_SCREENSHOT_ATTACHMENT_SIZE_TO_REDUCE)
            {
                fIn = new FileInputStream( orignalImage );
                fOut = new FileOutputStream( destinationImage );

                CtxIoUtils.copy( fIn, fOut );

                copiedFile = destinationImage;
            }
            else
            {
                /*
                 * Find the sampleSize to keep the image height
                 * & width in control while reading the Image
                 */
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first pass reads only the bounds to choose a sample size, without allocating
                // pixels.
                opts.inJustDecodeBounds = true;
                // Set default sample size to reduce memory consumption
                opts.inSampleSize = DEFAULT_SAMPLE_SIZE;

                fIn = new FileInputStream( orignalImage );
                BitmapFactory.decodeStream( fIn, null, opts );
                fIn.close();

                // Doubles scale while both edges, halved once more, stay at least REQUIRED_SIZE;
                // for bounds reported as 600x450 the loop goes 1, 2, 4 and stops because 450/4/2
                // is 56.
                int scale = 1;
                while (
                    ((opts.outWidth / scale / 2) >= REQUIRED_SIZE) &&
                        ((opts.outHeight / scale / 2) >= REQUIRED_SIZE))
                {
                    scale *= 2;
                }

                // Decode bitmap with inSampleSize set
                opts = new BitmapFactory.Options();
                opts.inSampleSize = scale;

                fIn = new FileInputStream( orignalImage );
                Bitmap bitmap = BitmapFactory.decodeStream( fIn, null, opts );
                fIn.close();
                fOut = new FileOutputStream( destinationImage );
                // Written as JPEG at quality 100 under the name chosen above, whatever the
                // original format was.
                bitmap.compress(
                    Bitmap.CompressFormat.JPEG, REQUIRED_IMAGE_QUALITY, fOut );

                copiedFile = destinationImage;
            }
        }
        catch (Exception e)
        {
            // On failure copiedFile stays null, which addAttachment reports as an invalid
            // attachment.
            m_logger.e( "copyAttachmentFile failed", e );
        }
        finally
        {
            CtxIoUtils.closeStreamQuietly( fOut );
            CtxIoUtils.closeStreamQuietly( fIn );
        }

        return copiedFile;
    }

    private File getAttachmentFolder()
    {
        File attachmentFolder = new File( CtxLog.getLoggingDir(),
            ATTACHMENT_FOLDER );

        // Created on demand; if creation fails, the base logging folder is returned instead.
        if (!attachmentFolder.exists() && !attachmentFolder.mkdirs())
        {
            m_logger.w( "screenshot attachment folder creation failed" );
            // Fall back to the base logging folder.
            attachmentFolder = new File( CtxLog.getLoggingDir() );
        }

        return attachmentFolder;
    }

    private void clearAttachmentFolder()
    {
        File attachmentFolder = getAttachmentFolder();

        // Deletes the folder only when its path differs from getLoggingDir(), so the fallback from
        // getAttachmentFolder doesn't remove the base logging folder.
        if (!(attachmentFolder.getAbsolutePath().equals( CtxLog
            .getLoggingDir() )))
        {
            Utils.removeFolder( attachmentFolder );
        }
    }
}
