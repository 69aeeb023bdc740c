/*
 * Plays one lesson drill as a chain of up to 25 periods listed in the lesson folder's repers.txt.
 * Each period either shows a picture for pict_duration ms or shows a fragment of lesson.html while
 * sound.mp3 plays from TimeBegin to TimeEnd. After each period a CountDownTimer pauses the audio,
 * advances the static cur_pos, and a second 2-second timer calls ShowParagraphByNumber for the
 * next index. Views, the parsed period tables and the lesson text must all be loaded before
 * anything plays, so onCreate runs these loaders in a fixed order. The screen also keeps a
 * per-lesson note in a private file, looks up tapped words in a SQLite dictionary and plays
 * drill4.mp3 while the help dialog is open.
 */
package net.sylerix.ch_full;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class drill_4 extends Activity {
	/**
	 * For a picture period, parts_les holds the image file name relative to the lesson folder. For
	 * a text period, parts_les and parts_les2 hold the names of the HTML comments that start and
	 * end the fragment. Both come from fields 4 and 5 of each repers.txt line.
	 */
	public String[] parts_les = new String[25];
	public String[] parts_les2 = new String[25];
	 /**
	  * sb holds the whole lesson.html once LoadLesson has run. prepare_html copies it into sb2 on
	  * every call, so sb itself is never cut.
	  */
	 private StringBuffer sb = new StringBuffer();
	 private StringBuffer sb2 = new StringBuffer();
	private String lesson_htm;
    protected EditText Note;
    class ViewUpdater implements Runnable {
        public void run() {
        }
    }
	public static final int tp_text=1;
	public static final int tp_pict=2;
	/**
	 * These mode fields are static, so they keep their values across instances of this screen
	 * within one process. md_current starts at md_stop (0), and the Start button resumes only from
	 * md_stop or md_pause.
	 */
	static int md_current;
	static int md_play = 1;
	static int md_pause = 2;
	static int md_picture = 3;
	static int md_record = 4;
	static int md_editor = 5;
	static int md_stop = 0;
	/**
	 * Millisecond offsets into sound.mp3, because they go straight to MediaPlayer.seekTo and to
	 * the timer length.
	 */
	static int[] TimeBegin = new int[25];
	static int[] TimeEnd = new int[25];
	/**
	 * Holds tp_text (1) or tp_pict (2) per period. Any other value makes ShowParagraphByNumber
	 * show nothing for that index.
	 */
	static int[] TpPeriod = new int[25];
	static boolean md_autorepeat;  //false = stop repeat, true = repeat
	/**
	 * Index of the last loaded period, not a count: LoadLessonPar sets it to lines-1. It stays 10
	 * until a parse succeeds, and being static it can also carry over from an earlier lesson.
	 */
	static int cnt_int = 10;
	static int max_cnt_int = 20;
	/**
	 * The shared playback cursor. Timers advance it, seekChange and Stop set it, and Start reads
	 * it.
	 */
	public static int  cur_pos;
    public static String file_cur_state;
    public static String path_all_lessons;
    public static String path_cur_lesson;
    public static String note_file;
    /**
     * Only picture periods use this. Text periods run for TimeEnd minus TimeBegin.
     */
    static int pict_duration=4000;// duration in millisec
	private int mCurrentPhotoIndex = 0;
	
	private SeekBar seekBar;
    protected ImageButton btn_stop;
    protected ImageButton btn_start_stop;
    protected ImageButton btn_autorepeat;
    protected ImageButton btn_next_drill;
    protected ImageButton btn_prev_drill;
    protected ImageButton btn_help;
    protected ImageButton btn_font0;
    protected ImageButton btn_font1;
    protected ImageButton btn_menu;
    protected ImageView myImage;
    protected WebView webView;
    protected CountDownTimer myCountDownTimer;
    private MediaPlayer mediaPlayer;
    private MediaPlayer mediaPlayerDrill;
    protected WebView tv_drill;	
	private static final String DB_NAME = "lbdict_ch.sqlite3";
    private static final String TABLE_NAME = "dict";
    private static final String WORD_ID = "_id";
    private static final String WORD_TEXT = "word";
    private static final String DEFIN_TEXT = "means";
    private SQLiteDatabase database;
    
    public static String word_for_translate;
    public static String chinese_word;

    
	@Override
	public void onCreate(Bundle icicle)
	{
	    super.onCreate(icicle);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
	                         WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	    setContentView(R.layout.drill_4);
	    // The dictionary handle lives until one of the leaving paths (Menu key, Back confirm,
	    // home, next or previous buttons) closes it.
	    database = new ExternalDbOpenHelper(this, DB_NAME).openDataBase();
        // Binds every view and listener first, since the loaders below write to seekBar, btn_stop
        // and Note.
        DeffindBtn();
		file_cur_state="lb_state";
	    cur_pos=0;
	    // Must precede the path built below, because it fills gl_lb.cur_lesson from preferences.
	    LoadNumCurLesson();
	    TextView myName = (TextView)findViewById(R.id.cur_les);
    	myName.setText("Lesson "+Integer.toString(gl_lb.cur_lesson)+" Drill 4.");
    	path_all_lessons=gl_lb.path_sd_les;
    	path_cur_lesson=path_all_lessons
    			+"les"+Integer.toString(gl_lb.cur_lesson)+"/";
    	// Sets cnt_int, so it has to run before the seek bar's maximum is taken from it.
    	LoadLessonPar(); // Load paragraph types, times and markers
    	// The maximum is cnt_int+1, one past the last period. Dragging to that end calls
    	// ShowParagraphByNumber with an index it ignores, so nothing is shown.
    	seekBar.setMax(cnt_int+1);
    	LoadSound();
    	try {
			LoadLesson();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	webView.getSettings().setBuiltInZoomControls(true);
   	    // Shows period 0 as a still picture without audio and leaves cur_pos at 1, so the first
   	    // Start press plays period 1.
   	    showPict_start(0);
    	//For editor
    	note_file="note"+Integer.toString(gl_lb.cur_lesson)+".txt";
    	LoadTextToNote();
        btn_next_drill.setVisibility(View.VISIBLE);
        btn_prev_drill.setVisibility(View.VISIBLE);
 	    // Runs last. Its countdown timer is stored in myCountDownTimer until the first period's
 	    // timer replaces it.
 	    load_soundDrill();
	}

	@Override
	protected void onStop() {
	         super.onStop();
	 		     // Only the position and sizes are saved here. The note text is saved when a button
	 		     // or key leaves the drill.
	 		     SaveCurLesson();
	}

	@Override
	protected void onDestroy() {
		// Nothing may play or fire once the screen is gone; the players are freed.
		if (myCountDownTimer != null)
			myCountDownTimer.cancel();
		if (mediaPlayer != null)
			mediaPlayer.release();
		if (mediaPlayerDrill != null)
			mediaPlayerDrill.release();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {	
	    // Every exit path stops both players and the timer before saving the note, so no callback
	    // fires after finish().
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	    	if(mediaPlayerDrill!=null){mediaPlayerDrill.stop();}
	    	if(mediaPlayer!=null){mediaPlayer.stop();}
	    	if(myCountDownTimer!=null){myCountDownTimer.cancel();}
	    	database.close();
	    	SaveTextFromNote();
	    	Intent intent = new Intent();
	            	intent.setClass(this,sel_drill.class);
				    startActivity(intent);
					finish();
	            return true;
	        } 
	    
	    // Yes saves the position and the note, then ends the whole process with System.exit. No
	    // leaves the screen as it is.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {	AlertDialog.Builder ad = new AlertDialog.Builder(this);
	        ad.setTitle("Language Bridge")
    	        .setMessage("Really exit?")
    	        .setCancelable(false)
    	        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    	                    @Override 
    	                    public void onClick(DialogInterface dialog, int id) {
    	    	        		SaveCurLesson();
    	    	        		if(mediaPlayerDrill!=null){mediaPlayerDrill.stop();}
    	    	        		if(mediaPlayer!=null){mediaPlayer.stop();}
    	    	        		moveTaskToBack(true);
    	    	        		database.close();
    	    	        		SaveTextFromNote();
    	                		finish();
    	                       	System.runFinalizersOnExit(true);
    	                        System.exit(0);   
    	                    }
    	        })
    	        .setNegativeButton("No", new DialogInterface.OnClickListener() {
    	                    @Override 
    	                    public void onClick(DialogInterface dialog, int id) {
    	                    }
    	        });
	        AlertDialog alert = ad.create();		// Show alert!
	        alert.show();   
	    }
		// Every key release is reported as handled, including keys other than Menu and Back.
		return true;
	}
	
	/**
	 * Looks up one word in the dict table by exact match after trimming spaces, ignoring case. It
	 * returns the means column of the first matching row, or an empty string when there is no
	 * match.
	 */
	private String seek_definition(String chinese_word){
		//чтение из БД 
	    Cursor cur;
		String current_word = chinese_word;
	    // The projection is {_id, means}, which is why the definition is read from column 1 below.
	    cur = database.query(TABLE_NAME,
	                //(ед.число) возвращаемые колонки (имена полей)
	    		new String[] {WORD_ID, DEFIN_TEXT},
	                // (ед.число) выборка по условию  "Где word" 
	    		"trim("+WORD_TEXT+")=? COLLATE NOCASE",
	               // (ед.число) условие 
	    		   new String[]{current_word},
	                // параметры группировки
	                 null,
	                // параметры фильтра групп 
	                 null,
	                // задание сортировки
	                 null);
	    //"Перевод для текущего слова пытаемся найти"
	    cur.moveToFirst();
	    String means = "";
	    if (!cur.isAfterLast()) {
        		means = cur.getString(1);
	    }
	           cur.close();//закрываем курсор
        // Turns each space into a line break for the toast. For example, "to go away" becomes
        // three lines.
        means = means.replace(" ", "\n");

        return means;
	}	
 @Override
 protected void onSaveInstanceState(Bundle outState) {
     // Keeps mCurrentPhotoIndex under the key "photo_index" when the activity is recreated.
     outState.putInt("photo_index", mCurrentPhotoIndex);
	 
     super.onSaveInstanceState(outState);
 }
 
 @Override
 protected void onRestoreInstanceState(Bundle savedInstanceState) {
     mCurrentPhotoIndex = savedInstanceState.getInt("photo_index");
     super.onRestoreInstanceState(savedInstanceState);
 }
