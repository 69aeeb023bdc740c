/*
 * Runs the seventh drill screen of a lesson. onCreate opens the dictionary database, restores the
 * lesson number, web scale and note font size from preferences into gl_lb, reads the lesson page
 * into a buffer, fills the notes field and prepares the drill audio. The toolbar buttons look up
 * selected note text in the dictionary, resize the note font, show a help page that plays the
 * audio, or move to drill 6, drill 8 or the drill menu. Leaving the screen stops the players,
 * closes the database and saves the notes. onStop writes the lesson state back to preferences.
 */
package net.sylerix.ch_full;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class drill_7 extends Activity {

	// Database related stuff
	private static final String DB_NAME = "lbdict_ch.sqlite3";
	/**
	 * Table and column names used by seek_definition: rows are matched on the word column and the
	 * means column is returned; _id is selected but never read.
	 */
	private static final String TABLE_NAME = "dict";
	private static final String WORD_TEXT = "word";
	private static final String DEFIN_TEXT = "means";
	private static final String WORD_ID = "_id";
	/**
	 * Opened in onCreate and closed by each exit path just before finish, so dictionary lookups
	 * need to happen while the screen is still open.
	 */
	private SQLiteDatabase database;

	/**
	 * Holds the text of lesson.html as read by LoadLesson, with a newline per source line and some
	 * triple line breaks removed.
	 */
	private StringBuffer sb = new StringBuffer();
	protected WebView tv_drill;
	protected EditText Note;
	public static String path_all_lessons;// путь ко всем урокам
	public static String path_cur_lesson;// путь к текущему уроку
	/**
	 * Either an absolute path in the lesson folder or a bare name in app-private storage,
	 * depending on gl_lb.md_drill7_load; LoadTextToNote and SaveTextFromNote choose by the same
	 * flag, so both use the same place.
	 */
	public static String note_file;//файл с текстом примечаний к данному дриллу
	/**
	 * Both are set to the last path segment of a link tapped in a page handled by MyWebViewClient.
	 */
	public static String chinese_word;
	public static String word_for_translate;
	/**
	 * Name of the SharedPreferences file; onCreate sets it before LoadNumCurLesson reads it and
	 * before SaveCurLesson can write it.
	 */
	public static String file_cur_state;
	public static int cur_pos = 0;

	protected ImageButton btn_help;
	protected ImageButton btn_menu;
	protected ImageButton btn_font0, btn_font1;
	protected ImageButton btn_dict;
	protected ImageButton btn_next_drill;
	protected ImageButton btn_prev_drill;
	protected TextView traslate_btn;
	
	//Played in Dialog Window
	private MediaPlayer mediaPlayerDrill;// файл с аудио-материалом
	static int pict_duration = 4000;
	protected CountDownTimer myCountDownTimer;
	
	
	static boolean md_autorepeat;

	static int md_current;	
	public static final int tp_text = 1;
	public static final int tp_pict = 2;
	static int md_play = 1;// воспроизведение audio -файла
	static int md_pause = 2;
	static int md_stop = 0;
	static int md_picture = 3;// просматривать картинки
	static int cnt_int = 10;
	static int max_cnt_int = 20;
	static int md_record = 4;// записывать
	static int md_editor = 5;// исправлять свои файлы
								// Working with audio (Record)
	MediaRecorder mRecorder = new MediaRecorder();
	/**
	 * Created with the activity; every exit path stops it, and onDestroy releases it.
	 */
	private MediaPlayer mPlayer = new MediaPlayer();
	/**
	 * Built in onCreate from the lesson number, e.g. lesson 3 gives path_sd_les +
	 * "/LBT_record/rec_les3_drill_7.3gp".
	 */
	private String rec_file;// name of record file
	boolean isRecording = false; // track is recording?
	/**
	 * Kept across activity recreation under the key photo_index.
	 */
	private int mCurrentPhotoIndex = 0;// number of picture

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so removing the title and
		// setting full screen come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); // 显示不显示顶部
		this.setContentView(R.layout.drill_7);
		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this,
				DB_NAME);
		database = dbOpenHelper.openDataBase();

		// Binds the buttons and their listeners; the drill arrows start hidden there and are shown
		// only at the end of onCreate.
		DeffindBtn();
		// The preferences name has to be set before LoadNumCurLesson, which fills
		// gl_lb.cur_lesson, and every path built below depends on that value.
		file_cur_state = "lb_state";// name of file with cur situation
		cur_pos = 0;
		LoadNumCurLesson();// load gl_lb.cur_lesson, gl_lb.cur_drill

		TextView cur_les = (TextView) findViewById(R.id.cur_les);
		cur_les.setText("Lesson " + Integer.toString(gl_lb.cur_lesson)
				+ " Drill 7.");
		
		rec_file = gl_lb.path_sd_les + "/LBT_record/rec_les"
				+ Integer.toString(gl_lb.cur_lesson) + "_drill_7.3gp";

		path_all_lessons = gl_lb.path_sd_les;// путь ко всем урокам
		// For lesson 3 this is path_sd_les + "les3/"; the lesson page, help page, drill audio and
		// the in-lesson note file are all read from under it.
		path_cur_lesson = path_all_lessons + "les"
				+ Integer.toString(gl_lb.cur_lesson) + "/";// путь к текущему
															// уроку
		try {
			LoadLesson();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// With md_drill7_load set, the note is text7.txt in the lesson folder; otherwise it is a
		// private app file named note<lesson>7.txt, e.g. lesson 12 gives note127.txt.
		if (gl_lb.md_drill7_load) {
			note_file=path_cur_lesson+"text7.txt";	}	 	
			else{
				note_file="note"+Integer.toString(gl_lb.cur_lesson)+"7.txt";	}	   		  
		
		// Has to run after note_file is chosen, because it reads from that name.
		LoadTextToNote();
		btn_next_drill.setVisibility(View.VISIBLE);
		btn_prev_drill.setVisibility(View.VISIBLE);
		load_soundDrill();	
	}

	@Override
	protected void onStop() {
		// Runs whenever the screen leaves view, so lesson, drill, web scale and the note's current
		// font size are stored even if no button was pressed.
		super.onStop();
		SaveCurLesson();// в файл сохраняются numLesson and numDrill
		
	}

	@Override
	protected void onDestroy() {
		// The recorder and the players are freed with the screen.
		mRecorder.release();
		if (mPlayer != null)
			mPlayer.release();
		if (mediaPlayerDrill != null)
			mediaPlayerDrill.release();
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// This path does not call SaveCurLesson itself; onStop stores the state when the activity
		// stops.
		if (keyCode == KeyEvent.KEYCODE_MENU) {// Show selected Drill
			if (mediaPlayerDrill != null) {
				mediaPlayerDrill.stop();
			}
			if (mPlayer != null)
				mPlayer.stop();
			database.close();
			SaveTextFromNote();
			Intent intent = new Intent();
			intent.setClass(this, sel_drill.class);
			startActivity(intent);
			this.finish();// возврат в меню
		}

		// The dialog cannot be dismissed by tapping outside it, so the user must choose Yes or No.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Language Bridge").setMessage("Really exit?")
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							SaveCurLesson();// в файл сохраняются numLesson and numDrill
							if (mediaPlayerDrill != null) {
								mediaPlayerDrill.stop();
							}
							if (mPlayer != null)
								mPlayer.stop();
							// After saving, the task goes to the background and the process ends
							// with System.exit, so nothing in this screen runs after it.
							moveTaskToBack(true);
							database.close();
							SaveTextFromNote();
							drill_7.this.finish();
							System.runFinalizersOnExit(true);
							System.exit(0);
						}
					}).setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			AlertDialog alert = builder.create();
			alert.show();

		}
		
		// Returning true consumes every key-up, including keys that are not handled above.
		return true;

	}

	/**
	 * Matches the trimmed word column against text, ignoring case, and returns the first row's
	 * definition with each space turned into a newline, e.g. a stored "to go" comes back as
	 * "to\ngo".
	 */
	private String seek_definition(String text) {
	    Cursor cursor = database.query(TABLE_NAME, //
			new String[] { WORD_ID, DEFIN_TEXT }, //
			"trim(" + WORD_TEXT + ")=? COLLATE NOCASE",
			new String[] { text }, null, null, null);

		// For an empty result isAfterLast reports true, so a word with no match yields an empty
		// string rather than an exception.
		cursor.moveToFirst();

		// берём только первое найденное значение
		String result = !cursor.isAfterLast() ? cursor.getString(1) : "";
		cursor.close();
		return result.replace(" ", "\n");
	}

	/**
	 * The picture index is saved under photo_index, which onRestoreInstanceState reads back.
	 */
	protected void onSaveInstanceState(Bundle outState) {

		outState.putInt("photo_index", mCurrentPhotoIndex);
		super.onSaveInstanceState(outState);

	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mCurrentPhotoIndex = savedInstanceState.getInt("photo_index");
		super.onRestoreInstanceState(savedInstanceState);
	}

	class ViewUpdater implements Runnable {

		@Override
		public void run() {

		}

	}
	
	/**
	 * Prepares drills/drill7.mp3 from the lesson folder into mediaPlayerDrill, which the help
	 * dialog later rewinds and starts. The player is created before the file is opened, so it is
	 * non-null even when the file is missing. The timer runs for the track's length with
	 * one-second ticks, and both of its callbacks are empty.
	 */
	protected void load_soundDrill() {// в Dialog Window
		
		try {
			File f = new File(path_cur_lesson + "drills/drill7.mp3");

			// create new music player.
			mediaPlayerDrill = new MediaPlayer();

			// The data source is set from the file descriptor, and the stream is closed only after
			// prepare has finished reading it.
			FileInputStream fis = new FileInputStream(f);
			mediaPlayerDrill.setDataSource(fis.getFD());
			mediaPlayerDrill.prepare();
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//countdown for audio-picture End
		myCountDownTimer = new CountDownTimer(mediaPlayerDrill
				.getDuration(), 1000) {
			public void onFinish() {
			}

			public void onTick(long millisUntilFinished) {

			}
		}.start();
		
	}


/**
 * Reads lesson.html line by line into sb, replacing any earlier content, then strips
 * "<br><br><br>" runs.
 */
private void LoadLesson() throws IOException {


	FileInputStream fis = new FileInputStream(path_cur_lesson + "lesson.html");
	InputStreamReader isr = new InputStreamReader(fis);
	BufferedReader buffreader = new BufferedReader(isr);
	String line = "";
	// Clearing first keeps a second call from appending to the previous lesson's text.
	sb.delete(0, sb.length());// clean the buffer, where earlier uploaded
								// the text
	while ((line = buffreader.readLine()) != null)
		sb.append(line + "\n");// в StringBuffer
	buffreader.close();

	int start = 0;
	// start cutting text <br><br><br>
	for (int i = 0; i < 20; i++) {
		start = sb.indexOf("<br><br><br>");
		// Each pass cuts only the first match, and only when it starts after index 0, so at most
		// 20 are removed, e.g. 25 matches leave 5.
		if (start > 0)
			sb.replace(start, start + 12, "");// zamenit
			
	}

}
	/**
	 * Values are stored as strings; the defaults give lesson 1, drill 1, scale 100 and font 0. If
	 * any stored value fails to parse, all four are reset, with the drill set to 2.
	 */
	private void LoadNumCurLesson() {

		SharedPreferences st = getSharedPreferences(file_cur_state, MODE_PRIVATE);
		try {
			gl_lb.cur_lesson = Integer.valueOf(st.getString("cur_lesson", "1"));
			gl_lb.cur_drill = Integer.valueOf(st.getString("cur_drill", "1"));
			gl_lb.web_scale = Integer.valueOf(st.getString("web_scale", "100"));
			gl_lb.text_font = Float.valueOf(st.getString("text_font", "0"));
			
		} catch (NumberFormatException e) {
			gl_lb.cur_lesson = 1;
			gl_lb.cur_drill = 2;
			gl_lb.web_scale = 100;
			gl_lb.text_font = 0;
		}
	}

	/**
	 * Stores the note field's actual pixel size rather than gl_lb.text_font, so changes made with
	 * the font buttons persist; Note must already be bound by LoadTextToNote.
	 */
	private void SaveCurLesson() {// сохраняется в настройках текущий урок и
									// размер текста
		float sz = Note.getTextSize();// получаем фактический размер текста
		SharedPreferences st = getSharedPreferences(file_cur_state, MODE_PRIVATE);
		SharedPreferences.Editor editor = st.edit();
		editor.putString("cur_lesson", Integer.toString(gl_lb.cur_lesson));
		editor.putString("cur_drill", Integer.toString(gl_lb.cur_drill));
		editor.putString("web_scale", Integer.toString(gl_lb.web_scale));
		editor.putString("text_font", Float.toString(sz));		
		editor.commit();// без его не запишет!
	}
	
	/**
	 * Binds Note, then reads the whole note file in a single read sized by available(). Any
	 * IOException, such as a note file not yet created, is ignored and leaves the field as laid
	 * out.
	 */
	protected void LoadTextToNote() {
		Note=(EditText)findViewById(R.id.note1);
		try {
			InputStream in;
			if (gl_lb.md_drill7_load) {
				File file = new File(note_file);			
				in = new FileInputStream(file);		
			}
			else {
				FileInputStream fis = openFileInput(note_file);
				in = new BufferedInputStream(fis);
			}
			byte []buff=new byte[in.available()];
			in.read(buff);
			in.close();			
			String rez=new String(buff);
			// Заносим в поле значение		
			Note.setText(rez);
		}	
		catch (IOException e) {
		}
		// A stored size of 0 keeps the layout's font size; a positive size is a pixel value
		// written by SaveCurLesson.
		if (gl_lb.text_font>0)
			Note.setTextSize(TypedValue.COMPLEX_UNIT_PX, gl_lb.text_font);
	}
	
	/**
	 * Writes the note back to the place LoadTextToNote read it from: FileWriter on the
	 * lesson-folder path, or the private file opened with MODE_PRIVATE, which replaces its old
	 * content.
	 */
	private void SaveTextFromNote() {	//Записываем примечания
		if (gl_lb.md_drill7_load)
		 {
		 		try {
		 			BufferedWriter writer = new BufferedWriter(new FileWriter(note_file));
		 		    writer.write(Note.getText().toString());
		 		    writer.close();
		 		}
		 		catch (IOException e) {
		 			e.printStackTrace();
		 		}
		  	}
	     	    else
	     	    	try {
	     	    		FileOutputStream fos=openFileOutput(note_file,MODE_PRIVATE);
	     	    		byte []buff=Note.getText().toString().getBytes();
	     	    		fos.write(buff);
	     	    		fos.close();
	     	    	}
	     	    	catch (IOException e) {
	     	    		e.printStackTrace();
	     	    	}
		
	}


	/**
	 * Binds each toolbar button and attaches its listener; the listeners use Note, which
	 * LoadTextToNote binds later in onCreate, before any click can arrive.
	 */
	private void DeffindBtn() {// Defining BUtton
		getWindowManager().getDefaultDisplay();

		btn_dict = (ImageButton) findViewById(R.id.btn_dict);
		btn_dict.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String Text = "";
				String rez = "";
				// With nothing selected, both ends equal the cursor position, so the text looked
				// up is empty.
				int start = Note.getSelectionStart();
				int end = Note.getSelectionEnd();
				Text = Note.getText().toString();
				// A selection dragged backwards has its start after its end.
				Text = Text.substring(Math.min(start, end), Math.max(start, end));
				Text = Text.trim();
				// Commas, periods and exclamation marks are removed anywhere in the selection
				// after trimming, e.g. " hello!" becomes "hello".
				Text = Text.replace(",", "");
				Text = Text.replace(".", "");
				Text = Text.replace("!", "");
				String result = seek_definition(Text);
				rez = Text + ":" + "\n" + result;
				Toast.makeText(getApplicationContext(), rez, Toast.LENGTH_LONG)
						.show();
			}
		});
		btn_dict.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(v.getContext(), "Translate selected word",
						Toast.LENGTH_SHORT).show();
				return false;
			}
		});

		btn_font0 = (ImageButton) findViewById(R.id.btn_font0);
		btn_font1 = (ImageButton) findViewById(R.id.btn_font1);
		
		btn_next_drill = (ImageButton) findViewById(R.id.btn_forward);
		// Both arrows stay hidden until onCreate has finished loading and shows them.
		btn_next_drill.setVisibility(View.INVISIBLE);
		btn_prev_drill = (ImageButton) findViewById(R.id.btn_back);
		btn_prev_drill.setVisibility(View.INVISIBLE);
		
		btn_menu = (ImageButton) findViewById(R.id.btn_home);
		// Starts the drill menu, then stops both players, closes the database and saves the notes
		// and state before finishing this screen.
		btn_menu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(drill_7.this, sel_drill.class);
				startActivity(intent);
				if (mPlayer != null)
					mPlayer.stop();
				if (mediaPlayerDrill != null) {
					mediaPlayerDrill.stop();
				}
				database.close();
				SaveTextFromNote();
				SaveCurLesson();
				drill_7.this.finish();
			}
		});
		// уменьшаем размер текста в Note
		btn_font0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap changes the size by one pixel; SaveCurLesson stores the result.
				Note.setTextSize(TypedValue.COMPLEX_UNIT_PX, Note.getTextSize()-1);
			}
		});
		// увеличиваем размер текста в Note
		btn_font1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Note.setTextSize(TypedValue.COMPLEX_UNIT_PX, Note.getTextSize()+1);
			}
		});
		

		// листаем уроки и дриллы
		btn_next_drill.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayer != null)
					mPlayer.stop();
				if (mediaPlayerDrill != null) {
					mediaPlayerDrill.stop();
				}
				// Removing the listener stops repeated taps from starting drill 8 more than once
				// while this screen finishes.
				btn_next_drill.setOnClickListener(null);
				
				Intent intent = new Intent();
				intent.setClass(drill_7.this, drill_8.class);
				startActivity(intent);
				database.close();
				SaveTextFromNote();
				SaveCurLesson();
				drill_7.this.finish();
			}
		});
		// листаем уроки и дриллы
		btn_prev_drill.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(drill_7.this, drill_6.class);
				startActivity(intent);
				if (mPlayer != null)
					mPlayer.stop();
				if (mediaPlayerDrill != null) {
					mediaPlayerDrill.stop();
				}
				database.close();
				SaveTextFromNote();
				SaveCurLesson();
				drill_7.this.finish();
			}
		});
		btn_help = (ImageButton) findViewById(R.id.btn_help);
		btn_help.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening help starts the drill audio. Both the Close button and cancelling the
				// dialog pause it.
				AlertDialog.Builder alert = new AlertDialog.Builder(
						drill_7.this);
				alert.setTitle("To do");
				WebView helpView = new WebView(drill_7.this);
				helpView.getSettings().setUseWideViewPort(false);
				helpView.getSettings().setBuiltInZoomControls(true);// управление
																	// увеличением
				helpView.setInitialScale(gl_lb.web_scale);
				helpView.loadUrl("file:///" + path_cur_lesson  + "drills/drill7.html");
				// Links tapped inside the help page load in the same view instead of leaving the
				// dialog.
				helpView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						view.loadUrl(url);
						return true;
					}
				});
				alert.setView(helpView);
				alert.setNegativeButton("Close",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								if (mediaPlayerDrill != null) {
									mediaPlayerDrill.pause();
								}
							}
						});
				alert.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (mediaPlayerDrill != null) {
							mediaPlayerDrill.pause();
						}

					}
				});
				// Rewinding means every opening of help plays the drill from the start; this
				// relies on load_soundDrill having created the player in onCreate.
				mediaPlayerDrill.seekTo(0);
				mediaPlayerDrill.start();
				alert.show();
			}
		});
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String[] tmp = url.split("\\/");
			word_for_translate = tmp[tmp.length - 1];
			chinese_word = tmp[tmp.length - 1];
			String rez = word_for_translate + ":\n"
					+ seek_definition(word_for_translate);
			Toast.makeText(getApplicationContext(), rez, Toast.LENGTH_LONG)
					.show();
			return true;
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			// Keeps the zoom as a percentage, e.g. a scale of 1.5 becomes 150, which SaveCurLesson
			// then stores.
			gl_lb.web_scale = (int) (newScale * 100);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}
	}

	/**
	 * True only when the external storage state is MEDIA_MOUNTED, meaning it is mounted with read
	 * and write access.
	 */
	public static boolean isExternalAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

}
