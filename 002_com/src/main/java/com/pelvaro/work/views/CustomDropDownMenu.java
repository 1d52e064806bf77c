/*
 * A popup drop-down menu that lists named items, each keyed by an int id, and reports the id of a
 * tapped item to a registered listener. An inner adapter holds the items and ignores duplicate
 * ids. Callers add or remove items, then call showMenu with an anchor view, which attaches the
 * adapter and content view to the popup and places it just below the anchor. Tapping a row
 * dismisses the popup and passes that row's id to the listener, if one is set.
 */
package com.pelvaro.work.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.pelvaro.work.activities.AllInOneActivity;
import com.tellelin.R;

import java.util.ArrayList;

public class CustomDropDownMenu extends PopupWindow implements AdapterView.OnItemClickListener {

	public interface CustomDropDownMenuItemClickListener {
		/**
		 * @param id Id of the item that was clicked, as given when it was added
		 */
		public void onDropDownMenuItemClick(int id);
	}
	
	private class CustomDropDownMenuItem {
		private String mItemName;
		private int mItemId;
		
		public CustomDropDownMenuItem(String itemName, int itemId) {
			mItemName = itemName;
			mItemId = itemId;
		}
		
		public String getItemName() {
			return mItemName;
		}
		
		public int getItemId() {
			return mItemId;
		}
	}
	
	private class CustomDropDownMenuAdapter extends BaseAdapter{
		
		private ArrayList<CustomDropDownMenuItem> menuItems;
		
		public CustomDropDownMenuAdapter() {
			menuItems = new ArrayList<CustomDropDownMenuItem>();
		}
		
		@Override
		public int getCount() {
			return menuItems.size();
		}
		
		/**
		 * Items are unique by id: an item whose id is already present is dropped even if its name
		 * differs, so the first name added for an id is kept.
		 */
		public void addItem(CustomDropDownMenuItem menuItem){
			boolean itemAlreadyAdded = false;
			for(CustomDropDownMenuItem item : menuItems) {
				if(menuItem.getItemId() == item.getItemId()) {
					itemAlreadyAdded = true;
					break;
				}
			}
			if(!itemAlreadyAdded) {
				menuItems.add(menuItem);
			}
			
		}
		
		public void removeItem(int itemId){
			int idx;
			// When no item matches, the loop ends with idx equal to the size, which the check
			// below treats as nothing to remove.
			for(idx = 0 ; idx < menuItems.size() ;idx ++ ) {
				if( itemId == menuItems.get(idx).getItemId() ) {
					break;
				}
			}
			
			if ( idx < menuItems.size() ) {
				menuItems.remove(idx);
			}
			
		}
		
		public boolean hasItem(int itemId) {
			boolean hasItem = false;
			for(CustomDropDownMenuItem item : menuItems) {
				if(itemId == item.getItemId()) {
					hasItem = true;
					break;
				}
			}
			
			return hasItem;
		}

		@Override
		public Object getItem(int position) {
			return menuItems.get( position );
		}
		
		@Override
		public long getItemId(int position) {
			// ListView passes this value to onItemClick as its id argument, which is how the
			// listener receives the item's own id rather than its row position.
			if ( menuItems.get(position) != null ) {
				return menuItems.get(position).getItemId();
			} else {
				return -1;
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// mContext must be an AllInOneActivity, because it is cast to one below to apply the
			// branding text colour; any other Context throws ClassCastException.
			LayoutInflater inflater = LayoutInflater.from(mContext);
			CustomTextView ctv;
			
			// A recycled row keeps its CustomTextView in its tag, so findViewById runs only once
			// per inflated row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.drop_down_menu_item, null);
				ctv = (CustomTextView) convertView.findViewById(R.id.item_text);
				convertView.setTag(ctv);
			} else {
				ctv = (CustomTextView) convertView.getTag();
			}
			
			ctv.setText( menuItems.get(position).getItemName() );
			((AllInOneActivity)mContext).setBrandingTextColor(ctv);
			
			return convertView;
		}
	}
	
	private Context mContext;
	private LinearLayout mContentView;
	private ListView mMenuListView;
	private CustomDropDownMenuAdapter mCustomDropDownMenuAdapter;
	private CustomDropDownMenuItemClickListener mListener;
	
	public CustomDropDownMenu(Context context) {
		super( context );
		mContext = context;
		mContentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.drop_down_menu, null);
		mMenuListView = (ListView) mContentView.findViewById(R.id.dropdown_list);
		mCustomDropDownMenuAdapter = new CustomDropDownMenuAdapter();
	}
	
	public void showMenu(View anchor) {
		// setupView runs on every call, so the adapter, click listener, content view and
		// background are attached each time the menu is shown.
		setupView();
		
		// Always pack the view so that we have the right dimensions for the menu.
		mContentView.measure(0, 0);
		
		// To show the drop down menu towards left, set xoff parameter to negative of menu width
		int xoff = anchor.getWidth() - mContentView.getMeasuredWidth();
		
		// For RTL languages, show the drop down menu towards right, set xoff to negative of anchor width
		if( mContext.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ) {
			// In the default case, a 100 px anchor and a 250 px menu give xoff = -150, so the
			// menu's right edge lines up with the anchor's; in RTL the offset is -100 whatever the
			// menu width.
			xoff = -anchor.getWidth();
		}
		
		int yoff = (int) mContext.getResources().getDimension(R.dimen.tablet_nav_menu_dropdown_margin_top);
		
		super.showAsDropDown(anchor, xoff, yoff);
	}

	private void setupView() {
		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A focusable popup receives key events, so the back key dismisses it.
		setFocusable(true);
		mMenuListView.setAdapter(mCustomDropDownMenuAdapter);
		mMenuListView.setOnItemClickListener(this);
		setContentView(mContentView);
		setBackgroundDrawable(mContext.getResources().getDrawable(
				R.drawable.custom_dropdown_menu_bg));
	}
	
	public void addMenuItem(String itemName, int itemId) {
		CustomDropDownMenuItem menuItem = new CustomDropDownMenuItem(itemName, itemId);
		mCustomDropDownMenuAdapter.addItem(menuItem);
	}
	
	/**
	 * The argument is an item id, not a list position; an id that is not present is ignored.
	 */
	public void removeMenuItem(int idx){
		mCustomDropDownMenuAdapter.removeItem(idx);
	}
	
	public boolean hasItem(int itemId) {
		return mCustomDropDownMenuAdapter.hasItem(itemId);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
		// The popup is dismissed even when no listener is set.
		dismiss();
		if(mListener != null) {
			// id comes from the adapter's getItemId, so it is the int given to addMenuItem, and
			// narrowing it back to int loses nothing.
			mListener.onDropDownMenuItemClick( (int)id );
		}
	}
	
	public void setOnItemClickListener(CustomDropDownMenuItemClickListener listener) {
		mListener = listener;
	}
}
