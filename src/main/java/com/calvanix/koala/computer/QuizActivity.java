/*
 * Runs a timed quiz screen. onCreate loads questions from QuizServiceImpl (a redo set, one
 * chapter, or the whole bank) and works out the suggested total and per-question times. It then
 * hosts a PlaceholderFragment that builds one page per question in a ViewPager. A one-second
 * Handler tick shows elapsed or remaining time, warns about pace and stops once quizFinished is
 * set on submit. For operate-question quizzes, a broadcast receiver handles PushService messages,
 * and the activity's own run() sends a multicast announcement while no PC is connected. The
 * activity, fragment, receiver and thread share answerCount, quizFinished, enterTime and
 * mPushQuestionBody.
 */
package com.calvanix.koala.computer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.tauth.Tencent;
import com.calvanix.koala.computer.adapter.AttachmentAdapter;
import com.calvanix.koala.computer.adapter.ChoiceQuestionsAdapter;
import com.calvanix.koala.computer.adapter.QuizDataAdapter;
import com.calvanix.koala.computer.util.Base64Ex;
import com.calvanix.koala.core.model.AnswerQuestion;
import com.calvanix.koala.core.model.ChoiceItem;
import com.calvanix.koala.core.model.ChoiceQuestion;
import com.calvanix.koala.core.model.QuizQuestion;
import com.calvanix.koala.core.service.KoalaServiceImpl;
import com.calvanix.koala.core.service.QuizServiceImpl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The activity is also the Runnable for the multicast thread started in onCreate; run() and
 * onDestroy coordinate through mExitNow.
 */
public class QuizActivity extends Activity implements Runnable {
	private static final String TAG = "koala-computer|QuizActivity";
	/**
	 * Indexed by question.getDegreeOfDifficulty() in selectPage, so difficulty values are expected
	 * to be 0 to 2.
	 */
	private static final String[] DEGREE_OF_DIFFICULTY = new String[]{"较低", "一般", "较高"};
	/**
	 * Example: with a suggested total of 20 minutes (1200 s), the countdown display starts once
	 * fewer than 300 s are left.
	 */
	private static final float TIME_DOWNCOUNT_PERCENT = 25;	// 进入倒计时范围的百分比
	/**
	 * The group address can be overridden with the koala.mcast.ip system property; the port and
	 * TTL are fixed.
	 */
	private static final String MCAST_IP = System.getProperty("koala.mcast.ip", "224.0.4.5");
	private static final int MCAST_PORT = 7405;
	private static final int MCAST_TTL = 2;
	private static final String CHOICE_ITEMS = "ABCDEFGH";
	
	/**
	 * Created when the activity is constructed on the main thread, so the tick runnable posted to
	 * it runs on the UI thread and may touch views.
	 */
	private Handler handler = new Handler();
	private Runnable runnable;
	/**
	 * Whole seconds since startTime, refreshed on each tick and read by measureAnswerSpeed.
	 */
	private int elapsedTime;
	/**
	 * A single Toast reused by the tick and the receiver through setText, created in onCreate
	 * before either can run.
	 */
	private Toast toast;
	/**
	 * Keeps the "finished early" toast to at most one showing per quiz.
	 */
	private boolean aheadInfoShowed = false;
	private Thread mCastThread = null;
	/**
	 * Volatile so the multicast thread sees the stop request that onDestroy sets on the UI thread.
	 */
	private volatile boolean mExitNow = false;
	
	private MyBroadcastReceiver myBroadcastReceiver;
	static Tencent mTencent;
	/**
	 * Public static switch that selects which hint texts and button label showOperateHint uses.
	 */
	public static boolean enableSkipOperateQuestion = false;
	
	private int questionCount;
	/**
	 * Package-visible so the fragment can update it; operateDone increments it and onCreateView
	 * resets it to 0.
	 */
	int answerCount;
	/**
	 * Set by the submit button; it stops the tick from rescheduling, makes selectPage show the
	 * answer panel instead of recording time, and lets back exit without confirmation.
	 */
	boolean quizFinished;
	/**
	 * Sum of every question's proposed answer time, in minutes.
	 */
	private int proposedTotalTime;
	/**
	 * Seconds per question. Example: 10 minutes over 4 questions gives 10*60/4 = 150 s.
	 */
	private int proposedMeanTime;
	private int answerSpeedStatus;	// 0:正常 1:偏快 -1:偏慢
	private Date startTime;
	/**
	 * Moment the current page was entered; storeUsedTime charges the interval since then to the
	 * page being left and moves this forward.
	 */
	private Date enterTime;
	
	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * Assigned in onCreateView; the listeners and selectPage use it to read and change the
		 * current page.
		 */
		ViewPager viewPager;
		List<QuizQuestion> mQuestions;
		/**
		 * One inflated view per question, in the same order as mQuestions, so index i in both
		 * lists refers to the same question.
		 */
		List<View> viewList;
		String mChapter;
		String mType;
		boolean mRedo;
		/**
		 * Ids of operate questions the PC reported done; pushQuestionBody reports these with
		 * status 1.
		 */
		private Set<String> mDoneQuestionIds;
		
		/**
		 * Page whose time is still being counted; selectPage updates it only after storeUsedTime
		 * has charged the old page.
		 */
		int mQuestionIndex;
		
		/**
		 * Set on submit so that later pushes report status 2.
		 */
		boolean mViewingAnswer;
		/**
		 * Toggled by the source icon or text. It is shared by all pages, so the choice carries
		 * over when the user moves between pages.
		 */
		boolean showSource;
		
		public PlaceholderFragment() {
			mDoneQuestionIds = new HashSet<String>();
			mViewingAnswer = false;
			showSource = false;
		}
		
		/**
		 * The setters return this for chaining in onCreate. They must run before onCreateView,
		 * which reads these fields.
		 */
		public PlaceholderFragment setChapter(boolean redo, String type, String chapter) {
			mRedo = redo;
			mType = type;
			mChapter = chapter;
			return this;
		}
		
