/*
 * Collects a feedback message and submits it through KoalaService on a background thread. A hint
 * view covers the input until tapped, which hides it, focuses the text field and toggles the soft
 * keyboard. submit rejects empty or non-plain text with a toast. Otherwise it hides the keyboard,
 * shows a toast, and the worker thread posts the outcome back to the UI thread by reusing that
 * toast, finishing the activity only on success.
 */
package com.calvanix.koala.computer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calvanix.koala.computer.util.TextUtil;
import com.calvanix.koala.core.service.KoalaService;
import com.calvanix.koala.core.service.KoalaServiceImpl;

/**
 * 反馈活动
 */
public class FeedbackActivity extends Activity implements View.OnClickListener {
	private ImageButton backView;
	private EditText feedbackView;
	private TextView feedbackHintView;
	private TextView submitView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		getActionBar().hide();
		findViews();
		feedbackView.setFocusable(true);
		feedbackView.setFocusableInTouchMode(true);
		backView.setOnClickListener(this);
		feedbackHintView.setOnClickListener(this);
		submitView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == backView) {
			finish();
		} else if (v == feedbackHintView) {
			feedbackHintView.setVisibility(View.GONE);
			feedbackView.requestFocus();
			InputMethodManager imm = (InputMethodManager) feedbackView.getContext().getSystemService(
			        Context.INPUT_METHOD_SERVICE);
			// toggleSoftInput flips the keyboard's state; after the hint is removed, this opens
			// the keyboard for the focused field.
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		} else if (v == submitView) {
			submit();
		}
	}

	/** 提交留言 */
	private void submit() {
		final String feedback = feedbackView.getText().toString();
		// Only an empty string is rejected here; text made of whitespace goes on to the plain-text
		// check.
		if (feedback.isEmpty()) {
			Toast.makeText(this, R.string.too_short_feedback, Toast.LENGTH_LONG).show();
		} else if (!TextUtil.isPlainText(feedback)) {
			Toast.makeText(this, R.string.invalid_feedback_text, Toast.LENGTH_LONG).show();
		} else {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// One toast object is kept so the result message replaces the submitting message
			// instead of stacking a second toast.
			final Toast toast = Toast.makeText(this, R.string.submiting_feedback, Toast.LENGTH_LONG);
			toast.show();
			// The service call runs off the UI thread, and every toast update and finish() goes
			// back through runOnUiThread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						KoalaService koalaService = KoalaServiceImpl.getInstance(FeedbackActivity.this);
						koalaService.submitFeedback(feedback);
						FeedbackActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								toast.setText(R.string.submit_feedback_success);
								toast.show();
								// The activity closes only after success; on failure the typed
								// text stays so the user can retry.
								finish();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						FeedbackActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								toast.setText(R.string.submit_feedback_failed);
								toast.show();
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * 获取UI视图
	 */
	private void findViews() {
		backView = (ImageButton) findViewById(R.id.back);
		feedbackView = (EditText) findViewById(R.id.feedback);
		feedbackHintView = (TextView) findViewById(R.id.feedbackHint);
		submitView = (TextView) findViewById(R.id.submit);
	}

}
