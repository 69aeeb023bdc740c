package net.sylerix.ch_full;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's shared state: where the lessons are, the current lesson and drill, and the settings
 * every drill reads.
 */
public final class gl_lb {
	// Lesson N is the folder path_sd_les + "les" + N + "/".
	public static String path_sd_les = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/LBT_ch/";
	public static int cur_lesson = 1;
	public static int cur_drill = 1;
	public static int web_scale = 100;
	// 0 keeps the note's size from the layout.
	public static float text_font = 0;
	public static float speechRate = 1.0f;
	// Drill 9's gap between phrases, in ms.
	public static int DelayDrill8 = 2000;
	// When set, every drill opens lesson 1 whatever was saved.
	public static boolean md_1 = false;
	// Drills 7 and 8 work on the lesson's text7.txt rather than a private note.
	public static boolean md_drill7_load = true;
	// Words in each lesson's text, by lesson number, for the reading-speed dialogs.
	public static int[] word_number_of_les = new int[1];

	static {
		count_lesson_words();
	}

	/**
	 * Finds the lessons under path_sd_les, fills word_number_of_les with the number of words in
	 * each lesson.html (tags left out) and returns the lesson numbers in order.
	 */
	public static List<Integer> count_lesson_words() {
		List<Integer> lessons = new ArrayList<Integer>();
		File[] dirs = new File(path_sd_les).listFiles();
		if (dirs != null)
			for (File dir : dirs)
				if (dir.isDirectory() && dir.getName().matches("les\\d+"))
					lessons.add(Integer.valueOf(dir.getName().substring(3)));
		Collections.sort(lessons);
		int[] counts = new int[lessons.isEmpty() ? 1 : lessons.get(lessons.size() - 1) + 1];
		for (int les : lessons)
			counts[les] = count_words(path_sd_les + "les" + les + "/lesson.html");
		word_number_of_les = counts;
		return lessons;
	}

	private static int count_words(String file) {
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line;
			while ((line = br.readLine()) != null)
				text.append(line).append('\n');
			br.close();
		} catch (IOException e) {
			return 0;
		}
		// The head (the page title), tags and entities are left out; a word holds at least one
		// letter or digit.
		int n = 0;
		for (String word : text.toString().replaceAll("(?is)<head\\b.*?</head>|<[^>]*>|&\\w+;", " ").split("\\s+"))
			if (word.matches(".*[\\p{L}\\p{N}].*"))
				n++;
		return n;
	}
}
