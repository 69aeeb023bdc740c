/*
 * Plays one lesson drill as a timed sequence of segments, each either an image or a slice of the
 * lesson's HTML shown while a range of the lesson's looping audio plays. repers.txt fills parallel
 * static arrays (type, start and end milliseconds, two names), and lesson.html is held whole in
 * memory. ShowParagraphByNumber hands a segment to showPar or showPict, whose CountDownTimer
 * advances cur_pos and, after a 2-second gap, calls ShowParagraphByNumber again. Buttons and the
 * seek bar pause, restart, jump or leave by cancelling that timer and changing cur_pos and
 * md_current, the mode fields every step reads. Lesson, drill and zoom live in shared preferences,
 * read on create and written on stop or exit.
 */
package net.sylerix.ch_full;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Screen for drill 2. Much of its state is in static fields, so position, mode, segment tables and
 * autorepeat outlive one instance for the rest of the process.
 */
public final class drill_2 extends Activity {

    /**
     * Segment type codes, read from the first field of each repers.txt line; any other value makes
     * ShowParagraphByNumber show nothing.
     */
    public static final int tp_text = 1;
    public static final int tp_pict = 2;
    /**
     * Per-segment names from repers.txt. For a picture, parts_les is the image file in the lesson
     * folder; for text, parts_les and parts_les2 name the HTML comment markers that open and close
     * the shown slice.
     */
    public String[] parts_les = new String[40];
    public String[] parts_les2 = new String[40];
    /**
     * Preferences file name, set in onCreate before LoadNumCurLesson reads it.
     */
    public static String file_cur_state;
    private static final String DB_NAME = "lbdict_ch.sqlite3"; // Database name
    /**
     * sb holds the whole lesson.html with a newline after each line; sb2 is scratch space that
     * prepare_html rebuilds from sb for every text segment.
     */
    private StringBuffer sb = new StringBuffer();
    private StringBuffer sb2 = new StringBuffer();
    public static String chinese_word, word_for_translate, path_cur_lesson, path_all_lessons;

    /**
     * Index of the segment to show next; timers, Stop, Start and the seek bar all move it.
     */
    public static int cur_pos;
    /**
     * cnt_int is the index of the last loaded segment, not the count, so six lines in repers.txt
     * give 5; the 10 holds only until LoadLessonPar sets it.
     */
    static int md_current, cnt_int = 10;
    static int max_cnt_int=20;
    /**
     * Modes for md_current: md_stop and md_pause make Start begin playback, any other value makes
     * it pause.
     */
    static int md_stop = 0, md_play = 1, md_pause = 2, md_picture = 3, md_record = 4, md_editor = 5;
    static boolean md_autorepeat;
    /**
     * How long a picture segment stays before the sequence moves on, in milliseconds.
     */
    static int pict_duration = 4000;
    /**
     * Segment tables indexed by line in repers.txt: start and end offsets in sound.mp3 in
     * milliseconds, and the type code; 40 slots, like parts_les.
     */
    static int TimeBegin[] = new int[40], TimeEnd[] = new int[40],
            TpPeriod[] = new int[40];
    private static final String TABLE_NAME = "dict", // Table name
            WORD_ID = "_id", // Word id
            WORD_TEXT = "word", // Word
            DEFIN_TEXT = "means"; // Definition

    /**
     * The single handle for the pending segment or gap timer; each stage replaces it, so
     * cancelling it stops whatever step is due next.
     */
    private CountDownTimer myCountDownTimer;
    /**
     * mediaPlayer plays the lesson's sound.mp3, seeked per text segment; mediaPlayerDrill plays
     * drill2.mp3 under the help dialog.
     */
    private MediaPlayer mediaPlayerDict, mediaPlayer, mediaPlayerDrill;

    private SQLiteDatabase database; // Database
    protected ImageButton btn_start_stop, btn_autorepeat, btn_next_drill, btn_prev_drill, btn_menu, btn_stop, btn_help;
    protected ImageView myImage;
    protected WebView webView, tv_drill;
    private String lesson_htm;
    private SeekBar seekBar;

    class ViewUpdater implements Runnable {
        public void run() {
        }
    }

