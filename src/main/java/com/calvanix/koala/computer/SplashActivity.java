/*
 * Shows a splash screen while a background task prepares the app, then opens the main screen or
 * the login screen. onCreate reads the auto-update preference, sets up both web service clients
 * and starts MyAsyncTask, whose doInBackground runs initApplication. That method may check for a
 * new app version, tries a cached-profile logon and then a saved username and password, and after
 * a login syncs question bank names and content. Status text and toasts are posted with
 * runOnUiThread because this work runs off the UI thread. The status code it returns, plus
 * checkResult and mErrorMessage written in the background, drive onPostExecute's dialogs or
 * activity switch.
 */
package com.calvanix.koala.computer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calvanix.koala.computer.rest.AppVerServiceManager;
import com.calvanix.koala.computer.rest.AppVerWebService;
import com.calvanix.koala.computer.rest.CheckVersionResult;
import com.calvanix.koala.computer.util.UpdateApp;
import com.calvanix.koala.core.model.QuestionBankUpdateStat;
import com.calvanix.koala.core.service.KoalaService;
import com.calvanix.koala.core.service.KoalaServiceImpl;
import com.calvanix.koala.iexam.model.UserInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class SplashActivity extends Activity {
	private static final String TAG = "SplashActivity";
	/**
	 * Minimum time in milliseconds the splash stays visible; doInBackground sleeps for the rest,
	 * so a 300 ms initialization sleeps 500 ms more.
	 */
	private static final int SHOW_TIME_MIN = 800;

	/* Init application status code */
	private static final int LOGIN_OK = 0;
	private static final int INIT_FAILED = 1;
	private static final int NO_LOGIN = 2;
	private static final int LOGIN_FAILED = 3;
	/**
	 * Status codes are returned by initApplication and read only by onPostExecute; NEW_VERSION
	 * stops initialization before any login is tried.
	 */
	private static final int NEW_VERSION = 4;

	private TextView mVersionNameText;
	private TextView mStatusTextView;
	/**
	 * Written on the background thread by initApplication and login, and shown in the LOGIN_FAILED
	 * dialog, where null is replaced by an "unknown reason" text.
	 */
	private String mErrorMessage; /* Error message */
	private QuestionBankUpdateStat stat = new QuestionBankUpdateStat(); /* Update question bank statistics */

	private AppVerWebService mAppVerWebService;
	private KoalaService mKoalaService;
	/**
	 * Set only by checkNewVersion; onPostExecute reads it only for NEW_VERSION, which is returned
	 * only after checkVersion has succeeded, so it is set on that path.
	 */
	private CheckVersionResult checkResult;
	/**
	 * Reloaded from preferences on each onCreate, defaulting to true; when false the task is
	 * started with the skip flag, so no URL validation or version check runs.
	 */
	public static boolean autoUpdateApp = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		mVersionNameText = (TextView)findViewById(R.id.version_name);
		mVersionNameText.setText(R.string.version);
		mStatusTextView = (TextView)findViewById(R.id.status);
		mStatusTextView.setText(R.string.status_init_app);

		// Read before the task starts because the task's argument is derived from it.
		autoUpdateApp = LoginActivity.getPreferences(this).getBoolean("autoUpdateApp", true);

		// Both services get their base URLs before their instances are fetched, and both are ready
		// before the task that calls them starts.
		AppVerServiceManager.initWebServices(getString(R.string.appver_baseurl));
		mAppVerWebService = AppVerServiceManager.getAppVerWebService();

		KoalaServiceImpl.initWebServices(getString(R.string.webservice_baseurl));
		mKoalaService = KoalaServiceImpl.getInstance(this);

		/* Show splash screen, initialize in background, and then start LoginActivity or MainActivity;
		 * the version check is skipped when auto update is off */
		new MyAsyncTask().execute(!autoUpdateApp);
	}

	/**
	 * Initialize Application
	 * <ol>
	 * 	<li> Load question bank names
	 * 	<li> Check new version unless skipped
	 * 	<li> Check if QQ login has timed out, if not, login with the QQ account
	 * 	<li> If QQ login was skipped or failed, try to login using saved username & password
	 * 	<li> Check if new question banks are available
	 * 	<li> Update question banks
	 * </ol>
	 * @return LOGIN_OK, NO_LOGIN, LOGIN_FAILED or NEW_VERSION
	 */
	private int initApplication(final QuestionBankUpdateStat stat, final boolean immediateEnter) {
		// Runs before any early return, so every outcome, NO_LOGIN and NEW_VERSION included,
		// follows this load.
		LoginActivity.loadQuestionBankNames(this);

		boolean loginOK = false;
		// immediateEnter is true when auto update is off or the user declined an update, and then
		// both the URL validation and the version check are skipped.
		if (!immediateEnter) {
			String baseUrl = this.getResources().getString(R.string.webservice_baseurl);
			try {
				// Parsed only to validate it; a malformed base URL ends initialization as
				// LOGIN_FAILED with the invalid-address message before any network call.
				new URL(baseUrl).getHost();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				mErrorMessage = this.getResources().getString(R.string.invalid_service_address);
				return LOGIN_FAILED;
			}

			// A failed or erroring check returns false, so startup continues as if no update
			// exists.
			if (checkNewVersion()) {
				return NEW_VERSION;
			}
		}

		// The cached-profile logon passes type 1 and the profile held in LoginActivity's static
		// fields; on failure it only logs and toasts, leaves mErrorMessage untouched, and falls
		// through to the password login below.
		if (!LoginActivity.isQQLoginExpired(this)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mStatusTextView.setText(R.string.status_logining);
				}
			});
			try {
				mKoalaService.logonAs(
						1,
						LoginActivity.mOpenId,
						LoginActivity.mNickname,
						LoginActivity.mGender,
						LoginActivity.mDistrict,
						LoginActivity.mOccupation,
						LoginActivity.mPortrait);
				LoginActivity.mLogon = true;
				LoginActivity.mLoginType = 1;
				loginOK = true;
			} catch (Exception e) {
				String errorMessage = (e.getMessage() != null) ? e.getMessage() : this.getResources().getString(R.string.LogonAsFailed);
				Log.w(TAG, errorMessage);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SplashActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		if (!loginOK) {
			/*
			 * Try to login only if password was saved and remember password was set.
			 */
			boolean rememberPassword = LoginActivity.getPreferences(this).getBoolean("login_remember_password", false);
			// Without remember-password or with an empty saved username or password the result is
			// NO_LOGIN, which opens the login screen.
			if (rememberPassword) {
				String username = LoginActivity.getPreferences(this).getString("login_username", "");
				String password = LoginActivity.getPreferences(this).getString("login_password", "");
				if (!TextUtils.isEmpty(username) &&
					!TextUtils.isEmpty(password))
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mStatusTextView.setText(R.string.status_ping_server);
						}
					});
					try {
						// login reports service errors by returning false with mErrorMessage set;
						// exceptions from the bank sync are also caught below, so a sync failure
						// after a good login still yields LOGIN_FAILED.
						if (this.login(username, password)) {
							this.checkQuestionBanks();
							this.updateQuestionBank();
							loginOK = true;
						} else {
							return LOGIN_FAILED;
						}
					} catch (Exception e) {
						mErrorMessage = e.getMessage() != null ? e.getMessage() : this.getResources().getString(R.string.login_exception);
						return LOGIN_FAILED;
					}
				} else {
					/* No saved username/password, let user login again */
					return NO_LOGIN;
				}
			} else {
				/* Always login from LoginActivity */
				return NO_LOGIN;
			}
		} else {
			// After a cached-profile logon the same sync runs, but here exceptions from it are not
			// caught by this method.
			this.checkQuestionBanks();
			this.updateQuestionBank();
		}

		return LOGIN_OK;
	}

	/**
	 * Returns true only when the service reports errno 0 and a latest version string that differs
	 * from the built-in version by string equality; error codes and exceptions each show a toast
	 * and return false.
	 */
	private boolean checkNewVersion() {
		boolean ret = false;
		try {
			checkResult = mAppVerWebService.checkVersion(
					getString(R.string.appid),
					getString(R.string.version));
			if (checkResult.getErrno() != 0) {
				Log.w(TAG, String.format("Check version failed: %s(#%d)", checkResult.getErrmsg(), checkResult.getErrno()));
				// The toast reads checkResult again when it runs on the UI thread, so it uses the
				// field rather than a captured value.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SplashActivity.this,
								String.format(getResources().getString(R.string.check_new_version_error),
								checkResult.getErrmsg(), checkResult.getErrno()),
								Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				if (!checkResult.getLatestVersion().equals(getString(R.string.version))) {
					Log.i(TAG, String.format("New version %s(%s,%d): %s",
							checkResult.getLatestVersion(),
							checkResult.getPublishTime(),
							checkResult.getImportance(),
							checkResult.getUpdateContent()));
					ret = true;
				}
			}
		} catch (Exception e) {
			if (e.getMessage() != null) {
				Log.w(TAG, e.getMessage());
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SplashActivity.this,
							R.string.check_new_version_failed,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		return ret;
	}

	/**
	 * Returns true on success after copying the returned profile into LoginActivity's static
	 * fields with login type 0 and clearing mErrorMessage; on any exception it stores the parsed
	 * message and returns false instead of throwing.
	 */
	private boolean login(final String username, final String password) {
		boolean loginOK = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mStatusTextView.setText(R.string.status_logining);
			}
		});
		try {
			UserInfo userInfo = mKoalaService.login(username, password);
			/* Login OK, remember login settings and the latest user information */
			LoginActivity.mLogon = true;
			LoginActivity.mLoginType = 0;
			LoginActivity.mUsername = username;
			LoginActivity.mPassword = password;
			LoginActivity.mNickname = userInfo.getNickname();
			LoginActivity.mGender = userInfo.getGender();
			LoginActivity.mOccupation = userInfo.getOccupation();
			LoginActivity.mDistrict = userInfo.getDistrict();
			LoginActivity.mPortrait = userInfo.getPortrait();
			mErrorMessage = null;
		} catch (Exception e) {
			mErrorMessage = LoginActivity.parseWebServiceExceptionMessage(this, e);
			loginOK = false;
		}
		return loginOK;
	}

	/**
	 * Adds server bank names that are missing from ALL_QUESTION_BANKS; for local [A, B] and server
	 * [A, C, D] it adds C and D, saves once and toasts "C,D". A null list only toasts and changes
	 * nothing.
	 */
	private void checkQuestionBanks() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mStatusTextView.setText(R.string.checking_question_banks);
			}
		});

		List<String> latestQuestionBankNames = mKoalaService.listQuestionBankNames();
		if (latestQuestionBankNames == null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SplashActivity.this,
							SplashActivity.this.getResources().getString(R.string.checking_question_banks_failed), Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}

		String newQuestionNames = "";
		for (String questionBankName : latestQuestionBankNames) {
			if (!LoginActivity.ALL_QUESTION_BANKS.contains(questionBankName)) {
				/* Question bank added */
				if (!newQuestionNames.isEmpty()) {
					newQuestionNames += ",";
				}
				newQuestionNames += questionBankName;
				LoginActivity.ALL_QUESTION_BANKS.add(questionBankName);
			}
		}
		// Names are saved only when at least one was added.
		if (!newQuestionNames.isEmpty()) {
			LoginActivity.saveQuestionBankNames(this);
			// Copied into a final local so the anonymous Runnable can capture it.
			final String newQuestionNames2 = newQuestionNames;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SplashActivity.this,
							String.format(getResources().getString(R.string.new_question_banks_checked), newQuestionNames2), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Updates each bank in QUESTION_BANKS, accumulating counts into one stat; each bank whose
	 * update returns nonzero gets its own failure toast, and the summary toast is shown only if at
	 * least one bank succeeded.
	 */
	private void updateQuestionBank() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked inside the Runnable, on the UI thread, to choose between the first-load
				// and the update wording.
				boolean justInit = !LoginActivity.hasAnyQuestion(SplashActivity.this);
				mStatusTextView.setText(justInit ? R.string.init_data : R.string.updating_data);
			}
		});

		QuestionBankUpdateStat stat = new QuestionBankUpdateStat();
		boolean allUpdateFailed = true;
		for (final String bank : LoginActivity.QUESTION_BANKS) {
			int ret = mKoalaService.updateQuestionBank(bank, stat);
			if (ret != 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SplashActivity.this, String.format(getResources().getString(R.string.update_data_failed), bank), Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				allUpdateFailed = false;
			}
		}

		if (!allUpdateFailed) {
			if (stat.hasUpdate()) {
				final StringBuilder sb = new StringBuilder();
				sb.append(getResources().getString(R.string.thisTime));
				// needComma puts commas only between present parts: new 3, deleted 0, modified 2
				// gives the prefix, the new-questions text, a comma and the updated-questions
				// text.
				boolean needComma = false;
				if (stat.getNewCount() != 0) {
					sb.append(String.format(getResources().getString(R.string.new_questions), stat.getNewCount()));
					needComma = true;
				}
				if (stat.getDeletedCount() != 0) {
					if (needComma) {
						sb.append(",");
					}
					sb.append(String.format(getResources().getString(R.string.remove_questions), stat.getDeletedCount()));
					needComma = true;
				}
				if (stat.getModifiedCount() != 0) {
					if (needComma) {
						sb.append(",");
					}
					sb.append(String.format(getResources().getString(R.string.update_questions), stat.getModifiedCount()));
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								SplashActivity.this,
								sb.toString(),
								Toast.LENGTH_LONG).show();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								SplashActivity.this,
								R.string.update_data_unchanged,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	/***************************************************
	 *  MyAsyncTask
	 ***************************************************/
	public class MyAsyncTask extends AsyncTask<Boolean, Void, Integer> {

		@Override
		protected Integer doInBackground(Boolean... params) {
			long startTime = System.currentTimeMillis();
			// params[0] is the skip flag: true when started from onCreate with auto update off, or
			// after the user declines an update.
			boolean skipVersionCheck = params[0];
			int result = SplashActivity.this.initApplication(stat, skipVersionCheck);
			long loadingTime = System.currentTimeMillis() - startTime;
			// Negative or zero remaining time means no sleep; an interrupt only cuts the wait
			// short and the result is still returned.
			if (loadingTime < SHOW_TIME_MIN) {
				try {
					Thread.sleep(SHOW_TIME_MIN - loadingTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == NEW_VERSION) {
				// Importance 2 shows a message dialog whose only button starts the download, so
				// there is no way into the app; other values offer a yes/no choice.
				if (checkResult.getImportance() != 2) {
					final AlertDialog dlg = new AlertDialog.Builder(SplashActivity.this).create();
					// Not cancelable, so the dialog closes only through its buttons.
					dlg.setCancelable(false);
					dlg.setCanceledOnTouchOutside(false);
					dlg.show();
					Window window = dlg.getWindow();
					// Content is replaced after show(), once the dialog's own layout has been
					// installed, so the custom layout is the one displayed.
					window.setContentView(R.layout.confirm_dialog);

					TextView title = (TextView)window.findViewById(R.id.title);
					title.setText(R.string.auto_update);

					TextView promptText = (TextView)window.findViewById(R.id.prompt);
					promptText.setText(String.format(getResources().getString(R.string.new_version_available),
							checkResult.getLatestVersion(), checkResult.getUpdateContent()));

					Button noButton = (Button) window.findViewById(R.id.no);
					noButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dlg.dismiss();
							// Reruns the whole initialization without the URL and version checks;
							// this activity stays open until that new task finishes.
							new MyAsyncTask().execute(true);
							// 'true' to skip the version check and enter application directly
						}
					});

					Button yesButton = (Button) window.findViewById(R.id.yes);
					yesButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dlg.dismiss();
							mStatusTextView.setText(R.string.status_update_app);
							UpdateApp updateApp = new UpdateApp();
							updateApp.setContext(SplashActivity.this);
							// The splash stays open showing the update status while UpdateApp
							// handles the download URL.
							updateApp.execute(checkResult.getDownloadUrl());
						}
					});
				} else {
					final AlertDialog dlg = new AlertDialog.Builder(SplashActivity.this).create();
					dlg.setCancelable(false);
					dlg.setCanceledOnTouchOutside(false);
					dlg.show();
					Window window = dlg.getWindow();
					window.setContentView(R.layout.message_dialog);

					TextView title = (TextView)window.findViewById(R.id.title);
					title.setText(R.string.important_update);

					TextView messageView = (TextView)window.findViewById(R.id.message);
					messageView.setText(String.format(getResources().getString(R.string.new_version_update),
							checkResult.getLatestVersion(), checkResult.getUpdateContent()));

					Button okButton = (Button) window.findViewById(R.id.ok);
					okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dlg.dismiss();
							mStatusTextView.setText(R.string.status_update_app);
							UpdateApp updateApp = new UpdateApp();
							updateApp.setContext(SplashActivity.this);
							updateApp.execute(checkResult.getDownloadUrl());
						}
					});
				}
			} else if (result == LOGIN_FAILED) {
				// This path opens the login screen without the fade transition used elsewhere.
				if (!LoginActivity.hasAnyQuestion(SplashActivity.this)) {
					/* There's no any question cached, we cannot start main activity */
					Intent intent = new Intent();
					intent.setClassName(SplashActivity.this, getString(R.string.login_activity));
					startActivity(intent);
					finish();
				} else {
					final AlertDialog dlg = new AlertDialog.Builder(SplashActivity.this).create();
					dlg.setCancelable(false);
					dlg.setCanceledOnTouchOutside(false);
					dlg.show();
					Window window = dlg.getWindow();
					window.setContentView(R.layout.confirm_dialog);

					TextView title = (TextView)window.findViewById(R.id.title);
					title.setText(R.string.login_failed);

					TextView promptText = (TextView)window.findViewById(R.id.prompt);
					promptText.setText(String.format(getResources().getString(R.string.try_login_prompt),
							mErrorMessage == null ? getResources().getString(R.string.unknown_reason) : mErrorMessage));

					Button yesButton = (Button) window.findViewById(R.id.yes);
					yesButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dlg.dismiss();
							Intent intent = new Intent();
							intent.setClassName(SplashActivity.this, getString(R.string.login_activity));
							startActivity(intent);
							finish();
						}
					});

					Button noButton = (Button) window.findViewById(R.id.no);
					noButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Declining the retry opens the main screen on cached questions even
							// though login failed.
							dlg.dismiss();
							Intent intent = new Intent();
							intent.setClassName(SplashActivity.this, getString(R.string.main_activity));
							startActivity(intent);
							finish();
							overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						}
					});
				}
			} else {
				// LOGIN_OK opens the main screen; NO_LOGIN, or any other code, opens the login
				// screen, and only that case gets the fade transition.
				Intent intent = new Intent();
				intent.setClassName(SplashActivity.this,
					getString((result == LOGIN_OK ? R.string.main_activity : R.string.login_activity)));
				startActivity(intent);
				finish();
				if (result != LOGIN_OK) {
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			}
		}
	}
}
