/*
 * Restores the saved lesson and drill from "lb_state", then rescans the lesson folders through
 * gl_lb.count_lesson_words, which also refreshes the word counts, and fills two lists. Tapping a
 * drill takes the checked lesson, saves lesson number and drill number, starts the drills entry
 * for that position and ends this screen.
 */
package net.sylerix.ch_full;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the lessons found under gl_lb.path_sd_les and the eleven drills. Choosing a
 * drill opens it on the chosen lesson; drill 1 is reached through the word mosaic.
 */
public final class sel_drill extends Activity {
	/**
	 * Must be set before LoadNumCurLesson reads the preferences.
	 */
	public static String file_cur_state;
	/**
	 * Indexed by list position. Position p starts drills[p] and is saved as drill p + 1, so
	 * position 0 (mosaic) stands for drill 1. The list labels come from this array's length.
	 */
	private static final Class<?>[] drills = { mosaic.class, drill_2.class,
			drill_3.class, drill_4.class, drill_5.class, drill_6.class,
			drill_7.class, drill_8.class, drill_9.class, drill_10.class,
			drill_11.class };
	protected ListView lv_lessons, lv_drills;
	private List<Integer> lessons;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.sel_drill);
		file_cur_state = "lb_state";
		// Must come before DeffindBtn, which checks the restored lesson.
		LoadNumCurLesson();
		// Lesson numbers in ascending order; empty when the lessons folder is missing.
		lessons = gl_lb.count_lesson_words();
		DeffindBtn();
	}

	/**
	 * Unlike drill_1, web_scale is neither read nor reset here.
	 */
	private void LoadNumCurLesson() {
		SharedPreferences mSettings = getSharedPreferences(file_cur_state, MODE_PRIVATE);
		try {
			gl_lb.cur_lesson = Integer.valueOf(mSettings.getString("cur_lesson", "1"));
			gl_lb.cur_drill = Integer.valueOf(mSettings.getString("cur_drill", "1"));
		} catch (NumberFormatException e) {
			gl_lb.cur_lesson = 1;
			gl_lb.cur_drill = 1;
		}
	}

	/**
	 * Writes only lesson and drill; a stored web_scale is left as it is.
	 */
	private void SaveCurLesson() {
		SharedPreferences.Editor ed = getSharedPreferences(file_cur_state, MODE_PRIVATE).edit();
		ed.putString("cur_lesson", Integer.toString(gl_lb.cur_lesson));
		ed.putString("cur_drill", Integer.toString(gl_lb.cur_drill));
		ed.commit();
	}

	private void DeffindBtn() {
		List<String> lesson_names = new ArrayList<String>();
		for (int les : lessons)
			lesson_names.add("Lesson " + les);
		lv_lessons = (ListView) findViewById(R.id.list_lessons);
		lv_lessons.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, lesson_names));
		// The saved lesson is the one chosen at start, the first one if it is gone.
		if (!lessons.isEmpty())
			lv_lessons.setItemChecked(Math.max(0, lessons.indexOf(gl_lb.cur_lesson)), true);

		List<String> drill_names = new ArrayList<String>();
		for (int i = 1; i <= drills.length; i++)
			drill_names.add("Drill " + i);
		lv_drills = (ListView) findViewById(R.id.list_drills);
		lv_drills.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, drill_names));
		lv_drills.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				int les_pos = lv_lessons.getCheckedItemPosition();
				// With no lesson checked, for example when no lessons were found, the tap does
				// nothing.
				if (les_pos == ListView.INVALID_POSITION)
					return;
				// Lessons [1, 2, 5] with the third row checked give lesson 5.
				gl_lb.cur_lesson = lessons.get(les_pos);
				gl_lb.cur_drill = position + 1;
				SaveCurLesson();
				Intent intent = new Intent();
				// "Drill 3" is position 2: drill_3 starts and cur_drill becomes 3.
				intent.setClass(sel_drill.this, drills[position]);
				startActivity(intent);
				finish();
			}
		});
	}
}
