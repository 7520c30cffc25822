/*
 * Drives the app's launcher activity under Robolectric through its views and menu, checking search
 * results, the stored query history, the settings check box, the exit dialog, the designation
 * suggestions and the static band and grade helpers. start() fills the shared controller and
 * activity fields, and search, list, title, row and rows all read views of that activity, so every
 * test that uses them calls start() first. The static helper test needs no activity. Expected rows
 * are built from the visible text views joined with "|", as row() produces them.
 */
package ru.obritec.tolerance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToleranceProjectActivityTest {

	/**
	 * Replaced by each start(), so after a restart the helpers read the new activity.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	/** Starts the activity that the manifest names as the launcher. */
	@SuppressWarnings("unchecked")
	private void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The launcher is found through the manifest rather than a class literal, and the size
		// check fails the test if zero or several activities answer the launch intent.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
		assertEquals(1, found.size());
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
		// setup() runs create, start, resume and visible, so views and menus are ready.
		controller = Robolectric.buildActivity(main, launch).setup();
		activity = controller.get();
	}

	/**
	 * setText with false skips filtering, so no suggestion drop-down opens during a search.
	 */
	private void search(String size, String designation) {
		((EditText) activity.findViewById(R.id.editText1)).setText(size);
		((AutoCompleteTextView) activity.findViewById(R.id.autoCompleteTextView1)).setText(designation, false);
		activity.findViewById(R.id.imageButton1).performClick();
	}

	private ListView list() {
		return activity.findViewById(R.id.listView1);
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.lq_text)).getText().toString();
	}

	/** A row as the list binds it: designation, size, upper, lower, band and, when shown, D. */
	private String row(int i) {
		ListAdapter adapter = list().getAdapter();
		// A null convertView makes the adapter bind a fresh row, so no earlier row's text leaks
		// in.
		View v = adapter.getView(i, null, list());
		StringBuilder s = new StringBuilder();
		for (int id : new int[] {R.id.dopusk, R.id.razmer, R.id.otkv, R.id.otkn, R.id.diap, R.id.asize}) {
			TextView t = v.findViewById(id);
			// Hidden views are skipped, so the D field appears only when shown; an empty visible
			// deviation still adds "|", giving "||".
			if (t.getVisibility() == View.VISIBLE) s.append(t.getText()).append('|');
		}
		return s.toString();
	}

	private int rows() {
		return list().getAdapter().getCount();
	}

	@Test
	public void startShowsHistoryAndKeepsOnlyTheNewestQueries() throws Exception {
		start();
		// Creating the activity must already have created this database file.
		assertTrue(activity.getDatabasePath("tolerance_v3.db").exists());
		assertEquals("Last queries", title());
		assertEquals(0, rows());
		// Sizes 1 to QUERIES_COUNT+2 are searched; after a full restart only the newest
		// QUERIES_COUNT remain, newest first. Row 0 being size 52 and the last row being size 3
		// pins QUERIES_COUNT at 50, with sizes 1 and 2 dropped.
		for (int size = 1; size <= ToleranceProjectActivity.QUERIES_COUNT + 2; size++) search(Integer.toString(size), "h7");
		controller.pause().stop().destroy();
		start();
		assertEquals(ToleranceProjectActivity.QUERIES_COUNT, rows());
		assertTrue(row(0).startsWith("h7|52|"));
		assertTrue(row(ToleranceProjectActivity.QUERIES_COUNT - 1).startsWith("h7|3|"));
	}

	@Test
	public void settingsScreenTurnsTheMidZoneSizeOnAndOff() throws Exception {
		start();
		for (boolean on : new boolean[] {true, false}) {
			// The first pass clicks the check box on and the second clicks it off.
			shadowOf(activity).clickMenuItem(ToleranceProjectActivity.IDM_SETTINGS);
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(PrefeerncesActivity.class.getName(), next.getComponent().getClassName());
			// The main activity is stopped while settings are open and restarted afterwards, so
			// the next search sees the new preference.
			controller.pause().stop();
			ActivityController<PrefeerncesActivity> settings = Robolectric.buildActivity(PrefeerncesActivity.class, next).setup();
			ListView prefs = settings.get().getListView();
			shadowOf(prefs).performItemClick(0);
			settings.pause().stop().destroy();
			controller.restart().resume();
			search("25", "H7");
			// With the box on, D is the middle of the zone: 25 + (0.021 + 0) / 2 = 25.0105.
			assertEquals(on ? "H7|25|+0.021||24<R<=30|D=25.0105|" : "H7|25|+0.021||24<R<=30|", row(0));
		}
	}

	@Test
	public void exitMenuFinishesAndBackAsksFirst() throws Exception {
		start();
		activity.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Exit the program?", shadowOf(dialog).getMessage().toString());
		// The dialog must stay open on back, so only its buttons close it.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the work the button click posted before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		start();
		// The exit menu item finishes at once, with no dialog.
		shadowOf(activity).clickMenuItem(ToleranceProjectActivity.IDM_EXIT);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void designationsAndSizesSplitIntoGradesAndBands() {
		assertArrayEquals(new String[] {"H", "7"}, ToleranceProjectActivity.getKvalitet("H7"));
		assertArrayEquals(new String[] {"js", "11"}, ToleranceProjectActivity.getKvalitet("js11"));
		// The grade keeps its leading zero, so "01" differs from "1".
		assertArrayEquals(new String[] {"k", "01"}, ToleranceProjectActivity.getKvalitet("k01"));
		double[] sizes = {0, 0.5, 1, 3, 3.01, 25, 30, 30.5, 3150, 3150.5};
		// Band upper bounds are inclusive: 3 and 30 stay in bands 2 and 8, while 3.01 and 30.5
		// move up. 0 and sizes above 3150 give -1.
		int[] bands = {-1, 1, 2, 2, 3, 8, 8, 9, 42, -1};
		for (int i = 0; i < sizes.length; i++) assertEquals(bands[i], ToleranceProjectActivity.getRazmerID(sizes[i]));
		assertEquals("0<R<1", ToleranceProjectActivity.getDiap(1));
		assertEquals("24<R<=30", ToleranceProjectActivity.getDiap(8));
		assertEquals("2800<R<=3150", ToleranceProjectActivity.getDiap(42));
		// Band numbers outside 1 to 42 give an empty range text.
		assertEquals("", ToleranceProjectActivity.getDiap(0));
		assertEquals("", ToleranceProjectActivity.getDiap(43));
	}

	@Test
	public void searchWithSizeGivesTheLimitDeviations() throws Exception {
		start();
		// A zero deviation shows as an empty column, as in H7's lower and M7's upper. js rows
		// instead put ± half the span after the size and leave both columns empty.
		String[][] cases = {
			{"25", "H7", "H7|25|+0.021||24<R<=30|"},
			{"25", "f7", "f7|25|-0.02|-0.041|24<R<=30|"},
			{"25", "k6", "k6|25|+0.015|+0.002|24<R<=30|"},
			{"25", "j6", "j6|25|+0.009|-0.004|24<R<=30|"},
			{"25", "js6", "js6|25±0.0065|||24<R<=30|"},
			{"25", "js7", "js7|25±0.01|||24<R<=30|"},
			{"25", "K7", "K7|25|+0.006|-0.015|24<R<=30|"},
			{"25", "M7", "M7|25||-0.021|24<R<=30|"},
			{"25", "N7", "N7|25|-0.007|-0.028|24<R<=30|"},
			{"25", "S7", "S7|25|-0.027|-0.048|24<R<=30|"},
			{"25", "J7", "J7|25|+0.012|-0.009|24<R<=30|"},
			{"25", "F8", "F8|25|+0.053|+0.02|24<R<=30|"},
			{"25", "A11", "A11|25|+0.43|+0.3|24<R<=30|"},
			{"25", "u7", "u7|25|+0.069|+0.048|24<R<=30|"},
			{"60", "e8", "e8|60|-0.06|-0.106|50<R<=65|"},
			{"300", "M6", "M6|300|-0.009|-0.041|280<R<=315|"},
			{"600", "d9", "d9|600|-0.26|-0.435|560<R<=630|"},
			{"0.5", "H7", "H7|0.5|+0.01||0<R<1|"},
		};
		for (String[] c : cases) {
			search(c[0], c[1]);
			assertEquals(1, rows());
			assertEquals(c[2], row(0));
		}
		assertEquals("Result", title());
	}

	@Test
	public void searchWithoutSizeListsEveryBandWhereDefined() throws Exception {
		start();
		search("", "H7");
		// With no size, one row is listed per band where the field is defined: 42 for H7, 41 for
		// H14, whose first row starts at 1<=R<=3 because 0<R<1 has no value.
		assertEquals(42, rows());
		assertEquals("H7|R|+0.01||0<R<1|", row(0));
		search("", "H14");
		assertEquals(41, rows());
		assertEquals("H14|R|+0.25||1<=R<=3|", row(0));
	}

	@Test
	public void rejectedSearchesClearTheResult() throws Exception {
		start();
		// Each case follows a valid search, so zero rows proves the result was cleared rather than
		// left empty. The cases cover an empty designation, an unknown letter, grades outside the
		// table, a letter alone, and m8 and h14 at sizes their tables lack. r[1] names the failing
		// case.
		String[][] rejected = {{"25", ""}, {"25", "q7"}, {"25", "j4"}, {"25", "J9"}, {"25", "j"}, {"25", "J"}, {"3", "m8"}, {"0.5", "h14"}};
		for (String[] r : rejected) {
			search("25", "H7");
			assertEquals(1, rows());
			search(r[0], r[1]);
			assertEquals(r[1], 0, rows());
		}
	}

	@Test
	public void lastQueriesListsStoredSearchesNewestFirst() throws Exception {
		start();
		search("25", "H7");
		search("", "js7");
		search("25", "js7");
		search("60", "e8");
		((AutoCompleteTextView) activity.findViewById(R.id.autoCompleteTextView1)).setText("k6", false);
		shadowOf(activity).clickMenuItem(ToleranceProjectActivity.IDM_LASTQUERIES);
		assertEquals("Last queries", title());
		// Four searches give three rows: the search without a size is not stored.
		assertEquals(3, rows());
		assertEquals("e8|60|-0.06|-0.106|50<R<=65|", row(0));
		assertEquals("js7|25±0.01|||24<R<=30|", row(1));
		assertEquals("H7|25|+0.021||24<R<=30|", row(2));
	}

	/** Types into the designation field and waits for suggestions that start with the text. */
	private List<String> suggest(AutoCompleteTextView field, String typed) throws Exception {
		field.setText(typed);
		List<String> shown = new ArrayList<>();
		// Filtering runs off the main thread, so this polls up to 500 times at 10 ms until the
		// first suggestion starts with the typed text.
		for (int wait = 0; wait < 500 && (shown.isEmpty() || !shown.get(0).startsWith(typed)); wait++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			shown.clear();
			ListAdapter adapter = field.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++)
				shown.add(((TextView) adapter.getView(i, null, list())).getText().toString());
		}
		return shown;
	}

	@Test
	public void suggestionsFollowCaseAndHowOftenSearched() throws Exception {
		start();
		// Searching js9 once makes it the first suggestion for "j", ahead of other designations.
		search("25", "js9");
		AutoCompleteTextView field = activity.findViewById(R.id.autoCompleteTextView1);
		List<String> shafts = suggest(field, "j");
		assertEquals(24, shafts.size());
		assertEquals("js9", shafts.get(0));
		assertTrue(shafts.contains("j8"));
		// Case picks the set: 24 shaft suggestions for "j", 23 hole suggestions for "J", with J6
		// present and J5 absent.
		List<String> holes = suggest(field, "J");
		assertEquals(23, holes.size());
		assertTrue(holes.contains("JS9") && holes.contains("J6") && !holes.contains("J5"));
		field.showDropDown();
		// Committing the completion at J7's position must write that text into the field.
		field.onCommitCompletion(new CompletionInfo(0, holes.indexOf("J7"), null));
		assertEquals("J7", field.getText().toString());
	}

	@Test
	public void m6AndM8SearchWithoutSizeOrWithDecimalSize() throws Exception {
		start();
		search("", "M6");
		List<String> bands = new ArrayList<>();
		for (int i = 0; i < rows(); i++) bands.add(row(i));
		assertTrue(bands.contains("M6|R|-0.009|-0.041|280<R<=315|"));
		assertTrue(bands.contains("M6|R|-0.009|-0.041|250<R<=280|"));
		assertTrue(bands.contains("M6|R|-0.01|-0.05|450<R<=500|"));
		// A decimal size lands in its band like an integer one: 300.5 falls in 280<R<=315.
		search("300.5", "M6");
		assertEquals("M6|300.5|-0.009|-0.041|280<R<=315|", row(0));
		for (String designation : new String[] {"M8", "m8"}) {
			search("", designation);
			assertEquals(42, rows());
			// Binding every row must not throw for M8 or m8.
			for (int i = 0; i < rows(); i++) row(i);
		}
		search("", "H7");
		shadowOf(Looper.getMainLooper()).idle();
		search("", "M8");
		shadowOf(Looper.getMainLooper()).idle();
		// After H7 rows fill the list, the reused second child must show an empty upper deviation
		// for M8, not the earlier H7 text.
		assertEquals("", ((TextView) list().getChildAt(1).findViewById(R.id.otkv)).getText().toString());
		assertEquals("M8|R|||1<=R<=3|", row(1));
		assertEquals("M8|R|+0.002|-0.016|3<R<=6|", row(2));
	}
}
