/*
 * Shows a pageable review of quiz questions: either those answered within one day (all of them or
 * only the wrong ones) or the favorites of the current question bank. onCreate reads the intent
 * extras "date", "favorite" and "errorOnly", loads the list through QuizServiceImpl, finishes
 * early on an empty list and hands the list to a PlaceholderFragment. The fragment builds one page
 * view per question up front, feeds them to a ViewPager and, on each page change, calls
 * showQuestion to refresh the counter, the favorite icon and the collapsible info panel. The
 * fragment reads the activity's favorite, errorOnly, date and elapsedTime fields through
 * getActivity(), so onCreate must set them before the fragment's view is created. Deleting a
 * question replaces the fragment with a new one over the same shared list.
 */
package com.calvanix.koala.computer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvanix.koala.computer.adapter.AnswerSheetAdapter;
import com.calvanix.koala.computer.adapter.AttachmentAdapter;
import com.calvanix.koala.computer.adapter.ChoiceQuestionsAdapter;
import com.calvanix.koala.computer.util.Base64Ex;
import com.calvanix.koala.computer.util.PopMenu;
import com.calvanix.koala.core.model.AnswerQuestion;
import com.calvanix.koala.core.model.ChoiceQuestion;
import com.calvanix.koala.core.model.QuizQuestion;
import com.calvanix.koala.core.service.KoalaServiceImpl;
import com.calvanix.koala.core.service.QuizServiceImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ReviewActivity extends Activity {
	/**
	 * Pattern used to parse the "date" intent extra: four year digits, then two month digits, then
	 * two day digits.
	 */
	public static final String DATEFORMAT = "yyyyMMdd";
	
	/**
	 * Used by showQuestion to format a question's begin time in the info panel.
	 */
	private static final String DATETIME_FORMAT = "yyyy年MM月dd日HH时mm分";
	
	// 难度系数名称
	private static final String[] DEGREE_OF_DIFFICULTY = new String[] { "较低", // 难度系数为0
	                                                                    "一般", // 难度系数为1
	                                                                    "较高"  // 难度系数为2
	};

	/**
	 * Start of the one-day window for the query. It is null when the extra is absent or fails to
	 * parse, and then both query bounds are passed as null.
	 */
	private Date date;
	/**
	 * Total answering time of the loaded questions in seconds, summed in onCreate. It is only
	 * computed outside favorite mode and stays 0 otherwise.
	 */
	private int elapsedTime;
	/**
	 * Defaults to true when the intent has no "errorOnly" extra, so the review shows only wrong
	 * answers unless told otherwise.
	 */
	private boolean errorOnly;
	/**
	 * Package-private so the nested fragment can read it; it switches the fragment into favorite
	 * mode.
	 */
	boolean favorite;

	@SuppressLint({ "ShowToast", "SimpleDateFormat" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review);

		// On a ParseException the stack trace is printed and date keeps its previous value, which
		// is null on a fresh instance.
		SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
		String dateString = getIntent().getStringExtra("date");
		try {
			date = dateString != null ? sdf.parse(dateString) : null;
		} catch (ParseException exp) {
			exp.printStackTrace();
		}
		favorite = getIntent().getBooleanExtra("favorite", false);
		errorOnly = getIntent().getBooleanExtra("errorOnly", true);
		
		List<QuizQuestion> questions;
		if (!favorite) {
			// The window runs from date to date plus QuizServiceImpl.ONE_DAY, so a date of
			// midnight covers that single day. The errorOnly flag selects wrong answers only
			// versus every answered question.
			questions = QuizServiceImpl
			       .getInstance(this)
			       .queryDoneQuestions(MainActivity.getQuestionBankName(), date, 
			       		                 date != null ? new Date(date.getTime() + QuizServiceImpl.ONE_DAY) : null,
						                 errorOnly, false);
			// Returning right after finish() keeps the fragment from being added with an empty
			// list, because the fragment and showQuestion index into the list.
			if (questions.size() == 0) {
				String text = "哇，您没有错题需要复习~~~";
				Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			elapsedTime = 0;
			// Example: used times of 75 and 50 seconds sum to 125, which the fragment shows as
			// 02:05.
			for(QuizQuestion question: questions) {
				elapsedTime += question.getUsedTime();
			}
		} else {
			// Favorites are queried for the whole bank with no date filter, so elapsedTime stays 0
			// and the fragment hides its display.
			questions = QuizServiceImpl.getInstance(this)
					          .queryFavoriteQuestions(MainActivity.getQuestionBankName());
			if (questions.size() == 0) {
				String text = "您目前尚没有收藏任何试题~~~";
				Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		
		// The fragment layout has its own title, back button and toolbar buttons, so the platform
		// action bar is hidden.
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		// A fragment is added only on a fresh start. On recreation the FragmentManager restores
		// the existing one, so adding again would stack two; it gets the questions again.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.container,
					new PlaceholderFragment().setQuestions(questions)).commit();
		} else {
			((PlaceholderFragment) getFragmentManager().findFragmentById(R.id.container)).setQuestions(questions);
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The same list object is shared with the activity and with any replacement fragment; the
		 * delete action removes entries from it in place.
		 */
		List<QuizQuestion> mQuestions;
		/**
		 * Current page. onPageSelected sets it, and the favorite and delete handlers read it. A
		 * replacement fragment has it set before its view is created, so the new pager opens
		 * there.
		 */
		int                mQuestionIndex;
		/**
		 * Whether the author line is shown. It is kept on the fragment, so the choice carries over
		 * from page to page.
		 */
		boolean            showSource = false;
		ViewPager          viewPager;
		/**
		 * One inflated page per question, in the same order as mQuestions. The pager adapter
		 * serves these views directly.
		 */
		List<View>         viewList;

		public PlaceholderFragment() {
		}

		/**
		 * Returns this so it can be chained with the constructor. It must be called before
		 * onCreateView, which reads mQuestions immediately.
		 */
		public PlaceholderFragment setQuestions(List<QuizQuestion> wrongQuestions) {
			this.mQuestions = wrongQuestions;
			return this;
		}

		@SuppressLint({ "InflateParams", "SimpleDateFormat" })
		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
				Bundle savedInstanceState) {
			final View rootView = inflater.inflate(R.layout.fragment_review, container, false);
			final ReviewActivity activity = (ReviewActivity) getActivity();
			
			TextView reviewTitle = (TextView) rootView.findViewById(R.id.reviewTitle);
			// Title priority: favorite mode first, then the wrong-answers review, otherwise a
			// random-test title that carries the formatted review date.
			if (activity.favorite) {
				reviewTitle.setText(R.string.action_favorite);
			} else if (activity.errorOnly) {
				reviewTitle.setText(R.string.action_review);
			} else {
				reviewTitle.setText(String.format("随机测验(%s)", new SimpleDateFormat("yyyy年MM月dd日").format(activity.date)));
			}
			
			final TextView questionIndex = (TextView) rootView.findViewById(R.id.questionIndex);
			final TextView questionCount = (TextView) rootView.findViewById(R.id.questionCount);
			// Placeholder text only; showQuestion overwrites the index and the count for the
			// opening page at the end of this method.
			questionIndex.setText(String.format("%d", 1));
			questionCount.setText(String.format("/%d", mQuestions.size()));

			final ImageButton elapsedTimeBg = (ImageButton) rootView.findViewById(R.id.elapsedTimeBg);
			TextView elapsedTimeText = (TextView) rootView.findViewById(R.id.elapsedTime);
			if (activity.favorite) {
				elapsedTimeText.setVisibility(View.INVISIBLE);
				elapsedTimeBg.setImageResource(R.drawable.elapsed_time_disabled);
			} else {
				// Minutes and seconds from seconds: 125 gives "02:05". Minutes are not capped, so
				// 6000 gives "100:00".
				elapsedTimeText.setText(String.format("%02d:%02d", activity.elapsedTime / 60, activity.elapsedTime % 60));
			}
			
			final ImageButton favoriteButton = (ImageButton) rootView.findViewById(R.id.favorite);
			// Flips the flag on the current question in memory, saves it through the service, logs
			// the question id with "true" or "false", and swaps the icon. It always acts on
			// mQuestionIndex, so the page must have been selected first.
			favoriteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					QuizQuestion question = mQuestions.get(mQuestionIndex); 
					question.setFavorite(!question.isFavorite());
					QuizServiceImpl.getInstance(activity)
						.favoriteQuestion(question.getQuestionId(), question.isFavorite());
					KoalaServiceImpl.getInstance(activity)
				                  .saveActionLog(new Date(), "收藏试题", 
				                		  String.format("%s,%s", question.getQuestionId(), question.isFavorite() ? "true" : "false"));
					favoriteButton.setImageResource(question.isFavorite() ? R.drawable.heart : R.drawable.favorite);
				}
			});
			
			final ImageButton more = (ImageButton) rootView.findViewById(R.id.more);
			// In favorite mode the menu would have no items, so the button is disabled.
			if (activity.favorite) {
				more.setEnabled(false);
				more.setImageResource(R.drawable.more_disabled);
			}
			more.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final PopMenu popMenu = new PopMenu(activity);
					// Delete is the only item and is added only outside favorite mode, which is
					// why the handler below treats position 0 as delete.
					if (!activity.favorite) {
						popMenu.addItem(activity.getResources().getString(R.string.action_delete));
					}
					popMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, final View view, final int position, long arg3) {
							// The row is highlighted first and the work is posted 200 ms later, so
							// the selection shows before the menu closes.
							view.setBackgroundColor(getResources().getColor(R.color.popmenu_item_selected));
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									popMenu.dismiss();
									if (!activity.favorite) {
										if (position == 0) {
											// The answer record is undone in storage, then the
											// question is removed from the shared list. viewList
											// is left as it is; the new fragment rebuilds every
											// page from the shortened list.
											QuizServiceImpl.getInstance(activity).undoQuestion(
													mQuestions.get(mQuestionIndex).getQuestionId());
											mQuestions.remove(mQuestionIndex);
											if (mQuestions.size() == 0) {
												String text = "已没有试题可以复习了~~~";
												Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
												activity.finish();
											} else {
												// commit() only schedules the replacement, so the
												// new fragment's onCreateView runs after its index
												// is set below. Example: with 3 questions at index
												// 2, deleting leaves 2 questions, and since 2 > 1
												// the index becomes 1. At index 0 the index stays 0
												// and shows the question that moved into that slot.
												int oldQuestionIndex = mQuestionIndex;
												PlaceholderFragment fragment = new PlaceholderFragment().setQuestions(mQuestions);
												getFragmentManager()
													.beginTransaction()
													.replace(R.id.container, fragment)
													.commit();
												if (oldQuestionIndex > (mQuestions.size() - 1)) {
													oldQuestionIndex -= 1;
												}
												// The new fragment opens at this index.
												fragment.mQuestionIndex = oldQuestionIndex;
											}
										}
									}
								}
							}, 200);
						}
					});
					popMenu.showAsDropDown(more);
				}
			});

			final ImageButton back = (ImageButton) rootView.findViewById(R.id.back);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Delegates to the activity's normal back handling, which closes the review.
					getActivity().onBackPressed();
				}
			});
			
			ImageButton answerSheet = (ImageButton) rootView.findViewById(R.id.answerSheet);
			// The answer sheet exists only for answered questions, so it is disabled in favorite
			// mode.
			if (activity.favorite) {
				answerSheet.setEnabled(false);
				answerSheet.setImageResource(R.drawable.answer_sheet_disabled);
			} else {
				answerSheet.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {				
						// Inflated with no parent because the view is installed directly into the
						// dialog window below.
						View answerSheetView = inflater.inflate(R.layout.fragment_answersheet, null, false);
						AnswerSheetAdapter adapter = new AnswerSheetAdapter(getActivity(), 0);
						adapter.addAll(mQuestions);
						ListView choiceQuestionList = (ListView) answerSheetView.findViewById(R.id.answerSheet);
						
						choiceQuestionList.setAdapter(adapter);
						choiceQuestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
								// Rows are in mQuestions order, so a row's position is also its
								// page index. Moving the pager fires onPageSelected, which
								// refreshes the header.
								viewPager.setCurrentItem(position, true);
							}
						});
									
						// The custom view is set on the window after show(), once the dialog has
						// built its own content, and the window is anchored to the bottom of the
						// screen.
						final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
						dlg.show();
						Window window = dlg.getWindow();
						window.setContentView(answerSheetView);
						window.setGravity(Gravity.BOTTOM);
					}
				});
			}
			
			viewPager = (ViewPager) rootView.findViewById(R.id.questions);
			viewList = new ArrayList<View>();
			
			// Every page is inflated and filled here, before the pager exists, so the adapter
			// below only attaches and detaches finished views.
			for (int i = 0; i < mQuestions.size(); ++i) {
				QuizQuestion question = mQuestions.get(i);
				final boolean choiceQuesion = (question instanceof ChoiceQuestion);
				View questionView = inflater.inflate(choiceQuesion ? R.layout.fragment_choicequestion : R.layout.fragment_operatequestion, null, false);
				viewList.add(questionView);

				TextView questionBody = (TextView) questionView.findViewById(R.id.questionBody);
				// Escaped angle brackets are restored, and each line break becomes a paragraph tag
				// so Html.fromHtml keeps the breaks. The "\n\r" pair is replaced first so that it
				// gives one paragraph tag rather than two.
				String content = question != null ? question.getQuestion() : "";
				content = content.replace("&lt;", "<");
				content = content.replace("&gt;", ">");
				content = content.replace("\n\r", "<p>");
				content = content.replace("\n", "<p>");
				content = content.replace("\r", "<p>");
				// Choice questions are shown in bold; operate questions keep their own markup.
				if (question instanceof ChoiceQuestion) {
					questionBody.setText(Html.fromHtml(String.format("<b>%s</b>", content)));
				} else {
					questionBody.setText(Html.fromHtml(content));
				}
					
				if (choiceQuesion) {
					ChoiceQuestion choiceQuestion = (ChoiceQuestion) question;
					ChoiceQuestionsAdapter adapter = new ChoiceQuestionsAdapter(getActivity(), 0);
					adapter.addAll(choiceQuestion.getCandidateItems());
					ListView choiceItems = (ListView)questionView.findViewById(R.id.choiceItems);
					choiceItems.setAdapter(adapter);
				}
				
				// The attachment string is comma-separated. A file name is the text after the
				// first ':' and then after the last '/', so "x:dir/a.png" gives "a.png". Without a
				// ':' the index is -1 plus 1, which is 0, and the whole entry is used.
				if (question.getQuestionAttachmentUrls() != null && !question.getQuestionAttachmentUrls().isEmpty()) {
					// 去除源文件附件
					String sourceUriStart = String.format("%s.rar", Base64Ex.encode("源文件"));
					List<String> attachmentUrls = new ArrayList<String>();
					List<String> array = Arrays.asList(question.getQuestionAttachmentUrls().split(","));
					for (String attachamentUrl: array) {
						String filename = attachamentUrl.substring(attachamentUrl.indexOf(':') + 1);
						filename = filename.substring(filename.lastIndexOf('/') + 1);
						if (!filename.equals(sourceUriStart)) {
							attachmentUrls.add(attachamentUrl);
						}
					}
					// The container stays hidden when every attachment was filtered out.
					if (attachmentUrls.size() != 0) {
						final LinearLayout attachmentsContainer = (LinearLayout) questionView.findViewById(R.id.attachmentsContainer);
						attachmentsContainer.setVisibility(View.VISIBLE);
						final ImageButton prevButton = (ImageButton) attachmentsContainer.findViewById(R.id.prev);
						final ImageButton nextButton = (ImageButton) attachmentsContainer.findViewById(R.id.next);
	
						final Gallery attachments = (Gallery) questionView.findViewById(R.id.attachments);
						final AttachmentAdapter adapter = new AttachmentAdapter(container.getContext(), attachmentUrls.toArray(new String[]{}), false);
						// Only the next arrow is shown up front when there is more than one item;
						// the selection listener below manages both arrows afterwards.
						if (adapter.getCount() > 1) {
							nextButton.setVisibility(View.VISIBLE);
						}
						prevButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// Each arrow moves the gallery by one item and does nothing at
								// either end.
								if (attachments.getSelectedItemPosition() > 0) {
									attachments.setSelection(attachments.getSelectedItemPosition() - 1);
								}
							}
						});
						nextButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								if (attachments.getSelectedItemPosition() < (adapter.getCount() - 1)) {
									attachments.setSelection(attachments.getSelectedItemPosition() + 1);
								}
							}
						});
						attachments.setAdapter(adapter);
						// Hides the arrow that would leave the range: with 3 items, position 0
						// hides prev and position 2 hides next.
						attachments.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> gallery, View view, int position, long column) {
								if (position == 0) {
									prevButton.setVisibility(View.INVISIBLE);
								} else {
									prevButton.setVisibility(View.VISIBLE);
								}
								if (position == (adapter.getCount() - 1)) {
									nextButton.setVisibility(View.INVISIBLE);
								} else {
									nextButton.setVisibility(View.VISIBLE);
								}
							}
		
							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
							}
						});
						// Opens AttachmentActivity with the tapped attachment's type, name, remote
						// URL and local path as extras.
						attachments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> gallery, View view, int position,
									long column) {
								AttachmentAdapter adapter = (AttachmentAdapter)gallery.getAdapter();
								AttachmentAdapter.Attachment attachment = adapter.getAttachment(position);
								
								Intent intent = new Intent();
								intent.setClass(getActivity(), AttachmentActivity.class);
								intent.putExtra("type", attachment.getType());
								intent.putExtra("name", attachment.getName());
								intent.putExtra("remoteUrl", attachment.getRemoteUrl());
								intent.putExtra("localPath", attachment.getLocalPath());
								getActivity().startActivity(intent);
							}
						});
					}
					if (choiceQuesion) {
						ChoiceQuestion choiceQuestion = (ChoiceQuestion) question;
						ChoiceQuestionsAdapter adapter = new ChoiceQuestionsAdapter(getActivity(), 0);
						adapter.addAll(choiceQuestion.getCandidateItems());
						ListView choiceItems = (ListView)questionView.findViewById(R.id.choiceItems);
						choiceItems.setAdapter(adapter);
					}
				}
			}
			// Pages are the prebuilt views themselves, so each view is its own key in
			// isViewFromObject. instantiateItem attaches the stored view, and destroyItem detaches
			// the same view without discarding it.
			PagerAdapter pagerAdapter = new PagerAdapter() {
				@Override
				public boolean isViewFromObject(View view, Object object) {
					return view == object;
				}
		
				@Override
				public int getCount() {
					return viewList.size();
				}
		
				@Override
				public void destroyItem(ViewGroup container, int position, Object object) {
					container.removeView(viewList.get(position));
				}
		
				@Override
				public Object instantiateItem(ViewGroup container, final int position) {
					View view = viewList.get(position);
					container.addView(view);
					return view;
				}
			};
			// The listener is set before the adapter. The first page still needs the explicit
			// showQuestion(…, mQuestionIndex) below, because onPageSelected is not fired for item 0.
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// The page is redrawn first and mQuestionIndex is updated afterwards;
					// showQuestion works from the position argument, so the order between the two
					// does not matter to it.
					showQuestion(rootView, favoriteButton, questionIndex, questionCount, position);
					mQuestionIndex = position;
				}
		
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			viewPager.setAdapter(pagerAdapter);
			// Opens at mQuestionIndex, which is 0 normally or the clamped index after a delete.
			viewPager.setCurrentItem(mQuestionIndex);
			showQuestion(rootView, favoriteButton, questionIndex, questionCount, mQuestionIndex);
			return rootView;
		}

		@SuppressLint("SimpleDateFormat")
		final void showQuestion(View rootView, ImageButton favoriteButton, TextView questionIndex, TextView questionCount, int position) {
			questionIndex.setText(String.format("%d", position + 1));
			questionCount.setText(String.format("/%d", mQuestions.size()));
			
			QuizQuestion question = mQuestions.get(position);
			favoriteButton.setImageResource(question.isFavorite() ? R.drawable.heart : R.drawable.favorite);
			
			final LinearLayout questionInfo = (LinearLayout) rootView.findViewById(R.id.questionInfo);
			// The panel is filled only when the question has a begin time. Otherwise it is made
			// INVISIBLE, which keeps its space in the layout.
			if (question.getBeginTime() != null) {
				questionInfo.setVisibility(View.VISIBLE);
				
				final RelativeLayout questionInfoTitle = (RelativeLayout) questionInfo.findViewById(R.id.questionInfoTitle);
				final LinearLayout questionInfoContent = (LinearLayout) questionInfo.findViewById(R.id.questionInfoContent);
				final ImageView questionInfoStatus = (ImageView) questionInfo.findViewById(R.id.questionInfoStatus);
				
				// Tapping the title collapses or expands the panel body and flips the triangle
				// icon to match.
				questionInfoTitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (questionInfoContent.getVisibility() == View.VISIBLE) {
							questionInfoContent.setVisibility(View.GONE);
							questionInfoStatus.setImageResource(R.drawable.up_triangle);
						} else {
							questionInfoContent.setVisibility(View.VISIBLE);
							questionInfoStatus.setImageResource(R.drawable.down_triangle);
						}
					}
				});
				
				TextView knowledgePoints = (TextView) rootView.findViewById(R.id.knowledgePoints);
				TextView degreeOfDifficulty = (TextView) rootView.findViewById(R.id.degreeOfDifficulty);
				TextView proposedTime = (TextView) rootView.findViewById(R.id.proposedTime);
				TextView answerTime = (TextView) rootView.findViewById(R.id.answerTime);
				TextView usedTime = (TextView) rootView.findViewById(R.id.usedTime);
				final TextView author = (TextView) rootView.findViewById(R.id.author);
				
				// Joins the knowledge points with commas and no spaces. An empty result shows the
				// placeholder text instead.
				String knowledgePointsString = "";
				for(String kp: question.getKnowledgePoints()) {
					if (!knowledgePointsString.isEmpty())
						knowledgePointsString += ",";
					knowledgePointsString += kp;
				}
				knowledgePoints.setText(Html.fromHtml(String.format(getResources().getString(R.string.knowledgePoints),
						                                            knowledgePointsString.isEmpty() ? "无" : knowledgePointsString)));
				degreeOfDifficulty.setText(Html.fromHtml(String.format(getResources().getString(R.string.degreeOfDifficulty), 
						DEGREE_OF_DIFFICULTY[question.getDegreeOfDifficulty()])));
				proposedTime.setText(Html.fromHtml(String.format(getResources().getString(R.string.proposedTime),
						question.getProposedAnswerTime())));
				answerTime.setText(Html.fromHtml(String.format(getResources().getString(R.string.answerTime),
						new SimpleDateFormat(DATETIME_FORMAT).format(question.getBeginTime()))));
				
				// Example: 125 seconds gives 2 minutes 5 seconds, and 60 gives only the minute
				// part. Zero gives the under-one-second text. Zero parts are dropped rather than
				// printed.
				int min = question.getUsedTime() / 60;
				int sec = question.getUsedTime() % 60;
				usedTime.setText(Html.fromHtml(String.format(getResources().getString(R.string.usedTime), 
						min == 0 && sec == 0 ? "不到1秒" : ((min == 0 ? "" : (min + "分")) + ((sec == 0 ? "" : sec + "秒"))))));
				
				String authorName = question.getAuthor();
				author.setText(Html.fromHtml(String.format(getResources().getString(R.string.author),
						authorName == null || authorName.isEmpty() ? "无" : authorName)));
				
				// 点击来源图标或文字切换出处显示
				final ImageView sourceIcon = (ImageView) rootView.findViewById(R.id.sourceIcon);
				final TextView source = (TextView) rootView.findViewById(R.id.source);
				// One listener serves both the icon and the label. It flips the fragment-wide
				// showSource flag, so the author line stays shown or hidden on later pages until
				// it is tapped again.
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showSource = !showSource;
						author.setVisibility(showSource ? View.VISIBLE : View.GONE);
						sourceIcon.setImageResource(showSource ? R.drawable.source_selected : R.drawable.source_unselected);
					}
				};
				sourceIcon.setOnClickListener(listener);
				source.setOnClickListener(listener);

				final LinearLayout attachmentsContainer = (LinearLayout)questionInfo.findViewById(R.id.answerAttachmentsContainer);
				final ImageButton prevButton = (ImageButton)attachmentsContainer.findViewById(R.id.prev);
				final ImageButton nextButton = (ImageButton)attachmentsContainer.findViewById(R.id.next);

				TextView noAnswerAttachment = (TextView) questionInfo.findViewById(R.id.noAnswerAttachment);
				final Gallery attachments = (Gallery) questionInfo.findViewById(R.id.answerAttachments);
				// With no answer attachments the gallery is hidden. The no-attachment note appears
				// only for AnswerQuestion instances, the only type shown here that is expected to
				// have them.
				if (question.getAnswerAttachmentUrls() == null || question.getAnswerAttachmentUrls().isEmpty()) {
					if (question instanceof AnswerQuestion) {
						noAnswerAttachment.setVisibility(View.VISIBLE);
					} else {
						noAnswerAttachment.setVisibility(View.GONE);						
					}
					attachmentsContainer.setVisibility(View.GONE);
				} else {
					noAnswerAttachment.setVisibility(View.GONE);
					attachmentsContainer.setVisibility(View.VISIBLE);
					
					// Answer attachment URLs are split on commas and passed in full, with no
					// source-file filtering as done for question attachments.
					final AttachmentAdapter adapter = new AttachmentAdapter(getActivity(), question.getAnswerAttachmentUrls().split(","), true);
					if (adapter.getCount() > 1) {
						nextButton.setVisibility(View.VISIBLE);
					}
					prevButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (attachments.getSelectedItemPosition() > 0) {
								attachments.setSelection(attachments.getSelectedItemPosition() - 1);
							}
						}
					});
					nextButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (attachments.getSelectedItemPosition() < (adapter.getCount() - 1)) {
								attachments.setSelection(attachments.getSelectedItemPosition() + 1);
							}
						}
					});
					attachments.setAdapter(adapter);
					attachments.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> gallery, View view, int position, long column) {
							if (position == 0) {
								prevButton.setVisibility(View.INVISIBLE);
							} else {
								prevButton.setVisibility(View.VISIBLE);
							}
							if (position == (adapter.getCount() - 1)) {
								nextButton.setVisibility(View.INVISIBLE);
							} else {
								nextButton.setVisibility(View.VISIBLE);
							}
						}
	
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
					attachments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> gallery, View view, int position,
								long column) {
							AttachmentAdapter adapter = (AttachmentAdapter)gallery.getAdapter();
							AttachmentAdapter.Attachment attachment = adapter.getAttachment(position);
							
							Intent intent = new Intent();
							intent.setClass(getActivity(), AttachmentActivity.class);
							intent.putExtra("type", attachment.getType());
							intent.putExtra("name", attachment.getName());
							intent.putExtra("remoteUrl", attachment.getRemoteUrl());
							intent.putExtra("localPath", attachment.getLocalPath());
							getActivity().startActivity(intent);
						}
					});
				}
			} else {
				questionInfo.setVisibility(View.INVISIBLE);
			}
		}
	}
}
