/*
 * A popup menu: a white ListView inside a focusable PopupWindow 160 dp wide, fed from the items
 * list through an ArrayAdapter. Callers add items and set a click listener, then show the menu
 * below a view or at a position; dismiss hides it.
 */
package com.calvanix.koala.computer.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * A popup list of text items.
 */
public class PopMenu {
	/**
	 * The adapter wraps this same list but is never notified of additions, so add items before the
	 * menu is shown.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	private ListView listView;
	private PopupWindow popupWindow;

	public PopMenu(Context context) {
		listView = new ListView(context);
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
		popupWindow = new PopupWindow(listView, DensityUtil.dip2px(context, 160), ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		// Outside touches together with a background drawable let a tap outside the popup dismiss
		// it.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	public void addItem(String item) {
		items.add(item);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}

	public void showAsDropDown(View parent) {
		popupWindow.showAsDropDown(parent);
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		popupWindow.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}
}
