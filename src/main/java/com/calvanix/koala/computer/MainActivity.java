/*
 * Hosts the quiz home screen: a navigation drawer picks a question bank, and a fragment per bank
 * shows an answer-history chart and a quiz list. onCreate clears stale files and the portrait
 * cache, builds the drawer and action bar, then, if logged on, starts one background thread that
 * refreshes the portrait and then uploads queued action logs until onDestroy sets mDestroyed and
 * interrupts it. The selected bank lives in the static mQuestionBankIndex, which the drawer
 * callback, the fragment and the chart code all read, so it must be set before reloadQuizStat
 * runs. Two quick back presses exit the process.
 */
package com.calvanix.koala.computer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.calvanix.koala.computer.adapter.QuizDataAdapter;
import com.calvanix.koala.computer.util.ChartUtil;
import com.calvanix.koala.computer.util.DensityUtil;
import com.calvanix.koala.computer.util.PopMenu;
import com.calvanix.koala.core.model.ActionLog;
import com.calvanix.koala.core.model.QuestionStatItem;
import com.calvanix.koala.core.service.KoalaService;
import com.calvanix.koala.core.service.KoalaServiceImpl;
import com.calvanix.koala.core.service.QuizServiceImpl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class MainActivity extends Activity
		implements	NavigationDrawerFragment.NavigationDrawerCallbacks {

	private static final String TAG = "koala-computer|MainActivity";
	private static final int ONE_DAY = 24 * 60 * 60 * 1000;

	/**
	 * Index into LoginActivity.QUESTION_BANKS shared by the activity and every
	 * PlaceholderFragment; it equals the drawer position, since sections are numbered from one.
	 */
	public static int mQuestionBankIndex = 0;

	/**
	 * Static handle to the latest created activity, used by the upload thread to refresh the
	 * drawer's user info once a portrait is downloaded.
	 */
	public static MainActivity mainActivity;

	private NavigationDrawerFragment mNavigationDrawerFragment;
	private CharSequence mTitle;
	private Date mBackPressedTime;
	private Toast mExitToast;
	private Thread mUploadThread;
	/**
	 * Written on the UI thread in onDestroy and read by the upload thread's loop, hence volatile.
	 */
	private volatile boolean mDestroyed = false;

	/**
	 * Returns null instead of throwing when the index is outside the bank array, so callers such
	 * as onSectionAttached may store a null title.
	 */
	public static String getQuestionBankName() {
		if (mQuestionBankIndex < 0 || mQuestionBankIndex >= LoginActivity.QUESTION_BANKS.length) {
			return null;
		}
		return LoginActivity.QUESTION_BANKS[mQuestionBankIndex];
	}

	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before the upload thread starts, so a portrait cache cleared here for a new user is
		// already gone when the thread reads the cache flag.
		this.init();

		setContentView(R.layout.activity_main);

		mNavigationDrawerFragment = (NavigationDrawerFragment)
				getFragmentManager().findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();

		mNavigationDrawerFragment.setUp(
				R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));

		// 更改主窗口背景 
		getWindow().setBackgroundDrawableResource(R.drawable.home_background); 

		// 更改ActionBar背景 
		Resources resource = getBaseContext().getResources(); 
		getActionBar().setBackgroundDrawable(resource.getDrawable(R.drawable.action_bar_background));
		
		// Passing false makes the action bar believe there is no hardware menu key, so the
		// overflow button is drawn.
		setOverflowShowingAlways(false);
		
		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);  
		ImageLoader.getInstance().init(config);
		
		// One reusable toast for the download notice, created on the UI thread so the worker
		// thread only changes its text through runOnUiThread.
		final Toast toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		if (LoginActivity.mLogon) {
			mUploadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					String url = null;
					if (LoginActivity.mPortrait != null && !LoginActivity.mPortrait.isEmpty()) {
						// Login type 0 stores a path relative to the portrait base URL; other
						// login types already hold a full URL.
						if (LoginActivity.mLoginType == 0) {
							url = getResources().getString(R.string.portrait_baseurl) + LoginActivity.mPortrait;
						} else {
							url = LoginActivity.mPortrait;
						}
						URL myUrl = null;
						InputStream is = null;
						FileOutputStream out = null;
						final File portraitFile = UserInfoActivity.getPortraitFile();
						// The flag file beside the portrait holds, as one long, the server
						// Last-Modified value of the cached copy; -1 stands for no cache.
						final File cacheFlagFile = new File(portraitFile.getAbsolutePath() + ".cache");
						try {
							long lastModified = -1;
							if (cacheFlagFile.exists()) {
								FileInputStream fis = new FileInputStream(cacheFlagFile);
								DataInputStream dis = new DataInputStream(fis);
								lastModified = dis.readLong();
								dis.close();
								fis.close();
							}
							myUrl = new URL(url);
							HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();  
							conn.setUseCaches(false);
							conn.setRequestProperty("User-Agent", "NetFox");
							// HttpURLConnection reports 0 when the header is absent, which differs
							// from the -1 default, so a first run with no flag file always
							// downloads.
							long serverLastModified = conn.getLastModified();
							if (serverLastModified != lastModified) {
								lastModified = serverLastModified;
								int mediaLength = conn.getContentLength();
								// Without a known length the loop below cannot tell a complete
								// download, so this case goes straight to the failure toast.
								if (mediaLength == -1) {
									throw new Exception("Failed to get content length.");
								}
								
								// The old file is removed first because the stream below opens in
								// append mode and would otherwise add to it.
								if (portraitFile.exists()) {
									portraitFile.delete();
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										toast.setText(R.string.downloading_portriat);
										toast.show();
									}
								});
								is = conn.getInputStream();
								out = new FileOutputStream(portraitFile, true);
								byte[] buf = new byte[4096];
								int newBytes;
								int readSize = 0;
								// Stops when the expected byte count is reached or the stream ends
								// early; for example a 10000 byte image takes three reads of up to
								// 4096 bytes.
								while (readSize < mediaLength) {
									newBytes = is.read(buf);
									if (newBytes == -1) {
										break;
									}
									out.write(buf, 0, newBytes);
									out.flush();
									readSize += newBytes;
								}
								// Only a full-length download refreshes the drawer and records the
								// new timestamp; on failure the flag keeps its old value, so the
								// next launch sees a mismatch and tries again.
								if (readSize == mediaLength) {
									mainActivity.updateUserInfo();
									if (cacheFlagFile.exists()) {
										cacheFlagFile.delete();
									}
									FileOutputStream fos = new FileOutputStream(cacheFlagFile);
									DataOutputStream dos = new DataOutputStream(fos);
									dos.writeLong(lastModified);
									dos.close();
									fos.close();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(MainActivity.this, R.string.download_portriat_success, Toast.LENGTH_LONG).show();
										}
									});
								} else {
									throw new Exception("Download failed");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(MainActivity.this, R.string.download_portriat_failed, Toast.LENGTH_LONG).show();
								}
							});
						} finally {
							if (out != null) {
								try {
									out.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if (is != null) {
								try {
									is.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
					KoalaService koalaService = KoalaServiceImpl.getInstance(MainActivity.this);
					// This loop uploads queued action logs one at a time, pausing 1 s between
					// uploads and 60 s when the queue is empty. The first failed upload, or the
					// activity's destruction, ends the loop and the thread, and the remaining logs
					// wait for the next onCreate.
					while (!mDestroyed) {
						// Asks for at most one pending log, so each pass uploads a single entry.
						List<ActionLog> actionLogs = koalaService.queryActionLogsToUpload(1);
						if (actionLogs.size() != 0) {
							ActionLog actionLog = actionLogs.get(0);
							try {
								koalaService.uploadActionLog(
										actionLog.getId(),
										actionLog.getTime(),
										actionLog.getAction(),
										actionLog.getDetails());
							} catch (Exception e) {
								// Some service errors carry no message, so the stack trace is
								// printed instead of an empty warning.
								if (e.getMessage() == null) {
									e.printStackTrace();
								} else {
									Log.w(TAG, e.getMessage());
								}
								break;
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						// nothing to upload, wait longer before checking again
						try {
							// An interrupt from onDestroy lands here or in the 1 s sleep; the
							// exception is caught and the loop then sees mDestroyed set and exits.
							Thread.sleep(60000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			mUploadThread.start();
		}
		
		mainActivity = this;
		
		// Copies the stored preference into QuizActivity's static flag, defaulting to false when
		// never saved.
		QuizActivity.enableSkipOperateQuestion =
			LoginActivity.getPreferences(this).
			getBoolean("enableSkipOperateQuestion", false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Skips the reload when no banks exist or the shared index is out of range, since the
		// chart and list queries need a bank name.
		if (LoginActivity.QUESTION_BANKS.length == 0) {
			return;
		}
		if (mQuestionBankIndex < 0 || mQuestionBankIndex > LoginActivity.QUESTION_BANKS.length - 1) {
			return;
		}
		// A null root view makes reloadQuizStat search the activity's own layout, which holds the
		// current fragment's views after resume.
		reloadQuizStat(this, null);
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		FragmentManager fragmentManager = getFragmentManager();
		// Section numbers start at 1, so drawer position 0 becomes section 1 and later index 0
		// again.
		fragmentManager.beginTransaction()
			.replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
			.commit();
	}

	/**
	 * Deletes a leftover update package and a temporary camera photo, makes sure the photo folder
	 * exists, and clears the portrait cache when nobody is logged on or a different account than
	 * last time has logged on.
	 */
	private void init() {
		String updateFilePath = String.format("%s/%s/%s", Environment.getExternalStorageDirectory().getPath(), "KoalaDownload", "update.apk");
		File updateFile = new File(updateFilePath);
		if (updateFile.exists()) {
			updateFile.delete();
		}
		File takePhotoFile = UserInfoActivity.getTakePhotoFile();
		if (takePhotoFile.exists()) {
			takePhotoFile.delete();
		}
		File koalaPhotoFolder = UserInfoActivity.getKoalaPhotoFolder();
		if (! koalaPhotoFolder.exists()) {
			koalaPhotoFolder.mkdir();
		}
		
		boolean deleteCache = false;
		
		if (LoginActivity.mLogon) {
			SharedPreferences sp = LoginActivity.getPreferences(this);
			String username;
			// The identity compared is the username for login type 0 and the open id otherwise;
			// the new value is saved at once so the cache is kept on the next start by the same
			// user.
			if (LoginActivity.mLoginType == 0) {
				username = LoginActivity.mUsername;
			} else {
				username = LoginActivity.mOpenId;
			}
			String last_username = sp.getString("last_username", "");
			if (! last_username.equals(username)) {
				deleteCache = true;
				sp.edit().putString("last_username", username).commit();
			}
		} else {
			deleteCache = true;
		}
		
		if (deleteCache) {
			final File portraitFile = UserInfoActivity.getPortraitFile();
			final File cacheFlagFile = new File(portraitFile.getAbsolutePath() + ".cache");
			portraitFile.delete();
			cacheFlagFile.delete();
		}
	}
	
	/**
	 * Called from the fragment's onAttach, so the title is ready before restoreActionBar draws it.
	 */
	public void onSectionAttached(int number) {
		mQuestionBankIndex = number - 1;
		mTitle = getQuestionBankName();
	}

	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	public void updateTitle(String newTitle) {
		mTitle = newTitle;
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(mTitle);
		invalidateOptionsMenu();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The main menu is only shown while the drawer is closed, leaving the action bar to the
		// drawer when it is open.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			getMenuInflater().inflate(R.menu.main, menu);
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_more) {
			final PopMenu popMenu = new PopMenu(this);
			popMenu.addItem(getResources().getString(R.string.action_review));
			popMenu.addItem(getResources().getString(R.string.action_redo));
			popMenu.addItem(getResources().getString(R.string.action_favorite));
			// Item positions follow the addItem order above: 0 review, 1 redo, 2 favorites.
			popMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					view.setBackgroundColor(getResources().getColor(R.color.popmenu_item_selected));
					// The 200 ms delay lets the selected highlight show before the menu closes and
					// the next screen starts.
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run() {
							popMenu.dismiss();
							if (position == 0) {
								Intent intent = new Intent(MainActivity.this, ReviewActivity.class);
								startActivity(intent);
							} else if (position == 1) {
								Intent intent = new Intent(MainActivity.this, QuizActivity.class);
								intent.putExtra("redo", true);
								startActivity(intent);
							} else if (position == 2) {
								Intent intent = new Intent(MainActivity.this, ReviewActivity.class);
								intent.putExtra("favorite", true);
								startActivity(intent);
							}
						}
						
					}, 200L);
				}
			});
			popMenu.showAtLocation(findViewById(R.id.container), 
					Gravity.TOP | Gravity.END, 
					DensityUtil.dip2px(this, 8), 
					DensityUtil.dip2px(this, 72));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		Date now = new Date();
		// A second press within 3000 ms exits; for example presses at 0 ms and 2000 ms exit, while
		// a press at 4000 ms shows the toast again and restarts the window.
		if (mBackPressedTime == null || now.getTime() - mBackPressedTime.getTime() > 3000) {
			mBackPressedTime = new Date();
			mExitToast = Toast.makeText(this, R.string.exit_confirm, Toast.LENGTH_SHORT);
			mExitToast.show();
		} else {
			super.onBackPressed();
			mExitToast.cancel();
			// Ends the whole process rather than only finishing this activity.
			System.exit(0);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Set before the interrupt so a thread woken from sleep already sees the stop signal.
		mDestroyed = true;
		if (mUploadThread != null) {
			mUploadThread.interrupt();
		}
		// Logout failures are only logged so that super.onDestroy still runs.
		if (LoginActivity.mLogon) {
			try {
				KoalaServiceImpl.getInstance(this).logout();
			} catch (Exception e) {
				if (e.getMessage() == null) {
					e.printStackTrace();
				} else {
					Log.w(TAG, e.getMessage());
				}
			}
		}
		super.onDestroy();
	}

	public void updateUserInfo() {
		mNavigationDrawerFragment.updateUserInfo();
	}
	
	public void updateQuestionBanks(int currentSelectedPosition, boolean force) {
		mNavigationDrawerFragment.updateQuestionBanks(currentSelectedPosition, force);
	}
	
    /**
     * Uses reflection on a private ViewConfiguration field; any failure is printed and the default
     * menu behaviour stays.
     */
    private void setOverflowShowingAlways(boolean overflowShowingAlways) {
    	try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, overflowShowingAlways);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * A non-null rootView is searched instead of the activity because a fragment's view is not yet
	 * attached while onCreateView runs; if no chart container is found, nothing is reloaded.
	 */
	private void reloadQuizStat(final Context context, final View rootView) {
		final FrameLayout answerHistoryContainer = (FrameLayout)
				(rootView == null ? findViewById(R.id.answerHistoryContainer) : 
					rootView.findViewById(R.id.answerHistoryContainer));
		if (answerHistoryContainer == null) {
			return;
		}
		View chartView = createChartView(context);
		answerHistoryContainer.removeAllViews();
		answerHistoryContainer.addView(chartView);
		final ExpandableListView quizListView = (ExpandableListView)
				(rootView == null ? findViewById(R.id.quizListView) : 
					rootView.findViewById(R.id.quizListView));
		QuizDataAdapter quizDataAdapter = new QuizDataAdapter(context);
		// The static reload fills the adapter's data for the current bank before the list is bound
		// to it.
		QuizDataAdapter.reloadQuizData(context);
		quizListView.setAdapter(quizDataAdapter);
		// Also refreshes the menu, since updateTitle invalidates it.
		updateTitle(MainActivity.getQuestionBankName());
	}
	
	private static View createChartView(final Context context) {
		// With no answers recorded for this bank, the chart starts seven days before now.
		Date beginTime = QuizServiceImpl.getInstance(context).queryEarliestAnswerQuestionTime(MainActivity.getQuestionBankName());
		if (beginTime == null) {
			beginTime = new Date(new Date().getTime() - 7 * ONE_DAY);
		}
		List<QuestionStatItem> items = QuizServiceImpl.getInstance(context).statDoneQuestions(
				MainActivity.getQuestionBankName(), 
				beginTime, 
				new Date());
		// Two series share the same dates: questions answered in each period and the wrong ones
		// among them.
		String[] titles = new String[] { "总共", "错误" };
		List<Date[]> x = new ArrayList<Date[]>();
		for (int i = 0; i < titles.length; i++) {
			Date[] d2;
			// An empty result still gets one point dated now with value 0 in both series, so the
			// axis bounds below always have a first and last date.
			if (items.size() == 0) {
				d2 = new Date[] { new Date() };
			} else {
				d2 = new Date[items.size()];
				for (int j = 0; j < items.size(); j++) {
					d2[j] = items.get(j).getBeginTime();
				}
			}
			x.add(d2);
		}
		List<double[]> values = new ArrayList<double[]>();
		double maxValue = 0;
		if (items.size() != 0) {
			double[] v2 = new double[items.size()];
			for (int j = 0; j < items.size(); j++) {
				v2[j] = items.get(j).getAnsweredCount();
				if (items.get(j).getAnsweredCount() > maxValue) {
					maxValue = items.get(j).getAnsweredCount();
				}
			}
			values.add(v2);
			v2 = new double[items.size()];
			for (int j = 0; j < items.size(); j++) {
				// Wrong equals answered minus correct minus unknown; for example 10 answered, 6
				// correct and 1 unknown plot as 3.
				v2[j] = items.get(j).getAnsweredCount() - items.get(j).getCorrectCount() - items.get(j).getUnknownCount();
			}
			values.add(v2);
		} else {
			double[] v2 = new double[] { 0 };
			values.add(v2);
			v2 = new double[] { 0 };
			values.add(v2);
		}
		
		int[] colors = new int[] { Color.rgb(101, 236, 79), Color.rgb(252, 48, 6) };
		PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE, PointStyle.TRIANGLE };
		XYMultipleSeriesRenderer renderer = ChartUtil.buildRenderer(colors, styles, context);
		int length = renderer.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setFillPoints(true);
		}
		// The x range is padded by one day on each side of the first and last dates, and the y
		// range runs from 0 to the largest answered count plus 17, so a peak of 30 gives a top of
		// 47.
		ChartUtil.setChartSettings(renderer, "测验历史", "时间", "数量", 
				x.get(0)[0].getTime() - ONE_DAY, x.get(0)[x.get(0).length - 1].getTime() + ONE_DAY, 0, maxValue + 17, Color.rgb(116, 149, 179), Color.rgb(47, 77, 104));
		renderer.setXLabels(12);
		renderer.setYLabels(10);
		renderer.setShowGridX(true);
		renderer.setShowGridY(false);
		renderer.setShowLegend(false);
		renderer.setXLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setZoomButtonsVisible(false);
		// Pan and zoom limits match the initial range, so the user cannot scroll past the padded
		// data.
		renderer.setPanLimits(new double[] { x.get(0)[0].getTime() - ONE_DAY, x.get(0)[x.get(0).length - 1].getTime() + ONE_DAY, 0, maxValue + 17 });
		renderer.setZoomLimits(new double[] { x.get(0)[0].getTime() - ONE_DAY, x.get(0)[x.get(0).length - 1].getTime() + ONE_DAY, 0, maxValue + 17 });
		renderer.setAxesColor(Color.rgb(116, 143, 170));
		renderer.setGridColor(Color.rgb(116, 143, 170));
		renderer.setApplyBackgroundColor(true);
		renderer.setMarginsColor(Color.rgb(103, 164, 223));
		renderer.setBackgroundColor(Color.rgb(94, 154, 216));
		renderer.setClickEnabled(true);
		renderer.setSelectableBuffer(DensityUtil.dip2px(context, 20));
		View view = ChartFactory.getTimeChartView(context, ChartUtil.buildDateDataset(titles, x, values), renderer, "M.d");
		view.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				GraphicalView graphicalView = (GraphicalView) v;
				SeriesSelection seriesSelection = graphicalView.getCurrentSeriesAndPoint();
				if (seriesSelection != null) {
					// The selected point's x value is a time in milliseconds, passed on as a
					// yyyyMMdd day to the review screen, which shows all answers for that day, not
					// only wrong ones.
					long x = (long) seriesSelection.getXValue();
					Date date = new Date(x);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					Intent intent = new Intent(context, ReviewActivity.class);
					intent.putExtra("date", sdf.format(date));
					intent.putExtra("errorOnly", false);
					context.startActivity(intent);
				}
			}
		});
		return view;
	}
	
	/**
	 * One fragment per question bank; its section number, stored in the arguments, is the bank
	 * index plus one.
	 */
	public static class PlaceholderFragment extends Fragment {
		private static final String ARG_SECTION_NUMBER = "section_number";

		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container, false);
			int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
			// Sets the shared index again so the chart and list load this fragment's bank even if
			// another section's callbacks ran in between.
			mQuestionBankIndex = sectionNumber - 1;
			((MainActivity) getActivity()).reloadQuizStat(getActivity(), rootView);
			return rootView;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			((MainActivity) activity).onSectionAttached(
					getArguments().getInt(ARG_SECTION_NUMBER));
		}
	}

}
