package com.talrolio.mobo.android.nil.online.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.talrolio.android.nil.x86.MainActivity;
import com.talrolio.android.nil.x86.R;
import com.talrolio.android.nil.x86.Setting;
import com.talrolio.android.nil.x86.library.NativeLibrary;
import com.talrolio.mobo.android.nil.online.utils.Global;
import com.talrolio.mobo.android.nil.online.view.PostViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MoboFrameTest {
	private Application app;
	private final List<ActivityController<MoboFrame>> frames = new ArrayList<ActivityController<MoboFrame>>();

	@Before
	public void setUp() throws Exception {
		StubServer.get();
		app = RuntimeEnvironment.getApplication();
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity.Root_Path = storage.getPath();
		Global.hotVideoFilePath = new File(storage, ".mobo/hotvideodata").getPath();
		NativeLibrary.loadNativeLibrary();
		Setting.initSp(app);
		network(ConnectivityManager.TYPE_WIFI, true);
		// LocalActivityManager's launches ask the SDK sandbox, which Robolectric's device lacks; a device
		// without the sandbox's activities has this flag off
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		// Robolectric's getParent answers its own field, not the parent LocalActivityManager attached
		app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityPreCreated(Activity activity, Bundle state) {
				shadowOf(activity).setParent((Activity) ReflectionHelpers.getField(activity, "mParent"));
			}
			public void onActivityCreated(Activity activity, Bundle state) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	/** Closes the portals, which stops the home screens' carousel timers. */
	@After
	public void tearDown() {
		for (ActivityController<MoboFrame> frame : frames) {
			frame.pause().stop().destroy();
		}
	}

	private void network(int type, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED
				: DetailedState.DISCONNECTED, type, 0, true, connected));
	}

	/** The portal as the main screen's entry starts it. */
	private MoboFrame open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		ViewGroup actions = (ViewGroup) main.findViewById(R.id.actionbar_actions);
		for (int i = 0; i < actions.getChildCount(); i++) {
			ImageView action = (ImageView) actions.getChildAt(i);
			if (shadowOf(action.getDrawable()).getCreatedFromResId() == R.drawable.mobo_online_resource) {
				action.performClick();
			}
		}
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MoboFrame.class.getName(), intent.getComponent().getClassName());
		frames.add(Robolectric.buildActivity(MoboFrame.class, intent).setup());
		return frames.get(frames.size() - 1).get();
	}

	/** The portal's lists and pictures load on threads of their own. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private static <T extends Activity> T shown(MoboFrame frame, Class<T> type) throws InterruptedException {
		waitFor(() -> type.isInstance(frame.getLocalActivityManager().getCurrentActivity()));
		return type.cast(frame.getLocalActivityManager().getCurrentActivity());
	}

	/** Lifts a finger from a view whose touch listener acts, as the portal's buttons do. */
	private static void touch(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static View poster(RecommendActivity home, int row, int index) {
		View line = home.adapter.getView(row, null, (ListView) home.findViewById(R.id.linelist));
		ViewGroup posters = (ViewGroup) line.findViewById(R.id.recommend_list_contentLinearLayout);
		return ((ViewGroup) posters.getChildAt(index)).getChildAt(0);
	}

	private static MovieDetailsActivity details(MoboFrame frame, String title) throws InterruptedException {
		MovieDetailsActivity details = shown(frame, MovieDetailsActivity.class);
		waitFor(() -> text(details.findViewById(R.id.moviedetails_titleTextView)).equals(title));
		// the page's loader ends by keeping the movie's details: the user leaves the page after that
		int id = frame.currentMovieInfoForMovieDetailsActivity.movie_id;
		waitFor(() -> new File(Global.hotVideoFilePath, id + ".txt").exists());
		return details;
	}

	/** The categories tab, then the tile of the kind at index. */
	private static SortInfoActivity kind(MoboFrame frame, int index) throws InterruptedException {
		shown(frame, RecommendActivity.class);
		frame.findViewById(R.id.mbo_frame_sortTextView).performClick();
		SortActivity sort = shown(frame, SortActivity.class);
		ViewGroup row = (ViewGroup) ((ViewGroup) sort.findViewById(R.id.sort_linearlayout)).getChildAt(0);
		touch(((ViewGroup) ((ViewGroup) row.getChildAt(index)).getChildAt(0)).getChildAt(0));
		return shown(frame, SortInfoActivity.class);
	}

	private static String firstName(ListView list) {
		return text(list.getAdapter().getView(0, null, list).findViewById(R.id.movie_info_list_nameTextView));
	}

	private static SearchActivity search(MoboFrame frame) throws InterruptedException {
		touch(shown(frame, RecommendActivity.class).findViewById(R.id.recommend_searchButtonImageView));
		return shown(frame, SearchActivity.class);
	}

	@Test
	public void homeShowsTheCarouselAndARowPerHotGenreAndAPosterOpensItsDetails() throws Exception {
		MoboFrame frame = open();
		RecommendActivity home = shown(frame, RecommendActivity.class);
		assertEquals("海港之夜", text(home.findViewById(R.id.recommend_postTextBar)));
		// a poster for each of the eight titles, between copies of the last and the first
		PostViewGroup carousel = (PostViewGroup) home.findViewById(R.id.recommend_postScrollLayout);
		assertEquals(10, carousel.getChildCount());
		carousel.scrollToTargetScreen(8);
		assertEquals("星空猫", text(home.findViewById(R.id.recommend_postTextBar)));
		// Drama has no movies, so its row is left out
		assertEquals(2, home.adapter.getCount());
		View action = home.adapter.getView(0, null, (ListView) home.findViewById(R.id.linelist));
		assertEquals("Action", text(action.findViewById(R.id.recommend_list_titleTextView)));
		assertEquals(4, ((ViewGroup) action.findViewById(R.id.recommend_list_contentLinearLayout)).getChildCount());

		poster(home, 0, 1).performClick();
		details(frame, "North Wind");
	}

	@Test
	public void aKindListsItsFirstPageAndMoreLoadsTheLastOne() throws Exception {
		MoboFrame frame = open();
		SortInfoActivity movies = kind(frame, 0);
		assertEquals("Movies", text(movies.findViewById(R.id.sortinfo_title)));
		ListView list = (ListView) movies.findViewById(R.id.sortinfo_listview);
		View more = movies.findViewById(R.id.sortinfo_morebutton);
		// ten movies and the footer
		waitFor(() -> list.getAdapter().getCount() == 11 && more.getVisibility() == View.VISIBLE);

		more.performClick();
		waitFor(() -> list.getAdapter().getCount() == 13);
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void theSortTabsPutTheNewestTheMostPlayedAndTheBestRatedFirst() throws Exception {
		SortInfoActivity movies = kind(open(), 0);
		ListView list = (ListView) movies.findViewById(R.id.sortinfo_listview);
		waitFor(() -> list.getAdapter().getCount() == 11);

		movies.findViewById(R.id.sortinfo_rank_new_textview).performClick();
		assertEquals("最后一班车", firstName(list));
		movies.findViewById(R.id.sortinfo_rank_hot_textview).performClick();
		assertEquals("夏日大冒险", firstName(list));
		movies.findViewById(R.id.sortinfo_rank_rate_textview).performClick();
		assertEquals("山谷回声", firstName(list));
	}

	@Test
	public void searchSuggestsByPinyinRefusesAnEmptyTextAndFindsByName() throws Exception {
		MoboFrame frame = open();
		SearchActivity search = search(frame);
		ViewGroup hot = (ViewGroup) search.findViewById(R.id.search_hotSearchViewsLayout);
		// three keywords, two a row
		waitFor(() -> hot.getChildCount() == 2);
		AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.search_searchTextView);
		waitFor(() -> box.getAdapter() != null);
		box.setText("haigang");
		waitFor(() -> box.getAdapter().getCount() == 1);
		assertEquals("海港之夜", ((Map<?, ?>) box.getAdapter().getItem(0)).get("name"));

		box.setText("  ");
		touch(search.findViewById(R.id.search_searchButtonImageView));
		assertEquals(search.getString(R.string.search_alert_empty_input), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, search.findViewById(R.id.search_afterSearchLayout).getVisibility());

		box.setText("harbor");
		touch(search.findViewById(R.id.search_searchButtonImageView));
		ListView results = (ListView) search.findViewById(R.id.search_result_listview);
		waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 2);
		results.performItemClick(null, 1, 1);
		details(frame, "Harbor Police");
	}

	@Test
	public void theSearchHistoryKeepsEachTextOnceNewestFirstUntilClearedAfterTheConfirm() throws Exception {
		SearchActivity search = search(open());
		ViewGroup hot = (ViewGroup) search.findViewById(R.id.search_hotSearchViewsLayout);
		waitFor(() -> hot.getChildCount() == 2);
		ViewGroup history = (ViewGroup) search.findViewById(R.id.search_searchHistoryViewsLayout);
		String[] searches = { "River", "Robot", "River" };
		for (String keyword : searches) {
			touch(((ViewGroup) hot.getChildAt(keyword.equals("River") ? 1 : 0)).getChildAt(keyword.equals("River") ? 0 : 1));
			waitFor(() -> history.getChildAt(0) instanceof ViewGroup
					&& text(((ViewGroup) history.getChildAt(0)).getChildAt(0)).equals(keyword));
		}
		ViewGroup row = (ViewGroup) history.getChildAt(0);
		assertEquals(1, history.getChildCount());
		assertEquals("Robot", text(row.getChildAt(1)));

		// kept for the next visit
		ViewGroup kept = (ViewGroup) search(open()).findViewById(R.id.search_searchHistoryViewsLayout);
		assertEquals("River", text(((ViewGroup) kept.getChildAt(0)).getChildAt(0)));

		touch(search.findViewById(R.id.search_clear_history));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(search.getString(R.string.search_no_search_history), text(history.getChildAt(0)));
	}

	@Test
	public void detailsShowTheFactsStoryAndEpisodesAndPlayHandsOffToThePlayerApp() throws Exception {
		MoboFrame frame = open();
		RecommendActivity home = shown(frame, RecommendActivity.class);
		poster(home, 0, 2).performClick();
		MovieDetailsActivity details = details(frame, "The Last Bus");
		View story = details.findViewById(R.id.moviedetails_storyTextView);
		assertEquals(View.GONE, story.getVisibility());

		frame.finishCurrentActivity();
		poster(home, 0, 0).performClick();
		details(frame, "Harbor Nights");
		assertEquals(View.VISIBLE, story.getVisibility());
		assertTrue(text(story).endsWith("......"));
		assertTrue(text(details.findViewById(R.id.moviedetails_movieInfoTextView)).contains("Director:Wang Hai\n"));
		View more = details.findViewById(R.id.moviedetails_morestoryButtonTextView);
		more.performClick();
		assertTrue(text(story).endsWith("the old ferry piers."));
		more.performClick();
		assertTrue(text(story).endsWith("......"));
		ViewGroup episodes = (ViewGroup) details.findViewById(R.id.moviedetails_tv_layout);
		assertEquals(View.GONE, episodes.getVisibility());

		frame.finishCurrentActivity();
		poster(home, 0, 3).performClick();
		details(frame, "Harbor Police");
		assertEquals(View.VISIBLE, episodes.getVisibility());
		ViewGroup line = (ViewGroup) episodes.getChildAt(0);
		assertEquals(3, line.getChildCount());
		line.getChildAt(1).performClick();
		Intent play = shadowOf(frame).getNextStartedActivity();
		assertEquals("com.pplive.androidphone.ui.VideoPlayerActivity", play.getComponent().getClassName());
		assertEquals("pptv://player?type=ppvod&channel_id=14&source=mobopalyer&start_pos=0&video_id=1402",
				play.getDataString());
		details.findViewById(R.id.moviedetails_playButtonTextView).performClick();
		assertTrue(shadowOf(frame).getNextStartedActivity().getDataString().endsWith("&video_id=0"));
	}

	@Test
	public void withoutThePlayerAppPlayDownloadsItsInstallerForThePackageInstaller() throws Exception {
		MoboFrame frame = open();
		poster(shown(frame, RecommendActivity.class), 0, 1).performClick();
		MovieDetailsActivity details = details(frame, "North Wind");
		shadowOf(app).checkActivities(true);
		details.findViewById(R.id.moviedetails_playButtonTextView).performClick();
		assertNull(shadowOf(frame).getNextStartedActivity());
		shadowOf(app).checkActivities(false);

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		waitFor(() -> install[0] != null || (install[0] = shadowOf(frame).getNextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		File served = new File(StubServer.get().dataDir(), "recommend/pptv.apk");
		assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(apk.toPath()));
		apk.delete();
	}

	@Test
	public void onMobileDataThePortalAsksFirstAndWithoutANetworkItCloses() throws Exception {
		network(ConnectivityManager.TYPE_WIFI, false);
		MoboFrame frame = open();
		assertNull(frame.getLocalActivityManager().getCurrentActivity());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shown(frame, RecommendActivity.class);

		network(ConnectivityManager.TYPE_MOBILE, false);
		MoboFrame closed = open();
		assertTrue(closed.isFinishing());
		View toast = ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
		assertEquals(closed.getString(R.string.no_net), text(toast));
	}

	@Test
	public void backPopsEachTabsScreensThenClosesThePortal() throws Exception {
		MoboFrame frame = open();
		poster(shown(frame, RecommendActivity.class), 0, 1).performClick();
		details(frame, "North Wind");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		frame.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		shown(frame, RecommendActivity.class);

		kind(frame, 1);
		frame.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		shown(frame, SortActivity.class);
		frame.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		assertTrue(frame.isFinishing());
	}

	@Test
	public void aTabsLabelReopensTheDetailsLastOpenedFromIt() throws Exception {
		MoboFrame frame = open();
		poster(shown(frame, RecommendActivity.class), 0, 1).performClick();
		details(frame, "North Wind");
		frame.findViewById(R.id.mbo_frame_sortTextView).performClick();
		shown(frame, SortActivity.class);

		frame.findViewById(R.id.mbo_frame_recommendTextView).performClick();
		details(frame, "North Wind");
	}

	@Test
	public void unreadableCachesLeaveTheHomeScreenToTheRefresh() throws Exception {
		File cache = new File(Global.hotVideoFilePath);
		cache.mkdirs();
		for (String name : new String[] { Global.MediaKindInfo, Global.MovieInfoList, Global.ScrollMediaKindInfo,
				Global.MainKindInfo }) {
			Files.write(new File(cache, name).toPath(), "broken".getBytes());
		}
		MoboFrame frame = open();
		RecommendActivity home = shown(frame, RecommendActivity.class);
		assertEquals(0, home.adapter.getCount());
		// the refresh drops the empty genre once it has saved the lists
		waitFor(() -> frame.hotKindList != null && frame.hotKindList.size() == 2);

		frame.findViewById(R.id.mbo_frame_recommendTextView).performClick();
		assertEquals(2, home.adapter.getCount());
	}
}
