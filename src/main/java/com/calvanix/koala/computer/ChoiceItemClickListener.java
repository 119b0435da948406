/*
 * Handles a tap on one option of a choice question as a single-choice pick. It marks the tapped
 * ChoiceItem selected and fills its number circle, then clears every other selected item in the
 * same adapter, redrawing only rows that are on screen. If no other item was selected before, the
 * tap counts as the question's first answer: the begin time is stamped and the activity's
 * answerCount goes up. Control then passes to the fragment's autoSelectNextQuestion with the
 * submit button.
 */
package com.calvanix.koala.computer;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.calvanix.koala.computer.adapter.ChoiceQuestionsAdapter;
import com.calvanix.koala.core.model.ChoiceItem;
import com.calvanix.koala.core.model.ChoiceQuestion;

import java.util.Date;

class ChoiceItemClickListener implements AdapterView.OnItemClickListener {
    final private QuizActivity.PlaceholderFragment fragment;
    final private QuizActivity activity;
    final private ChoiceQuestion choiceQuestion;
    final private Button submitButton;

    ChoiceItemClickListener(QuizActivity.PlaceholderFragment fragment, QuizActivity activity, ChoiceQuestion question, Button submitButton) {
        this.fragment = fragment;
        this.activity = activity;
        this.choiceQuestion = question;
        this.submitButton = submitButton;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // Once the activity's quizFinished flag is set, the tap leaves both the items and the
        // counters unchanged.
        if (activity.quizFinished) {
            return;
        }
        ChoiceQuestionsAdapter qa = (ChoiceQuestionsAdapter) adapter.getAdapter();
        ChoiceItem item = qa.getItem(position);
        // Tapping the current choice again returns here, so the answer is not counted twice and
        // autoSelectNextQuestion is not triggered again.
        if (item.isSelected()) {
            return;
        }

        item.setSelected(true);
        TextView selectItem = (TextView) view.findViewById(R.id.itemNumber);
        selectItem.setBackgroundResource(R.drawable.circle_filled);
        selectItem.setTextColor(Color.rgb(255, 255, 255));
        // Stays true only if the loop finds no other selected item. For example, a first tap on
        // option 2 of 4 leaves it true, while a later tap on option 3 finds option 2 selected and
        // sets it false.
        boolean noOtherSelectedItem = true;
        for (int i = 0; i < qa.getCount(); i++) { // 清除选中的答题标志.
            if (i == position) {
                continue;
            }
            item = qa.getItem(i);
            if (item.isSelected()) {
                item.setSelected(false);
                // Only a row on screen is redrawn here; one scrolled off is drawn from the item.
                View row = adapter.getChildAt(i - adapter.getFirstVisiblePosition());
                if (row != null) {
                    TextView selectItem2 = (TextView) row.findViewById(R.id.itemNumber);
                    selectItem2.setBackgroundResource(R.drawable.circle);
                    selectItem2.setTextColor(Color.rgb(0, 0, 0));
                }
                noOtherSelectedItem = false;
            }
        }
        if (noOtherSelectedItem) { // 首次选择.
            this.choiceQuestion.setBeginTime(new Date());
            // Changing an earlier answer skips this branch, so answerCount counts answered
            // questions rather than taps, and the begin time keeps the value from the first pick.
            this.activity.answerCount++;
        }

        this.fragment.autoSelectNextQuestion(this.activity, this.submitButton);
    }
}
