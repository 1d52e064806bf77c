/*
 * Binds rows of a cursor of logged apps into list items that show an icon, a name and a warning
 * marker. newView inflates each item and stores its widgets in a ViewHolder set as the view's tag.
 * bindView reads that holder, fills in the row's ids, and handles two cases: a global entry (both
 * ids -1) and a per-app entry whose policy comes from Application.getAppPolicies. When logging is
 * off, or an app's policy disables it, the row's warning icon is shown and a description TextView
 * in the hosting activity gets its text and is made visible.
 */
package com.pelvaro.work.log;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelvaro.work.database.Dao.Application;
import com.tellelin.R;

public class LogAppsListAdapter extends SimpleCursorAdapter
{
  private Activity m_context;

  /**
   * bindView reads each of these columns by name, so the bound cursor must supply all of them.
   */
  public static String[] requiredColumns = { "_id", "profileId", "fName", "icon",
          "mamPackage" };

  public static int[] visibleFields = { R.id.tablet_cr_home_grid_app_icon, R.id.tablet_cr_home_grid_app_name };

  /**
   * Once set, this stops app rows from replacing the description text already shown.
   */
  public boolean warningFlag = false;

  public LogAppsListAdapter(final Activity context, final int layout, final Cursor c, final String[] from, final int[] to, final int flags)
  {
    super(context, layout, c, from, to, flags);
    this.m_context = context;
  }

  @Override
  public void bindView(final View convertView, final Context context, final Cursor cursor)
  {
    View inflatedView = convertView;
    // newView attaches the ViewHolder tag that the cast below depends on.
    if (convertView == null)
      inflatedView = newView(context, cursor, null);

    ViewHolder holder = (ViewHolder) inflatedView.getTag();
    holder.profileRowId = cursor.getInt(cursor.getColumnIndex("profileId"));
    holder.appRowId = cursor.getInt(cursor.getColumnIndex("_id"));
    holder.pkgName = cursor.getString(cursor.getColumnIndex("mamPackage"));

    // Cleared first because recycled views keep the previous row's warning state.
    holder.appWarning.setVisibility(View.GONE);
    // global entry standing for this app itself
    if (holder.profileRowId == -1 && holder.appRowId == -1)
    {
      holder.appName.setText(R.string.app_name);
      holder.appIcon.setImageResource(R.mipmap.ic_launcher);
      holder.policyXML = null;
      if (!Logger.isLoggingEnabled(m_context))
      {
        holder.appWarning.setVisibility(View.VISIBLE);
        warningFlag = true;
        // The description view belongs to the activity layout, not to this row, so every row
        // writes to the same widget.
        TextView view = (TextView) m_context.findViewById(R.id.app_warning_description);
        view.setText(R.string.global_warning_text);
        // The visibility change is posted to run later from the view's message queue, not during
        // binding.
        view.post(new Runnable()
        {
          @Override
          public void run()
          {
            view.setVisibility(View.VISIBLE);
          }
        });
      }
    }
    else
    {
      holder.policyXML = Application.getAppPolicies(context, holder.appRowId);
      holder.appName.setText(cursor.getString(cursor.getColumnIndex("fName")));
      Bitmap icon = null;
      byte[] buf = cursor.getBlob(cursor.getColumnIndex("icon"));
      // decodeByteArray returns null for data it cannot decode, and the launcher icon is used
      // instead.
      if (buf != null)
        icon = BitmapFactory.decodeByteArray(buf, 0, buf.length);

      if (icon != null)
        holder.appIcon.setImageBitmap(icon);
      else
        holder.appIcon.setImageResource(R.mipmap.ic_launcher);

      // show warning texts for either global or disabled logging.
      if (!Logger.isLoggingEnabled(m_context) || Logger.isMDXAppLoggingDisabled(null, holder.policyXML))
      {
        holder.appWarning.setVisibility(View.VISIBLE);
        // The first warning row sets the shared text; later rows only show their own icon.
        if (!warningFlag)
        {
          warningFlag = true;
          TextView view = (TextView) m_context.findViewById(R.id.app_warning_description);
          view.setText(R.string.app_warning_text);
          view.post(new Runnable()
          {
            @Override
            public void run()
            {
              view.setVisibility(View.VISIBLE);
            }
          });
        }
      }
    }
  }

  @Override
  public View newView(final Context context, final Cursor cursor, final ViewGroup parent)
  {
    LayoutInflater inflater = m_context.getLayoutInflater();
    View view = inflater.inflate(R.layout.log_applistviewitem, null);

    ViewHolder holder = new ViewHolder();
    holder.appName = (TextView) view.findViewById(R.id.tablet_cr_home_grid_app_name);
    holder.appIcon = (ImageView) view.findViewById(R.id.tablet_cr_home_grid_app_icon);
    holder.appWarning = (ImageView) view.findViewById(R.id.app_warning);
    view.setTag(holder);
    return view;
  }

  /**
   * Holds the row's widgets, looked up once in newView, plus the ids read in bindView. policyXML
   * stays null for the global entry.
   */
  public static class ViewHolder
  {
    public TextView appName;
    public ImageView appIcon;
    public int appRowId;
    public int profileRowId;
    public String policyXML;
    public ImageView appWarning;
    public String pkgName;
  }

}
