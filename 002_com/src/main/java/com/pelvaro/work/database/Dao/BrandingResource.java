/*
 * Maps one row of the BrandingResource table, holding a profile's background and text colours, a
 * flag for each, and an optional image blob. create() stores the new rowid in m_id, and update,
 * delete and refresh then select by it. Objects can also be built straight from a cursor row. m_id
 * and m_profileId start at -1 until they are loaded or assigned.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;

public class BrandingResource extends BaseDao 
{
	public static final String TABLE_NAME = "BrandingResource";
	public static final String COLUMN_BRANDING_RESOURCE_ID = "_id";
	public static final String COLUMN_PROFILE_ID = "profileId";
	/**
	 * Each colour has a separate integer flag column, so a stored colour value of 0 can be told
	 * apart from an unset colour.
	 */
	public static final String COLUMN_HAS_BG_COLOR = "hasBgColor";
	public static final String COLUMN_BG_COLOR = "bgColor";
	public static final String COLUMN_HAS_TEXT_COLOR = "hasTextColor";
	public static final String COLUMN_TEXT_COLOR = "textColor";
	public static final String COLUMN_IMAGE_DATA = "imageData";	

	public static final String CREATE_BRANDING_RESOURCES_TABLE = 
			"create table if not exists " + TABLE_NAME + "(" +
					COLUMN_BRANDING_RESOURCE_ID + " integer" + " primary key, " +
					COLUMN_PROFILE_ID + " integer, " +
					COLUMN_HAS_BG_COLOR + " integer, " +
					COLUMN_BG_COLOR + " integer, " +
					COLUMN_HAS_TEXT_COLOR + " integer, " +
					COLUMN_TEXT_COLOR + " integer, " +
					COLUMN_IMAGE_DATA + " blob" +
					");";

	/**
	 * _id is missing here as well, so loading from a cursor leaves m_id at -1.
	 */
	static String[] columns =
	{
		COLUMN_PROFILE_ID,
		COLUMN_HAS_BG_COLOR,
		COLUMN_BG_COLOR,
		COLUMN_HAS_TEXT_COLOR,
		COLUMN_TEXT_COLOR,
		COLUMN_IMAGE_DATA
	};
	
	/**
	 * -1 marks an object not yet inserted; create() also leaves -1 here if the insert fails.
	 */
	public int m_id = -1;
	public int m_profileId = -1;
	public int m_hasBgColor;
	public int m_bgColor;
	public int m_hasTextColor;
	public int m_textColor;
	public byte[] m_ImageData;
	
	public BrandingResource(AndroidDatabaseHelper db) 
	{
		super(db);
	}
	
	/**
	 * The cursor must already be positioned on a row with every column in columns; m_id is not
	 * read from it.
	 */
	public BrandingResource(AndroidDatabaseHelper db, Cursor c) 
	{
		super(db);
		refresh(c);
	}
		
	public ContentValues getContentValues()
	{
		ContentValues result = new ContentValues();
		result.put(COLUMN_PROFILE_ID, m_profileId);
		result.put(COLUMN_HAS_BG_COLOR, m_hasBgColor);
		result.put(COLUMN_BG_COLOR, m_bgColor);
		result.put(COLUMN_HAS_TEXT_COLOR, m_hasTextColor);
		result.put(COLUMN_TEXT_COLOR, m_textColor);
		// The image is stored as a blob and may be null, which is written to the table as SQL
		// NULL.
		result.put(COLUMN_IMAGE_DATA, m_ImageData);
		return result;
	}
	
	@Override
	public long create() 
	{
		ContentValues cv = getContentValues();
		long result = m_db.insert(TABLE_NAME, null, cv);
		// The rowid is kept so that later update and delete calls select this row.
		m_id = (int)result;
		return m_id;
	}

	@Override
	public int update() 
	{
		ContentValues cv = getContentValues();
		int result = m_db.update(
				TABLE_NAME, 
				cv, 
				COLUMN_BRANDING_RESOURCE_ID + " = ?",
				new String[] {Integer.toString(m_id)});
		return result;
	}

	@Override
	public int delete() 
	{
		int result = m_db.delete(
				TABLE_NAME,
				COLUMN_BRANDING_RESOURCE_ID + " = ?",
				new String[] {Integer.toString(m_id)});
		return result;
	}

	@Override
	public void refresh() 
	{
		Cursor c = m_db.query(TABLE_NAME, columns, COLUMN_BRANDING_RESOURCE_ID + " = ?", new String[] { Integer.toString(m_id) }, null, null, null);
		// With no matching row, the fields keep their values and the cursor is still closed.
		if (c.moveToFirst())
		{
			refresh(c);
		}
		c.close();
	}
	
	private void refresh(Cursor c)
	{
		m_profileId = c.getInt(c.getColumnIndex(COLUMN_PROFILE_ID));
		m_hasBgColor = c.getInt(c.getColumnIndex(COLUMN_HAS_BG_COLOR));
		m_bgColor = c.getInt(c.getColumnIndex(COLUMN_BG_COLOR));
		m_hasTextColor = c.getInt(c.getColumnIndex(COLUMN_HAS_TEXT_COLOR));
		m_textColor = c.getInt(c.getColumnIndex(COLUMN_TEXT_COLOR));
		// getBlob returns the raw bytes, or null when the column holds NULL.
		m_ImageData = c.getBlob(c.getColumnIndex(COLUMN_IMAGE_DATA));
	}
}