/**
 * Prepares drill4.mp3 from the lesson's drills folder. The help dialog starts this player and its
 * Close and cancel handlers pause it.
 */
protected void load_soundDrill(){
	File myFile=null;
    try {
       myFile = new File(path_cur_lesson
         +"drills/drill4.mp3");
        mediaPlayerDrill = new MediaPlayer();
        FileInputStream fis = new FileInputStream(myFile);
        mediaPlayerDrill.setDataSource(fis.getFD());
        mediaPlayerDrill.prepare();
        fis.close();
    } catch (IOException e) {
         e.printStackTrace();
    }
	// The timer runs for the drill track's length in ms, and both of its callbacks are empty.
	myCountDownTimer = new CountDownTimer(mediaPlayerDrill.getDuration(),1000) {
        public void onFinish() {
        }

		@Override
		public void onTick(long millisUntilFinished) {
		}
    };
    myCountDownTimer.start();
	
}	
	
/**
 * Fills the note editor from this lesson's private note file. A missing file raises IOException,
 * which is swallowed, so the editor stays empty.
 */
protected void LoadTextToNote(){
	     Note=(EditText)findViewById(R.id.note1);
		 String content = "";
		   try {
				FileInputStream fis = this.openFileInput(note_file);
		       InputStream in = new BufferedInputStream(fis);
		       // The whole file is read in one go, with available() as the buffer size.
		       byte[] buffer = new byte[in.available()];
		       in.read(buffer);
		       in.close();
		       content = new String(buffer);
		       Note.setText(content);
		    } catch (IOException e) {}
		    	// A text_font of 0, the stored default, keeps the layout's own size. A positive
		    	// value is applied in pixels.
		    	if(gl_lb.text_font>0)
		    	{Note.setTextSize(TypedValue.COMPLEX_UNIT_PX, gl_lb.text_font); }
	}

