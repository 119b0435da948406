/*
 * Lists every question bank by name with a checkbox. The constructor copies
 * LoginActivity.ALL_QUESTION_BANKS into an array in iteration order. It marks a position selected
 * when that name also appears in LoginActivity.QUESTION_BANKS. getView then draws rows from that
 * array and map.
 */
package com.calvanix.koala.computer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calvanix.koala.computer.LoginActivity;
import com.calvanix.koala.computer.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class LikeQuestionBanksAdapter extends BaseAdapter {
	public String[] allBankNames; 
	private Context context; 
	/**
	 * Holds an entry for every position from 0 to length-1 from the constructor, so getView's
	 * unboxing of get(position) does not meet null.
	 */
	public Map<Integer, Boolean> selectedMap; 
	/**
	 * Positions as decimal strings, added or removed each time a row is drawn, so it reflects only
	 * rows drawn so far.
	 */
	private HashSet<String> bankIdSet; 
		
	/**
	 * View holder stored as the row's tag, so recycled rows skip findViewById.
	 */
	public static class LikeQuestionBanksListItemViews {
		public TextView bankNameView;  
		public CheckBox likeCheckBox; 
	} 
	 
	@SuppressLint("UseSparseArrays")
	public LikeQuestionBanksAdapter(Context context) { 
		this.context = context;  
		allBankNames = new String[LoginActivity.ALL_QUESTION_BANKS.size()];  
		{
			int i = 0;
			for(String s : LoginActivity.ALL_QUESTION_BANKS) {
				allBankNames[i++] = s;
			}
		}  
		selectedMap = new HashMap<Integer, Boolean>(); 
		bankIdSet = new HashSet<String>(); 
		for (int i = 0; i < allBankNames.length; i++) {
			boolean found = false;
			// Linear scan with equals. For example, with three names in ALL_QUESTION_BANKS where
			// only the second is in QUESTION_BANKS, the map becomes {0=false, 1=true, 2=false}.
			for (int j = 0; j < LoginActivity.QUESTION_BANKS.length; j++) {
				if (LoginActivity.QUESTION_BANKS[j].equals(allBankNames[i])) {
					found = true;
					break;
				}
			}
			if (found) {
				selectedMap.put(i, true);
			} else {
				selectedMap.put(i, false);
			}
		}
	} 
	 
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LikeQuestionBanksListItemViews listItemViews = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.like_questionbanks_list_item, null);
			listItemViews = new LikeQuestionBanksListItemViews();
			listItemViews.bankNameView = (TextView)convertView.findViewById(R.id.bank_name);
			listItemViews.likeCheckBox = (CheckBox)convertView.findViewById(R.id.like);
			convertView.setTag(listItemViews); 
		} else {
			listItemViews = (LikeQuestionBanksListItemViews)convertView.getTag();
		}  
		listItemViews.bankNameView.setText(allBankNames[position]);
		listItemViews.likeCheckBox.setChecked(selectedMap.get(position));
		if (selectedMap.get(position)) {
			bankIdSet.add(String.valueOf(position));
		} else {
			bankIdSet.remove(String.valueOf(position));
		}
		return convertView;
	} 

	@Override
	public int getCount() {
		return allBankNames.length;
	}

	@Override
	public Object getItem(int position) {
		return allBankNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	} 
}
