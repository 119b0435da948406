/*
 * Renders one answer-sheet row per quiz question, numbered from 1. getView reuses a recycled row
 * or inflates answersheet_row, then branches on the question's runtime type. Choice questions show
 * four option circles with the selected ones filled; answer questions hide the circles and show a
 * text label instead. A question of any other type leaves the row's visibility and circles as the
 * recycled view had them.
 */
package com.calvanix.koala.computer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvanix.koala.computer.R;
import com.calvanix.koala.core.model.AnswerQuestion;
import com.calvanix.koala.core.model.ChoiceItem;
import com.calvanix.koala.core.model.ChoiceQuestion;
import com.calvanix.koala.core.model.QuizQuestion;

public class AnswerSheetAdapter extends ArrayAdapter<QuizQuestion> {

	public AnswerSheetAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View wrappedView = convertView;
		if (wrappedView == null) {
			wrappedView = LayoutInflater.from(getContext()).inflate(R.layout.answersheet_row, null);
		}
		TextView content = (TextView) wrappedView.findViewById(R.id.questionNumber);
		// Position is zero-based, so position 3 shows "4.".
		content.setText(String.format("%d.", position + 1));
		LinearLayout choiceItems = (LinearLayout)wrappedView.findViewById(R.id.choiceItems);
		TextView answerQuestionView = (TextView)wrappedView.findViewById(R.id.answerQuestion);
		QuizQuestion question = getItem(position);
		if (question instanceof ChoiceQuestion) { // 选择题
			choiceItems.setVisibility(View.VISIBLE);
			answerQuestionView.setVisibility(View.INVISIBLE);
			TextView itemNumber1 = (TextView) wrappedView.findViewById(R.id.itemNumber1);
			TextView itemNumber2 = (TextView) wrappedView.findViewById(R.id.itemNumber2);
			TextView itemNumber3 = (TextView) wrappedView.findViewById(R.id.itemNumber3);
			TextView itemNumber4 = (TextView) wrappedView.findViewById(R.id.itemNumber4);
			// Reset every circle first, because a recycled row may still carry filled circles from
			// a different question.
			itemNumber1.setBackgroundResource(R.drawable.circle);
			itemNumber2.setBackgroundResource(R.drawable.circle);
			itemNumber3.setBackgroundResource(R.drawable.circle);
			itemNumber4.setBackgroundResource(R.drawable.circle);
			ChoiceQuestion cq = (ChoiceQuestion)question;
			// Only selected items fill a circle. An item is matched to a circle by comparing its
			// number char with the first char of the itemNumber1..4 string resources, so a number
			// matching none of them fills nothing.
			for(ChoiceItem item : cq.getCandidateItems()) {
				if (!item.isSelected()) {
					continue;
				}
				if (item.getNumber() == getContext().getResources().getString(R.string.itemNumber1).charAt(0)) {
					itemNumber1.setBackgroundResource(R.drawable.circle_filled);
				} else if (item.getNumber() == getContext().getResources().getString(R.string.itemNumber2).charAt(0)) {
					itemNumber2.setBackgroundResource(R.drawable.circle_filled);
				} else if (item.getNumber() == getContext().getResources().getString(R.string.itemNumber3).charAt(0)) {
					itemNumber3.setBackgroundResource(R.drawable.circle_filled);
				} else if (item.getNumber() == getContext().getResources().getString(R.string.itemNumber4).charAt(0)) {
					itemNumber4.setBackgroundResource(R.drawable.circle_filled);
				}
			}
		} else if (question instanceof AnswerQuestion) { // 问答题
			AnswerQuestion aq = (AnswerQuestion)question;
			String userAnswer = aq.getUserAnswer();
			// The label depends on whether the stored answer equals this exact literal; any other
			// value, including null, takes the else branch.
			if("<未提交>".equals(userAnswer)) {
				answerQuestionView.setText(R.string.answerQuestionDone);
			} else {  // a recycled row can still show another question's label
				answerQuestionView.setText(R.string.answerQuestion);
			}
			choiceItems.setVisibility(View.INVISIBLE);
			answerQuestionView.setVisibility(View.VISIBLE);
		}
		return wrappedView;
	}	
}