    // Save text to the temporary html file
    private void writeToFile(String str) {
        File fd;
        BufferedWriter out1;
        // The file sits in the lessons root and is overwritten for each text segment, and showPar
        // loads it back by URL. If writing fails only a log line is left, and the WebView loads
        // whatever the file held before.
        String FileName = gl_lb.path_sd_les + "lbt_tmp.html";
        fd = new File(FileName);
        try {

            out1 = new BufferedWriter(new FileWriter(fd));
            out1.write(str);
            out1.close();
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.drill_2_3);

        // Opened once here; the home, next and previous buttons and the exit dialog close it.
        database = new ExternalDbOpenHelper(this, DB_NAME).openDataBase();

        // Must run first: it looks up the buttons, seek bar, WebView and ImageView that every
        // later step uses.
        DeffindBtn();

        file_cur_state = "lb_state";
        cur_pos = 0;
        // Reads lesson, drill and zoom into gl_lb; the gl_lb.md_1 flag then forces lesson 1.
        LoadNumCurLesson();
        if (gl_lb.md_1) {
            gl_lb.cur_lesson = 1;
        }

        TextView tv = (TextView) findViewById(R.id.cur_les);
        tv.setText("Lesson " + Integer.toString(gl_lb.cur_lesson)+" Drill 2.");
        path_all_lessons = gl_lb.path_sd_les;
        // For example, lesson 3 gives path_sd_les + "les3/", the folder that holds repers.txt,
        // lesson.html, sound.mp3, the images and drills/.
        path_cur_lesson = path_all_lessons + "les" + Integer.toString(gl_lb.cur_lesson) + "/";

        // Order matters: the segment tables and cnt_int must be filled before the seek bar maximum
        // is set and before showPict_start reads parts_les[0].
        LoadLessonPar();       // list of paragraphs
        // The maximum is one past the last index, e.g. cnt_int 5 gives 6.
        seekBar.setMax(cnt_int + 1);
        LoadSound();        // music
        try {
            // A missing lesson.html only prints a trace; sb stays empty, and text segments then
            // render just the closing tags prepare_html appends.
            LoadLesson();   // text
        } catch (IOException e) {
            e.printStackTrace();
        }
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);

        // Segment 0 is shown as a picture with no timer; this leaves cur_pos at 1 and the mode
        // paused, so the first Start plays segment 1.
        showPict_start(0);

        // DeffindBtn hid these; they are shown only once the lesson has loaded.
        btn_next_drill.setVisibility(View.VISIBLE);
        btn_prev_drill.setVisibility(View.VISIBLE);

        // Prepared now so the help button can start the drill audio at once.
        load_soundDrill();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves lesson, drill and zoom whenever the screen stops, so a zoom change caught by
        // onScaleChanged is kept.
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

