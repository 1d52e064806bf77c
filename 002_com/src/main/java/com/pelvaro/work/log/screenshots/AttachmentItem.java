/*
 * Holds one screenshot attachment: the path it was picked from, the path of its copy in the
 * attachment folder, and a cached thumbnail. Equality and hashing use only the original path, so a
 * Set treats two picks of the same path as duplicates.
 */
package com.pelvaro.work.log.screenshots;

import android.graphics.Bitmap;

import java.io.File;

public class AttachmentItem
{
    public String m_orignalPath;
    /**
     * Filled in by the controller when it copies the file; the list adapter reads the copy from
     * here.
     */
    public String m_newPath;
    public Bitmap m_bitmap;

    public AttachmentItem()
    {
        m_orignalPath = "";
    }

    public AttachmentItem(File orignalfile)
    {
        m_orignalPath = orignalfile.getAbsolutePath();
    }

    @Override
    public boolean equals(Object object)
    {
        AttachmentItem rhs = ( (AttachmentItem) object );
        return m_orignalPath.equals( rhs.m_orignalPath );
    }

    @Override
    public int hashCode()
    {
        return m_orignalPath.hashCode();
    }
}
