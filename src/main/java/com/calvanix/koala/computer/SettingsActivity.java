/*
 * Runs the settings screen. It reads shared static state from LoginActivity, QuizActivity,
 * SplashActivity and MainActivity, shows it, and writes changes back to those static fields and to
 * stored preferences. onCreate binds the views and fills them from the static flags and a disk
 * cache summary, then registers this activity as the one click and check listener; both listener
 * methods dispatch by comparing the source view's identity. Slower work runs off the UI thread
 * (the version check and question-bank refresh as AsyncTasks, cache deletion on a plain thread),
 * and each reports back through a toast on the UI thread.
 */
package com.calvanix.koala.computer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.calvanix.koala.computer.adapter.LikeQuestionBanksAdapter;
import com.calvanix.koala.computer.adapter.LikeQuestionBanksAdapter.LikeQuestionBanksListItemViews;
import com.calvanix.koala.computer.rest.AppVerServiceManager;
import com.calvanix.koala.computer.rest.AppVerWebService;
import com.calvanix.koala.computer.rest.CheckVersionResult;
import com.calvanix.koala.computer.util.UpdateApp;
import com.calvanix.koala.core.model.DiskCacheInfo;
import com.calvanix.koala.core.model.DiskCacheInfo.FileInfo;
import com.calvanix.koala.core.model.QuestionBankUpdateStat;
import com.calvanix.koala.core.service.KoalaService;
import com.calvanix.koala.core.service.KoalaServiceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity implements OnClickListener,
		OnCheckedChangeListener {

	private ImageButton backView;
	private TextView questionBanksInfoView;
	private ImageView likeQuestionBanksView;
	private Switch enableSkipOperateQuestionView;
	private Switch autoUpdateAppView;
	private ImageView checkAppUpdateView;
	private TextView appVersionView;
	private TextView cacheInfoView;
	private ImageView clearCacheView;
	private ImageView contactUsView;
	private ImageView feedbackView;
	private ImageView aboutView;
	private TextView exitLoginView;

	/**
	 * One toast is reused through setText, so a new message replaces the one on screen instead of
	 * queueing behind it. It is created in onCreate with empty text.
	 */
	private Toast toast;

	/**
	 * Assigned at the end of onCreate; CheckAppUpdateAsyncTask calls it from its background
	 * thread.
	 */
	private AppVerWebService mAppVerWebService;
	/**
	 * Snapshot of the cache taken in onCreate; cleanCache deletes exactly the files listed here,
	 * not files cached after the screen opened.
	 */
	private DiskCacheInfo diskCacheInfo;

	@SuppressLint({ "DefaultLocale", "ShowToast" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		getActionBar().hide();

		// Must run before any code below touches a view field, since every field starts out null.
		findViews();

		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		updateQuestionBanksInfo();
		enableSkipOperateQuestionView
				.setChecked(QuizActivity.enableSkipOperateQuestion);
		autoUpdateAppView.setChecked(SplashActivity.autoUpdateApp);
		appVersionView.setText(String.format("V%s",
				getResources().getText(R.string.version)));
		// Sizes use binary units: 1536 bytes shows as "1.5KB" and 3145728 as "3.0MB". Zero shows
		// the placeholder text that cleanCache later compares against. On an exception the label
		// keeps its layout text.
		try {
			diskCacheInfo = KoalaServiceImpl.getInstance(this)
					.findDiskCacheInfo(null);
			long totalSize = diskCacheInfo.getTotalSize();
			String sizeDesc;
			if (totalSize == 0)
				sizeDesc = "无";
			else if (totalSize < 1024)
				sizeDesc = totalSize + "B";
			else if (totalSize < 1024 * 1024)
				sizeDesc = String.format("%.1fKB", totalSize / 1024f);
			else
				sizeDesc = String.format("%.1fMB", totalSize / (1024f * 1024));
			cacheInfoView.setText(sizeDesc);
		} catch (Exception e) {
			e.printStackTrace();
		}

		backView.setOnClickListener(this);
		likeQuestionBanksView.setOnClickListener(this);
		enableSkipOperateQuestionView.setOnCheckedChangeListener(this);
		autoUpdateAppView.setOnCheckedChangeListener(this);
		checkAppUpdateView.setOnClickListener(this);
		clearCacheView.setOnClickListener(this);
		contactUsView.setOnClickListener(this);
		feedbackView.setOnClickListener(this);
		aboutView.setOnClickListener(this);
		// The logout entry is shown and wired only when logged in; otherwise exitLoginView never
		// gets this listener.
		if (LoginActivity.mLogon) {
			exitLoginView.setVisibility(View.VISIBLE);
			exitLoginView.setOnClickListener(this);
		}

		// Must run before checkAppUpdate, whose task uses mAppVerWebService.
		AppVerServiceManager.initWebServices(getString(R.string.appver_baseurl));
		mAppVerWebService = AppVerServiceManager.getAppVerWebService();
	}

	@Override
	public void onClick(View v) {
		// Views are matched by reference against the fields set in findViews.
		if (v == backView) {
			finish();
		} else if (v == likeQuestionBanksView) {
			likeQuestionBanks();
		} else if (v == checkAppUpdateView) {
			checkAppUpdate();
		} else if (v == clearCacheView) {
			cleanCache();
		} else if (v == contactUsView) {
			contactUs();
		} else if (v == feedbackView) {
			feedback();
		} else if (v == aboutView) {
			about();
		} else if (v == exitLoginView) {
			exitLogin();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == enableSkipOperateQuestionView) {
			enableSkipOperateQuestion(isChecked);
		} else if (buttonView == autoUpdateAppView) {
			autoUpdateApp(isChecked);
		}
	}

	/**
	 * Shows a dialog listing every question bank with a checkbox. Tapping a row flips its checkbox
	 * and records the state in the adapter's selectedMap by position. OK rebuilds the chosen bank
	 * list from that map.
	 */
	private void likeQuestionBanks() {
		final Dialog dlg = new Dialog(this);
		dlg.show();
		Window window = dlg.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setContentView(R.layout.like_questionbanks_dialog);
		ListView listView = (ListView) dlg.findViewById(R.id.questionbank_list);
		final LikeQuestionBanksAdapter adapter = new LikeQuestionBanksAdapter(
				this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row's tag holds its child views; the checkbox state is copied into
				// selectedMap, which the OK handler reads, and the list is then redrawn from it.
				LikeQuestionBanksListItemViews views = (LikeQuestionBanksListItemViews) view
						.getTag();
				views.likeCheckBox.toggle();
				adapter.selectedMap.put(position, views.likeCheckBox.isChecked());
				adapter.notifyDataSetChanged();
			}
		});
		Button ok = (Button) window.findViewById(R.id.ok);
		Button cancel = (Button) window.findViewById(R.id.cancel);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Names are collected in allBankNames order, so the saved list keeps the adapter's
				// ordering.
				List<String> banks = new ArrayList<String>();
				for (int i = 0; i < adapter.allBankNames.length; i++)
					if (adapter.selectedMap.get(i))
						banks.add(adapter.allBankNames[i]);
				// An empty selection is refused with a toast and the dialog stays open.
				if (banks.isEmpty()) {
					toast.setText(R.string.no_questionbank_selected);
					toast.show();
				} else {
					// Read before QUESTION_BANKS is replaced, so it names the bank current in the
					// old list.
					String currentBankName = MainActivity.getQuestionBankName();
					LoginActivity.QUESTION_BANKS = banks
							.toArray(new String[0]);
					LoginActivity.saveQuestionBankNames(SettingsActivity.this);
					// Looks for the old current bank in the new list; with duplicates the last
					// match wins. Example: current "B", new list [A, B, C] gives index 1 and
					// updateQuestionBanks(-1, false); if B was dropped, the index resets to 0 and
					// 0 is passed.
					int newQuestionBankIndex = -1;
					for (int i = 0; i < banks.size(); i++) {
						if (banks.get(i).equals(currentBankName))
							newQuestionBankIndex = i;
					}
					if (newQuestionBankIndex == -1) {
						MainActivity.mQuestionBankIndex = 0;
						MainActivity.mainActivity.updateQuestionBanks(0, false);
					} else {
						MainActivity.mQuestionBankIndex = newQuestionBankIndex;
						MainActivity.mainActivity.updateQuestionBanks(-1, false);
					}
					updateQuestionBanksInfo();
					// The server refresh runs only for a logged-in user; the local list is saved
					// either way.
					if (LoginActivity.mLogon)
						new UpdateDataTask().execute((Void) null);
					dlg.dismiss();
				}
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
	}

	/**
	 * Saves the choice and also sets the static flag, so the running app sees the change without
	 * reloading preferences.
	 */
	private void enableSkipOperateQuestion(boolean isChecked) {
		Editor editor = LoginActivity.getPreferences(this).edit();
		editor.putBoolean("enableSkipOperateQuestion", isChecked).commit();
		QuizActivity.enableSkipOperateQuestion = isChecked;
	}

	/**
	 * Same pattern as enableSkipOperateQuestion, for the flag SplashActivity reads.
	 */
	private void autoUpdateApp(boolean isChecked) {
		Editor editor = LoginActivity.getPreferences(this).edit();
		editor.putBoolean("autoUpdateApp", isChecked).commit();
		SplashActivity.autoUpdateApp = isChecked;
	}

	private void checkAppUpdate() {
		new CheckAppUpdateAsyncTask().execute();
	}

	/**
	 * doInBackground returns true only when the server reports errno 0 and a latest version string
	 * that differs from this build's version. The strings are compared with equals, so any
	 * difference counts. onPostExecute then offers the download.
	 */
	public class CheckAppUpdateAsyncTask extends
			AsyncTask<Void, Void, Boolean> {

		/**
		 * This task's own toast, separate from the activity's shared one, so progress and result
		 * messages replace each other.
		 */
		private Toast toast;
		/**
		 * Written on the background thread and read later in the UI-thread runnables and in
		 * onPostExecute.
		 */
		private CheckVersionResult checkResult;

		@Override
		protected void onPreExecute() {
			toast = Toast.makeText(SettingsActivity.this,
					R.string.checking_appupdate, Toast.LENGTH_LONG);
			toast.show();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				checkResult = mAppVerWebService.checkVersion(
						getString(R.string.appid),
						getString(R.string.version));
				// The error toast is posted to the UI thread because doInBackground may not touch
				// views.
				if (checkResult.getErrno() != 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toast.setText(String
									.format(getResources()
											.getString(
													R.string.check_new_version_error),
											checkResult.getErrmsg(),
											checkResult.getErrno()));
							toast.show();
						}
					});
					return false;
				}
				if (!checkResult.getLatestVersion().equals(
						getString(R.string.version)))
					return true;
				else
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toast.setText(R.string.no_new_version_available);
							toast.show();
						}
					});
			} catch (Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						toast.setText(R.string.check_new_version_failed);
						toast.show();
					}
				});
			}
			// Reached for "no new version" and for failures; onPostExecute then does nothing,
			// since the toast was already shown.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Importance 2 gets a non-cancelable message dialog whose only button starts the
				// update. Any other value gets a yes/no confirm dialog the user can decline.
				if (checkResult.getImportance() != 2) {
					final AlertDialog dlg = new AlertDialog.Builder(
							SettingsActivity.this).create();
					dlg.setCancelable(false);
					dlg.setCanceledOnTouchOutside(false);
					dlg.show();
					Window window = dlg.getWindow();
					window.setContentView(R.layout.confirm_dialog);
					((TextView) window.findViewById(R.id.title))
							.setText(R.string.auto_update);
					TextView promptText = (TextView) window
							.findViewById(R.id.prompt);
					promptText.setText(String.format(getResources()
							.getString(R.string.new_version_available),
							checkResult.getLatestVersion(),
							checkResult.getUpdateContent()));
					Button noButton = (Button) window.findViewById(R.id.no);
					noButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dlg.dismiss();
						}
					});
					Button yesButton = (Button) window.findViewById(R.id.yes);
					yesButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dlg.dismiss();
							// UpdateApp gets the activity as its context before execute is called
							// with the download URL.
							UpdateApp updateApp = new UpdateApp();
							updateApp.setContext(SettingsActivity.this);
							updateApp.execute(checkResult.getDownloadUrl());
						}
					});
				} else {
					final AlertDialog dlg = new AlertDialog.Builder(
							SettingsActivity.this).create();
					dlg.setCancelable(false);
					dlg.setCanceledOnTouchOutside(false);
					dlg.show();
					Window window = dlg.getWindow();
					window.setContentView(R.layout.message_dialog);
					((TextView) window.findViewById(R.id.title))
							.setText(R.string.important_update);
					TextView messageView = (TextView) window
							.findViewById(R.id.message);
					messageView.setText(String.format(getResources()
							.getString(R.string.new_version_update),
							checkResult.getLatestVersion(),
							checkResult.getUpdateContent()));
					Button okButton = (Button) window.findViewById(R.id.ok);
					okButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dlg.dismiss();
							UpdateApp updateApp = new UpdateApp();
							updateApp.setContext(SettingsActivity.this);
							updateApp.execute(checkResult.getDownloadUrl());
						}
					});
				}
			}
		}
	}

	private void cleanCache() {
		// The choice depends on the label text matching the placeholder set in onCreate or after a
		// previous clean.
		if (cacheInfoView.getText().equals("无")) {
			toast.setText(R.string.no_disk_cache_exists);
			toast.show();
		} else {
			toast.setText(R.string.cleaning_disk_cache);
			toast.show();
			// Files are deleted on a worker thread and their delete results are ignored. The
			// stored cache records are removed after the files. The label resets on the UI thread
			// even if removing the records throws.
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (FileInfo fileInfo : diskCacheInfo.getFileInfos())
						new File(fileInfo.getLocalPath()).delete();
					try {
						KoalaServiceImpl.getInstance(SettingsActivity.this)
								.removeDiskCacheInfo(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cacheInfoView.setText("无");
							toast.setText(R.string.clean_disk_cache_done);
							toast.show();
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Refreshes every bank in LoginActivity.QUESTION_BANKS through KoalaService and sums the
	 * changes into one stat object. onPostExecute reports either an error or the totals.
	 */
	public class UpdateDataTask extends AsyncTask<Void, Void, Boolean> {

		private KoalaService mKoalaService;
		private Toast toast;
		/**
		 * Shared by all banks, so the counts reported at the end are totals over the whole run.
		 */
		private QuestionBankUpdateStat stat = new QuestionBankUpdateStat();
		private String mErrorMessage = null;

		@Override
		protected void onPreExecute() {
			this.mKoalaService = KoalaServiceImpl
					.getInstance(SettingsActivity.this);
			toast = Toast.makeText(SettingsActivity.this, R.string.updating_data, Toast.LENGTH_LONG);
			toast.show();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				List<String> updateFailedBanks = new ArrayList<String>();
				for (String bank : LoginActivity.QUESTION_BANKS) {
					// A nonzero return marks that bank as failed, and the loop still goes on to
					// the remaining banks.
					if (mKoalaService.updateQuestionBank(bank, stat) != 0)
						updateFailedBanks.add(bank);
				}
				if (!updateFailedBanks.isEmpty()) {
					// Joins the failed names with commas, e.g. [A, C] becomes "A,C".
					String banks = updateFailedBanks.get(0);
					for (int i = 1; i < updateFailedBanks.size(); i++)
						banks += "," + updateFailedBanks.get(i);
					mErrorMessage = String.format(
							getResources().getString(
									R.string.update_data_failed), banks);
					return false;
				}
			} catch (Exception e) {
				// An exception stops the remaining banks. getMessage falls back to toString when
				// it returns null.
				mErrorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Branches on mErrorMessage rather than success; every false return sets a message
			// first.
			if (mErrorMessage != null) {
				toast.setText(mErrorMessage);
				toast.show();
			} else if (stat.hasUpdate()) {
				// Builds the prefix, then only the nonzero counts separated by commas. Example:
				// new 3, deleted 0, modified 2 gives the prefix, the new-questions text, ",", then
				// the updated-questions text.
				StringBuilder sb = new StringBuilder();
				sb.append(getResources().getString(R.string.thisTime));
				boolean first = true;
				if (stat.getNewCount() != 0) {
					sb.append(String.format(getResources().getString(
							R.string.new_questions), stat.getNewCount()));
					first = false;
				}
				if (stat.getDeletedCount() != 0) {
					if (!first)
						sb.append(",");
					sb.append(String.format(getResources().getString(
							R.string.remove_questions),
							stat.getDeletedCount()));
					first = false;
				}
				if (stat.getModifiedCount() != 0) {
					if (!first)
						sb.append(",");
					sb.append(String.format(getResources().getString(
							R.string.update_questions), stat.getModifiedCount()));
				}

				toast.setText(sb.toString());
				toast.show();
			} else {
				toast.setText(R.string.update_data_unchanged);
				toast.show();
			}
		}
	}

	private void contactUs() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.message_dialog);
		((TextView) window.findViewById(R.id.title))
				.setText(R.string.contact_us);
		((TextView) window.findViewById(R.id.message))
				.setText(R.string.contact_us_content);
		Button okButton = (Button) window.findViewById(R.id.ok);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
	}

	private void feedback() {
		// Feedback needs a logged-in user; otherwise only a toast is shown.
		if (!LoginActivity.mLogon) {
			toast.setText(R.string.not_logon_yet);
			toast.show();
		} else {
			Intent intent = new Intent();
			intent.setClass(this, FeedbackActivity.class);
			startActivity(intent);
		}
	}

	private void about() {
		Intent intent = new Intent();
		intent.setClass(this, AboutActivity.class);
		startActivity(intent);
	}

	/**
	 * Logs out, then clears the saved credentials and stored third-party login keys. A logout
	 * exception is only printed, and the preferences are still cleared. commit writes
	 * synchronously, so the changes are stored before both activities finish and System.exit ends
	 * the process.
	 */
	private void exitLogin() {
		try {
			KoalaServiceImpl.getInstance(this).logout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Editor editor = LoginActivity.getPreferences(this).edit();
		editor.putBoolean("login_remember_password", false)
				.putString("login_username", "")
				.putString("login_password", "")
				.putString("login_nickname", "");
		editor.remove("qq_openid");
		editor.remove("qq_access_token");
		editor.remove("qq_expires_at");
		editor.remove("qq_nickname");
		editor.remove("weixin_openid");
		editor.remove("weixin_access_token");
		editor.remove("weixin");
		editor.commit();
		finish();
		MainActivity.mainActivity.finish();
		System.exit(0);
	}

	/**
	 * Shows the number of chosen banks against the total available, e.g. 3 chosen of 10 fills the
	 * two counts as 3 and 10.
	 */
	private void updateQuestionBanksInfo() {
		questionBanksInfoView.setText(String.format("%d个(共%d个)",
				LoginActivity.QUESTION_BANKS.length,
				LoginActivity.ALL_QUESTION_BANKS.size()));
	}

	private void findViews() {
		backView = (ImageButton) findViewById(R.id.back);
		questionBanksInfoView = (TextView) findViewById(R.id.questionBanksInfo);
		likeQuestionBanksView = (ImageView) findViewById(R.id.likeQuestionBanks);
		enableSkipOperateQuestionView = (Switch) findViewById(R.id.enableSkipOperateQuestion);
		autoUpdateAppView = (Switch) findViewById(R.id.autoUpdateApp);
		checkAppUpdateView = (ImageView) findViewById(R.id.checkAppUpdate);
		appVersionView = (TextView) findViewById(R.id.app_version);
		cacheInfoView = (TextView) findViewById(R.id.cacheInfo);
		clearCacheView = (ImageView) findViewById(R.id.clearCache);
		contactUsView = (ImageView) findViewById(R.id.contactUs);
		feedbackView = (ImageView) findViewById(R.id.feedback);
		aboutView = (ImageView) findViewById(R.id.about);
		exitLoginView = (TextView) findViewById(R.id.exitLogin);
	}
}
