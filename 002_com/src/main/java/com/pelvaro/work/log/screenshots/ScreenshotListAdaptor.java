/*
 * Shows each AttachmentItem as a row with a thumbnail, file name, size in KB and a cancel button.
 * Rows reuse recycled views through a ViewHolder stored in the view's tag. Thumbnails are decoded
 * from the copied file once and cached on the item. Pressing cancel removes the item from both
 * this adapter and the controller, so the list and the controller's set and size total stay
 * aligned.
 */
package com.pelvaro.work.log.screenshots;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellelin.R;

import java.io.File;
import java.util.Locale;

public class ScreenshotListAdaptor extends ArrayAdapter<AttachmentItem>
{
    static class ViewHolder
    {
        ImageView thumbnail;
        TextView  imageName;
        TextView  imageSize;
        ImageView cancelButton;
    }

    private int                           m_thumbWidth;
    private int                           m_thumbHeight;

    /**
     * Shared with the code that adds attachments; this adapter only removes from it.
     */
    private ScreenshotAttachmentController m_screenshotAttachmentController;

    public ScreenshotListAdaptor(Context context, int textViewResourceId,
        ScreenshotAttachmentController attachmentController)
    {
        super( context, textViewResourceId );

        m_screenshotAttachmentController = attachmentController;

        // Thumbnail bounds come from dimension resources and are converted to pixels for the
        // current screen.
        m_thumbWidth = context.getResources().getDimensionPixelSize(
            R.dimen.log_thumbnail_width );
        m_thumbHeight = context.getResources().getDimensionPixelSize(
            R.dimen.log_thumbnail_height );
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            convertView = inflater.inflate(
                R.layout.screenshots_list_view_item, null );

            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView
                .findViewById( R.id.thumbnail );
            holder.imageName = (TextView) convertView
                .findViewById( R.id.imageName );
            holder.imageSize = (TextView) convertView
                .findViewById( R.id.imageSize );
            holder.cancelButton = (ImageView) convertView
                .findViewById( R.id.cancelButton );
        }
        else
        {
            // Recycled views already carry their holder, because it is stored on the view before
            // the view is returned.
            holder = (ViewHolder) convertView.getTag();
        }

        final AttachmentItem currentImage = getItem( position );

        // Create the thumbnail if it has not been done yet.
        if (currentImage.m_bitmap == null)
        {
            Bitmap bitmap = BitmapFactory.decodeFile( currentImage.m_newPath );
            currentImage.m_bitmap = ThumbnailUtils.extractThumbnail(
                bitmap, m_thumbWidth, m_thumbHeight );
        }

        holder.thumbnail.setImageBitmap( currentImage.m_bitmap );

        File imageFile = new File( currentImage.m_newPath );

        holder.imageName.setText( imageFile.getName() );

        // Integer division floors the size, so 2,560 bytes shows as 2 followed by the unit string.
        holder.imageSize.setText( String.format( Locale.getDefault(), "%d",
            ( imageFile.length() / 1024 ) )
            + getContext().getResources().getString(
                R.string.report_image_size_unit ) );

        // The row's position travels on the button, so the shared listener logic can look up which
        // item to remove.
        holder.cancelButton.setTag( position );

        holder.cancelButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                int position = (Integer) v.getTag();
                AttachmentItem selectedAttachment = getItem( position );

                // Removing from the adapter updates the list, and the controller call deletes the
                // copy and lowers its size total.
                remove( selectedAttachment );
                m_screenshotAttachmentController
                    .removeAttachment( selectedAttachment );
            }
        } );

        convertView.setTag( holder );
        return convertView;
    }
}