    // menu button
    @Override
    public boolean onKeyUp(int KeyCode, KeyEvent event) {
        // Menu stops both players and cancels the timer before switching screens; otherwise the
        // pending timer would still call ShowParagraphByNumber.
        if (KeyCode == KeyEvent.KEYCODE_MENU) {
            if (mediaPlayerDrill != null) {
                mediaPlayerDrill.stop();
            }
            if(mediaPlayer != null)
                mediaPlayer.stop();
            if (myCountDownTimer != null)
                myCountDownTimer.cancel();
            Intent myItem = new Intent();
            myItem.setClass(drill_2.this, sel_drill.class);
            startActivity(myItem);
            finish();
        }
        // Exit dialog
        if (KeyCode == KeyEvent.KEYCODE_BACK) {
            // Back asks before leaving; No just closes the dialog and playback carries on.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Language Bridge").setMessage("Really exit?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SaveCurLesson();
                            if (mediaPlayerDrill != null) {
                                mediaPlayerDrill.stop();
                            }
                            if(mediaPlayer != null)
                                mediaPlayer.stop();
                            // The Yes path saves first, then stops audio, closes the database and
                            // ends the whole process with System.exit, not just this screen.
                            moveTaskToBack(true);
                            database.close();  // Close database
                            finish();
                            System.runFinalizersOnExit(true);
                            System.exit(0);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // close
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        // Returning true for every key keeps the system's own Back handling from finishing the
        // screen behind the dialog.
        return true; // always eat it
    }

    // Find meaning
    private String seek_definition(String tmp) {

        Cursor cursor = database.query(TABLE_NAME, new String[]{WORD_ID,
                        DEFIN_TEXT}, "trim(" + WORD_TEXT + ")=? COLLATE NOCASE",
                new String[]{tmp}, null, null, null);

        cursor.moveToFirst();
        String Definition = !cursor.isAfterLast() ? cursor.getString(1) : "";

        cursor.close();
        return Definition.replace(" ", "\n");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save current photo index
        outState.putInt("photo_index", mCurrentPhotoIndex);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore current photo index
        mCurrentPhotoIndex = savedInstanceState.getInt("photo_index");

        super.onRestoreInstanceState(savedInstanceState);
    }

    private int mCurrentPhotoIndex = 0; // Index of current photo

    /**
     * Clears sb and fills it with lesson.html line by line; an open or read failure is thrown to
     * onCreate.
     */
    private void LoadLesson() throws IOException {
        String lesson_file = path_cur_lesson + "lesson.html";
        FileInputStream in1 = null;

        in1 = new FileInputStream(lesson_file);
        InputStreamReader isr = new InputStreamReader(in1);
        BufferedReader buffreader = new BufferedReader(isr);
        String readString = null;

        sb.delete(0, sb.length());

        while ((readString = buffreader.readLine()) != null) {
            sb.append(readString); // get whole text in StringBuffer
            sb.append("\n");
        }
        buffreader.close();

    }

    // / Show one paragraph in WebView
    private void showPar(int an_par_nom, boolean cur_switch) {

        // Shows text segment an_par_nom: the WebView is raised over the image, and the slice from
        // prepare_html is written to the temp file and loaded. With cur_switch false it stops
        // there, as a seek-bar preview. Otherwise the lesson audio plays from TimeBegin, and a
        // timer of TimeEnd minus TimeBegin ends the segment, e.g. 12000 to 15500 plays 3.5
        // seconds.
        myImage.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.VISIBLE);
        webView.bringToFront();
        webView.invalidate();
        myImage.invalidate();
        // Set before loading so the PictureListener scrolls the new page to its end, where
        // prepare_html puts this segment.
        md_current = md_play;
        WebSettings ws1 = webView.getSettings();
        ws1.setDefaultTextEncodingName("utf-8");
        webView.getSettings().setJavaScriptEnabled(false);
        String Par = prepare_html(an_par_nom);
        webView.clearView(); // Clean html
        writeToFile(Par); // Write to file
        webView.loadUrl("file:///" + gl_lb.path_sd_les + "lbt_tmp.html");
        // Load paragraph html

        webView.setInitialScale(gl_lb.web_scale);
        ws1.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(true);
        if (!cur_switch)
            return;

        // The track loops and is only paused between segments, so each segment seeks to its own
        // start instead of relying on where the audio stopped.
        mediaPlayer.seekTo(TimeBegin[an_par_nom]); // ms
        mediaPlayer.start();
        myCountDownTimer = new CountDownTimer(TimeEnd[an_par_nom]
                - TimeBegin[an_par_nom], 1000) {
            @Override
            public void onFinish() {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                md_current = md_play; // the gap below still counts as playing, so Start pauses it

                // With autorepeat, running past the last index wraps to 0, e.g. cnt_int 5 and
                // cur_pos 6 becomes 0. Without it, 6 is kept and ShowParagraphByNumber declines
                // it, which ends the sequence.
                cur_pos++;
                if (md_autorepeat & (cur_pos >= (cnt_int + 1)))
                    cur_pos = 0;
                // Leaves a 2-second gap before the next segment. It is timed, so the screen still
                // answers meanwhile.
                myCountDownTimer = new CountDownTimer(2000, 2000) {
                    @Override
                    public void onFinish() {
                        ShowParagraphByNumber(cur_pos, true);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                }.start();
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        };
        myCountDownTimer.start();
    }

    // / Show picture in ImageView
    private void showPict(int an_par_nom, boolean cur_state) {
        // Shows picture segment an_par_nom from the lesson folder. With cur_state false it shows
        // the image still and returns, as a preview; with true it fades it in and starts a
        // pict_duration timer that advances like a text segment. The lesson audio is not started
        // here, only paused at the end if playing.
        webView.setVisibility(View.INVISIBLE);
        myImage.setVisibility(View.VISIBLE);
        webView.invalidate();
        myImage.invalidate();
        try {
            InputStream is1 = new FileInputStream(path_cur_lesson
                    + parts_les[an_par_nom]);
            Drawable drawable = Drawable.createFromStream(is1, path_cur_lesson
                    + parts_les[an_par_nom]);
            is1.close();
            myImage.setImageDrawable(drawable);
            md_current = md_picture;

            if (cur_state) {
                Animation a = AnimationUtils.loadAnimation(this,
                        R.anim.your_fade_in_anim);
                myImage.startAnimation(a);
            } else
		return;
	} catch (IOException e) {
            // After a read failure control falls through to the timer, so the sequence still
            // advances after pict_duration.
            Log.e(this.toString(), "Ошибка открытия файла: " + e.getMessage());
        }
        myCountDownTimer = new CountDownTimer(pict_duration, 1000) {
            @Override
            public void onFinish() {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                md_current = md_play;

                // Same advance, wrap and 2-second gap as in showPar.
                cur_pos++;
                if (md_autorepeat & (cur_pos >= (cnt_int + 1)))
                    cur_pos = 0;
                myCountDownTimer = new CountDownTimer(2000, 2000) {
                    @Override
                    public void onFinish() {
                        ShowParagraphByNumber(cur_pos, true);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                }.start();
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        };
        myCountDownTimer.start();

    }

    // Show first picture
    private void showPict_start(int an_par_nom) {
        // Shows segment an_par_nom as the opening image with a fade-in but no timer or audio, then
        // moves cur_pos one past it and sets the paused mode, so Start resumes with the following
        // segment.
        webView.setVisibility(View.INVISIBLE);
        myImage.setVisibility(View.VISIBLE);
        try {
            InputStream is1 = new FileInputStream(path_cur_lesson
                    + parts_les[an_par_nom]);
            Drawable drawable = Drawable.createFromStream(is1, path_cur_lesson
                    + parts_les[an_par_nom]);
            is1.close();
            myImage.setImageDrawable(drawable);
            Animation animation = AnimationUtils.loadAnimation(this,
                    R.anim.your_fade_in_anim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });

	myImage.startAnimation(animation);
        } catch (IOException e) {
            Log.e(this.toString(), "Ошибка открытия файла: " + e.getMessage());
        }
        // Increments rather than assigns: Stop zeroes cur_pos first, so it ends at 1.
        cur_pos++;
        md_current = md_pause;
    }

    // Get number of last opened lesson
    private void LoadNumCurLesson() {
        // Values are stored as strings; an absent key gives lesson 1, drill 1 and scale 100.
        SharedPreferences settings1 = getSharedPreferences(file_cur_state, MODE_PRIVATE);
        try {
            gl_lb.cur_lesson = Integer.valueOf(settings1.getString(
                    "cur_lesson", "1"));
            gl_lb.cur_drill = Integer.valueOf(settings1.getString("cur_drill", "1"));
            gl_lb.web_scale = Integer.valueOf(settings1.getString("web_scale", "100"));
        } catch (NumberFormatException e) {
            gl_lb.cur_lesson = 1;
            gl_lb.cur_drill = 2;
            gl_lb.web_scale = 100;
        }
    }

    // Save current opened lesson
    private void SaveCurLesson() {
        SharedPreferences settings = getSharedPreferences(file_cur_state, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("cur_lesson", Integer.toString(gl_lb.cur_lesson));
        editor.putString("cur_drill", Integer.toString(gl_lb.cur_drill));
        editor.putString("web_scale", Integer.toString(gl_lb.web_scale));
        // commit writes synchronously, so the values are stored before the exit dialog calls
        // System.exit.
        editor.commit();
    }

    // Show paragraphs sequentially
    private void ShowParagraphByNumber(int no_par, boolean cur_automod) {
        // Only an upper bound is checked; an index above cnt_int, such as the one reached after
        // the last segment without autorepeat, is ignored.
        if (no_par > cnt_int)
            return;
        // A type other than tp_pict or tp_text shows nothing and schedules nothing, which also
        // halts automatic playback.
        seekBar.setProgress(no_par);
        if (TpPeriod[no_par] == tp_pict)
            showPict(no_par, cur_automod);
        else if (TpPeriod[no_par] == tp_text)
            showPar(no_par, cur_automod);
    }

    // Start or Stop
    private void StartStopParagraphByNumber(int no_par) {
        // Starts from cur_pos when stopped or paused. In any other mode it pauses the audio and
        // cancels the pending timer; since cur_pos advances only when a segment ends, the next
        // Start replays the same segment, but a press during the 2-second gap finds cur_pos
        // already advanced.
        if (md_current == md_stop | md_current == md_pause) {
            ShowParagraphByNumber(cur_pos, true);
            md_current = md_play;
            btn_start_stop.setImageResource(R.drawable.button_blue_pause);
        } else {
	    if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
	    if (myCountDownTimer != null) {
                myCountDownTimer.cancel();
            }

	    md_current = md_pause;
	    btn_start_stop.setImageResource(R.drawable.play1pressed);

        }
        btn_start_stop.invalidate();
    }

    // Load list of paragraphs
    private void LoadLessonPar() {
        // Parses repers.txt, one segment per line as type:begin:end:name:name2, e.g.
        // "1:12000:15500:p3:p4" is text from 12 s to 15.5 s between markers p3 and p4.
        InputStream in1 = null;
        try {
            in1 = new FileInputStream(path_cur_lesson + "repers.txt");
            InputStreamReader isr = new InputStreamReader(in1);
            BufferedReader buffreader = new BufferedReader(isr);

            int i;
            i = 0;
            boolean bLoop = true;

            while (bLoop) {
                String readString = buffreader.readLine();
                if (readString == null)
                    readString = ""; // end of file ends the list
                readString = readString.trim();

		// Stops at the first blank line, at end of file, or when the 40-slot arrays are full.
		if ((readString.length() == 0) | (i >= TpPeriod.length))
                    bLoop = false;
		if (bLoop) {
                    String[] sep = readString.split("\\:");
                    TpPeriod[i] = Integer.valueOf(sep[0].trim());
                    TimeBegin[i] = Integer.valueOf(sep[1].trim());
		    TimeEnd[i] = Integer.valueOf(sep[2].trim());
                    parts_les[i] = sep[3].trim();
		    parts_les2[i] = sep[4].trim();
                    i = i + 1;
		}
	    }
            // Last valid index, e.g. three lines give 2 and an empty file gives -1. A short or
            // non-numeric line throws before this, is swallowed, and leaves cnt_int at its earlier
            // value while the rows read so far stay in the arrays.
            cnt_int = i - 1;
        } catch (Exception e) {
        } finally {
	    try {
                if (in1 != null)
                    in1.close();
            } catch (IOException e) {
                e.printStackTrace();
	    }
	}
    }

    /**
     * Looks up every view and attaches all listeners; the next and previous buttons start hidden.
     */
    private void DeffindBtn() {
        getWindowManager().getDefaultDisplay();
        btn_start_stop = (ImageButton) findViewById(R.id.Btn_play);
        btn_autorepeat = (ImageButton) findViewById(R.id.btn_auto);
        btn_next_drill = (ImageButton) findViewById(R.id.btn_forward);
        btn_next_drill.setVisibility(View.INVISIBLE);
        btn_prev_drill = (ImageButton) findViewById(R.id.btn_back);
        btn_prev_drill.setVisibility(View.INVISIBLE);
        btn_menu = (ImageButton) findViewById(R.id.btn_home);
        btn_menu.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                Intent myItem = new Intent();
                myItem.setClass(drill_2.this, sel_drill.class);
                startActivity(myItem);
                if(mediaPlayer != null)
                    mediaPlayer.stop();
                if (myCountDownTimer != null)
                    myCountDownTimer.cancel();
                if (mediaPlayerDrill != null) {
                    mediaPlayerDrill.stop();
                }
                database.close();
                finish();
            }
        });
        btn_stop = (ImageButton) findViewById(R.id.btn_stop);
        webView = (WebView) findViewById(R.id.webView1);
        myImage = (ImageView) findViewById(R.id.image_view);
        // Stays disabled until LoadSound prepares the audio.
        btn_stop.setEnabled(false);
        seekBar = (SeekBar) findViewById(R.id.seekBar1);

        // Any touch on the bar pauses playback and previews the segment at the bar's progress;
        // returning false lets the SeekBar still move its thumb.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                seekChange(v);
                return false;
            }
        });

        webView.setWebViewClient(new MyWebViewClient());

        // Each render in play mode scrolls to the end of the page, where prepare_html placed the
        // current segment.
        webView.setPictureListener(new WebView.PictureListener() {
            @Override
            public void onNewPicture(WebView view, Picture picture) {
                if (md_current == md_play) {
                    webView.pageDown(true);
                    webView.setVisibility(View.VISIBLE);
                }

            }
        });

        btn_stop.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                // Back to the start: cur_pos 0 becomes 1 after showPict_start, and the bar returns
                // to 0.
                cur_pos = 0;
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                if (myCountDownTimer != null) {
                    myCountDownTimer.cancel();
                }
                md_current = md_pause;
                btn_start_stop.setImageResource(R.drawable.play1pressed);
                btn_start_stop.invalidate();
                showPict_start(0);
                seekBar.setProgress(0);
            }
        });

        btn_start_stop.setOnClickListener(new ImageButton.OnClickListener() {

            public void onClick(View v) {
                StartStopParagraphByNumber(cur_pos);
            }
        });

        btn_autorepeat.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                // md_autorepeat is read only when a segment finishes, so a toggle takes effect at
                // the next segment end.
                if (md_autorepeat) {
                    md_autorepeat = false;
                    btn_autorepeat.setImageResource(R.drawable.undo_dis);
                } else {
                    md_autorepeat = true;
                    btn_autorepeat.setImageResource(R.drawable.undo);
                }
                btn_autorepeat.invalidate();
            }
        });

        btn_next_drill.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                if(mediaPlayer != null)
                    mediaPlayer.stop();
                if (myCountDownTimer != null)
                    myCountDownTimer.cancel();
                if (mediaPlayerDrill != null) {
                    mediaPlayerDrill.stop();
                }
         // Detached first so a second tap can't start drill_3 again before this screen finishes.
         btn_next_drill.setOnClickListener(null);
                Intent myItem = new Intent();
               myItem.setClass(drill_2.this, drill_3.class);
           startActivity(myItem);
               database.close();
               finish();
             }
       });
        btn_prev_drill.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                Intent myItem = new Intent();
                    myItem.setClass(drill_2.this, drill_1.class);
                startActivity(myItem);
                if(mediaPlayer != null)
                    mediaPlayer.stop();
                if (myCountDownTimer != null)
                    myCountDownTimer.cancel();
                if (mediaPlayerDrill != null) {
                    mediaPlayerDrill.stop();
                }
                database.close();
                finish();
            }
        });

        // Long presses only show a hint; returning false leaves the press unconsumed, so releasing
        // it still runs the click action.
        btn_start_stop.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                Toast.makeText(v.getContext(), "Start/Stop", Toast.LENGTH_SHORT)
                        .show();
                return false;
            }
        });

        btn_stop.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                Toast.makeText(v.getContext(), "Stop", Toast.LENGTH_SHORT)
                        .show();
                return false;
            }
        });

        btn_autorepeat.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                Toast.makeText(v.getContext(), "Autorepeat ON/OFF",
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        btn_help = (ImageButton) findViewById(R.id.btn_help);
        btn_help.setOnClickListener(new ImageButton.OnClickListener() {

            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(drill_2.this);
                builder.setTitle("To do");

               // The help text is drill2.html from the lesson's drills folder, shown at the saved
               // zoom; links open inside this same view.
               WebView mWebView = new WebView(drill_2.this);
               mWebView.getSettings().setUseWideViewPort(false);
               mWebView.getSettings().setBuiltInZoomControls(true);
               mWebView.setInitialScale(gl_lb.web_scale);
                String tmp_file = path_cur_lesson + "drills/drill2.html";

                mWebView.loadUrl("file:///" + tmp_file);
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }

                });

                builder.setView(mWebView);

                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (mediaPlayerDrill != null) {
                            mediaPlayerDrill.pause();
                        }

                    }
                });
                  builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (mediaPlayerDrill != null) {
                            mediaPlayerDrill.pause();
                        }

                    }
                });
                // The drill audio plays while the help dialog is open. Close and cancel both pause
                // it.
                mediaPlayerDrill.seekTo(0);
                mediaPlayerDrill.start();

                AlertDialog alert2 = builder.create();
                alert2.show();
            }
        });

    }

    /**
     * True only when the storage state equals MEDIA_MOUNTED.
     */
    public static boolean isExternalAvailable() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED))
            return true;
        else
            return false;
    }

    /**
     * Prepares sound.mp3 from the lesson folder and enables Stop; any failure is swallowed and
     * Stop stays disabled.
     */
    private void LoadSound() {
        try {

File sdCardFile = new File(path_cur_lesson + "sound.mp3");
            mediaPlayer = new MediaPlayer();
            FileInputStream fis1 = new FileInputStream(sdCardFile);
            mediaPlayer.setDataSource(fis1.getFD());
            mediaPlayer.prepare();
            fis1.close();
            // Looping because every segment seeks inside this one track; playing past its end
            // wraps instead of finishing.
            mediaPlayer.setLooping(true);
            btn_stop.setEnabled(true);
        } catch (Exception e) {

        }
    }

    /**
     * Pauses audio and timer, sets the paused mode, and previews the segment at the bar's progress
     * with no audio or timer; cur_pos takes that index for the next Start.
     */
    private void seekChange(View v) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        if (myCountDownTimer != null) {
            myCountDownTimer.cancel();
        }
        md_current = md_pause;
        btn_start_stop.setImageResource(R.drawable.play1pressed);
        btn_start_stop.invalidate();

        SeekBar sb = (SeekBar) v;
        cur_pos = sb.getProgress();
        ShowParagraphByNumber(cur_pos, false);
    }

    /**
     * Keeps link taps in the lesson view from navigating: the URL is dropped and the view only
     * marked selected. Zoom changes are kept as a percent, e.g. a new scale of 1.257 stores 125,
     * since the cast truncates.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.setSelected(true);
            return true;
        }

        @Override
        public void onScaleChanged(WebView webView, float f, float f1) {
            gl_lb.web_scale = (int) (f1 * 100);
        }
    }

    /**
     * Prepares drills/drill2.mp3 for the help dialog, which seeks it to 0 and starts it each time
     * it opens.
     */
    protected void load_soundDrill() {
        try {
            String DrillFile = path_cur_lesson + "drills/drill2.mp3" ;
            File FilDrill = new File(DrillFile);
            mediaPlayerDrill = new MediaPlayer();
            FileInputStream fis2 = new FileInputStream(FilDrill);
            mediaPlayerDrill.setDataSource(fis2.getFD());
            mediaPlayerDrill.prepare();
            fis2.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the page for a text segment from the whole lesson: this segment's start marker
     * becomes an opening div, everything from its end marker on is cut, anchor tags are stripped
     * while their text stays, and closing tags are appended. The page so holds the lesson head and
     * all earlier text, with the segment last.
     */
    private String prepare_html(int part_num) {
        String marker1="<!--"+parts_les[part_num]+"-->";
        String marker2="<!--"+parts_les2[part_num]+"-->";
        sb2.setLength(0);
        sb2.append(sb);          // work on a copy of the lesson text
        int ind_mark1 = sb2.indexOf(marker1);
        // A position of 50 or less, including -1 for not found, leaves the text unchanged; a
        // missing end marker keeps the rest of the lesson.
        if(ind_mark1>50)
            sb2.replace(ind_mark1, ind_mark1 + marker1.length(), "<div>");
        int ind_mark2= sb2.indexOf(marker2);
        if(ind_mark2>50)
            sb2.delete(ind_mark2, sb2.length());
        return sb2.toString().replaceAll("</?a[^>]*>", "")+"</div></body></html>";

    }

}