private void SaveTextFromNote(){
    	//openFileOutput создает файл если его нет
       try {
    	   // MODE_PRIVATE replaces any earlier contents, so the file always holds exactly the
    	   // current editor text.
    	   FileOutputStream fos=this.openFileOutput(note_file, Context.MODE_PRIVATE);
    	   String str=Note.getText().toString();
    	   fos.write(str.getBytes());
    	   fos.close();	
        } catch (IOException e) { e.printStackTrace(); }
}


/**
 * Reads lesson.html line by line into sb, ending each line with "\n". A missing file throws to
 * onCreate, which only logs it and leaves sb empty.
 */
private void LoadLesson() throws IOException {
	FileInputStream f = new FileInputStream(path_cur_lesson+"lesson.html");
    InputStreamReader fileReader = new InputStreamReader(f);
    BufferedReader reader = new BufferedReader(fileReader);
    // Clears sb first so that a reload does not append to an earlier lesson.
    sb.delete(0, sb.length());
	
    String line;
    while ((line = reader.readLine()) != null) {
        sb.append(line).append("\n");
    }
    reader.close();
}


/**
 * Shows the text fragment of period parnum in the WebView. When start_immed is true, it also plays
 * that stretch of sound.mp3 and schedules the next period.
 */
private void showPar(int parnum, boolean start_immed){
	myImage.setVisibility(View.INVISIBLE);
	webView.setVisibility(View.VISIBLE);
	// md_current becomes md_play even when start_immed is false. The picture listener pages down
	// whenever md_current is md_play, and the Start button then takes its pause branch.
	md_current=md_play;
	WebSettings settings = webView.getSettings();
	settings.setDefaultTextEncodingName("utf-8");
	settings.setJavaScriptEnabled(true);
	settings.setUseWideViewPort(true);
	settings.setLoadWithOverviewMode(true);
	String hh = prepare_html(parnum);
	webView.clearView();
	// The page is loaded from a string with an empty base URL, so relative links in the lesson
	// resolve against nothing. Taps on them reach MyWebViewClient as URLs.
	webView.loadDataWithBaseURL("", hh, "text/html", "utf-8", "");
	// web_scale is a percentage, so 100 shows the page at 1:1.
	webView.setInitialScale(gl_lb.web_scale);
	  webView.setBackgroundColor(Color.TRANSPARENT);
   // A seek only displays the fragment. Audio and timers start only when start_immed is true.
   if(!start_immed) {return;}
	  // sound.mp3 loops, so playback keeps going past TimeEnd until the timer below pauses it.
	  mediaPlayer.seekTo(TimeBegin[parnum]);
	  mediaPlayer.start();
	  // For example, with TimeBegin 12000 and TimeEnd 17500, the audio runs for 5.5 s. Then comes
	  // a 2-s gap, then period parnum+1.
	  myCountDownTimer = new CountDownTimer(TimeEnd[parnum]-TimeBegin[parnum],1000) {
          public void onFinish() {
        	  if (mediaPlayer.isPlaying()) mediaPlayer.pause();
        	  md_current=md_play; // the gap below still counts as playing, so Start pauses it
        	  cur_pos++;
        	  // With autorepeat on, passing the last index cnt_int restarts at 0. Without it, the
        	  // chain stops once cur_pos passes cnt_int, through the guard in ShowParagraphByNumber.
        	  if ((md_autorepeat)&(cur_pos>=(cnt_int+1))) { cur_pos = 0;}
  			        // This 2-second gap between paragraphs is timed, so the screen answers meanwhile.
        	  myCountDownTimer = new CountDownTimer(2000,2000) {
        		  public void onFinish() { ShowParagraphByNumber(cur_pos,true); }
        		  @Override
        		  public void onTick(long millisUntilFinished) {}
        	  }.start();
          }

		@Override
		public void onTick(long millisUntilFinished) {
		}
    };
	myCountDownTimer.start();
}
/**
 * Shows picture parts_les[piccnt] in place of the WebView. With start_immed true, it fades the
 * picture in and moves on after pict_duration ms plus the 2-s gap.
 */
