/*
 * Lets the user pick a log level from a list built from the log_levels string array and hands the
 * choice back to the caller. The level arrives 1-based in the KEY_LOG_LEVEL extra and maps to list
 * position level - 1. Each row click stores position + 1 and redraws the list, so getView checks
 * only the matching row. Leaving by the back key or the custom back view returns the current level
 * with RESULT_OK_ID whether or not it changed; LogSettingsActivity compares it with its own value
 * before updating.
 */
package com.pelvaro.work.log.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.pelvaro.work.gui.UiUtils;
import com.tellelin.R;

/**
 * This class handles the list view which shows the different log levels
 * that could be selected
 */
public class SelectLogLevelActivity extends AppInstallationControlledActivity
        implements View.OnClickListener
{
    public static final String KEY_LOG_LEVEL = "logLevel";
    public static final String KEY_PACKAGE_NAME = "packageName";
    public static final int RESULT_OK_ID = 101;
    private String[] m_logLevels;
    private ListView m_listView;
    private LogLevelArrayAdapter m_adapterView = null;
    /**
     * Selected level, 1-based: row position p stands for level p + 1.
     */
    private int m_logLevel;
    private int m_whProfileId = -1;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Lock to portrait where configured, except on Android 8.0.
        if (getResources().getBoolean(R.bool.portrait_only) &&
            Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // We want to hide the Action Bar
        UiUtils.hideActionBar(SelectLogLevelActivity.this);

        initializeAuthHandler(m_whProfileId = getIntent().getIntExtra("worxHomeProfileId", -1));
        // A missing extra gives 0, which no row can match in getView because positions start at 0.
        m_logLevel = getIntent().getIntExtra(KEY_LOG_LEVEL, 0);
        initializeAppPackageName(getIntent().getStringExtra(SelectLogLevelActivity.KEY_PACKAGE_NAME));
        m_logLevels = getResources().getStringArray(R.array.log_levels);
        setContentView(R.layout.select_log_level);
        findViewById(R.id.customback).setOnClickListener(this);

        m_listView = (ListView)findViewById(R.id.levelList);
        m_adapterView = new LogLevelArrayAdapter(this, m_logLevels);
        m_listView.setAdapter(m_adapterView);
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                AdapterView<?> parent, final View view, final int position, final long id)
            {
                // Convert the 0-based row position to the 1-based level, e.g. the third row
                // (position 2) gives level 3.
                m_logLevel = position + 1;
                // Redraw the visible rows so the check mark moves to the newly selected level.
                m_adapterView.notifyDataSetChanged();
            }
        });

        // Routes the incoming level through the click listener, which stores the same level again
        // and refreshes the rows so the initial selection is shown checked.
        m_listView.performItemClick(m_listView, m_logLevel - 1, 0);
    }

    @Override
    public void onBackPressed()
    {
        setResultAndFinish();
    }

    @Override
    public void onClick(final View v)
    {
        if (v.getId() == R.id.customback) {
            setResultAndFinish();
        }
    }

    /**
     * Shared by the back key and the custom back view, so both exits report the level to the
     * caller.
     */
    private void setResultAndFinish()
    {
        final Intent intent = new Intent();
        intent.putExtra(KEY_LOG_LEVEL, m_logLevel);
        SelectLogLevelActivity.this.setResult(RESULT_OK_ID, intent);
        SelectLogLevelActivity.this.finish();
    }

    /**
     * Builds a row label from a 1-based level, which must lie between 1 and the array length or
     * the array index fails. %2d pads the number to width two, and levels up to 9 get three spaces
     * before the name while higher ones get two, e.g. level 5 gives the label, " 5", three spaces,
     * then the name.
     */
    private String getLogLevelString(final String[] m_logLevels, final int level)
    {
        if (level <= 9) {
            return String.format("%s %2d   %s", getString(R.string.level_label), level, m_logLevels[level - 1]);
        } else {
            return String.format("%s %2d  %s", getString(R.string.level_label), level, m_logLevels[level - 1]);
        }
    }

    /**
     * Renders each level string as a checkable row whose check state follows the enclosing
     * activity's m_logLevel.
     */
    class LogLevelArrayAdapter extends ArrayAdapter<String>
    {
        private final Context context;
        private final String[] values;

        public LogLevelArrayAdapter(final Context context, final String[] values)
        {
            super(context, R.layout.checkable_textview_item, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent)
        {
            ViewHolder holder;
            View rowView = convertView;
            // Only new rows are inflated and have their CheckedTextView cached in the tag;
            // recycled rows reuse the holder and skip the view lookup.
            if (rowView == null) {
                final LayoutInflater inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                rowView = inflater.inflate(R.layout.checkable_textview_item, parent, false);
                
                holder = new ViewHolder();
                holder.mTextView = (CheckedTextView) rowView.findViewById(R.id.label);
                rowView.setTag(holder);
            } else {
            	holder = (ViewHolder) rowView.getTag();
            }

            holder.mTextView.setText(getLogLevelString(values, position+1));
            holder.mTextView.setChecked(m_logLevel == position+1);
            
            return rowView;
        }
        
        class ViewHolder {
        	CheckedTextView mTextView;
        }
        
    }
}
