/*
 * Feeds an expandable list with one group per question type and one child row per chapter, each
 * row showing answered progress and a five-icon accuracy rating. The rows read a static list that
 * reloadQuizData builds from the quiz service's statistics for the current bank. While building
 * it, reloadQuizData maps the service's type names onto the two fixed labels and merges chapter
 * entries under canonical chapter names. Adapter methods go through getQuizData, which loads that
 * shared list on first use, so every adapter instance sees the same data. Buttons in group and
 * child rows start QuizActivity, passing the type and, for a child row, the chapter.
 */
package com.calvanix.koala.computer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvanix.koala.computer.LoginActivity;
import com.calvanix.koala.computer.MainActivity;
import com.calvanix.koala.computer.QuizActivity;
import com.calvanix.koala.computer.R;
import com.calvanix.koala.core.model.QuizData;
import com.calvanix.koala.core.service.QuizServiceImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QuizDataAdapter extends BaseExpandableListAdapter {
	public static final String [] QUESTION_TYPES = {"选择题", "操作题"};
	public static final String DEFAULT_BANK = LoginActivity.DEFAULT_QUESTION_BANKS[0];
	public static final String [] DEFAULT_CHAPTERS = {"计算机基础知识", "Internet基础", "Windows的使用", "Word的使用", "Excel的使用", "PowerPoint的使用"};
	/**
	 * Keys are index-aligned with DEFAULT_CHAPTERS and matched case-insensitively as substrings of
	 * service chapter names; a name containing "xcel", for example, is filed under the fifth
	 * chapter.
	 */
	public static final String [] DEFAULT_CHAPTER_KEYS = {"计算机", "nternet", "indows", "ord", "xcel", "ower"};
	/**
	 * reloadQuizData replaces CHAPTERS and CHAPTER_KEYS together, and the two must stay the same
	 * length and index-aligned because the grouping loop reads both with one index.
	 */
	public static String [] CHAPTERS = DEFAULT_CHAPTERS;
	public static String [] CHAPTER_KEYS = DEFAULT_CHAPTER_KEYS;
	
	/**
	 * Shared by all adapter instances; null means not yet loaded, and getQuizData then triggers a
	 * reload.
	 */
	public static List<QuizData> quizData = null;
	
	private Context context;
	/**
	 * Loaded once per adapter and reused by every row that fillQuizData draws.
	 */
	private Drawable noYeah;
	private Drawable yeah;
	
	public QuizDataAdapter(Context context) {
		super();
		
		this.context = context;
		
		noYeah = context.getResources().getDrawable(R.drawable.yeah_no);
		yeah = context.getResources().getDrawable(R.drawable.yeah);
	}

	@SuppressLint("DefaultLocale")
	public static void reloadQuizData(Context context) {
		String bankName = MainActivity.getQuestionBankName();
		// Only when no marker is stored under this bank name does it ask the service to update the
		// stats; it then saves "updated" so later reloads skip the step, and commit writes the
		// marker synchronously.
		if (LoginActivity.getPreferences(context).getString(bankName, "").equals("")) {
			QuizServiceImpl.getInstance(context).updateQuizStat(bankName);
			LoginActivity.getPreferences(context).edit().putString(bankName, "updated").commit();
		}
		
		List<QuizData> quizData = QuizServiceImpl.getInstance(context).getQuizData(bankName);
		// For a non-default bank, the chapters are the distinct names found across all types, and
		// each name serves as its own key. HashSet iteration order is unspecified, so the order of
		// the child rows is not fixed.
		if (!bankName.equals(DEFAULT_BANK)) {
			Set<String> chapterNames = new HashSet<String>();
			for (QuizData d : quizData) {
				for (int i = 0; i < d.getChapterData().size(); ++i) {
					String name = d.getChapterData().get(i).getChapterName();
					if (!chapterNames.contains(name))
						chapterNames.add(name);
				}
			}
			CHAPTERS = new String[chapterNames.size()];
			CHAPTER_KEYS = new String[chapterNames.size()];
			int index = 0;
			for (String name : chapterNames) {
				CHAPTERS[index] = name;
				CHAPTER_KEYS[index] = name;
				++index;
			}
		}
		else {
			CHAPTERS = DEFAULT_CHAPTERS;
			CHAPTER_KEYS = DEFAULT_CHAPTER_KEYS;
		}
		
		//@formatter:off
		// 规约：题型名称统一为定义好的“选择题”/“操作题”
		//@formatter:on
		for (int i = 0; i < quizData.size(); ++i) {
			// Type names other than these two are left unchanged, and they never become a group
			// because the loop below keeps only the QUESTION_TYPES labels.
			if ("单选题".equals(quizData.get(i).getTypeName()))
				quizData.get(i).setTypeName(QuizDataAdapter.QUESTION_TYPES[0]); // 选择题
			else if ("简答题".equals(quizData.get(i).getTypeName()))
				quizData.get(i).setTypeName(QuizDataAdapter.QUESTION_TYPES[1]); // 操作题
		}
		
		// An empty result is stored as is rather than as null, so getQuizData does not reload
		// again.
		if (!quizData.isEmpty()) {
			QuizDataAdapter.quizData = new ArrayList<QuizData>();
			
			// 重新填充章节名称
			for (int i = 0; i < QuizDataAdapter.QUESTION_TYPES.length; ++i) {
				// Only the first entry per type is used, and a type with no entry gets no group.
				QuizData questionData = null;
				for (int j = 0; j < quizData.size(); ++j) {
					if (QuizDataAdapter.QUESTION_TYPES[i].equals(quizData.get(j).getTypeName())) {
						questionData = quizData.get(j);
						break;
					}
				}
				if (questionData != null) {
					List<QuizData.ChapterData> chapterDatas = new ArrayList<QuizData.ChapterData>();
					// For each canonical chapter, the first matching entry is kept and renamed,
					// and the counts of later matches are added to it. For example, "Word 2010"
					// and "word基础" both contain "ord" and become one "Word的使用" row with summed
					// counts. An entry that matches no key is dropped. These objects come from the
					// service and are changed in place.
					for (int j = 0; j < QuizDataAdapter.CHAPTERS.length; ++j) {
						QuizData.ChapterData chapterData = null;
						for (int k = 0; k < questionData.getChapterData().size(); ++k) {
							if (questionData.getChapterData().get(k).getChapterName().toLowerCase().contains(QuizDataAdapter.CHAPTER_KEYS[j].toLowerCase())) {
								if (chapterData == null) {
									chapterData = questionData.getChapterData().get(k);
									chapterData.setChapterName(QuizDataAdapter.CHAPTERS[j]);
									chapterDatas.add(chapterData);
								}
								else {
									chapterData.setQuestionCount(chapterData.getQuestionCount()+questionData.getChapterData().get(k).getQuestionCount());
									chapterData.setAnsweredCount(chapterData.getAnsweredCount()+questionData.getChapterData().get(k).getAnsweredCount());
									chapterData.setCorrectCount(chapterData.getCorrectCount()+questionData.getChapterData().get(k).getCorrectCount());
								}
							}
						}
					}
					
					// Replacing the list makes the children follow CHAPTERS order.
					questionData.setChapterData(chapterDatas);
					QuizDataAdapter.quizData.add(questionData);
				}
			}
		}
		else
			QuizDataAdapter.quizData = quizData;
	}
	
	private List<QuizData> getQuizData() {
		if (quizData == null) {
			reloadQuizData(context);
		}
		return quizData;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getQuizData().get(groupPosition).getChapterData().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions, and hasStableIds reports them stable.
		return childPosition;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Recycled rows are reused; when there is none, a new one is inflated without a parent.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_chapter, null);
		}
		
		final QuizData quizData = getQuizData().get(groupPosition);
		final QuizData.ChapterData chapterData = quizData.getChapterData().get(childPosition);
		
		TextView chapterName = (TextView) convertView.findViewById(R.id.chapterName);
		chapterName.setText(chapterData.getChapterName());
		ImageButton generateByRandom = (ImageButton) convertView.findViewById(R.id.generateByRandom);
		// The listener is reset on every bind because recycled rows would otherwise keep the
		// captured data of an earlier position.
		generateByRandom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (QUESTION_TYPES[0].equals(quizData.getTypeName())) {
					Intent intent = new Intent(context, QuizActivity.class);
					intent.putExtra("type", quizData.getTypeName());
					intent.putExtra("chapter", chapterData.getChapterName());
					context.startActivity(intent);
				}
				else if (QUESTION_TYPES[1].equals(quizData.getTypeName())) {
					Intent intent = new Intent(context, QuizActivity.class);
					intent.putExtra("type", quizData.getTypeName());
					intent.putExtra("chapter", chapterData.getChapterName());
					context.startActivity(intent);
				}
				else {
					Toast.makeText(context, String.format("对不起，暂不支持%s", quizData.getTypeName()), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		fillQuizData(convertView, chapterData.getQuestionCount(), chapterData.getAnsweredCount(), chapterData.getCorrectCount());
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getQuizData().get(groupPosition).getChapterData().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getQuizData().get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return getQuizData().size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_questiontype, null);
		}
		
		final QuizData quizData = getQuizData().get(groupPosition);

		ImageView expandQuestionType = (ImageView) convertView.findViewById(R.id.expandQuestionType);
		// The plus or minus icon reflects the expanded state passed in by the list.
		if (isExpanded)
			expandQuestionType.setImageResource(R.drawable.minus_large);
		else
			expandQuestionType.setImageResource(R.drawable.plus_large);
		
		TextView typeName = (TextView) convertView.findViewById(R.id.typeName);
		typeName.setText(quizData.getTypeName());
		
		ImageButton generateByRandom = (ImageButton) convertView.findViewById(R.id.generateByRandom);
		// The group button sends only the type and no chapter extra.
		generateByRandom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (QUESTION_TYPES[0].equals(quizData.getTypeName())) {
					Intent intent = new Intent(context, QuizActivity.class);
					intent.putExtra("type", quizData.getTypeName());
					context.startActivity(intent);
				}
				else if (QUESTION_TYPES[1].equals(quizData.getTypeName())) {
					Intent intent = new Intent(context, QuizActivity.class);
					intent.putExtra("type", quizData.getTypeName());
					context.startActivity(intent);
				}
				else {
					Toast.makeText(context, String.format("对不起，暂不支持%s", quizData.getTypeName()), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// Group totals come from the QuizData object itself, not from a sum of its chapter rows.
		fillQuizData(convertView, quizData.getQuestionCount(), quizData.getAnsweredCount(), quizData.getCorrectCount());
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private void fillQuizData(View parent, int questionCount, int answeredCount, int correctCount) {
		ImageView yeah1 = (ImageView) parent.findViewById(R.id.yeah1);
		ImageView yeah2 = (ImageView) parent.findViewById(R.id.yeah2);
		ImageView yeah3 = (ImageView) parent.findViewById(R.id.yeah3);
		ImageView yeah4 = (ImageView) parent.findViewById(R.id.yeah4);
		ImageView yeah5 = (ImageView) parent.findViewById(R.id.yeah5);
		
		// Integer percentage of correct over answered; zero answered gives 0. For 7 correct of 9
		// answered, 700/9 = 77.
		int total = answeredCount == 0 ? 0 : correctCount * 100/ answeredCount;
		
		yeah1.setImageDrawable(yeah);
		yeah2.setImageDrawable(yeah);
		yeah3.setImageDrawable(yeah);
		yeah4.setImageDrawable(yeah);
		yeah5.setImageDrawable(yeah);
		
		// Each threshold of 20 turns one more icon off. At 77, icons 5 and 4 are off and 1–3 stay
		// lit, while only a full 100 lights all five.
		if (total < 100) {
			yeah5.setImageDrawable(noYeah);
			if (total < 80) {
				yeah4.setImageDrawable(noYeah);
				if (total < 60) {
					yeah3.setImageDrawable(noYeah);
					if (total < 40) {
						yeah2.setImageDrawable(noYeah);
						if (total < 20) {
							yeah1.setImageDrawable(noYeah);
						}
					}
				}
			}
		}
		
		ProgressBar answeredPercent = (ProgressBar) parent.findViewById(R.id.answeredPercent);
		// questionCount must be nonzero, or the division throws ArithmeticException.
		answeredPercent.setProgress(100 * answeredCount / questionCount);
		
		TextView questions = (TextView) parent.findViewById(R.id.questionCount);
		// Shown as answered over total, for example "3/10".
		questions.setText(String.format("%s/%s", answeredCount, questionCount));
	}
}
