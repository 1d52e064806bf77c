/*
 * Serves a shared clipboard through content-provider-style query and insert calls, with all state
 * held in one MAMClipboardData instance. handleInsert stores either text or parcelable clip data
 * tagged with a security group and timestamp. It accepts a write only when the group is non-null
 * and data.isOlderThanTimestamp holds for the new time. handleQuery hands stored content back as a
 * one-row MatrixCursor, and only to callers in the stored group.
 */
package com.pelvaro.work.MAM.clipboard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.pelvaro.mdx.agent.Logger;

public class MAMClipboardHelper
{
    private MAMClipboardData data = null;

    private static final Logger m_logger = Logger.getLogger(MAMClipboardHelper.class);


    public MAMClipboardHelper(Context context)
    {
        data = new MAMClipboardData();
    }

    public Cursor handleQuery(String[] selectionArgs, String securityGroup)
    {
        // selectionArgs must be non-null with at least one element, or this indexing throws before
        // any command is checked.
        String clipboardCommand = selectionArgs[0];
        if (clipboardCommand == null)
        {
            return null;
        }

        // The single column is named after the command, so "GetClipText" yields a cursor with one
        // column "GetClipText" and one row.
        MatrixCursor cursor = new MatrixCursor(new String[]{clipboardCommand});
        
        if ("GetClipData".equals(clipboardCommand))
        {
            // A group mismatch and an empty clipboard both give null rather than an empty cursor.
            if (!data.isSameSecurityGroup(securityGroup) || data.getClipdata() == null)
            {
            	return null;
            }
            // Clip data goes out as a Base64 string, the reverse of readParcelable in
            // handleInsert.
            cursor.addRow(new Object[]{MAMClipboardUtilities.getBase64String(data.getClipdata())});
        }
        else if ("GetClipText".equals(clipboardCommand))
        {
            if (!data.isSameSecurityGroup(securityGroup) || (data.getClipText() == null))
            {
                return null;
            }
            cursor.addRow(new Object[]{data.getClipText()});
        }
        else if ("HasClipData".equals(clipboardCommand))
        {
            // The Has* commands skip the group check, so any caller learns whether content exists.
            boolean hasClipData = (data.getClipdata() != null);
            cursor.addRow(new Object[]{hasClipData});
        }
        else if ("HasClipText".equals(clipboardCommand))
        {
            boolean hasClipText = (data.getClipText() != null);
            cursor.addRow(new Object[]{hasClipText});
        }
        else
        {
        	m_logger.e("Unknown Clipboad sub command = " + clipboardCommand);
            return null;
        }

        return cursor;
    }

    public void handleInsert(ContentValues values, String securityGroup)
    {
        String clipboardAction = values.getAsString("ClipboardAction");
        // ExtraClipTime must be present, since unboxing a missing Long throws
        // NullPointerException.
        long extraClipTime = values.getAsLong("ExtraClipTime");

        if ("PutClipText".equals(clipboardAction))
        {
        	// Only accept the change if the timestamp is newer than the currently stored on and securitygroup is valid.
            if (data.isOlderThanTimestamp(extraClipTime) && securityGroup != null)
            {
                // Clip data from another group is dropped, so the new text never sits beside
                // another group's content.
                if (!data.isSameSecurityGroup(securityGroup))
                {
                    data.setClipdata(null);
                }
                data.setClipText(values.getAsString("ExtraClipText"));
                data.setMetaData(securityGroup, extraClipTime);
            }
        }
        else if ("PutClipData".equals(clipboardAction))
        {
        	// Only accept the change if the timestamp is newer than the currently stored on and securitygroup is valid.
            if (data.isOlderThanTimestamp(extraClipTime) && securityGroup != null)
            {
                if (!data.isSameSecurityGroup(securityGroup))
                {
                    data.setClipText(null);
                }
                data.setClipdata(MAMClipboardUtilities.readParcelable(values.getAsString("ExtraClipData")));
                data.setMetaData(securityGroup, extraClipTime);
            }
        }
        else if ("Clear".equals(clipboardAction))
        {
        	// Only accept the change if the timestamp is newer than the currently stored on and securitygroup is valid.
        	if (data.isOlderThanTimestamp(extraClipTime) && securityGroup != null)
        	{
	            // A Clear from a different group is ignored and leaves both content and timestamp
	            // unchanged.
	            if (data.isSameSecurityGroup(securityGroup))
	            {
	                data.setMetaData(securityGroup, extraClipTime);
	                data.setClipdata(null);
	                data.setClipText(null);
	            }
        	}
        }
        else
        {
        	m_logger.e("Unknown clipboard insert command = " + clipboardAction);
        }
    }
}
