/*
 * Draws one row per choice option: a circle with the option letter, followed by the option text.
 * The circle and the text style depend on whether the option is selected and, once the answer is
 * known, on isCorrected().
 */
package com.calvanix.koala.computer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvanix.koala.computer.R;
import com.calvanix.koala.core.model.ChoiceItem;

public class ChoiceQuestionsAdapter extends ArrayAdapter<ChoiceItem> {
	
	public ChoiceQuestionsAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View wrappedView = convertView;
		if (wrappedView == null) {
			wrappedView = LayoutInflater.from(getContext()).inflate(R.layout.choicequestion_row, null);
		}
		ChoiceItem ci = getItem(position);
		TextView itemNumber = (TextView) wrappedView.findViewById(R.id.itemNumber);
		itemNumber.setText(Character.valueOf(ci.getNumber()).toString());
		// Selected options get a filled circle with white text, red when the answer is known and
		// isCorrected() is false. Unselected options get an empty circle with black text.
		if (ci.isSelected()) {
			if (ci.isAnswerKnown() && !ci.isCorrected()) {
				itemNumber.setBackgroundResource(R.drawable.circle_filled_red);
			} else {
				itemNumber.setBackgroundResource(R.drawable.circle_filled);
			}
			itemNumber.setTextColor(Color.rgb(255, 255, 255));
		} else {
			itemNumber.setBackgroundResource(R.drawable.circle);
			itemNumber.setTextColor(Color.rgb(0, 0, 0));
		}
		TextView content = (TextView)wrappedView.findViewById(R.id.itemText);
		content.setText(ci.getText());
		// Only when the answer is known is the text bolded or an unselected circle filled.
		if (ci.isAnswerKnown()) {
			boolean makeBold = false;
			if(ci.isCorrected()) { // 做对了
				if(ci.isSelected()) { // 选中了，给BOLD
					makeBold = true;
				}
			} else { // 做错了
				if(!ci.isSelected()) { // 没选中，但应该选
					itemNumber.setBackgroundResource(R.drawable.circle_filled); // 正确答案
					makeBold = true; // 给BOLD
				}
			}
			if (makeBold) {
				// The text is HTML-escaped and newlines become <br>, because Html.fromHtml would
				// otherwise read markup inside the option and drop its line breaks.
				content.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(ci.getText()).replace("\n", "<br>") + "</b>"));
			}
		}
		return wrappedView;
	}	
}
