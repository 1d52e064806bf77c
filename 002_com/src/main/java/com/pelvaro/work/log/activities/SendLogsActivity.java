/*
 * Lists the installed MAM applications of one profile, headed by one extra row, and opens
 * CreateLogActivity for the row the user taps. A CursorLoader queries the application table off
 * the main thread, and its callbacks put the result behind a synthetic row and swap it into
 * LogAppsListAdapter. onResume tells the loader its content changed, so coming back to this screen
 * reloads the list. When the started activity ends with result code 1, this screen closes too, and
 * getSendLogsIntent builds the intent carrying the profile id and server type that onCreate reads.
 */
package com.pelvaro.work.log.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelvaro.work.AuthControlledUICallbackActivity;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.gui.UiUtils;
import com.pelvaro.work.log.LogAppsListAdapter;
import com.tellelin.R;

public class SendLogsActivity extends AuthControlledUICallbackActivity {

    public static String KEY_PROFILE_ID = "profileId";
    public static String KEY_SERVER_TYPE = "serverType";


    private static final String TAG = SendLogsActivity.class.getName();

    private final static int ACTIVITY_FINISH_REQUEST = 1;
    private int m_profileId = -1;

    /**
     * Replaced in onCreate by the serializable extra, which is null when the caller supplied none.
     */
    private ServerType m_serverType = ServerType.INAVLID;
    private LogAppsListAdapter m_adapter;
    /**
     * Loader id used by initLoader in onCreate and getLoader in onResume; both must use the same
     * value.
     */
    private int LOADER_ID = 99;

    private LoaderManager.LoaderCallbacks<Cursor> m_loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>()
    {
        @Override
        public Loader<Cursor> onCreateLoader(final int id, final Bundle args)
        {
            // Installed MAM apps of the current profile
            String SELECT_STATEMENT = "profileId = ? AND isInstalled = ? AND isMAMApp = ?";

            // Booleans are stored as integers, so 1 selects apps that are installed and MAM apps;
            // a missing profile extra leaves -1 in the first argument.
            String[] SELECT_ARGS = new String[]{ String.valueOf(m_profileId), String.valueOf(1), String.valueOf(1) };

            return new CursorLoader(SendLogsActivity.this,
                Application.CONTENT_URI, LogAppsListAdapter.requiredColumns, SELECT_STATEMENT, SELECT_ARGS, null);
        }

        @Override
        public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor)
        {            
            // Its five values must match the number of requiredColumns; the first two are -1 and
            // the rest null.
            final MatrixCursor extraRow = new MatrixCursor(LogAppsListAdapter.requiredColumns);            
            extraRow.addRow(new Object[] { new Integer(-1), new Integer(-1), null, null, null });            
            // The extra row comes first, so it is always list position 0 and the queried apps
            // follow from position 1.
            final MergeCursor mergeCursor = new MergeCursor(new Cursor[]{extraRow, cursor});
            
            m_adapter.swapCursor(mergeCursor);
            m_adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(final Loader<Cursor> loader)
        {
            // The loader is about to close its cursor, so the adapter must drop its reference
            // first.
            m_adapter.swapCursor(null);
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lock to portrait where configured, except on Android 8.0.
        if (getResources().getBoolean(R.bool.portrait_only) &&
            Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // We want to hide the Action Bar
        UiUtils.hideActionBar(SendLogsActivity.this);

        // The profile id both sets up the auth handler and filters the loader query; it is -1 when
        // the extra is missing.
        initializeAuthHandler(m_profileId = getIntent().getIntExtra(KEY_PROFILE_ID, -1));

        m_serverType = (ServerType) getIntent().getSerializableExtra(KEY_SERVER_TYPE);
        this.setContentView(R.layout.preferences_log_settings);

        ((ImageView)findViewById(R.id.customback)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                finish();
            }
        });

        final ListView listView = (ListView) findViewById(R.id.list);
        m_adapter = new LogAppsListAdapter(SendLogsActivity.this,
            R.layout.log_applistviewitem, null, LogAppsListAdapter.requiredColumns, LogAppsListAdapter.visibleFields, 0);
        listView.setAdapter(m_adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(
                final AdapterView<?> parent, final View view, final int position, final long id)
            {
                // The row view's tag, cast to the adapter's ViewHolder, carries the tapped app's
                // details into the CreateLogActivity intent.
                final Intent intent = CreateLogActivity.getIntent(SendLogsActivity.this, m_serverType, m_profileId,
                    (LogAppsListAdapter.ViewHolder)view.getTag());
                SendLogsActivity.this.startActivityForResult(intent, ACTIVITY_FINISH_REQUEST);
            }
        });

        // initLoader reuses an existing loader with this id, for example after a configuration
        // change, instead of starting a new query.
        LoaderManager.getInstance(SendLogsActivity.this).initLoader(LOADER_ID, null, m_loaderCallbacks);
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Result code 1 from CreateLogActivity closes this list as well; any other result keeps it
        // open.
        if (requestCode == ACTIVITY_FINISH_REQUEST && resultCode == 1) {
            finish();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // onCreate runs before onResume and registers the loader, so it exists here;
        // onContentChanged makes a started loader reload, picking up apps installed or removed in
        // the meantime.
        final Loader<?> loader = LoaderManager.getInstance(this).getLoader(LOADER_ID);
        loader.onContentChanged();

    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // onPrepareOptionsMenu() will be called because the Activity's
        // onCreateOptionsMenu() method returns true by default.  (If this
        // Activity is ever changed to return false from
        // onCreateOptionsMenu(), then we do not get called by default, and
        // instead have to deal with programmatically calling it where
        // appropriate).
        setIntent(intent);
        invalidateOptionsMenu();
    }

    /**
     * Callers start this screen with the returned intent; its keys are the ones onCreate reads.
     */
    public static Intent getSendLogsIntent(final Context context, final int profileId,
        final ServerType serverType) {
        final Intent intent = new Intent();
        intent.setClass(context, SendLogsActivity.class);

        intent.putExtra(KEY_PROFILE_ID, profileId);
        intent.putExtra(KEY_SERVER_TYPE, serverType);
        
        return intent;
    }
}
