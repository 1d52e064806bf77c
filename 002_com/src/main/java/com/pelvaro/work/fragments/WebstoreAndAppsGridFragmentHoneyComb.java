package com.pelvaro.work.fragments;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.pelvaro.work.UI.AppsGridHandler;
import com.tellelin.R;

/**
 * This class handles the MultiChoiceModeListener and shows contextual action bar.
 */
public class WebstoreAndAppsGridFragmentHoneyComb extends WebstoreAndAppsGridFragment {

   private final int INVALID_GRID_INDEX = -1;

   /**
    * First position checked since the action mode started, or INVALID_GRID_INDEX when none is
    * held.
    */
   private int pos = INVALID_GRID_INDEX;

   /**
    * Inits the grid with a multi-choice mode listener.
    * @see WebstoreAndAppsGridFragment#initializeGridAdapter()
    */
   @Override
   protected void initializeGridAdapter(){
      super.initializeGridAdapter();
      // Long press starts a contextual action mode handled by the listener below, instead of plain
      // selection.
      m_appsGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
      m_appsGridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener(){
         @Override
         public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            if(position ==0 ) {
               //we have to clear the choice for the default item which is selected
               m_appsGridView.clearChoices();
            }
            if( pos != INVALID_GRID_INDEX){
               if(pos == position) {
                  //we need to clear choices,to clear the items which are selected during the time
                  // we moved onto action mode
                  m_appsGridView.clearChoices();
                  // invalidate pos
                  pos = INVALID_GRID_INDEX;
               } else {
                  //current pos is invalid
                  pos = INVALID_GRID_INDEX;
                  //we are trying to select an item rather than the one we selected
                  //in action bar mode,we need to clear choices
                  m_appsGridView.clearChoices();
                  // we need to set that item checked,as according to the native impl
                  m_appsGridView.setItemChecked(position,true);
               }
            } else {
               //pos is invalid meaning no item is selected
               // Just Save this as a valid pos
               // and we check the size in Action Item Click Method
               pos = position;
            }

         }

         @Override
         public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            //inflating a common menu
            mode.getMenuInflater().inflate(R.menu.app_launcher_menu, menu);
            return true;
         }

         @Override
         public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False because the menu is left unchanged.
            return false;
         }

         @Override
         public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean isSelected = false;
            AppsGridHandler gridHandler = m_gridHandler;
            if (gridHandler != null) {
               final SparseBooleanArray booleanArray = m_appsGridView.getCheckedItemPositions();
               // The action runs only when exactly one checked entry exists and it is true. The
               // array may also hold false entries for unchecked positions. Otherwise nothing runs
               // and false is returned.
               if(booleanArray.size() ==1 && booleanArray.valueAt(0)) {
                  isSelected = m_gridHandler.onContextItemSelected(item.getItemId(),booleanArray.keyAt(0));
               }
            }
            return isSelected;
         }
         @Override
         public void onDestroyActionMode(ActionMode mode) {
            pos = INVALID_GRID_INDEX;
         }
      });
   }
}
