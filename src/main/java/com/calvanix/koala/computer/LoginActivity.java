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

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 登录活动，并保存登录状态及题库选择
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private static final String PREFERENCES_NAME = "koala";

	public static final String[] DEFAULT_QUESTION_BANKS = new String[] { "计算机应用基础" };
	/** 用户选择的题库 */
	public static String[] QUESTION_BANKS = DEFAULT_QUESTION_BANKS;
	/** 所有已知的题库 */
	public static Set<String> ALL_QUESTION_BANKS = new LinkedHashSet<String>(Arrays.asList(DEFAULT_QUESTION_BANKS));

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

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static void loadQuestionBankNames(Context context) {
		SharedPreferences sp = getPreferences(context);
		String banks = sp.getString("question_banks", "");
		QUESTION_BANKS = banks.isEmpty() ? DEFAULT_QUESTION_BANKS : banks.split(",");
		ALL_QUESTION_BANKS = new LinkedHashSet<String>(Arrays.asList(DEFAULT_QUESTION_BANKS));
		String allBanks = sp.getString("all_question_banks", "");
		if (!allBanks.isEmpty()) {
			ALL_QUESTION_BANKS.addAll(Arrays.asList(allBanks.split(",")));
		}
		ALL_QUESTION_BANKS.addAll(Arrays.asList(QUESTION_BANKS));
	}

	public static void saveQuestionBankNames(Context context) {
		getPreferences(context).edit()
			.putString("question_banks", TextUtils.join(",", QUESTION_BANKS))
			.putString("all_question_banks", TextUtils.join(",", ALL_QUESTION_BANKS))
			.commit();
	}

	/** 所选题库中是否已有试题 */
	public static boolean hasAnyQuestion(Context context) {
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
		if (openId.isEmpty() || accessToken.isEmpty() || expiresAt <= System.currentTimeMillis()) {
			return true;
		}
		mOpenId = openId;
		mNickname = sp.getString("qq_nickname", null);
		return false;
	}

	public static String parseWebServiceExceptionMessage(Context context, Exception e) {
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
		mUsernameView.setText(sp.getString("login_username", ""));
		mRememberPasswordView.setChecked(sp.getBoolean("login_remember_password", false));
		mLoginButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String username = mUsernameView.getText().toString();
		String password = mPasswordView.getText().toString();
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.login_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		mLoginButton.setEnabled(false);
		new LoginTask(mRememberPasswordView.isChecked()).execute(username, password);
	}

	/***************************************************
	 *  LoginTask: logs in, then brings the chosen question banks up to date
	 ***************************************************/
	private class LoginTask extends AsyncTask<String, String, String> {
		private QuestionBankUpdateStat stat = new QuestionBankUpdateStat();
		private final boolean remember;

		LoginTask(boolean remember) {
			this.remember = remember;
		}

		@Override
		protected String doInBackground(String... params) {
			KoalaService koalaService = KoalaServiceImpl.getInstance(LoginActivity.this);
			UserInfo userInfo;
			try {
				userInfo = koalaService.login(params[0], params[1]);
			} catch (Exception e) {
				return parseWebServiceExceptionMessage(LoginActivity.this, e);
			}
			mLogon = true;
			mLoginType = 0;
			mUsername = params[0];
			mPassword = params[1];
			mNickname = userInfo.getNickname();
			mGender = userInfo.getGender();
			mDistrict = userInfo.getDistrict();
			mOccupation = userInfo.getOccupation();
			mPortrait = userInfo.getPortrait();
			getPreferences(LoginActivity.this).edit()
				.putBoolean("login_remember_password", remember)
				.putString("login_username", params[0])
				.putString("login_password", remember ? params[1] : "")
				.commit();

			List<String> bankNames = koalaService.listQuestionBankNames();
			if (bankNames != null) {
				ALL_QUESTION_BANKS.addAll(bankNames);
				saveQuestionBankNames(LoginActivity.this);
			}
			for (String bank : QUESTION_BANKS) {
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
