/*
 * Drives Activity11 through Robolectric as the launcher would start it, then checks View11's
 * board, scores, save and recall menu, what survives a stop, and the banner or Play services
 * dialog picked by the stored best score. start builds the activity and draws one frame onto a
 * canvas that records every drawn string. frame moves the main looper clock and redraws, and touch
 * and swipe send down/up pairs into the view. The tests share View11's static scores and the
 * "mPrefs" preferences, setting them directly where a case needs a known value.
 */
package com.telrevel.game11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/* The game's jobs (../shared/JOBS.md) run through Activity11 as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class Activity11Test {
	// Full, with no two equal neighbours in a row or a column
	private static final int[][] NO_MOVES = { { 1, 2, 3, 4 }, { 5, 6, 7, 8 }, { 1, 2, 3, 4 }, { 5, 6, 7, 8 } };

	/**
	 * These four are replaced by each start call, so a test that restarts works on the new
	 * activity.
	 */
	private ActivityController<Activity11> controller;
	private Activity11 activity;
	private View11 view;
	private Canvas canvas;
	// Texts of the last frame
	private final List<String> texts = new ArrayList<String>();

	/** Starts Activity11 as the launcher would; a board given replaces the first one before the first frame. */
	private void start(int[][] board) {
		controller = Robolectric.buildActivity(Activity11.class).setup();
		activity = controller.get();
		view = activity.view11;
		if (board != null) {
			view.populateMatrix(board);
		}
		// Sized to the view so drawing does real layout work; the drawText override fills texts
		// before each string is drawn.
		canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
				super.drawText(text, x, y, paint);
			}
		};
		// The first frame leaves texts holding the opening screen.
		frame(0);
	}

	/** Moves the clock on, then draws a frame as the framework would. */
	private void frame(long ms) {
		// Runs every posted task due within ms, which is what moves slides and tile growth on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		// Cleared first so texts holds only this frame's strings.
		texts.clear();
		view.draw(canvas);
	}

	private void touch(float x, float y, float dx, float dy) {
		// Both events have time 0; only the offset between DOWN and UP positions gives the swipe.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/** Swipes from the middle of the board, then lets the slide and the new tile run out. */
	private void swipe(float dx, float dy) {
		touch(view.getWidth() / 2f, view.getHeight() / 2f, dx, dy);
		// As the merge test shows, the slide ends by 300 ms and the new tile's growth by 100 ms
		// more, so two 300 ms frames leave the view waiting for input.
		frame(300);
		frame(300);
	}

	private void tapNewGame() {
		// Centre of the new game button's bounds.
		touch((view.bx1 + view.bx2) / 2, (view.by1 + view.by2) / 2, 0, 0);
	}

	private void choose(int itemId) {
		// The menu is filled by the activity's own onCreateOptionsMenu so findItem resolves the
		// ids, then the item is sent the way the options panel would send it.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("mPrefs", Context.MODE_PRIVATE);
	}

	private static void bestBeforeStart(int best, boolean playServices) {
		// commit writes at once, so the best score is stored before start reads it.
		prefs().edit().putInt("maxScores", best).commit();
		if (playServices) {
			// Installing this package makes the stub GooglePlayServicesUtil report SUCCESS;
			// without it, it reports SERVICE_MISSING.
			PackageInfo info = new PackageInfo();
			info.packageName = "com.google.android.gms";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
	}

	/** The tile values on the board, sorted, without the empty cells. */
	private static List<Integer> values(int[][] table) {
		List<Integer> values = new ArrayList<Integer>();
		for (int[] row : table) {
			for (int value : row) {
				if (value != 0) {
					values.add(value);
				}
			}
		}
		// A null comparator sorts in natural order, so checks ignore where tiles sit.
		values.sort(null);
		return values;
	}

	private View banner() {
		ViewGroup layout = (ViewGroup) view.getParent();
		// Child 1 exists only when a banner was added below the board.
		return layout.getChildCount() > 1 ? layout.getChildAt(1) : null;
	}

	@Test
	public void startShowsTheBoardWithTwoGrowingTiles() {
		start(null);
		assertEquals(view.ST_NEW_TILE, view.status);
		assertEquals(Arrays.asList(1, 1), values(view.getTable()));
		// Strings in draw order; both scores start at "0".
		assertEquals(Arrays.asList(activity.getString(R.string.newgame), activity.getString(R.string.game),
				activity.getString(R.string.score), "0", activity.getString(R.string.best), "0",
				activity.getString(R.string.help1), activity.getString(R.string.help2)), texts);
		frame(100);
		assertEquals(view.ST_WAIT_INPUT, view.status);
	}

	@Test
	public void swipeJoinsEqualTilesOnceScoresAndAddsOneTile() {
		start(new int[][] { { 1, 1, 1, 1 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } });
		// Row 1,1,1,1 swiped left: each pair joins once, giving 2,2,0,0, and one new 1 tile is
		// added.
		touch(view.getWidth() / 2f, view.getHeight() / 2f, -view.tileWidth, 0);
		assertEquals(view.ST_ANIMATION, view.status);
		frame(300);
		int[][] table = view.getTable();
		assertEquals(2, table[0][0]);
		assertEquals(2, table[0][1]);
		assertEquals(Arrays.asList(1, 2, 2), values(table));
		// 8 is two joins into value 2 at 4 each, matching a join into v scoring 2^v.
		assertEquals(8, View11.scores);
		assertEquals(8, View11.maxScores);
		frame(100);
		assertEquals(view.ST_WAIT_INPUT, view.status);
		assertTrue(texts.contains("8"));
	}

	@Test
	public void eachSwipeSlidesItsWay() {
		start(null);
		frame(100);
		// Up, down, left, right; the tile at row 1, column 1 should end at (0,1), (3,1), (1,0) and
		// (1,3).
		float[][] swipes = { { 0, -view.tileWidth }, { 0, view.tileWidth }, { -view.tileWidth, 0 }, { view.tileWidth, 0 } };
		int[][] ends = { { 0, 1 }, { 3, 1 }, { 1, 0 }, { 1, 3 } };
		for (int k = 0; k < swipes.length; k++) {
			int[][] board = new int[4][4];
			board[1][1] = 2;
			view.populateMatrix(board);
			swipe(swipes[k][0], swipes[k][1]);
			assertEquals(2, view.getTable()[ends[k][0]][ends[k][1]]);
			// Each swipe that moves the tile also adds one new 1 tile.
			assertEquals(Arrays.asList(1, 2), values(view.getTable()));
		}
	}

	@Test
	public void viewFromALayoutTakesTouches() {
		start(null);
		// The two constructors that layout inflation uses, without and with a default style.
		View11[] views = { new View11(activity, Robolectric.buildAttributeSet().build()),
				new View11(activity, Robolectric.buildAttributeSet().build(), 0) };
		for (View11 inflated : views) {
			inflated.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
			// A DOWN at y 20 alone must be stored as oldY.
			assertEquals(20, inflated.oldY, 0);
		}
	}

	@Test
	public void swipesThatMoveNothingChangeNothing() {
		int[][] board = { { 2, 0, 0, 0 }, { 3, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
		start(board);
		// The tiles are at the left already
		swipe(-view.tileWidth, 0);
		// Under a quarter tile
		swipe(0, view.tileWidth / 4f - 1);
		// Neither swipe may change the board or add a tile.
		assertArrayEquals(board, view.getTable());
		assertEquals(view.ST_WAIT_INPUT, view.status);
	}

	@Test
	public void valuesStopAtTwelve() {
		start(new int[][] { { 12, 12, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } });
		swipe(-view.tileWidth, 0);
		// Two 12s still make 12, yet score 2^12 = 4096.
		assertEquals(12, view.getTable()[0][0]);
		assertEquals(4096, View11.scores);
	}

	@Test
	public void newGameTapEmptiesTheBoardAndKeepsBest() {
		start(new int[][] { { 3, 3, 0, 0 }, { 5, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } });
		// Set after start so the tap is what resets them.
		View11.scores = 40;
		View11.maxScores = 90;
		tapNewGame();
		assertEquals(Arrays.asList(1, 1), values(view.getTable()));
		assertEquals(0, View11.scores);
		assertEquals(90, View11.maxScores);
	}

	@Test
	public void gameOverCoversTheBoardAndATapStartsANewGame() {
		start(NO_MOVES);
		assertEquals(view.ST_GAME_LOST, view.status);
		frame(0);
		// The two words are drawn as separate strings.
		assertTrue(texts.containsAll(Arrays.asList("Game", "over!")));
		touch(view.getWidth() / 2f, view.getHeight() / 2f, 0, 0);
		assertEquals(Arrays.asList(1, 1), values(view.getTable()));
	}

	@Test
	public void fullBoardWithAnEqualNeighbourIsNotLost() {
		start(null);
		frame(100);
		for (int equal : new int[] { 7, 4 }) { // beside, then under
			// 7 equals its left neighbour in the last row; 4 equals the 4 above it in row 2.
			int[][] board = { NO_MOVES[0], NO_MOVES[1], NO_MOVES[2], { 5, 6, 7, equal } };
			view.populateMatrix(board);
			frame(0);
			assertEquals(view.ST_WAIT_INPUT, view.status);
		}
	}

	@Test
	public void saveKeepsTheBoardAndScoreForRecall() {
		int[][] board = { { 3, 0, 0, 0 }, { 0, 2, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 1 } };
		start(board);
		// Save copies board and score; the new game tap replaces both before recall.
		View11.scores = 24;
		choose(R.id.action_save);
		tapNewGame();
		frame(100);
		choose(R.id.action_recall);
		assertArrayEquals(board, view.getTable());
		assertEquals(24, View11.scores);
	}

	@Test
	public void recallAfterGameOverPlaysTheSavedBoard() {
		start(new int[][] { { 2, 2, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } });
		choose(R.id.action_save);
		view.populateMatrix(NO_MOVES);
		frame(0);
		choose(R.id.action_recall);
		frame(0);
		// The game-over cover must be gone once a playable board is recalled.
		assertFalse(texts.contains("over!"));
		swipe(-view.tileWidth, 0);
		// The saved 2,2 row joins into 3, so play goes on.
		assertEquals(3, view.getTable()[0][0]);
	}

	@Test
	public void recallBeforeAnySaveGivesTwoOneTiles() {
		start(null);
		frame(100);
		View11.scores = 6;
		choose(R.id.action_recall);
		// With nothing saved, recall gives a 1 at (0,0) and (1,1) and score 0.
		assertArrayEquals(new int[][] { { 1, 0, 0, 0 }, { 0, 1, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
				view.getTable());
		assertEquals(0, View11.scores);
	}

	@Test
	public void stopKeepsTheGameForTheNextStart() {
		int[][] saved = { { 2, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 3 } };
		int[][] board = { { 4, 1, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 6, 0 }, { 0, 0, 0, 0 } };
		start(saved);
		View11.scores = 12;
		choose(R.id.action_save);
		view.populateMatrix(board);
		View11.scores = 20;
		View11.maxScores = 30;
		// A full teardown writes the game to preferences, as the stored score shows.
		controller.pause().stop().destroy();
		assertEquals(20, prefs().getInt("scores", 0));
		// Zeroing the statics makes the next start read everything back from preferences.
		View11.scores = View11.savedscores = View11.maxScores = 0;
		start(null);
		assertArrayEquals(board, view.getTable());
		assertEquals(20, View11.scores);
		assertEquals(30, View11.maxScores);
		// The saved slot also lives through the stop: recall brings back the earlier board and 12.
		choose(R.id.action_recall);
		assertArrayEquals(saved, view.getTable());
		assertEquals(12, View11.scores);
	}

	@Test
	public void bestOver200ShowsTheBannerUnderTheBoard() {
		// One past 200, with Play services present.
		bestBeforeStart(201, true);
		start(null);
		assertTrue(banner() instanceof AdView);
		assertEquals(view.getBottom(), banner().getTop());
		assertTrue(banner().getHeight() > 0);
		// Lower than the middle of what is left to the board
		assertTrue(view.y0 > (view.getHeight() - view.greedSize) / 2);
		assertFalse(texts.contains(activity.getString(R.string.help1)));
		controller.pause().resume().pause().stop().destroy();
		List<String> calls = new ArrayList<String>();
		// The first word of each "Ads" log line is the stub method called.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
			calls.add(item.msg.split(" ")[0]);
		}
		// setup produced loadAd and the first resume; the rest follow the lifecycle calls, with
		// destroy last.
		assertEquals(Arrays.asList("loadAd", "resume", "pause", "resume", "pause", "destroy"), calls);
	}

	@Test
	public void bestOfExactly200ShowsNoBanner() {
		// 200 is not enough for a banner, so the help lines are drawn.
		bestBeforeStart(200, true);
		start(null);
		assertEquals(null, banner());
		assertTrue(texts.contains(activity.getString(R.string.help1)));
	}

	@Test
	public void bestOver200WithoutPlayServicesShowsItsDialog() {
		// Without the package the stub reports SERVICE_MISSING and its error dialog appears in
		// place of a banner.
		bestBeforeStart(201, false);
		start(null);
		assertEquals(null, banner());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the button click posted, so the started activity is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(102, request.requestCode);
		// Hands a cancelled result back; the test passes if the activity handles it without
		// throwing.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
	}
}