private void showPict(int piccnt, boolean start_immed) {
	webView.setVisibility(View.INVISIBLE);
	myImage.setVisibility(View.VISIBLE);
	    try {
            FileInputStream picture = new FileInputStream(path_cur_lesson + parts_les[piccnt]);
            Drawable myDrawable = Drawable.createFromStream(
            	picture,
            	path_cur_lesson+ parts_les[piccnt]);
            picture.close();
           
            myImage.setImageDrawable(myDrawable);
            
            md_current=md_picture;
            // On a seek the method returns here with no timer. If opening the file fails, control
            // skips this return and the timer below still starts.
            if (!start_immed) {return;}
                Animation in = AnimationUtils.loadAnimation(this,
                        R.anim.your_fade_in_anim);
                    
                myImage.startAnimation(in);
        }
        catch (IOException e)
        {
	         Log.e(toString(), "Ошибка открытия файла: "+e.getMessage());
        }


		// Same chaining as in showPar, except that the period lasts the fixed pict_duration of
		// 4000 ms rather than an audio span.
		myCountDownTimer = new CountDownTimer(pict_duration,1000) {
        public void onFinish() {
      	  if (mediaPlayer.isPlaying()) mediaPlayer.pause();
      	  md_current=md_play;
      	  cur_pos++;
      	  if ((md_autorepeat)&(cur_pos>=(cnt_int+1))) { cur_pos = 0;}
      	  myCountDownTimer = new CountDownTimer(2000,2000) {
      		  public void onFinish() { ShowParagraphByNumber(cur_pos, true); }
      		  @Override
      		  public void onTick(long millisUntilFinished) {}
      	  }.start();
    	}

		@Override
		public void onTick(long millisUntilFinished) {
		}
      };
    myCountDownTimer.start();	
}

