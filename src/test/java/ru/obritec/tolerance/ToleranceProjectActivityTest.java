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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToleranceProjectActivityTest {

	private ActivityController<? extends Activity> controller;
	private Activity activity;

	/** Starts the activity that the manifest names as the launcher. */
	@SuppressWarnings("unchecked")
	private Activity start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
		assertEquals(1, found.size());
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
		controller = Robolectric.buildActivity(main, launch).setup();
		return activity = controller.get();
	}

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
		View v = adapter.getView(i, null, list());
		StringBuilder s = new StringBuilder();
		for (int id : new int[] {R.id.dopusk, R.id.razmer, R.id.otkv, R.id.otkn, R.id.diap, R.id.asize}) {
			TextView t = v.findViewById(id);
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
		assertTrue(activity.getDatabasePath("tolerance_v3.db").exists());
		assertEquals("Last queries", title());
		assertEquals(0, rows());
		for (int size = 1; size <= ToleranceProjectActivity.QUERIES_COUNT + 2; size++) search(Integer.toString(size), "h7");
		controller.pause().stop().destroy();
		start();
		assertEquals(ToleranceProjectActivity.QUERIES_COUNT, rows());
		assertTrue(row(0).startsWith("h7|52|"));
		assertTrue(row(ToleranceProjectActivity.QUERIES_COUNT - 1).startsWith("h7|3|"));
	}
}
