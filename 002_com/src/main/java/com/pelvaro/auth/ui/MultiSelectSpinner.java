/*
 * Keeps the items and a parallel boolean selection array. A one-entry adapter shows the summary
 * text, which refreshText rebuilds after each change. A click opens an AlertDialog that edits a
 * copy of the selection; only OK copies it back, refreshes the text and calls the listener, first
 * with the indices and then with the strings. setItems must come before setSelection, because it
 * resets the selection to all false at the new length.
 */
package com.pelvaro.auth.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner for a choice of several items: a tap opens a multiple-choice dialog on the activity,
 * and OK reports the checked items (indices and texts) to the listener. The spinner shows the
 * checked items' texts joined with ", ", or the dialog title when none is checked.
 */
public class MultiSelectSpinner extends ClickNotifyingSpinner {

    public interface OnMultipleItemsSelectedListener {
        void selectedIndices(List<Integer> indices);

        void selectedStrings(List<String> strings);
    }

    private Activity mActivity;
    private String mDialogTitle;
    /**
     * Starting with empty arrays rather than null lets the getters, refreshText and the dialog
     * work before setItems is called.
     */
    private String[] mItems = new String[0];
    private boolean[] mSelection = new boolean[0];
    private OnMultipleItemsSelectedListener mListener;
    private final ArrayAdapter<String> mAdapter;

    public MultiSelectSpinner(Context context) {
        super(context);
        // The adapter holds one entry, the summary text, not the items; the items live only in
        // mItems.
        mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        setAdapter(mAdapter);
    }

    public MultiSelectSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        setAdapter(mAdapter);
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setDialogTitle(String title) {
        mDialogTitle = title;
        refreshText();
    }

    public void setListener(OnMultipleItemsSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Drops any earlier selection, since the new array starts all false.
     */
    public void setItems(List<String> items) {
        mItems = items.toArray(new String[0]);
        mSelection = new boolean[mItems.length];
        refreshText();
    }

    public void setSelection(int[] selectedIndices) {
        // Clears first, so the call replaces the selection rather than adding to it. For example,
        // items a, b, c with [0, 2] selects a and c and shows "a, c".
        for (int i = 0; i < mSelection.length; i++)
            mSelection[i] = false;
        for (int index : selectedIndices) {
            if (index < 0 || index >= mSelection.length)
                throw new IllegalArgumentException("Index " + index + " is out of bounds.");
            mSelection[index] = true;
        }
        refreshText();
    }

    public List<Integer> getSelectedIndices() {
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < mSelection.length; i++)
            if (mSelection[i])
                indices.add(i);
        return indices;
    }

    public List<String> getSelectedStrings() {
        List<String> strings = new ArrayList<String>();
        for (int i = 0; i < mSelection.length; i++)
            if (mSelection[i])
                strings.add(mItems[i]);
        return strings;
    }

    @Override
    public boolean performClick() {
        fireClickEvent();
        // The dialog edits a clone, so checking boxes and then cancelling or dismissing leaves
        // mSelection as it was.
        final boolean[] checked = mSelection.clone();
        // Falls back to the view's own context when no activity was set.
        new AlertDialog.Builder(mActivity != null ? mActivity : getContext())
                .setTitle(mDialogTitle)
                .setMultiChoiceItems(mItems, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Copies mSelection.length entries. That equals checked.length, because
                        // checked is a clone taken when the click happened.
                        System.arraycopy(checked, 0, mSelection, 0, mSelection.length);
                        refreshText();
                        if (mListener != null) {
                            mListener.selectedIndices(getSelectedIndices());
                            mListener.selectedStrings(getSelectedStrings());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // super.performClick is not called, so the spinner's own popup listing the single summary
        // entry never opens.
        return true;
    }

    private void refreshText() {
        List<String> selected = getSelectedStrings();
        // For example, with items a, b, c and only b checked, the text is "b". With none checked
        // it is the title, or "" when no title is set.
        String text = selected.isEmpty() ? (mDialogTitle != null ? mDialogTitle : "") : android.text.TextUtils.join(", ", selected);
        mAdapter.clear();
        mAdapter.add(text);
        mAdapter.notifyDataSetChanged();
    }
}