/**
 * Used at startup and by Stop. It shows picture 0 with a fade-in and starts neither audio nor a
 * timer.
 */
private void showPict_start(int piccnt) {
	webView.setVisibility(View.INVISIBLE);
	myImage.setVisibility(View.VISIBLE);
	    try {
           FileInputStream picture = new FileInputStream(path_cur_lesson + parts_les[piccnt]);
           Drawable myDrawable = Drawable.createFromStream(
            	picture,
            	path_cur_lesson+ parts_les[piccnt]);
           picture.close();
           
           myImage.setImageDrawable(myDrawable);
           Animation in = AnimationUtils.loadAnimation(this,
                   R.anim.your_fade_in_anim);
               
           in.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {
				}
		});  
           myImage.startAnimation(in);
            
	    }catch (IOException e){
	        	 Log.e(toString(), "Ошибка открытия файла: "+e.getMessage());
	    }
		// Afterwards cur_pos is 1 and md_current is md_pause. Start then resumes at period 1, not
		// at the picture just shown.
		cur_pos++;
	    md_current = md_pause;
}

// Load from shared preferences
private void LoadNumCurLesson(){
	// All values are stored as strings. A missing key falls back to lesson 1, drill 1, scale 100
	// and font 0.
	SharedPreferences spref=this.getSharedPreferences(file_cur_state, Context.MODE_PRIVATE);
     try {
    	     gl_lb.cur_lesson=Integer.valueOf(spref.getString("cur_lesson", "1"));
    	     gl_lb.cur_drill=Integer.valueOf(spref.getString("cur_drill", "1"));
    	     gl_lb.web_scale=Integer.valueOf(spref.getString("web_scale", "100"));
    	     gl_lb.text_font=Float.valueOf(spref.getString("text_font", "0"));
     } catch (NumberFormatException nfe ) {
    	 // Any unparsable value resets all four fields together.
    	 gl_lb.cur_lesson=1; gl_lb.cur_drill=2; gl_lb.web_scale=100; gl_lb.text_font=0;  
     }
}
private void SaveCurLesson(){
	// Saves the note editor's current pixel size, so size changes from the font buttons are
	// restored by LoadTextToNote next time.
	float fontSize=Note.getTextSize();
	SharedPreferences spref=this.getSharedPreferences(file_cur_state, Context.MODE_PRIVATE);
 SharedPreferences.Editor ed = spref.edit(); ed.putString("cur_lesson",Integer.toString(gl_lb.cur_lesson));
 ed.putString("cur_drill",Integer.toString(gl_lb.cur_drill)); 
 ed.putString("web_scale",Integer.toString(gl_lb.web_scale));
 ed.putString("text_font",Float.toString(fontSize)); 
 ed.commit();
} 
/**
 * Moves the seek bar to par_number and shows that period by type. autostart decides whether audio
 * and timers run.
 */
private void ShowParagraphByNumber(int par_number, boolean autostart) {
	    // This guard ends a non-repeating chain. With cnt_int 5, the timer that raises cur_pos to
	    // 6 calls in here and nothing happens.
	    if (par_number > cnt_int) { return;}
	    seekBar.setProgress(par_number); 
	    if(TpPeriod[par_number]==tp_pict) { showPict(par_number, autostart);} 
		else if (TpPeriod[par_number]==tp_text) {showPar(par_number, autostart);}
}
/**
 * The argument is not read, because cur_pos chooses the period. md_stop or md_pause starts it; any
 * other mode pauses audio and cancels the pending timer.
 */
