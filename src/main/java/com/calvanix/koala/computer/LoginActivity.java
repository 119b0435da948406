/*
 * Signs the user in with a username and password or through the Tencent QQ SDK, and keeps the
 * session in public static fields that other screens read. A click either starts the QQ flow,
 * whose listener saves the token and its expiry to preferences, or checks the two text fields.
 * Both paths then run LoginTask, which calls the Koala service off the UI thread, fills the
 * session fields, merges in the server's bank names and updates each chosen bank before opening
 * MainActivity. Static helpers load and save the chosen and known bank names as comma-joined
 * preference strings, and check whether a saved QQ login is still valid.
 */
package com.calvanix.koala.computer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.calvanix.koala.core.model.QuestionBankUpdateStat;
import com.calvanix.koala.core.service.KoalaService;
import com.calvanix.koala.core.service.KoalaServiceImpl;
import com.calvanix.koala.core.service.QuizServiceImpl;
import com.calvanix.koala.iexam.model.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 登录活动，并保存登录状态及题库选择
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	/**
	 * One private preferences file holds every key used here: login fields, QQ token fields and
	 * bank names.
	 */
	private static final String PREFERENCES_NAME = "koala";

	public static final String[] DEFAULT_QUESTION_BANKS = new String[] { "计算机应用基础" };
	/** 用户选择的题库 */
	public static String[] QUESTION_BANKS = DEFAULT_QUESTION_BANKS;
	/** 所有已知的题库 */
	public static Set<String> ALL_QUESTION_BANKS = new LinkedHashSet<String>(Arrays.asList(DEFAULT_QUESTION_BANKS));

	/**
	 * Written by LoginTask on its background thread once the service call succeeds; other screens
	 * read these static fields directly.
	 */
	public static boolean mLogon = false;
	public static int mLoginType = 0; // 0:用户名密码 1:QQ
	public static String mUsername;
	public static String mPassword;
	public static String mOpenId;
	public static String mNickname;
	public static String mGender;
	public static String mDistrict;
	public static String mOccupation;
	public static String mPortrait;

	private EditText mUsernameView;
	private EditText mPasswordView;
	private CheckBox mRememberPasswordView;
	private Button mLoginButton;
	private Tencent mTencent;

	/**
	 * Every preference read and write in this class goes through this one file.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Rebuilds ALL_QUESTION_BANKS from the defaults, then the saved known banks, then the chosen
	 * banks, so the defaults stay first in insertion order and every chosen bank is also in the
	 * known set.
	 */
	public static void loadQuestionBankNames(Context context) {
		SharedPreferences sp = getPreferences(context);
		String banks = sp.getString("question_banks", "");
		// An empty stored string means nothing was saved yet. For example, a stored "A,B" with a
		// saved known list of "C" gives QUESTION_BANKS [A, B] and ALL_QUESTION_BANKS [计算机应用基础, C,
		// A, B].
		QUESTION_BANKS = banks.isEmpty() ? DEFAULT_QUESTION_BANKS : banks.split(",");
		ALL_QUESTION_BANKS = new LinkedHashSet<String>(Arrays.asList(DEFAULT_QUESTION_BANKS));
		String allBanks = sp.getString("all_question_banks", "");
		if (!allBanks.isEmpty()) {
			ALL_QUESTION_BANKS.addAll(Arrays.asList(allBanks.split(",")));
		}
		ALL_QUESTION_BANKS.addAll(Arrays.asList(QUESTION_BANKS));
	}

	/**
	 * The comma join mirrors the split in loadQuestionBankNames; commit writes synchronously on
	 * the calling thread.
	 */
	public static void saveQuestionBankNames(Context context) {
		getPreferences(context).edit()
			.putString("question_banks", TextUtils.join(",", QUESTION_BANKS))
			.putString("all_question_banks", TextUtils.join(",", ALL_QUESTION_BANKS))
			.commit();
	}

	/** 所选题库中是否已有试题 */
	public static boolean hasAnyQuestion(Context context) {
		// Stops at the first bank that has a question; an empty QUESTION_BANKS gives false.
		for (String bank : QUESTION_BANKS) {
			if (QuizServiceImpl.getInstance(context).hasAnyQuestion(bank)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 检查保存的QQ账号是否已过期；未过期时载入其openid和昵称
	 */
	public static boolean isQQLoginExpired(Context context) {
		SharedPreferences sp = getPreferences(context);
		String openId = sp.getString("qq_openid", "");
		String accessToken = sp.getString("qq_access_token", "");
		long expiresAt = sp.getLong("qq_expires_at", 0);
		// The expiry defaults to 0, so a QQ login that was never saved always counts as expired,
		// as does one whose expiry is not later than now.
		if (openId.isEmpty() || accessToken.isEmpty() || expiresAt <= System.currentTimeMillis()) {
			return true;
		}
		// Only the unexpired path loads the saved openid and nickname into the session fields.
		mOpenId = openId;
		mNickname = sp.getString("qq_nickname", null);
		return false;
	}

	public static String parseWebServiceExceptionMessage(Context context, Exception e) {
		// Falls back to the localized login_exception text when the exception carries no message.
		return e.getMessage() != null ? e.getMessage() : context.getString(R.string.login_exception);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mUsernameView = (EditText) findViewById(R.id.username);
		mPasswordView = (EditText) findViewById(R.id.password);
		mRememberPasswordView = (CheckBox) findViewById(R.id.remember_password);
		mLoginButton = (Button) findViewById(R.id.login);
		SharedPreferences sp = getPreferences(this);
		// Restores the saved username and checkbox state; the password field is left empty.
		mUsernameView.setText(sp.getString("login_username", ""));
		mRememberPasswordView.setChecked(sp.getBoolean("login_remember_password", false));
		mLoginButton.setOnClickListener(this);
		findViewById(R.id.qq_login).setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the result on so the SDK can call back QQLoginListener; mTencent is null until
		// the QQ button has been clicked.
		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.qq_login) {
			// A new instance is made per click and kept in the field so onActivityResult can
			// forward to it.
			mTencent = Tencent.createInstance(getString(R.string.QQAppId), this);
			mTencent.login(this, "all", new QQLoginListener());
			return;
		}
		String username = mUsernameView.getText().toString();
		String password = mPasswordView.getText().toString();
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.login_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		// Stays disabled until LoginTask.onPostExecute enables it again, which stops a second task
		// from starting meanwhile.
		mLoginButton.setEnabled(false);
		// Login type 0 takes the parameters in the order username, then password.
		new LoginTask(0, mRememberPasswordView.isChecked()).execute(username, password);
	}

	/** QQ登录的结果：保存QQ账号，再以其openid和昵称登录 */
	private class QQLoginListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			// expires_in is in seconds and is added to the current time in milliseconds: 3600
			// gives an expiry of now plus 3,600,000 ms. A missing openid, access_token or
			// expires_in throws JSONException, which is reported through onError with code -1.
			JSONObject json = (JSONObject) response;
			try {
				String openId = json.getString("openid");
				String nickname = json.optString("nickname");
				getPreferences(LoginActivity.this).edit()
					.putString("qq_openid", openId)
					.putString("qq_access_token", json.getString("access_token"))
					.putLong("qq_expires_at", System.currentTimeMillis() + json.getLong("expires_in") * 1000)
					.putString("qq_nickname", nickname)
					.commit();
				mLoginButton.setEnabled(false);
				// Login type 1 takes the parameters in the order openid, then nickname; the
				// remember flag does not apply to QQ logins.
				new LoginTask(1, false).execute(openId, nickname);
			} catch (JSONException e) {
				onError(new UiError(-1, e.getMessage(), null));
			}
		}

		@Override
		public void onError(UiError error) {
			Toast.makeText(LoginActivity.this,
					String.format("%s：%s", getString(R.string.LogonAsFailed), error.errorMessage), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(LoginActivity.this, R.string.qq_login_canceled, Toast.LENGTH_SHORT).show();
		}
	}

	/***************************************************
	 *  LoginTask: logs in (0: username and password, 1: QQ openid and nickname), then brings
	 *  the chosen question banks up to date
	 ***************************************************/
	private class LoginTask extends AsyncTask<String, String, String> {
		/**
		 * One stat object is passed to every bank update in this run.
		 */
		private QuestionBankUpdateStat stat = new QuestionBankUpdateStat();
		private final int loginType;
		private final boolean remember;

		LoginTask(int loginType, boolean remember) {
			this.loginType = loginType;
			this.remember = remember;
		}

		@Override
		protected String doInBackground(String... params) {
			KoalaService koalaService = KoalaServiceImpl.getInstance(LoginActivity.this);
			UserInfo userInfo;
			try {
				// A QQ login calls logonAs with whatever gender, district, occupation and portrait
				// the static fields hold from an earlier login, which may be null; type 0 calls
				// login instead.
				userInfo = loginType == 1
						? koalaService.logonAs(1, params[0], params[1], mGender, mDistrict, mOccupation, mPortrait)
						: koalaService.login(params[0], params[1]);
			} catch (Exception e) {
				// A non-null return is the error message; null signals success to onPostExecute.
				return parseWebServiceExceptionMessage(LoginActivity.this, e);
			}
			// The session fields change only after the service call has returned without an
			// exception.
			mLogon = true;
			mLoginType = loginType;
			if (loginType == 1) {
				mOpenId = params[0];
				mNickname = params[1];
			} else {
				mUsername = params[0];
				mPassword = params[1];
				mNickname = userInfo.getNickname();
				mGender = userInfo.getGender();
				mDistrict = userInfo.getDistrict();
				mOccupation = userInfo.getOccupation();
				mPortrait = userInfo.getPortrait();
				// The password is saved only when remember is checked; otherwise an empty string
				// replaces any password saved before.
				getPreferences(LoginActivity.this).edit()
					.putBoolean("login_remember_password", remember)
					.putString("login_username", params[0])
					.putString("login_password", remember ? params[1] : "")
					.commit();
			}

			// A null list leaves the known banks and the saved preferences unchanged.
			List<String> bankNames = koalaService.listQuestionBankNames();
			if (bankNames != null) {
				ALL_QUESTION_BANKS.addAll(bankNames);
				saveQuestionBankNames(LoginActivity.this);
			}
			for (String bank : QUESTION_BANKS) {
				// A nonzero result counts as failure and raises one toast for that bank; the login
				// still goes on to MainActivity.
				if (koalaService.updateQuestionBank(bank, stat) != 0) {
					publishProgress(String.format(getString(R.string.update_data_failed), bank));
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... messages) {
			Toast.makeText(LoginActivity.this, messages[0], Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(String errorMessage) {
			// Re-enabled in both outcomes so the user can retry after an error.
			mLoginButton.setEnabled(true);
			if (errorMessage != null) {
				Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_LONG).show();
				return;
			}
			startActivity(new Intent(LoginActivity.this, MainActivity.class));
			finish();
		}
	}
}
