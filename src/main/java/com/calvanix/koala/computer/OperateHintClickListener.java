/*
 * Decides what a click on the operate-hint button does, based on the Wi-Fi IP address reported by
 * HotSpotManager. When no address is found and QuizActivity.enableSkipOperateQuestion is off, it
 * shows a cancelable dialog using the message_dialog layout, which its OK button closes. Otherwise
 * it passes the button, question, submit button and address to the fragment's showOperateHint.
 */
package com.calvanix.koala.computer;

import android.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calvanix.koala.computer.util.HotSpotManager;
import com.calvanix.koala.core.model.AnswerQuestion;

class OperateHintClickListener implements android.view.View.OnClickListener {
    final private QuizActivity.PlaceholderFragment fragment;
    final private QuizActivity activity;
    final private Button operateHint;
    final private AnswerQuestion answerQuestion;
    final private Button submitButton;

    OperateHintClickListener(QuizActivity.PlaceholderFragment fragment, QuizActivity activity, Button hint, AnswerQuestion answerQuestion, Button submitButton) {
        this.fragment = fragment;
        this.activity = activity;
        this.operateHint = hint;
        this.answerQuestion = answerQuestion;
        this.submitButton = submitButton;
    }

    @Override
    public void onClick(View v) {
        String ipAddress = HotSpotManager.getWifiIpAddress();
        // The dialog appears only when both conditions hold. With skipping enabled, a null address
        // still goes on to showOperateHint.
        if (ipAddress == null && !QuizActivity.enableSkipOperateQuestion) {
            final AlertDialog dlg = new AlertDialog.Builder(activity).create();
            dlg.setCancelable(true);
            dlg.setCanceledOnTouchOutside(true);
            // show() runs first so that the AlertDialog has built its own content. setContentView
            // then replaces that content with message_dialog, and the views below are looked up in
            // that layout.
            dlg.show();
            Window window = dlg.getWindow();
            window.setContentView(R.layout.message_dialog);
            TextView title = (TextView) window.findViewById(R.id.title);
            title.setText(R.string.noWifiAvailable);
            TextView message = (TextView) window.findViewById(R.id.message);
            message.setText(R.string.cannotDoOperatationQuestion);
            Button okButton = (Button) window.findViewById(R.id.ok);
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });
        } else {
            // ipAddress can be null on this path when skipping is enabled, so showOperateHint
            // receives it unchecked.
            this.fragment.showOperateHint((QuizActivity) fragment.getActivity(), this.operateHint, this.answerQuestion, this.submitButton, ipAddress);
        }
    }
}