private void StartStopParagraphByNumber(int par_number) {
        // Single | on booleans evaluates both sides, which makes no difference for these
        // comparisons.
        if(md_current==md_stop | md_current==md_pause) {
              ShowParagraphByNumber(cur_pos, true);
              md_current = md_play;
              btn_start_stop.setImageResource(R.drawable.button_blue_pause);
          } else {
              if (mediaPlayer.isPlaying()) mediaPlayer.pause();
              if (myCountDownTimer!=null) myCountDownTimer.cancel();
              md_current = md_pause;
              btn_start_stop.setImageResource(R.drawable.play1pressed);
          }
        btn_start_stop.invalidate();	
}
/**
 * Reads repers.txt, one entry per line as "type:begin:end:startMarker:endMarker", with at least
 * five colon-separated fields. A blank line or the end of the file ends the list. A line that
 * fails to parse is swallowed by the catch below, and cnt_int then keeps its previous value (10
 * at first load).
 */
private void LoadLessonPar() {   // an empty line ends the list
    InputStream file = null;    
	try {      
	file = new FileInputStream(path_cur_lesson+"repers.txt");
	InputStreamReader fileReader = new InputStreamReader(file);
    BufferedReader reader = new BufferedReader(fileReader);
    int par_c=0;
    String str ="";
    boolean flag = true;
	while (flag) { 
        	str = reader.readLine();
        	str = (str == null) ? "" : str.trim(); // the end of the file ends the list too
        	if ((str.length() == 0)|(par_c >= TpPeriod.length)) {
        		flag = false;  break;
        	}
        	if (flag) {
        	String[] items = str.split("\\:");
        	// For example, the line "1:12000:17500:p3:p4" gives a text period that plays from 12 s
        	// to 17.5 s and shows the HTML between the comments p3 and p4.
        	TpPeriod[par_c]  = Integer.valueOf(items[0].trim()); 
        	TimeBegin[par_c]  = Integer.valueOf(items[1].trim()); 
        	TimeEnd[par_c]  = Integer.valueOf(items[2].trim()); 
            parts_les[par_c] = items[3].trim();
            parts_les2[par_c] = items[4].trim();
   		  par_c++;
        	}
	}
	// Three valid lines give par_c 3 and cnt_int 2, so periods 0 to 2 play. A blank first line
	// gives cnt_int -1, and then no period plays at all.
	cnt_int = par_c-1;
	} catch (Exception e) {
	} finally {
	    try {
			if (file != null) file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

/**
 * Looks up every control and wires its handlers. The next and previous buttons stay hidden until
 * onCreate has finished loading.
 */
private void DeffindBtn(){
    getWindowManager().getDefaultDisplay();
    
	btn_font0=(ImageButton)findViewById(R.id.btn_font0);
	btn_font1=(ImageButton)findViewById(R.id.btn_font1);
    btn_start_stop=(ImageButton)findViewById(R.id.Btn_play);
    btn_autorepeat=(ImageButton)findViewById(R.id.btn_auto);
    btn_next_drill=(ImageButton)findViewById(R.id.btn_forward);
    btn_prev_drill=(ImageButton)findViewById(R.id.btn_back);
    btn_next_drill.setVisibility(View.INVISIBLE);
    btn_prev_drill.setVisibility(View.INVISIBLE);
    btn_menu=(ImageButton)findViewById(R.id.btn_home);
    // Home goes back to the drill menu, stopping playback and saving the note and the position
    // first.
    btn_menu.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Intent intent = new Intent();
    			intent.setClass(drill_4.this,sel_drill.class);
    			startActivity(intent);
    			if(mediaPlayer!=null){mediaPlayer.stop();}
    			if(myCountDownTimer!=null){myCountDownTimer.cancel();}
    			if(mediaPlayerDrill!=null){mediaPlayerDrill.stop();}
    			database.close();
    			SaveTextFromNote();
    			SaveCurLesson();
    			finish();
    		}
    });
    btn_stop=(ImageButton)findViewById(R.id.btn_stop);
    webView = (WebView) findViewById(R.id.webView1);
    myImage=(ImageView)findViewById(R.id.image_view);
    myImage.setVisibility(View.INVISIBLE);
    btn_stop.setEnabled(false);
    seekBar = (SeekBar) findViewById(R.id.seekBar1);
    // Fires on every touch event of the bar, including down, each move and up. Returning false
    // lets the SeekBar still move its thumb.
    seekBar.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
                    seekChange(v);
                return false;
          }
    } );
    
	 webView.setWebViewClient(new MyWebViewClient());
	 webView.setPictureListener(new WebView.PictureListener() {
		
		@Override
		public void onNewPicture(WebView view, Picture picture) {
			// Each redraw during playback scrolls the WebView to the bottom. The latest text of
			// the fragment sits just before the closing div.
			if (md_current==md_play) {webView.pageDown(true);}
		}
	});
	
	//------------- btn_font0 ------------------------
    btn_font0.setOnClickListener(new View.OnClickListener() {
    	public void onClick(View v) {
	  			// Font buttons change the note editor only, one pixel per tap. SaveCurLesson
	  			// persists the result.
	  			Note.setTextSize(TypedValue.COMPLEX_UNIT_PX, Note.getTextSize()-1);
    		}
    	});
    //------------- btn_font1 ------------------------
    btn_font1.setOnClickListener(new View.OnClickListener() {
    	public void onClick(View v) {
	  			Note.setTextSize(TypedValue.COMPLEX_UNIT_PX, Note.getTextSize()+1);
    		}
    	});
    
    //------------- btn_stop ------------------------
    btn_stop.setOnClickListener(new View.OnClickListener() {
    	public void onClick(View v) {
    	// Stop rewinds to period 0 and shows its picture. showPict_start then leaves cur_pos at 1.
    	cur_pos=0;
        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
        if (myCountDownTimer!=null) {myCountDownTimer.cancel();	}
        md_current=md_pause;
        showPict_start(0);
        seekBar.setProgress(0);
        }
    });
    //--------------btn_start_stop-------
    btn_start_stop.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) { StartStopParagraphByNumber(cur_pos); }
    });
    //----------btn_autorepeat-----------------
    btn_autorepeat.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            // The flag only takes effect in the timer callbacks, where cur_pos wraps to 0 after
            // index cnt_int instead of running out.
            if(md_autorepeat){
            	md_autorepeat=false;
            	btn_autorepeat.setImageResource(R.drawable.undo_dis);
            }	else{ //md_autorepeat==false
                    md_autorepeat=true;         	
                	btn_autorepeat.setImageResource(R.drawable.undo);
            }
        btn_autorepeat.invalidate();
        }
    });
  //----------btn_next_drill-----------------
    btn_next_drill.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
			if(mediaPlayer!=null){mediaPlayer.stop();}
			if(myCountDownTimer!=null){myCountDownTimer.cancel();}
        	if(mediaPlayerDrill!=null){mediaPlayerDrill.stop();}
        	// Drops its own listener first, so a second tap before finish() cannot open drill_5
        	// twice.
        	btn_next_drill.setOnClickListener(null);
			Intent intent = new Intent();
			intent.setClass(drill_4.this,drill_5.class);
			startActivity(intent);
			database.close();
			SaveTextFromNote();
			SaveCurLesson();
			finish();
        }
    });
    
    //----------btn_prev_drill-----------------
    btn_prev_drill.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(drill_4.this,drill_3.class);
			startActivity(intent);
			if(mediaPlayer!=null){mediaPlayer.stop();}
			if(myCountDownTimer!=null){myCountDownTimer.cancel();}
			if(mediaPlayerDrill!=null){mediaPlayerDrill.stop();}
			database.close();
			SaveTextFromNote();
			SaveCurLesson();
			finish();
        }
    });
    //-------------------------------------------------------------
    btn_start_stop.setOnLongClickListener(new View.OnLongClickListener() {
        public boolean onLongClick(View view) {
            Toast.makeText(view.getContext(), "Start/Stop", Toast.LENGTH_SHORT).show();
          return false;
        }
      });
      btn_stop.setOnLongClickListener(new View.OnLongClickListener() {
        public boolean onLongClick(View view) {
          Toast.makeText(view.getContext(), "Stop", Toast.LENGTH_SHORT).show();
          return false;
        }
      });
      btn_autorepeat.setOnLongClickListener(new View.OnLongClickListener() {
        public boolean onLongClick(View view) {
          Toast.makeText(view.getContext(), "Autorepeat ON/OFF", Toast.LENGTH_SHORT).show();
          return false;
        }
      });
      //-----------------------------
      
      btn_help = (ImageButton) findViewById(R.id.btn_help);
      // Opens a dialog whose WebView shows drills/drill4.html from the lesson folder at the saved
      // scale.
      btn_help.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
        	  AlertDialog.Builder ad = new AlertDialog.Builder(drill_4.this);
        	  ad.setTitle("To do");

        	  WebView mywebView;
        	  mywebView =new WebView(drill_4.this);
        	    mywebView.getSettings().setUseWideViewPort(false);
                mywebView.getSettings().setBuiltInZoomControls(true);
    	        
    	            mywebView.setInitialScale(gl_lb.web_scale);
    	            String initURL = "file:///"+path_cur_lesson+"drills/drill4.html";// For external SDcard
    	            mywebView.loadUrl(initURL);
    	            // Keeps link taps inside the dialog's WebView instead of handing them to
    	            // another app.
    	            mywebView.setWebViewClient(new WebViewClient(){
    	            		   @Override
    	            		   public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	            	            view.loadUrl(url);
    	            	            return true;
    	            	        }    	        	
    	            });
        	  ad.setView(mywebView);
        	  ad.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                       if(mediaPlayerDrill!=null) {mediaPlayerDrill.pause();}
                  }
              });

        	    ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
                       if(mediaPlayerDrill!=null) {mediaPlayerDrill.pause();}						
					}
				});        	  
        	   // The drill audio plays only while the help dialog is open. Both Close and cancel
        	   // pause it.
        	   mediaPlayerDrill.seekTo(0);
        	   mediaPlayerDrill.start();
        	  ad.show();  
            }	
      });
      
}
      
    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    public static boolean isExternalAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
     }
    
    /**
     * Prepares the lesson's sound.mp3 for the text periods. Every exception is swallowed, so a
     * missing file leaves mediaPlayer unprepared.
     */
    private void LoadSound(){
        try {
        	File myFile = new File(path_cur_lesson
              +"sound.mp3");
            mediaPlayer = new MediaPlayer();
            FileInputStream fis = new FileInputStream(myFile);
            mediaPlayer.setDataSource(fis.getFD());
            
            mediaPlayer.prepare();
            fis.close();
            mediaPlayer.setLooping(true);
            // Stop becomes usable only once the lesson audio has been prepared.
            btn_stop.setEnabled(true);
	    }	catch (Exception e) {}
    }

	/**
	 * Pauses everything and shows the period under the thumb without starting it. The chain waits
	 * for the Start button.
	 */
	private void seekChange(View v){
			if (mediaPlayer.isPlaying()) mediaPlayer.pause();
			if (myCountDownTimer!=null) myCountDownTimer.cancel();
			md_current=md_pause;
            SeekBar sb = (SeekBar)v;
            cur_pos = sb.getProgress();
    		ShowParagraphByNumber(cur_pos, false);
        }
    /**
     * Builds the page for a text period from the lesson start up to the end marker. The start
     * marker becomes an opening div, and closing div, body and html tags are appended.
     */
    private String prepare_html(int nparagr){
     	    	String hh1 = "<!--"+parts_les[nparagr]+"-->";
    	    	String hh2 = "<!--"+parts_les2[nparagr]+"-->";
    	    	int posend;
    	    	int posnow;
    	    	sb2.setLength(0);
    	    	sb2.append(sb);
    			   posnow=sb2.indexOf(hh1);	    		
    	    			// indexOf returns -1 when the marker is absent. A marker found at index 50
    	    			// or below is also left as it is, so in both cases no div is opened.
    	    			if(posnow>50) { sb2.replace(posnow, posnow+hh1.length(),"<div>");	}
    	    		   posend=sb2.indexOf(hh2);
    	    			// Everything from the end marker onward is dropped. When the end marker is
    	    			// not found past index 50, the page runs to the end of the lesson before
    	    			// the closing tags are added.
    	    			if(posend>50) { sb2.delete(posend, sb2.length()); }	
    	return sb2.toString()+"</div></body></html>";
    }
    
    /**
     * Turns link taps in the lesson text into dictionary lookups and records zoom changes.
     */
    private class MyWebViewClient extends WebViewClient { 
    	
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	    String[] split_index = url.split("\\/"); 
    	    word_for_translate = split_index[ split_index.length-1];
    	    chinese_word = split_index[ split_index.length-1];
    	    Toast toast = Toast.makeText(getApplicationContext(),
    	    	   word_for_translate+":"+"\n"+seek_definition(word_for_translate),
    	    				Toast.LENGTH_LONG);
    	    	    		toast.show();
			// Returning true keeps the WebView from navigating away from the lesson page.
			return true;
        }
    	@Override
    	public void onScaleChanged(WebView view, float oldScale, float newScale) {
            // Stores the zoom as a percentage. A scale of 1.5 becomes 150, which SaveCurLesson
            // persists and setInitialScale reuses.
            gl_lb.web_scale = (int)(newScale*100);
    	}

		@Override
		public void onPageFinished(WebView view, String url) {
		}
    
    }
}