		public PlaceholderFragment setQuestions(List<QuizQuestion> questions) {
			mQuestions = questions;
			return this;
		}
		
		/**
		 * Builds the whole quiz UI at once: the toolbar buttons, one page per question with its
		 * choice list or operate hint, and attachment galleries. It wires the pager so that every
		 * page change goes through selectPage.
		 */
		@SuppressLint("InflateParams")
		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
				final Bundle savedInstanceState) {
			final View rootView = inflater.inflate(R.layout.fragment_quiz, container, false);
			final QuizActivity activity = ((QuizActivity)getActivity());
			// A missing list becomes empty, so the page loops below run zero times instead of
			// failing.
			if (mQuestions == null) mQuestions = new ArrayList<QuizQuestion>();
			
			final ImageButton backButton = (ImageButton)rootView.findViewById(R.id.back);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getActivity().onBackPressed();
				}
			});
			
			final ImageButton answerSheetButton = (ImageButton)rootView.findViewById(R.id.answerSheet);
			answerSheetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The answer sheet lists the numbers 1..n in a grid; tapping number k jumps
					// the pager to index k-1, which then goes through selectPage.
					View dlgView = inflater.inflate(R.layout.answer_sheet, null, false);
					final AlertDialog dlg = new AlertDialog.Builder(getActivity())
						.setCancelable(true)
						.setIcon(R.drawable.answer_sheet)
						.setView(dlgView)
						.setNegativeButton("返回", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}})
						.create();
					dlg.setCanceledOnTouchOutside(true);
					dlg.show();
					
					GridView gridView = (GridView)dlgView.findViewById(R.id.gridView);
					List<String> items = new ArrayList<String>();
					for (int i = 0; i < mQuestions.size(); ++i) {
						items.add(Integer.toString(i + 1));
					}
					gridView.setAdapter(new ArrayAdapter<String>(getActivity(),
							android.R.layout.simple_list_item_1, items));
					gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							dlg.dismiss();
							viewPager.setCurrentItem(position, true);
						}});
				}});
			
			final ImageButton favoriteButton = (ImageButton)rootView.findViewById(R.id.favorite);
			favoriteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Flips the favorite flag on the question object of the current page and saves
					// it; the heart icon marks a favorite.
					QuizQuestion question = mQuestions.get(mQuestionIndex);
					boolean newValue = !question.isFavorite();
					question.setFavorite(newValue);
					favoriteButton.setImageResource(newValue ? R.drawable.heart : R.drawable.favorite);
					
					QuizServiceImpl.getInstance(activity).favoriteQuestion(question.getQuestionId(), newValue);
				}
			});
			
			final TextView questionCategoryView = (TextView)rootView.findViewById(R.id.questionCategory);
			// Shows the chapter in 《》 when one is set, otherwise 错题重做 for a redo, then the type
			// and the suggested total minutes.
			questionCategoryView.setText(
					((mChapter == null? (mRedo? "错题重做" : "") : "《" + mChapter + "》") +
					(mType == null? "" : mType)) +
					"(建议总时间: " + Integer.toString(activity.proposedTotalTime) + "分钟)");
			
			final TextView questionIndexView = (TextView)rootView.findViewById(R.id.questionIndex);
			final TextView questionCountView = (TextView)rootView.findViewById(R.id.questionCount);
			questionIndexView.setText(String.format("%d", 1));
			questionCountView.setText(String.format("/%d", mQuestions.size()));
			
			final Button submitButton = (Button)rootView.findViewById(R.id.submit);
			submitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 结束答题，进入查看答案状态；当前页同离开的页一样记下用时
					storeUsedTime(activity);
					// quizFinished must be set before selectPage below so that it shows the answer
					// panel instead of recording time again.
					activity.quizFinished = true;
					mViewingAnswer = true;
					submitButton.setVisibility(View.GONE);
					// 评判选择题：选项的选中与否与是否正确选项一致即为对，全部选项都对则该题答对
					int correctCount = 0;
					for (int i = 0; i < mQuestions.size(); ++i) {
						if (!(mQuestions.get(i) instanceof ChoiceQuestion))
							continue;
						ChoiceQuestion choiceQuestion = (ChoiceQuestion)mQuestions.get(i);
						boolean correct = true;
						for (ChoiceItem item: choiceQuestion.getCandidateItems()) {
							// An item counts as right when its selection matches whether it is a
							// correct option. Example: correct options {1}, user picks 1 and 2:
							// item 2 is selected but not correct, so the whole question is marked
							// wrong.
							item.setCorrected(item.isSelected() == choiceQuestion.getCorrectedItemNumbers().contains(item.getNumber()));
							correct = correct && item.isCorrected();
						}
						choiceQuestion.setCorrected(correct);
						if (correct) correctCount++;
						// Refreshes the choice list so each item can show its corrected state.
						ListView choiceItemsView = (ListView)viewList.get(i).findViewById(R.id.choiceItems);
						((ChoiceQuestionsAdapter)choiceItemsView.getAdapter()).notifyDataSetChanged();
					}
					// Only choice questions add to correctCount; operate questions are saved
					// without being graded.
					QuizServiceImpl.getInstance(activity).saveAnswer(MainActivity.getQuestionBankName(), mQuestions, correctCount);
					// Refreshes the current page right away so its answer panel appears without
					// the user having to swipe.
					viewAnswers(activity);
					selectPage(activity, rootView, favoriteButton, questionIndexView, questionCountView,
							viewPager.getCurrentItem());
				}});
			
			final ImageButton moreButton = (ImageButton)rootView.findViewById(R.id.more);
			// The more button starts disabled and shows the greyed-out icon.
			moreButton.setEnabled(false);
			moreButton.setImageResource(R.drawable.more_disabled);
			moreButton.setOnClickListener(new MoreButtonClickListener(this, activity, moreButton));
            
			viewPager = (ViewPager)rootView.findViewById(R.id.questions);
			viewList = new ArrayList<View>();
			for (int i = 0; i < mQuestions.size(); ++i) {
				final QuizQuestion question = mQuestions.get(i);
				final boolean isChoiceQuestion =
						question instanceof ChoiceQuestion;
				View v = inflater.inflate(isChoiceQuestion?
						R.layout.fragment_choicequestion: R.layout.fragment_operatequestion, null, false);
				viewList.add(v);
				
				TextView questionBodyView = (TextView)v.findViewById(R.id.questionBody);
				String questionBody = question != null? question.getQuestion(): "";
				// The body is unescaped and its line breaks turned into <p> before Html.fromHtml.
				// "\n\r" is replaced first so that pair yields one paragraph break rather than
				// two.
				questionBody = questionBody.replace("&lt;", "<");
				questionBody = questionBody.replace("&gt;", ">");
				questionBody = questionBody.replace("\n\r", "<p>");
				questionBody = questionBody.replace("\n", "<p>");
				questionBody = questionBody.replace("\r", "<p>");
				if (question instanceof ChoiceQuestion) {
					questionBodyView.setText(Html.fromHtml("<b>" + questionBody + "</b>"));
				} else {
					questionBodyView.setText(Html.fromHtml(questionBody));
				}

				if (isChoiceQuestion) {
					final ChoiceQuestion choiceQuestion = (ChoiceQuestion)question;
					
					ChoiceQuestionsAdapter adapter = new ChoiceQuestionsAdapter(this.getActivity(), 0);
					adapter.addAll(choiceQuestion.getCandidateItems());
					
					ListView choiceItemsView = (ListView)v.findViewById(R.id.choiceItems);
					choiceItemsView.setAdapter(adapter);
					choiceItemsView.setOnItemClickListener(new ChoiceItemClickListener(this, activity, choiceQuestion, submitButton));
				} else {
					// Every non-choice question is treated as an AnswerQuestion; another subtype
					// would fail this cast.
					final AnswerQuestion answerQuestion = (AnswerQuestion)question;
					final Button operateHint = (Button)v.findViewById(R.id.operateHint);
					operateHint.setVisibility(View.VISIBLE);
					operateHint.setOnClickListener(new OperateHintClickListener(this, activity, operateHint, answerQuestion, submitButton));
				}
				
				// Attachments come as a comma-separated list of "type:path" entries. Example:
				// "image/png:/a/b/x.png" gives path "/a/b/x.png" and file name "x.png". The entry
				// named as the encoded source archive is left out of the gallery; pushQuestionBody
				// sends it to the PC instead.
				final List<String> filenames = new ArrayList<String>();
				String attachemntUrls = question.getQuestionAttachmentUrls();
				if (attachemntUrls != null && !attachemntUrls.isEmpty()) {
					String encoded_sourcefile = Base64Ex.encode("源文件") + ".rar";
					for (String attachment: Arrays.asList(attachemntUrls.split(","))) {
						int colonIndex = attachment.indexOf(':');
						String path = attachment.substring(colonIndex + 1);
						int begin = path.lastIndexOf('/') + 1;
						if (path.substring(begin).equals(encoded_sourcefile)) {
							continue;
						}
						filenames.add(attachment);
					}
				}
				// The gallery appears only when at least one attachment is left after filtering.
				if (filenames.size() != 0) {
					final LinearLayout attachmentsContainer = (LinearLayout)v.findViewById(R.id.attachmentsContainer);
					attachmentsContainer.setVisibility(View.VISIBLE);
					final ImageButton prevButton  = (ImageButton)attachmentsContainer.findViewById(R.id.prev);
					final ImageButton nextButton = (ImageButton)attachmentsContainer.findViewById(R.id.next);
					final Gallery attachments = (Gallery)v.findViewById(R.id.attachments);
					final AttachmentAdapter adapter = new AttachmentAdapter(container.getContext(),
							filenames.toArray(new String[0]), false);
					// The next arrow is shown only when there is more than one attachment; the
					// selection listener below sets which arrows are enabled.
					if (adapter.getCount() > 1) nextButton.setVisibility(View.VISIBLE);
					prevButton.setOnClickListener(new PreviousAttachmentClickListener(this, attachments));
					nextButton.setOnClickListener(new NextAttachmentClickListener(this, attachments, adapter));
					attachments.setAdapter(adapter);
					attachments.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// Example with 3 items: at position 0 prev is disabled; at 1 both are
							// enabled; at 2 next is disabled.
							int count = adapter.getCount();
							if (position == 0) {
								prevButton.setEnabled(false);
							} else {
								prevButton.setEnabled(true);
							}
							if (position == count - 1) {
								nextButton.setEnabled(false);
							} else {
								nextButton.setEnabled(true);
							}
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					attachments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
							// Opens a black full-window dialog with the zoom layout; tapping it
							// closes it.
							View dlgView = getActivity().getLayoutInflater().inflate(R.layout.zoom_image, null, false);
							final AlertDialog dlg = new AlertDialog.Builder(getActivity())
									.setCancelable(true)
									.setView(dlgView)
									.create();
							dlg.setCanceledOnTouchOutside(true);
							dlg.show();
							dlg.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
							
							dlgView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View dummy) {
									dlg.dismiss();
								}
							});
						}});
				}
			}
			
			// The pager serves the views already built in viewList. instantiateItem returns the
			// view itself, so isViewFromObject can compare by identity, and destroyItem only
			// detaches the view, which can then be added again.
			PagerAdapter adapter = new PagerAdapter() {
				@Override
				public int getCount() {
					return viewList.size();
				}

				@Override
				public boolean isViewFromObject(View view, Object object) {
					return view == object;
				}
		        @Override
		        public void destroyItem(ViewGroup container, int position,
		                Object object) {
		            ((ViewPager) container).removeView((View) object);
		        }
				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					View contentView = viewList.get(position);
					((ViewPager) container).addView(contentView);
					return contentView;
				}};
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// Every page change goes through selectPage, which records the time for the
					// page being left.
					selectPage(activity, rootView, favoriteButton, questionIndexView, questionCountView,
							position);
				}});
			viewPager.setAdapter(adapter);

			// A newly created view starts the count of answered questions at zero and counts time
			// from the first page.
			activity.answerCount = 0;
			mQuestionIndex = 0;
			return rootView;
		}
		
		/**
		 * Runs after a question is answered. Once every question is answered, it hides the operate
		 * hints and shows the submit button, relabelled when no question is a choice question and
		 * with a toast when only some are operate questions. Otherwise it pauses briefly and moves
		 * to the next page unless this is the last one.
		 */
		final void autoSelectNextQuestion(final QuizActivity activity, final Button submitButton) {
			if (activity.answerCount == mQuestions.size()) {
				boolean hasSubjectiveQuesions = false, allSubjectiveQuesions = true;
				for (int i = 0; i < mQuestions.size(); ++i) {
					QuizQuestion question = mQuestions.get(i);
					final boolean isChoiceQuestion =
							question instanceof ChoiceQuestion;
					if (isChoiceQuestion) {
						if (allSubjectiveQuesions) {
							allSubjectiveQuesions = false;
						}
					} else {
						Button operateHint = (Button)viewList.get(i).findViewById(R.id.operateHint);
						operateHint.setVisibility(View.GONE);
						if (!hasSubjectiveQuesions) {	
							hasSubjectiveQuesions = true;
						}
					}
				}
				if (allSubjectiveQuesions) {	// all subjective
					submitButton.setText("查看参考答案");
				} else if (hasSubjectiveQuesions) {	// partial subjective
					Toast.makeText(getActivity(), "操作题暂时不支持提交答案！", Toast.LENGTH_LONG).show();
				}
				submitButton.setVisibility(View.VISIBLE);
			} else {
				try {
					// The 100 ms pause runs on the calling thread before the pager moves.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				int nextPage = viewPager.getCurrentItem() + 1;
				if (nextPage < mQuestions.size()) {
					viewPager.setCurrentItem(nextPage, true);
				}
			}
	   	}
		
		/**
		 * Sends a pushMessage broadcast with title viewanswers and body all, using the same action
		 * and extras as pushQuestionBody.
		 */
		final void viewAnswers(final Context context) {
            Intent intent = new Intent();
            intent.setAction("com.calvanix.koala.computer.QuizActivity");
            intent.putExtra("action", "pushMessage");
            intent.putExtra("title", "viewanswers");
            intent.putExtra("body", "all");
            context.sendBroadcast(intent);
		}
		
		/**
		 * Shows the operate-question hint dialog. When skipping is off, the text always includes
		 * ipAddress. When skipping is on, it uses one text if an address is present and another
		 * without it. A null address also hides the button that shows the PC client code.
		 */
		final void showOperateHint(final QuizActivity activity,
				final Button operateHint, final AnswerQuestion answerQuestion, final Button submitButton, String ipAddress) {
			// 弹出提示
			final AlertDialog dlg = new AlertDialog.Builder(activity)
        		.create();
        	dlg.setCancelable(true);
        	dlg.setCanceledOnTouchOutside(true);
		    dlg.show();

		    Window window = dlg.getWindow();
		    window.setContentView(R.layout.operate_hint);
			TextView operateHintContent = (TextView) window.findViewById(R.id.operateHintContent);
			if (!enableSkipOperateQuestion) {
				operateHintContent.setText(String.format(activity.getString(R.string.operateHintContent), ipAddress));
			} else {
				if (ipAddress != null) {
					operateHintContent.setText(String.format(activity.getString(R.string.operateHintContent2), ipAddress));
				} else {
					operateHintContent.setText(activity.getString(R.string.operateHintContent3));
				}
			}
		    Button hideOperateHint = (Button) window.findViewById(R.id.hideOperateHint);
			if (enableSkipOperateQuestion) {
				hideOperateHint.setText(R.string.operateDone2);
			}
			hideOperateHint.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}});
			final Button sendPcClientUrl = (Button) window.findViewById(R.id.sendPcClientUrl);
			if (ipAddress == null) {	// no wifi connected
				sendPcClientUrl.setVisibility(View.INVISIBLE);
			} else {
				sendPcClientUrl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						View pcClientView = activity.getLayoutInflater().inflate(R.layout.pc_client_url, null, false);
						AlertDialog dlg = new AlertDialog.Builder(activity)
							.setCancelable(true)
							.setTitle("请扫描以下二维码")
							.setView(pcClientView)
							.create();
						dlg.setCanceledOnTouchOutside(true);
						dlg.show();
					}});
			}
		}
		
		/**
		 * Refreshes the header for the newly selected page. After submit, it fills the answer
		 * panel for that question; before submit, it charges the elapsed time to the page being
		 * left. It then pushes the page to a connected PC. mQuestionIndex changes last so that
		 * storeUsedTime still points at the old page.
		 */
		final void selectPage(final QuizActivity activity,
				final View rootView, final ImageButton favoriteButton, TextView questionIndexView, TextView questionCountView, int page) {
			questionIndexView.setText(String.format("%d", (page + 1)));
			questionCountView.setText(String.format("/%d", mQuestions.size()));
			
			QuizQuestion question = mQuestions.get(page);
			favoriteButton.setImageResource(question.isFavorite()? R.drawable.heart:R.drawable.favorite);
			
			if (activity.quizFinished) {
				final LinearLayout questionInfo = (LinearLayout)rootView.findViewById(R.id.questionInfo);
				questionInfo.setVisibility(View.VISIBLE);
				RelativeLayout questionInfoTitle = (RelativeLayout)questionInfo.findViewById(R.id.questionInfoTitle);
				final LinearLayout questionInfoContent = (LinearLayout)questionInfo.findViewById(R.id.questionInfoContent);
				final ImageView questionInfoStatus = (ImageView)questionInfo.findViewById(R.id.questionInfoStatus); 
				questionInfoTitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each tap on the panel title expands or collapses the panel and swaps the
						// arrow icon to match.
						boolean show = questionInfoContent.getVisibility() == View.GONE;
						questionInfoContent.setVisibility(show? View.VISIBLE: View.GONE);
						questionInfoStatus.setImageResource(show? R.drawable.expand: R.drawable.collapse);
					}
				});
				
				TextView knowledgePointsText = (TextView)rootView.findViewById(R.id.knowledgePoints);
				TextView degreeOfDifficultyText =
						(TextView)rootView.findViewById(R.id.degreeOfDifficulty);
				TextView proposedTimeText = (TextView)rootView.findViewById(R.id.proposedTime);
				TextView usedTimeText = (TextView)rootView.findViewById(R.id.usedTime);
				final TextView authorText = (TextView)rootView.findViewById(R.id.author);
				String ss = "";
				// Joins the knowledge points with commas, and shows 无 when there are none.
				for (String s: question.getKnowledgePoints()) {
					if (!ss.isEmpty()) ss += ",";
					ss += s;
				}
				knowledgePointsText.setText(Html.fromHtml(String.format(getResources().getString(R.string.knowledgePoints), ss.isEmpty()? "无": ss)));
				degreeOfDifficultyText.setText(Html.fromHtml(String.format(getResources().getString(R.string.degreeOfDifficulty),
						DEGREE_OF_DIFFICULTY[question.getDegreeOfDifficulty()])));
				proposedTimeText.setText(Html.fromHtml(String.format(getResources().getString(R.string.proposedTime), question.getProposedAnswerTime())));
				// Example: 125 s gives min 2 and sec 5, shown as 2分5秒; 120 s gives 2分; 0 s gives
				// 不到1秒.
				int min = question.getUsedTime() / 60, sec = question.getUsedTime() % 60;		
				usedTimeText.setText(Html.fromHtml(String.format(getResources().getString(R.string.usedTime),
						(min == 0 && sec == 0)? "不到1秒":
							((min == 0)? "":
								(min + "分")) + ((sec == 0)? "": (sec + "秒")))));
				String author = question.getAuthor();
				authorText.setText(Html.fromHtml(String.format(getResources().getString(R.string.author),
						(author == null || author.isEmpty())? "无": author)));
				final ImageView sourceIcon = (ImageView)rootView.findViewById(R.id.sourceIcon);
				final TextView sourceText = (TextView)rootView.findViewById(R.id.source);
				// A new listener is set each time a page is selected. Turning source on hides the
				// author text and ticks the box.
				View.OnClickListener onClickListener = new View.OnClickListener()  {
					@Override
					public void onClick(View view) {
						showSource = !showSource;
						if (!showSource) {
							authorText.setVisibility(View.VISIBLE);
							sourceIcon.setImageResource(R.drawable.check_off);
						} else {
							authorText.setVisibility(View.INVISIBLE);
							sourceIcon.setImageResource(R.drawable.check_on);
						}
					}};
				sourceIcon.setOnClickListener(onClickListener);
				sourceText.setOnClickListener(onClickListener);
				
				final TextView noAnswerAttachment = (TextView)questionInfo.findViewById(R.id.noAnswerAttachment);
				final LinearLayout answerAttachmentsContainer = (LinearLayout)questionInfo.findViewById(R.id.answerAttachmentsContainer);
				final Gallery attachments = (Gallery)answerAttachmentsContainer.findViewById(R.id.answerAttachments);
				final ImageButton prevButton  = (ImageButton)answerAttachmentsContainer.findViewById(R.id.prev);
				final ImageButton nextButton = (ImageButton)answerAttachmentsContainer.findViewById(R.id.next);
				// With no answer attachments, the "no attachment" note appears only for operate
				// questions; choice questions hide both the note and the gallery.
				if (question.getAnswerAttachmentUrls() == null ||
						question.getAnswerAttachmentUrls().isEmpty()) {
					if (question instanceof AnswerQuestion) {
						noAnswerAttachment.setVisibility(View.VISIBLE);
					} else {
						noAnswerAttachment.setVisibility(View.GONE);
					}
					answerAttachmentsContainer.setVisibility(View.GONE);
				} else {
					noAnswerAttachment.setVisibility(View.GONE);
					answerAttachmentsContainer.setVisibility(View.VISIBLE);
					
					// Unlike the question gallery, every answer attachment is listed without
					// filtering.
					final AttachmentAdapter adapter = new AttachmentAdapter(getActivity(),
							question.getAnswerAttachmentUrls().split(","), true);
					if (adapter.getCount() > 1) nextButton.setVisibility(View.VISIBLE);
					prevButton.setOnClickListener(new PreviousAttachmentClickListener(this, attachments));
					nextButton.setOnClickListener(new NextAttachmentClickListener(this, attachments, adapter));
					attachments.setAdapter(adapter);
					attachments.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							int count = adapter.getCount();
							if (position == 0) {
								prevButton.setEnabled(false);
							} else {
								prevButton.setEnabled(true);
							}
							if (position == count - 1) {
								nextButton.setEnabled(false);
							} else {
								nextButton.setEnabled(true);
							}
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					attachments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick (AdapterView<?> parent, View v, int position, long id) {
							View dlgView = getActivity().getLayoutInflater().inflate(R.layout.zoom_image, null, false);
							final AlertDialog dlg = new AlertDialog.Builder(getActivity())
									.setCancelable(true)
									.setView(dlgView)
									.create();
							dlg.setCanceledOnTouchOutside(true);
							dlg.show();
							dlg.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
							
							dlgView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View dummy) {
									dlg.dismiss();
								}
							});
						}});
				}
			} else {
				// Before submit, leaving a page records its time; after submit, times are no
				// longer updated.
				storeUsedTime(activity);
			}
			
			pushQuestionBody(page);
			
			mQuestionIndex = page;
		}
		
		/** 记下离开的当前页的用时 */
		final void storeUsedTime(final QuizActivity activity) {
			Date leaveTime = new Date();
			int usedTime = (int) (leaveTime.getTime() - activity.enterTime.getTime()) / 1000;
			mQuestions.get(mQuestionIndex).setUsedTime(usedTime);
			activity.enterTime = leaveTime;
		}
		
		/**
		 * Sends the current operate question to the PC, only while one is connected. msgId is
		 * "questionId,status", with status 0 for not done, 1 for done and 2 after submit. The
		 * extras carry the body, the source archive URL when present, and the answer attachments.
		 */
		protected void pushQuestionBody(int questionIndex) {
			if (!mPushQuestionBody)
				return;
			
			QuizQuestion question = mQuestions.get(questionIndex);
			if (!(question instanceof AnswerQuestion))	// 只推送操作题
				return;
			
			final String questionStatus = mViewingAnswer? "2":
					(mDoneQuestionIds.contains(question.getQuestionId())? "1": "0");	// 0:未完成 1:已完成 2：已查看答案
            Intent intent = new Intent();
            intent.setAction("com.calvanix.koala.computer.QuizActivity");
            intent.putExtra("action", "pushMessage");
            intent.putExtra("msgId", question.getQuestionId() + "," + questionStatus);
            intent.putExtra("title", "questionbody");
            intent.putExtra("body", question.getQuestion());
			String encoded_sourcefile = Base64Ex.encode("源文件") + ".rar";
			String url = null;
			String attachemntUrls = question.getQuestionAttachmentUrls();
			if (attachemntUrls != null && !attachemntUrls.isEmpty()) {
				// Unlike the gallery filter, this keeps only the source archive entry and turns
				// its path into a full URL under attachments_baseurl.
				for (String attachment: attachemntUrls.split(",")) {
					int colonIndex = attachment.indexOf(':');
					String path = attachment.substring(colonIndex + 1);
					int begin = path.lastIndexOf('/') + 1;
					if (!path.substring(begin).equals(encoded_sourcefile)) {
						continue;
					}
					url = getActivity().getResources().getString(R.string.attachments_baseurl) + path;
					break;
				}
			}
			if (url != null) {
	            intent.putExtra("url", url);
			}
			
			attachemntUrls = question.getAnswerAttachmentUrls();
			if (attachemntUrls != null && !attachemntUrls.isEmpty()) {
				String[] attachemntUrlsList = attachemntUrls.split(",");
				ArrayList<String> arrTitles = new ArrayList<String>();
				ArrayList<String> arrTypes = new ArrayList<String>();
				ArrayList<String> arrFilenames = new ArrayList<String>();
				ArrayList<String> arrUrls = new ArrayList<String>();
				
				for (String attachment: attachemntUrlsList) {
		    		// Each entry is "type:path"; the title is the file name without its extension,
		    		// Base64Ex-decoded.
		    		String mimeType = attachment.substring(0, attachment.indexOf(':'));
     				String baseurl = getActivity().getResources().getString(R.string.attachments_baseurl);
					String path = attachment.substring(attachment.indexOf(':') + 1);
		    		String filename = path.substring(path.lastIndexOf('/') + 1);
		    		String title = filename.substring(0, filename.lastIndexOf('.'));
					String decoded_title = Base64Ex.decode(title);
					// Only an attachment whose decoded title ends with _操作结果 is sent. The break
					// below stops after the first match, so each list holds at most one entry.
					if (!decoded_title.endsWith("_操作结果")) {
						continue;
					}
					url = baseurl + path;
					arrTitles.add(decoded_title);
					arrTypes.add(mimeType);
					// Rebuilds a readable file name from the decoded title and the original
					// extension, for example the decoded title plus ".xlsx".
					arrFilenames.add(decoded_title + filename.substring(filename.lastIndexOf('.')));
					arrUrls.add(url);
					break;
				}
	            // These lists are attached whenever the question has answer attachments, even when
	            // none matched and they are empty.
	            intent.putStringArrayListExtra("attachment_titles", arrTitles);
	            intent.putStringArrayListExtra("attachment_types", arrTypes);
	            intent.putStringArrayListExtra("attachment_filenames", arrFilenames);
	            intent.putStringArrayListExtra("attachment_urls", arrUrls);
			}
			
            getActivity().sendBroadcast(intent);
		}
		
		/**
		 * Called when the PC reports an operate question done. The id goes into the done set, but
		 * the hint button, user answer and begin time are updated for the question at
		 * mQuestionIndex. answerCount then increases and autoSelectNextQuestion may advance or
		 * reveal submit.
		 */
		protected void operateDone(String questionId) {
			mDoneQuestionIds.add(questionId);
			
			final QuizActivity activity = ((QuizActivity)getActivity());
			
			final AnswerQuestion answerQuestion = (AnswerQuestion)mQuestions.get(mQuestionIndex);
			final Button operateHint =
					(Button)viewList.get(mQuestionIndex).findViewById(R.id.operateHint);
			final Button submitButton = (Button)activity.findViewById(R.id.submit);
			
			operateHint.setText(R.string.operateDone);
			operateHint.setBackgroundColor(getResources().getColor(R.color.operatequestion_done));
			operateHint.setEnabled(false);
			
			answerQuestion.setUserAnswer("<未提交>");
			answerQuestion.setBeginTime(new Date());
			activity.answerCount++;
			
			autoSelectNextQuestion(activity, submitButton);
		}
	}
	
	/**
	 * True while a PC client is connected. The receiver sets and clears it, and it controls both
	 * pushQuestionBody and whether the multicast thread keeps announcing.
	 */
	static boolean mPushQuestionBody = false;
	
	/**
	 * Handles PushService broadcasts by the action extra and logs each one through saveActionLog.
	 * push_questionbody marks the PC connected and pushes the current page, operate_done completes
	 * the current question, and stop_push clears the connection. The other actions are only
	 * logged.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.calvanix.koala.computer.PushService")) {
            	if (intent.getStringExtra("action").equals("push_questionbody")) {
            		KoalaServiceImpl.getInstance(QuizActivity.this).saveActionLog(new Date(), "PC端已连接", "");
            		mPushQuestionBody = true;
            		toast.setText(R.string.koalapc_connected);
            		toast.show();
            		
            		PlaceholderFragment fragment = QuizActivity.this.fragment;
            		fragment.pushQuestionBody(fragment.mQuestionIndex);
            	} else if (intent.getStringExtra("action").equals("restore_source_file")) {
                   	String questionId = intent.getStringExtra("questionId");
            		KoalaServiceImpl.getInstance(QuizActivity.this).saveActionLog(new Date(), "恢复源文件", questionId);
            	} else if (intent.getStringExtra("action").equals("operate_done")) {
                   	String questionId = intent.getStringExtra("questionId");
            		KoalaServiceImpl.getInstance(QuizActivity.this).saveActionLog(new Date(), "做操作题", questionId);
            		
            		PlaceholderFragment fragment = QuizActivity.this.fragment;
            		fragment.operateDone(questionId);
            	} else if (intent.getStringExtra("action").equals("open_result_file")) {
                   	String questionId = intent.getStringExtra("questionId");
            		KoalaServiceImpl.getInstance(QuizActivity.this).saveActionLog(new Date(), "查看结果文件", questionId);
            	} else if (intent.getStringExtra("action").equals("stop_push")) {
            		// The check keeps a repeated stop_push from logging and showing the disconnect
            		// toast again.
            		if (mPushQuestionBody) {
                   		KoalaServiceImpl.getInstance(QuizActivity.this).saveActionLog(new Date(), "PC端已断开", "");
            			mPushQuestionBody = false;
                		toast.setText(R.string.koalapc_disconnected);
                		toast.show();            			
            		}
            	}
            }
		}
	}
	
	/**
	 * Set in onCreate; the receiver uses it to reach the fragment.
	 */
	private PlaceholderFragment fragment;
	
	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quiz);
		
		String appId = getResources().getString(R.string.QQAppId);
		mTencent = Tencent.createInstance(appId, this);
		
		Intent intent = getIntent();
		// In redo mode, chapter and type are ignored and previously done questions are loaded
		// instead.
		boolean redo = intent.getBooleanExtra("redo", false);
		
    	String chapter = redo? null: intent.getStringExtra("chapter");	// 为null表示全部抽样
    	String type = redo? null: intent.getStringExtra("type");
    	List<QuizQuestion> questions = null;
    	if (redo) questions =
    			QuizServiceImpl.getInstance(this)
    			.queryDoneQuestions(MainActivity.getQuestionBankName(),
    					null, null, true, true);
    	else {
        	if (chapter != null) {
        		// 从当前题库内根据chapter、type生成一组试题
        		for (String s: QuizDataAdapter.CHAPTER_KEYS) {
        			if (chapter.contains(s)) {
        				questions =
        						QuizServiceImpl.getInstance(this)
        							.generateQuestions(MainActivity.getQuestionBankName(), s,
        									"选择题".equals(type)? 0: 4);
        			}
        		}
        	} else {
        		questions =
    					QuizServiceImpl.getInstance(this)
    						.generateQuestions(MainActivity.getQuestionBankName(), null,
    								"选择题".equals(type)? 0: 4);
        	}
    	}
    	// With nothing to ask, the activity shows a toast and finishes before creating the
    	// fragment, timer or receiver.
    	if (questions == null)
    		questions = new ArrayList<QuizQuestion>();
    	questionCount = questions.size();
   		if (questions.size() == 0) {
			Toast.makeText(this, "休息一下吧，目前没有试题可做~~~", Toast.LENGTH_SHORT).show();
			finish();
   			return;
    	}
		proposedTotalTime = 0;
		for (QuizQuestion question: questions) {
			proposedTotalTime += question.getProposedAnswerTime();
		}
		// questionCount is at least 1 here, so the division is safe.
		proposedMeanTime = proposedTotalTime * 60 / questionCount;
		
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		
		// Remove notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The fragment receives the chapter settings and the questions before it is added, as
		// onCreateView requires.
		fragment = new PlaceholderFragment()
			.setChapter(redo, type, chapter)
			.setQuestions(questions);
		getFragmentManager().beginTransaction()
			.add(R.id.container, fragment)
			.commit();
		
		// Each tick computes leftTime = proposedTotalTime*60 - elapsedTime. Example: total 20 min
		// (1200 s) and elapsed 950 s give left 250 < 300, so it shows -04:10 in the countdown
		// color. Before that, elapsed time shows and pace is checked. Once left goes negative,
		// elapsed time shows in the overtime color.
		runnable = new Runnable() {
			@Override 
			public void run() {
				Date now = new Date();
				elapsedTime = (int)((now.getTime() - startTime.getTime()) / 1000);
				
				TextView elapsedTimeText = (TextView) findViewById(R.id.elapsedTime);
				int leftTime = proposedTotalTime * 60 - elapsedTime;
				boolean downCountTime =	leftTime >= 0 && leftTime < proposedTotalTime * 60 * TIME_DOWNCOUNT_PERCENT / 100;
				if (!downCountTime) {
					elapsedTimeText.setText(
								String.format("%02d:%02d", elapsedTime / 60, elapsedTime % 60));
					elapsedTimeText.setTextColor(getResources().getColor(
							(leftTime > 0)? R.color.elapsed_time: R.color.elapsed_time2));
					if (leftTime > 0) {
						measureAnswerSpeed();
					}
				} else {
					elapsedTimeText.setText(
								String.format("-%02d:%02d", leftTime / 60, leftTime % 60));
					elapsedTimeText.setTextColor(getResources().getColor(R.color.left_time));
				}
				// During the countdown, each tick reminds the user how many questions are left.
				// Finishing every question before time runs out gives a single congratulation.
				int leftQuiesionCount = questionCount - answerCount;
				if (leftQuiesionCount > 0) {
					if (downCountTime) {
						toast.setText(String.format("亲，您还有 %d 道题没有做，加油哦~~~", leftQuiesionCount));
						toast.show();
					}
				} else if (downCountTime || leftTime > 0) {
					if (!aheadInfoShowed) {
						toast.setText("哇噻，您已经提前做完所有题目，还有时间检查哦~~~");
						toast.show();
						aheadInfoShowed = true;
					}
				}
				// Rescheduling stops once the quiz is submitted.
				if (!quizFinished) handler.postDelayed(this, 1000);
			}
		};
        // startTime is set just below. It is still set before the first tick, because the posted
        // runnable runs on this thread only after onCreate returns.
        handler.postDelayed(runnable, 1000);
		
		startTime = new Date();
        enterTime = startTime;
		answerSpeedStatus = 0;
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		// Only operate-question quizzes listen for PushService, start it and announce themselves
		// by multicast.
		if (type != null &&
				type.equals("操作题")) {
    		myBroadcastReceiver = new MyBroadcastReceiver();
    		IntentFilter filter = new IntentFilter();
    		filter.addAction("com.calvanix.koala.computer.PushService");
    		registerReceiver(myBroadcastReceiver, filter);
    		startService(new Intent(this, PushService.class));
    		mCastThread = new Thread(this);
    		mCastThread.start();
		}
	}

	@Override
	public void onBackPressed() {
		if (quizFinished) {
			super.onBackPressed();
			return;
		}
		
    	Button submitButton = (Button)findViewById(R.id.submit);
		final boolean allDone = submitButton.getVisibility() == View.VISIBLE;
		final AlertDialog dlg = new AlertDialog.Builder(this)
			    .create();
		dlg.show();

		Window window = dlg.getWindow();
		window.setContentView(R.layout.confirm_dialog);

		TextView title = (TextView)window.findViewById(R.id.title);
		title.setText(R.string.cancelQuiz);
		TextView prompt = (TextView)window.findViewById(R.id.prompt);
		prompt.setText(String.format("%s，是否真的要取消？",
				allDone? "您的答案尚未保存": "尚未做完所有题目"));
		Button no = (Button)window.findViewById(R.id.no);
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}});
		Button yes = (Button)window.findViewById(R.id.yes);
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				// QuizActivity.super skips this override so that confirming really leaves.
				QuizActivity.super.onBackPressed();
			}});
	}
	
	@Override
	protected void onDestroy() {
		if (myBroadcastReceiver != null) {
			unregisterReceiver(myBroadcastReceiver);
		}
        Intent intent = new Intent(this, PushService.class);
        getApplicationContext().stopService(intent);
        if (mCastThread != null) {
        	mExitNow = true;
        	try {
				mCastThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
	
	/**
	 * Compares progress with the suggested pace. Example with mean 150 s and 2 answered (300 s
	 * expected): at 200 s the gap is 100 < 150, which is normal; at 500 s the gap is -200, which
	 * is slow. With 4 answered at 400 s, the gap is 200, which is fast. A toast appears only when
	 * the status changes.
	 */
	private void measureAnswerSpeed() {
		// Pace is not judged while nothing is answered and the first mean interval has not yet
		// passed.
		if (elapsedTime <= proposedMeanTime &&
				answerCount == 0) {
			return;
		}
		
		int proposedUsedTime = proposedMeanTime * answerCount;
		int timeDiff = proposedUsedTime - elapsedTime;
		if (Math.abs(timeDiff) < proposedMeanTime) {
			if (answerSpeedStatus != 0) {
				answerSpeedStatus = 0;
				Toast.makeText(this, R.string.answerSpeedNormal, Toast.LENGTH_SHORT).show();
			}
		} else if (timeDiff > 0) {
			if (answerSpeedStatus != 1) {
				answerSpeedStatus = 1;
				Toast.makeText(this, R.string.answerSpeedFast, Toast.LENGTH_SHORT).show();
			}
		} else {
			if (answerSpeedStatus != -1) {
				answerSpeedStatus = -1;
				Toast.makeText(this, R.string.answerSpeedSlow, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void run() {
		byte[] buf;
		try {
			buf = "koala-computer-quiz".getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		
        MulticastSocket mCast = null;
        InetAddress mGroupAddr;
		try {
	        mCast = new MulticastSocket(MCAST_PORT);
	        mGroupAddr = InetAddress.getByName(MCAST_IP);
	        mCast.joinGroup(mGroupAddr);
	        mCast.setSoTimeout(1000);
	        mCast.setTimeToLive(MCAST_TTL);
		} catch (IOException e) {
			Log.w(TAG, String.format("组播初始化失败：%s", e.getMessage()));
			if (mCast != null)
				mCast.close();
			return;
		}
        DatagramPacket dgram =  new DatagramPacket(buf, buf.length, mGroupAddr, MCAST_PORT);
        
        while (!mExitNow) {
        	// While a PC is connected, the loop keeps running but stays quiet, so it can announce
        	// again after stop_push.
        	if (!mPushQuestionBody) {
            	try {
    				mCast.send(dgram);
    			} catch (IOException e) {
    				Log.w(TAG, String.format("发送组播数据失败：%s", e.getMessage()));
    				break;
    			}
        	}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        
        if (mCast != null) {
			if (mGroupAddr != null) {
				try {
					mCast.leaveGroup(mGroupAddr);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	        mCast.close();	
        }
	}
}
