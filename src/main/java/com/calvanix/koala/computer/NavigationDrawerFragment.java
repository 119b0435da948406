/*
 * Drawer fragment that lists the chosen question banks from LoginActivity.QUESTION_BANKS and shows
 * the user's nickname and portrait. Every selection, whether a list click, the first pick in
 * onCreateView or a deferred one, goes through selectItem. selectItem checks the row, closes the
 * drawer once setUp has supplied it, and reports the position to the host activity.
 * updateQuestionBanks lets the host refill the list and select a bank at once, or keep it in
 * mPendingPosition until onResume when the fragment is not resumed.
 */
package com.calvanix.koala.computer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

/**
 * The drawer: the user's portrait and nickname, the chosen question banks, and the entry that
 * opens SettingsActivity.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * The host activity must implement this; it receives the selected row index.
	 */
	public static interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;
	private ListView mBanksView;
	private ImageView mPortraitView;
	private TextView mNicknameView;
	/**
	 * Row index checked in the list; it starts at 0, so the first bank is selected when the view
	 * is built.
	 */
	private int mCurrentSelectedPosition = 0;
	/**
	 * -1 means no selection is waiting for onResume.
	 */
	private int mPendingPosition = -1;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement
		// NavigationDrawerCallbacks.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		mPortraitView = (ImageView) rootView.findViewById(R.id.portrait);
		mNicknameView = (TextView) rootView.findViewById(R.id.nickname);
		mBanksView = (ListView) rootView.findViewById(R.id.banks);
		mBanksView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		rootView.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
			}
		});
		fillBanks();
		showUserInfo();
		// The first selection is reported to the host as soon as the view is built, before setUp
		// may have run, so the drawer is not closed here.
		selectItem(mCurrentSelectedPosition);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Applies a selection requested by updateQuestionBanks while the fragment was not resumed.
		if (mPendingPosition >= 0) {
			selectItem(mPendingPosition);
		}
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Until this runs, isDrawerOpen returns false and selectItem skips closing the drawer.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Shows the current nickname and the portrait file; may be called from any thread.
	 */
	public void updateUserInfo() {
		// Posts to the UI thread because the views may only be changed there.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showUserInfo();
			}
		});
	}

	/**
	 * Lists LoginActivity.QUESTION_BANKS again. A position of 0 or more selects that bank; -1
	 * keeps MainActivity's current bank, reloading it only when forced.
	 */
	public void updateQuestionBanks(int currentSelectedPosition, boolean force) {
		fillBanks();
		int position = currentSelectedPosition;
		if (position < 0) {
			// For example, with mQuestionBankIndex 2, a call with -1 and force false checks row 2
			// and sends no callback, while force true goes on to select row 2 and notify the host.
			mCurrentSelectedPosition = MainActivity.mQuestionBankIndex;
			mBanksView.setItemChecked(mCurrentSelectedPosition, true);
			position = force ? mCurrentSelectedPosition : -1;
		}
		if (position >= 0) {
			// Selecting while paused would call back into an activity that is not in the
			// foreground, so the position is kept for onResume instead.
			if (isResumed()) {
				selectItem(position);
			} else {
				mPendingPosition = position;
			}
		}
	}

	private void fillBanks() {
		mBanksView.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_activated_1, LoginActivity.QUESTION_BANKS));
	}

	private void showUserInfo() {
		// A null nickname shows as empty text.
		mNicknameView.setText(LoginActivity.mNickname == null ? "" : LoginActivity.mNickname);
		File portraitFile = UserInfoActivity.getPortraitFile();
		// The portrait file is decoded again on each call; the default drawable is used when the
		// file is absent.
		if (portraitFile.exists()) {
			mPortraitView.setImageBitmap(BitmapFactory.decodeFile(portraitFile.getAbsolutePath()));
		} else {
			mPortraitView.setImageResource(R.drawable.portrait_default);
		}
	}

	private void selectItem(int position) {
		// Clears any pending position so onResume does not repeat this selection.
		mPendingPosition = -1;
		mCurrentSelectedPosition = position;
		mBanksView.setItemChecked(position, true);
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		mCallbacks.onNavigationDrawerItemSelected(position);
	}
}
