/*
 * Robolectric tests that build the app page, category, app-management and cascading-tab screens,
 * then check their views, taps and drags. Every test starts from Host.reset and builds its
 * activity through setup(), which runs it up to the resumed state. Checks that depend on posted or
 * animated work come after Host.advance. Checks that depend on background loading come after
 * Host.waitFor.
 */
package com.pridelix.phonehelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pridelix.phonehelper.widget.MultiCascadeTabs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J23..J26: the app page and the app screens. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	/** J23: page 0 of the main screen shows three adverts, the category grid and three home rows. */
	@Test
	public void appPageShowsAdvertsGridAndHomeRows() {
		ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
		TabsActivity activity = controller.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		// The first page's fragment view holds a nested pager that reuses the id R.id.viewpager
		// for the adverts.
		View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
		assertEquals(3, ((ViewPager) page.findViewById(R.id.viewpager)).getAdapter().getCount());

		GridView grid = (GridView) page.findViewById(R.id.app_catergory);
		assertEquals(10, grid.getCount());
		// A click on position 2 must toast that item's title, "title2".
		grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
		assertEquals("title2", ShadowToast.getTextOfLatestToast());

		LinearLayout home = (LinearLayout) page.findViewById(R.id.home_catergory);
		assertEquals(3, home.getChildCount());
		LinearLayout row = (LinearLayout) home.getChildAt(1);
		assertEquals("name1", ((TextView) row.findViewById(R.id.name_tv)).getText().toString());
		// Each home row has four children, and the fourth holds the game-name view.
		assertEquals(4, row.getChildCount());
		assertEquals(R.id.game_name_tv, row.getChildAt(3).findViewById(R.id.game_name_tv).getId());

		// Pausing and resuming must not add the home rows again, so the count stays at three.
		controller.pause().resume();
		assertEquals(3, home.getChildCount());
	}

	/** J24: two tabs over a pager that only the tabs turn. */
	@Test
	public void categoryTabsTurnThePager() {
		AppCatergoryActivity activity = Robolectric.buildActivity(AppCatergoryActivity.class).setup().get();
		LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.tabs);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		assertEquals(2, tabs.getChildCount());
		assertEquals(0, pager.getCurrentItem());
		// Tab clicks alone move the pager: tab 1 goes to page 1, and tab 0 goes back.
		tabs.getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		tabs.getChildAt(0).performClick();
		assertEquals(0, pager.getCurrentItem());
		// a drag from right to left across the pager leaves it on its page
		long t = SystemClock.uptimeMillis();
		// A drag from near the right edge to x=0 in ten moves over about 200 ms. Host.advance lets
		// any settling finish before checking that the page has not changed.
		float x = pager.getWidth() - 10, y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 0, y, 0));
		Host.advance(1000);
		assertEquals(0, pager.getCurrentItem());
	}

	/** J25: the update row only for type 0; a pull from the end adds a row once the refresh is done. */
	@Test
	public void manageListAddsARowAfterAPullFromTheEnd() {
		// TYPE 1 hides the update row. The activity built without the extra shows it, as type 0
		// does.
		Intent uninstall = new Intent(Host.context(), MyAppManagerActivity.class).putExtra(MyAppManagerActivity.TYPE, 1);
		MyAppManagerActivity other = Robolectric.buildActivity(MyAppManagerActivity.class, uninstall).setup().get();
		assertEquals(View.GONE, other.findViewById(R.id.app_update_rl).getVisibility());

		MyAppManagerActivity activity = Robolectric.buildActivity(MyAppManagerActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.app_update_rl).getVisibility());
		PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list);
		// Unwraps the header/footer adapter, so the count covers only data rows.
		Adapter items = ((HeaderViewListAdapter) activity.getListView().getAdapter()).getWrappedAdapter();
		assertEquals(4, items.getCount());

		long t = SystemClock.uptimeMillis();
		// Drags upward from near the bottom in 60 px steps, 600 px in all, which pulls from the
		// end of the list. Refreshing must be under way right after the finger lifts.
		float x = pull.getWidth() / 2f, y = pull.getHeight() - 10;
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * 60, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x, y - 600, 0));
		assertEquals(true, pull.isRefreshing());
		Host.waitFor(() -> !pull.isRefreshing());
		assertEquals(5, items.getCount());
		// The new row is appended at index 4, after the four starting rows.
		assertEquals("Added after refresh...11", items.getItem(4));
	}

	/**
	 * J26: eight tabs; a tap selects one and toasts its id; the button expands and collapses them; a
	 * cell shows the tab's name.
	 */
	@Test
	public void cascadeTabsSelectExpandAndCollapse() {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		// Creating the activity must already have toasted the first tab's id.
		assertEquals("tabs1", ShadowToast.getTextOfLatestToast());
		GridView tabs = (GridView) activity.findViewById(R.id.tabs);
		assertEquals(8, tabs.getCount());
		int row = activity.getResources().getDimensionPixelSize(R.dimen.tabs_height);
		// While collapsed, the grid is exactly one row tall.
		assertEquals(row, tabs.getHeight());

		tabs.performItemClick(tabs.getChildAt(1), 1, 1);
		assertEquals("tabs2", ShadowToast.getTextOfLatestToast());
		// Lets the posted cursor update run before each cell's cursor visibility is read.
		Host.advance(0);
		assertEquals(View.VISIBLE, tabs.getChildAt(1).findViewById(R.id.cursor).getVisibility());
		assertEquals(View.INVISIBLE, tabs.getChildAt(0).findViewById(R.id.cursor).getVisibility());

		View button = activity.findViewById(R.id.click);
		// Each click animates the height, and Host.advance(400) lets the animation end. The first
		// click expands the grid to three row heights, and the second collapses it back to one.
		button.performClick();
		Host.advance(400);
		assertEquals(3 * row, tabs.getHeight());
		button.performClick();
		Host.advance(400);
		assertEquals(row, tabs.getHeight());

		((MultiCascadeTabs) tabs).addTab(new MultiCascadeTabs.Tab("tabs9", "Games"));
		((MultiCascadeTabs) tabs).finishAddTab();
		// A tab added after the first eight is drawn at adapter position 8 with its second
		// constructor argument as the title.
		View cell = tabs.getAdapter().getView(8, null, tabs);
		assertEquals("Games", ((TextView) cell.findViewById(R.id.title)).getText().toString());
	}
}
