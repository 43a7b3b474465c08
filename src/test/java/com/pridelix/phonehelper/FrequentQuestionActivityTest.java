/*
 * Robolectric tests of the FAQ screen, which pairs the lines of assets/questions.txt into question
 * and answer rows. open() builds the screen from an intent and waits until rows are laid out.
 * assertOpen() checks that only the given laid-out row shows its answer, with -1 meaning none. One
 * test opens at a position extra and taps row 0 twice; the other reads the asset itself and
 * compares each laid-out row with its pair.
 */
package com.pridelix.phonehelper;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J15: the FAQ lists assets/questions.txt in pairs and keeps at most one answer open. */
@RunWith(RobolectricTestRunner.class)
public class FrequentQuestionActivityTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void opensAtPositionAndATapMovesTheOpenAnswer() {
		ListView list = open(new Intent(Host.context(), FrequentQuestionActivity.class).putExtra("position", 1));
		assertOpen(list, 1);
		// Tapping another row's question moves the open answer there, and tapping the open one
		// again closes it. advance(0) lets the update run before the check.
		list.getChildAt(0).findViewById(R.id.ask_ll).performClick();
		Host.advance(0);
		assertOpen(list, 0);
		list.getChildAt(0).findViewById(R.id.ask_ll).performClick();
		Host.advance(0);
		assertOpen(list, -1);
	}

	@Test
	public void listsEachQuestionWithItsAnswerAndOpensNoneWithoutPosition() throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(Host.context().getAssets().open("questions.txt")));
		for (String line; (line = reader.readLine()) != null;) {
			lines.add(line);
		}
		reader.close();

		ListView list = open(new Intent(Host.context(), FrequentQuestionActivity.class));
		// Rows are pairs of lines, so the count is half the line count: 10 lines give 5 rows.
		assertEquals(lines.size() / 2, list.getAdapter().getCount());
		assertOpen(list, -1);
		for (int i = 0; i < list.getChildCount(); i++) {
			assertEquals(lines.get(2 * i), text(list.getChildAt(i), R.id.ask_tv));
			assertEquals(lines.get(2 * i + 1), text(list.getChildAt(i), R.id.answer_tv));
		}
	}

	private static ListView open(Intent intent) {
		FrequentQuestionActivity activity = Robolectric.buildActivity(FrequentQuestionActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		// The list fills after setup, so open waits until at least one row is laid out.
		Host.waitFor(() -> list.getChildCount() > 0);
		return list;
	}

	private static void assertOpen(ListView list, int open) {
		for (int i = 0; i < list.getChildCount(); i++) {
			assertEquals("row " + i, i == open ? View.VISIBLE : View.GONE,
					list.getChildAt(i).findViewById(R.id.answer_tv).getVisibility());
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
