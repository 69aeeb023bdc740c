/*
 * Runs one lesson drill screen: it scatters the words of the lesson's dict.txt as faint, randomly
 * placed text over a cloud background, and a button brings one random word at a time to the centre
 * with an animation. The user can record themselves reading through the microphone into a cache
 * file. Stopping the recording measures its length and turns the lesson's word count from gl_lb
 * into words per minute; the take can then be played, paused, stopped or shared. onCreate must
 * load the saved lesson number before it builds any path, and must find the layout before loading
 * words, because both the paths and the word views depend on those. The current lesson, drill and
 * zoom are kept in shared preferences, and navigation buttons lead to sel_drill, drill_9 and
 * drill_11.
 */
package net.sylerix.ch_full;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

public  final  class drill_10 extends Activity {


    /**
     * Created in load_soundDrill for the drill audio's duration with one-second ticks; both of its
     * callbacks are empty.
     */
    protected CountDownTimer myCountDownTimer;

    /**
     * Pronunciation player; PlayWord releases the previous instance and builds a new one for each
     * word.
     */
    private MediaPlayer mediaPlayerDict;
    /**
     * Drill audio player, prepared in load_soundDrill; only the help dialog starts it, and closing
     * the dialog pauses it.
     */
    private MediaPlayer mediaPlayerDrill;

    static boolean md_autorepeat ;

    /**
     * Upper bound on how many words load_words_from_file reads, which then replaces it with the
     * real count; every loop over words uses this value.
     */
    int cnt_im=1999;

    protected WebView tv_drill;

    static int md_stop = 0;
    static int md_play = 1;
    static int md_pause = 2;
    static int md_picture = 3;
    static int md_record = 4;
    static int md_editor = 5;
    static int cnt_int = 10;
    static int md_current = md_stop;

    static int max_cnt_int = 20;
    static int pict_duration = 4000;

    /**
     * Lesson folders built in onCreate from gl_lb.path_sd_les and the current lesson number.
     */
    public static String path_all_lessons;
    public static String path_cur_lesson;
    public static String file_cur_state;
    public static int cur_pos;

    /**
     * One recorder for the activity's whole life: each take ends with reset(), which returns it to
     * the idle state so the next take can configure it again.
     */
    MediaRecorder mRecorder = new MediaRecorder();

    protected ImageButton btn_menu;
    protected ImageButton btn_help;

    protected ImageButton btn_share;
    protected ImageButton btn_rec;
    protected ImageButton Btn_play_rec;
    protected ImageButton Btn_pause_rec;
    protected ImageButton btn_stop;

    protected ImageButton btn_next_word;
    protected ImageButton btn_next_drill;
    protected ImageButton btn_prev_drill;

    /**
     * Only the first cnt_im slots are filled; the rest stay null.
     */
    private TextView[] words =new TextView[2000];

    int cur_ind = -1;
    /**
     * Counts the word animations that have run to their end.
     */
    protected int cnt_words = 0;


    /**
     * Holds the text of lesson_n.html after LoadLesson has read it.
     */
    private StringBuffer sb 	= new StringBuffer();
    public static String chinese_word;
    public static String word_for_translate;

    /**
     * Recording target shared by record, play and share; each new take overwrites it.
     */
    private String rec_file;

    public static final int tp_text=1;
    public static final int tp_pict=2;


    Animation anim = null;
    RelativeLayout layout;

    /**
     * Screen height and width in pixels; used to place words at random and to centre the
     * highlighted word vertically.
     */
    int dh, dw;
    int x,y;
    /**
     * Left at the last random size from onCreate's loop; ShowNextWord reuses it for the
     * highlighted word.
     */
    int fontsize;
    int font_max = 32;
    /**
     * Position in ms saved when playback is paused; 0 means the next play starts the file from the
     * beginning.
     */
    int len_sound;
    int len;   // text length

    int[] order = new int[2000];
    /**
     * -1 means no word has been highlighted yet, so ShowNextWord has nothing to hide.
     */
    int word_ind = -1;

    /**
     * Plays back the recording; its getDuration also supplies the recording length for the fluency
     * result.
     */
    private MediaPlayer mPlayer = new MediaPlayer();

    /**
     * True only between a successful recorder start and the next stop or reset.
     */
    boolean isRecording = false;

    /**
     * Kept across recreation through the instance-state bundle.
     */
    private int mCurrentPhotoIndex = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Изъятие заголовка окна, полноэкранный режим

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title request must come before setContentView; the framework throws if a feature
        // is requested after content is set.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.drill_10);

        // Wires every button first; the previous and next drill buttons start hidden and are shown
        // only at the end of onCreate.
        DeffindBtn();
        file_cur_state = "lb_state";
        cur_pos = 0;


        // Инициализизация номера текущего урока из настроек
        LoadNumCurLesson();


        // Placed after the preferences are loaded, so that gl_lb.cur_lesson is set; lesson 3 shows
        // "Lesson 3 Drill 10.".
        TextView tw = (TextView) findViewById(R.id.cur_les);
        tw.setText("Lesson "+Integer.toString(gl_lb.cur_lesson) + " Drill 10." );


        // One file per lesson in the app's external cache folder; for lesson 3 it is
        // "<cache>/3_drill_9.3gp".
        rec_file = getExternalCacheDir().getAbsolutePath() + "/"+Integer.toString(gl_lb.cur_lesson) +
                "_drill_9.3gp";

        path_all_lessons = gl_lb.path_sd_les;
        // For lesson 3 this is path_sd_les + "les3/", which is the base for dict.txt,
        // lesson_n.html and the drill files.
        path_cur_lesson = path_all_lessons + "les" +
                Integer.toString(gl_lb.cur_lesson) + "/";
        // A missing or unreadable lesson file is only logged, and sb keeps whatever had been read
        // before the failure.
        try {
            LoadLesson();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // Must be found before load_words_from_file, which adds every word view to this layout.
        layout = (RelativeLayout) findViewById(R.id.image_container);

        Drawable d = getResources().getDrawable(R.drawable.cloud);
        layout.setBackgroundDrawable(d);

        // Raw display size in pixels, read once; later screen rotation doesn't update it.
        Display display = getWindowManager().getDefaultDisplay();
        dh = display.getHeight();
        dw = display.getWidth();


        // Sets cnt_im to the number of words actually read, which bounds the styling loop below.
        load_words_from_file();

        Random rn = new Random();

        int i = 0;

        while (i < cnt_im) {
            // nextInt(20) + 12 gives sizes from 12 to 31 sp.
            fontsize = rn.nextInt(font_max - 12) + 12;
            len = words[i].length();

            // Keeps the word roughly on screen: with dw 1080, a 5-letter word and size 20, the
            // left margin is random in 0..980.
            x = (int) (Math.random() * (dw - (len) * (fontsize)));
            // Keeps the top margin at least 50 px above the bottom edge.
            y = (int) (Math.random() * (dh - 50));

            int alpha = 100;
            // Each channel is drawn from 50..255 so no word is near black; with alpha 100 all of
            // them stay translucent.
            int red = rn.nextInt(256 - 50) + 50;
            int green = rn.nextInt(256 - 50) + 50;
            int blue = rn.nextInt(256 - 50) + 50;

            words[i].setTextColor(Color.argb(alpha, red, green, blue));
            words[i].setTypeface(null, Typeface.BOLD);

            // Only the first 100 words are shown as background; later words appear only when
            // ShowNextWord picks them.
            if (i < 100)
                words[i].setVisibility(View.VISIBLE);

            words[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(x, y, 0, 0);
            words[i].setLayoutParams(lp);
            i++;
        }

        btn_next_drill.setVisibility(View.VISIBLE);
        btn_prev_drill.setVisibility(View.VISIBLE);
        // Prepares the drill audio without playing it.
        load_soundDrill();  // load drill;
    }


    @Override
    protected void onStop() {
        // onStop runs whenever the screen leaves the foreground, so the settings are saved even
        // when the exit dialog isn't used.
        super.onStop();
        SaveCurLesson();    // Сохранить номер текущего урока в файле настроек
    }

    @Override
    protected void onDestroy() {
        // The recorder and the players are freed with the screen.
        mRecorder.release();
        if (mPlayer != null)
            mPlayer.release();
        if (mediaPlayerDrill != null)
            mediaPlayerDrill.release();
        if (mediaPlayerDict != null)
            mediaPlayerDict.release();
        super.onDestroy();
    }




    /**
     * Shared handler for the record, play and pause buttons, which DeffindBtn routes here; it
     * branches on the id of the tapped view.
     */
    public void onClick_rec_play(View view) {

        switch (view.getId()) {
            case R.id.btn_rec:

                // A second tap on record ends the take and evaluates it at once.
                if (isRecording) {
                    isRecording = false;
                    btn_rec.setImageResource(R.drawable.media_record);
                    btn_rec.invalidate();
                    mRecorder.reset();


                    // Number of words in the lesson text, indexed by lesson number.
                    int wordcnt = gl_lb.word_number_of_les[gl_lb.cur_lesson];

                    try {
                        // The player is reset and prepared again so that it reads the take that
                        // was just written.
                        mPlayer.reset();

                        mPlayer.setDataSource(rec_file);
                        mPlayer.prepare();
                        float time = ((float) mPlayer.getDuration()) / 1000;
                        // Example: 120 words in a 90000 ms recording gives time 90.0 and 120 / 90
                        // * 60 = 80 words per minute.
                        int wpm = (int) (wordcnt / time * 60);

                        // The seconds shown are truncated by integer division, while wpm uses the
                        // exact fractional time.
                        String alertMessage = "You read text containing " + Integer.toString(wordcnt) + " words for " +
                                Integer.toString(mPlayer.getDuration() / 1000) +
                                " seconds.\n" + "Your reading fluency is " + Integer.toString(wpm) +
                                " words per minute.\n"+
                                "This result is accurate if you read the whole text and stopped recording at the end of the text.\n" +
                                "The results of testing reading fluency are shown in the following form:\n\n"+
                                "more than 90: Excellent\n"+
                                "70 -90: Good\n"+
                                "60 - 70: Fair\n"+
                                "less than 50: Read the text faster\n";





                        AlertDialog alertDialog = new AlertDialog.Builder(drill_10.this).create();
                        // The result can be closed only with OK, not by back or by tapping
                        // outside.
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage(alertMessage);
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();

                    } catch (Exception e) {
                        // Any failure here, such as a missing or empty take, ends with this toast
                        // and no result.
                        Toast.makeText(this, "Error playing back audio.", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    try {
                        // MediaRecorder requires this order: source, then format, then encoder and
                        // output file, then prepare, then start.
                        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        mRecorder.setOutputFile(rec_file);

                        mRecorder.prepare();

                        mRecorder.start();
                        btn_rec.setImageResource(R.drawable.media_record_on);
                        btn_rec.invalidate();
                        // Set only once start has succeeded; if setup fails, the flag stays false
                        // and the icon stays unchanged.
                        isRecording = true;

                    } catch (Exception e) {
                        Toast.makeText(this, "Error starting recorder.", Toast.LENGTH_SHORT).show();
                    }
                }

                break;

            case R.id.Btn_pause_rec:
                // Pausing applies only to playback of a take, never to an active recording.
                if (!isRecording && mPlayer.isPlaying()) {
                    try {
                        mPlayer.pause();
                        // Saving the position lets the play button resume from here.
                        len_sound = mPlayer.getCurrentPosition();
                    } catch (Exception e) {
                        Toast.makeText(this, "Error playing back audio.", Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            case R.id.Btn_play_rec:
                // Resumes from the saved pause position; the non-short-circuit & still evaluates
                // both sides.
                if ((!isRecording) & len_sound > 0)
                {
                    try {
                        mPlayer.seekTo(len_sound);
                        mPlayer.start();

                    } catch (Exception e) {
                        Toast.makeText(this, "Error playing back audio.", Toast.LENGTH_SHORT).show();
                    }
                }
                // After a successful resume the player is playing, so this block is skipped;
                // otherwise the take restarts from the beginning.
                if  (!isRecording  & !mPlayer.isPlaying())
                {
                    try {
                        // Clearing the saved position keeps a later play from seeking into an old
                        // pause point.
                        len_sound = 0;
                        mPlayer.reset();
                        mPlayer.setDataSource(rec_file);
                        mPlayer.prepare();
                        mPlayer.start();

                    } catch (Exception e) {
                        Toast.makeText(this, "Error playing back audio.", Toast.LENGTH_SHORT).show();
                    }
                }


                break;
        }
    }

    /**
     * Returns true for every key, so all key-up events end here.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Выход в основное меню  нажатием на кнопку Menu

        if (keyCode  == KeyEvent.KEYCODE_MENU){
            // Players are stopped before the screen is left so that audio doesn't keep running
            // behind sel_drill.
            if (mediaPlayerDrill != null)
                mediaPlayerDrill.stop();

            if (mPlayer != null)
                mPlayer.stop();

            Intent intent = new Intent();
            intent.setClass(drill_10.this, sel_drill.class);
            startActivity(intent);
            finish();
        }

        // Back asks for confirmation and, on yes, ends the whole process rather than returning to
        // the previous screen.
        if (keyCode  == KeyEvent.KEYCODE_BACK)
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Language Bridge")
                    .setMessage("Really exit?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                            {
                                public void onClick(final DialogInterface dialog, final int id)
                                {
                                    // Saved here because System.exit below ends the process before
                                    // onStop could run.
                                    SaveCurLesson();    // Сохранить номер текущего урока в файле настроек

                                    if (mediaPlayerDrill != null)
                                        mediaPlayerDrill.stop();

                                    if (mPlayer != null)
                                        mPlayer.stop();

                                    // The task goes to the background before the activity finishes
                                    // and the process exits.
                                    moveTaskToBack(true);
                                    finish();
                                    System.runFinalizersOnExit(true);
                                    System.exit(0);
                                }
                            })
                    .setNegativeButton("No", new DialogInterface.OnClickListener()
                    {
                        public void onClick(final DialogInterface dialog, final int id)
                        {
                            // ничего не делаем, диалог просто закроется
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

        }
        return true;

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The index survives rotation and process recreation under the key "photo_index".
        outState.putInt("photo_index",mCurrentPhotoIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        mCurrentPhotoIndex = savedInstanceState.getInt("photo_index");
        super.onRestoreInstanceState(savedInstanceState);
    }


    class ViewUpdater implements Runnable {

        public void run() {

        }
    }


    // SOUND SECTION

    protected void load_soundDrill()
    {
        try
        {
            // Drill audio for the current lesson: <lesson folder>/drills/drill10.mp3.
            File file = new File(path_cur_lesson+"drills/drill10.mp3");
            this.mediaPlayerDrill = new MediaPlayer();
            FileInputStream fis = new FileInputStream(file);

            this.mediaPlayerDrill.setDataSource(fis.getFD());
            this.mediaPlayerDrill.prepare();
            // The stream is closed only after prepare has read from its descriptor.
            fis.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Runs for the drill audio's length in ms; if preparing failed above, this is the length
        // reported by the unprepared player.
        myCountDownTimer = new CountDownTimer(mediaPlayerDrill.getDuration(), 1000) {


            public void onFinish() {
            }

            public void onTick(long millisUntilFinished) {

            }
        };

        myCountDownTimer.start();
    }





    /**
     * Reads lesson_n.html line by line into sb, adding a newline after each line, then removes
     * triple line-break tags.
     */
    private void LoadLesson() throws IOException {

        FileInputStream	fis_x = new FileInputStream(path_cur_lesson+"lesson_n.html");
        InputStreamReader isr = new InputStreamReader(fis_x);
        BufferedReader br = new BufferedReader(isr);
        String line=null;
        // Clears any text left from an earlier read, so sb holds only this file.
        sb.delete(0, sb.length());
        while ((line = br.readLine()) != null) {
            sb.append(line);
            sb.append("\n");
        }
        br.close();
        int ind;
        int cnt=0;
        String str="<br><br><br>";

        // At most 20 removals; for example, 25 occurrences leave 5 in place.
        while (cnt < 20)
        {
            ind =sb.indexOf(str);
             // Only a match after index 0 is removed; a match at the very start ends the loop,
             // just as no match does.
             if (ind >0)
                 sb.replace(ind, ind+str.length(),"");

              else
                  break;

              cnt++;
        }

    }

    /**
     * Plays the male recording of a word from the assets; when it finishes, the completion
     * listener plays the female recording through PlayWord2.
     */
    private void PlayWord(String name) {

        // "Hello" becomes "hello.mp3", and the same name is used in both the man and woman
        // folders.
        name = name.toLowerCase() + ".mp3";
        final String fileName = name;
        AssetManager am = this.getResources().getAssets();
        try {
            // A probe open: if the asset is missing, the method returns silently with no sound and
            // no error shown.
            am.open("dict/man/" + name);
        } catch (IOException e2) {
            return;
        }
        try {
            AssetFileDescriptor afd = getAssets().openFd("dict/man/" + fileName);

            // The previous pronunciation player is freed before a new one takes its field.
            if (mediaPlayerDict != null) {
                mediaPlayerDict.release();
            }
            mediaPlayerDict = new MediaPlayer();

            // An asset descriptor can point into the packaged APK, so the offset and length are
            // needed to select just this file.
            mediaPlayerDict.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayerDict.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(final MediaPlayer mp) {
                    PlayWord2(fileName);
                }
            });

            mediaPlayerDict.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        mediaPlayerDict.start();
    }



    /**
     * Second half of the pronunciation pair; like PlayWord, it returns silently when the woman
     * recording is missing.
     */
    private void PlayWord2(String name) {

        AssetManager am2 = this.getResources().getAssets();
        try {
            am2.open("dict/woman/" + name);
        } catch (IOException e2) {
            return;
        }
        try {
            AssetFileDescriptor afd = getAssets().openFd("dict/woman/" + name);
            mediaPlayerDict = new MediaPlayer();

            mediaPlayerDict.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayerDict.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(final MediaPlayer mp2) {
                }
            });
            mediaPlayerDict.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        mediaPlayerDict.start();

    }


    /**
     * Loads lesson, drill and zoom from the "lb_state" preferences, where SaveCurLesson stores
     * them as strings.
     */
    private void LoadNumCurLesson() {
        SharedPreferences msp = getSharedPreferences(file_cur_state, MODE_PRIVATE);

        try {

            // Defaults apply only to missing keys: with no saved state this gives lesson 1, drill
            // 1 and zoom 100.
            gl_lb.cur_lesson = Integer.valueOf(
                    msp.getString("cur_lesson", "1"));

            gl_lb.cur_drill = Integer.valueOf(
                    msp.getString("cur_drill", "1"));

            gl_lb.web_scale = Integer.valueOf(
                    msp.getString("web_scale", "100"));

        } catch (NumberFormatException e) {
            // Any value that isn't a number resets all three; for example, a bad cur_drill also
            // overwrites a valid cur_lesson with 1.
            gl_lb.cur_lesson = 1;

            gl_lb.cur_drill = 2;

            gl_lb.web_scale = 100;

        }
    }

    /**
     * Writes the three gl_lb values as decimal strings, the format LoadNumCurLesson parses.
     */
    private void SaveCurLesson() {
        SharedPreferences msp = getSharedPreferences(file_cur_state, MODE_PRIVATE);
        Editor ed = msp.edit();
        ed.putString("cur_lesson", Integer.toString(gl_lb.cur_lesson));
        ed.putString("cur_drill", Integer.toString(gl_lb.cur_drill));
        ed.putString("web_scale", Integer.toString(gl_lb.web_scale));

        // commit writes synchronously, which matters on the back path because the process exits
        // right after the save.
        ed.commit(); // commit changes
    }


    /**
     * Finds every button of the layout and attaches its click and long-click handlers; onCreate
     * calls it right after setContentView.
     */
    private void DeffindBtn() {

        getWindowManager().getDefaultDisplay();

        btn_next_word = (ImageButton) findViewById(R.id.Btn_next_word);
        btn_next_word.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ShowNextWord();
            }
        });

        btn_rec = (ImageButton) findViewById(R.id.btn_rec);
        Btn_play_rec = (ImageButton) findViewById(R.id.Btn_play_rec);
        Btn_pause_rec = (ImageButton) findViewById(R.id.Btn_pause_rec);

        btn_next_drill = (ImageButton) findViewById(R.id.btn_forward);
        // Hidden until onCreate has loaded the words and drill audio, then made visible.
        btn_next_drill.setVisibility(View.INVISIBLE);

        btn_prev_drill = (ImageButton) findViewById(R.id.btn_back);
        btn_prev_drill.setVisibility(View.INVISIBLE);

        btn_menu = (ImageButton) findViewById(R.id.btn_home);

        // Home opens drill selection, stops the players and closes this screen.
        btn_menu.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(drill_10.this, sel_drill.class);
                startActivity(intent);

                if (mPlayer != null)
                    mPlayer.stop();

                if (mediaPlayerDrill != null)
                    mediaPlayerDrill.stop();

                finish();
            }
        });

        btn_stop = (ImageButton) findViewById(R.id.btn_stop);
        btn_stop.setEnabled(true);

        // Stops everything at once: the highlight animation, any recording in progress and
        // playback of the take.
        btn_stop.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Zeroed so that the next play re-prepares the stopped player from the start
                // instead of seeking it.
                len_sound = 0;
                if (anim != null)
                    anim.cancel();

                if  (isRecording) {
                    isRecording = false;
                    btn_rec.setImageResource(R.drawable.media_record);
                    btn_rec.invalidate();

                    // reset, not stop, ends the take, so a cut-short recording gets no fluency
                    // result.
                    mRecorder.reset();
                }



                if (mPlayer != null)
                    mPlayer.stop();
            }

        });

        // The record, play and pause buttons all go through onClick_rec_play, which branches on
        // the view id.
        btn_rec.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClick_rec_play(v);
            }
        });

        Btn_play_rec.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClick_rec_play(v);
            }
        });

        Btn_pause_rec.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClick_rec_play(v);
            }
        });

        btn_next_drill.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mPlayer != null)
                    mPlayer.stop();

                if (mediaPlayerDrill != null)
                    mediaPlayerDrill.stop();

                // The listener is removed before leaving, so extra taps during the transition
                // don't start drill_11 twice.
                btn_next_drill.setOnClickListener(null);
                Intent intent = new Intent();
                intent.setClass(drill_10.this, drill_11.class);
                startActivity(intent);
                finish();
            }
        });

        btn_prev_drill.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                if (mPlayer != null)
                    mPlayer.stop();

                if (mediaPlayerDrill != null)
                    mediaPlayerDrill.stop();
                Intent intent = new Intent();
                intent.setClass(drill_10.this, drill_9.class);
                startActivity(intent);
                finish();
            }
        });

        // Long-click handlers return false, so the press is not consumed and still counts as a
        // click when released.
        btn_stop.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                Toast toast = Toast.makeText(v.getContext(),
                        "Stop", Toast.LENGTH_SHORT);
                toast.show();
                return false;
            }
        });

        btn_rec.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                Toast toast = Toast.makeText(v.getContext(),
                        "Record Start/Record Stop", Toast.LENGTH_SHORT);
                toast.show();
                return false;
            }
        });

        Btn_play_rec.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                Toast toast = Toast.makeText(v.getContext(),
                        "To listen the record", Toast.LENGTH_SHORT);
                toast.show();
                return false;
            }
        });

        // Shares the current take as a 3gp audio attachment through the system chooser.
        btn_share = (ImageButton) findViewById(R.id.btn_share);
        btn_share.setVisibility(View.VISIBLE);
        btn_share.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("audio/3gp");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "LBT Technology");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "My success in learning English");
                File soundFile = new File(rec_file);
                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(drill_10.this, "com.codepath.fileprovider", soundFile));
                // Without this flag the receiving app could not read the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            }
        });


        // Help shows this drill's HTML page in a dialog while the drill audio plays from the
        // beginning.
        btn_help = (ImageButton) findViewById(R.id.btn_help);
        btn_help.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(drill_10.this);
                builder.setTitle("To do");
                WebView myWebView = new WebView(drill_10.this);
                myWebView.getSettings().setUseWideViewPort(false);
                myWebView.getSettings().setBuiltInZoomControls(true);
                // gl_lb.web_scale is a percentage; the default of 100 shows the page at 100%.
                myWebView.setInitialScale(gl_lb.web_scale);
                myWebView.loadUrl("file:///" + path_cur_lesson + "drills/drill10.html");
                // Links open inside the same WebView
                myWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning true after loading keeps link navigation inside this WebView
                        // instead of opening another app.
                        view.loadUrl(url);
                        return true;
                    }
                });
                builder.setView(myWebView);

                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Closing the dialog pauses the drill audio rather than stopping it, so
                        // the next help opening can seek and start it again.
                        dialog.dismiss();
                        if (mediaPlayerDrill != null)
                            mediaPlayerDrill.pause();
                    }


                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if  (mediaPlayerDrill != null)
                            mediaPlayerDrill.pause();
                    }
                });
                // Drill audio plays while the help dialog is open. Close and cancel both pause it.
                mediaPlayerDrill.seekTo(0);
                mediaPlayerDrill.start();
                builder.show();

            }
        });


    }

    /**
     * Converts a WebView zoom factor to the percentage kept in gl_lb.web_scale.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            // A newScale of 1.5 is stored as 150; the fraction is truncated, so 1.257 becomes 125.
            gl_lb.web_scale = (int) (100 * newScale);
        }
    }

    private void ShowNextWord() {


        // The button stays hidden until the animation ends, so only one word animates at a time.
        btn_next_word.setVisibility(View.INVISIBLE);
        // Hides the previous word entirely; the transparent color also hides what fillAfter would
        // keep drawn.
        if (this.word_ind >= 0) {
            this.words[word_ind].setVisibility(View.INVISIBLE);

            this.words[word_ind].setTextColor(Color.TRANSPARENT);
        }

        Random rn = new Random();
        // Each pick is independent, so the same word can come up again, and any of the cnt_im
        // words can be chosen, not only the 100 shown.
        this.word_ind = rn.nextInt(cnt_im);
        this.anim = AnimationUtils.loadAnimation(this, R.anim.scale2);

        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                btn_next_word.setVisibility(View.VISIBLE);
                // Counted only when the animation finishes; an animation cancelled by the stop
                // button is not counted.
                cnt_words++;
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {

            }
        });


        this.words[this.word_ind].setTextColor(Color.RED);
        this.words[this.word_ind].setTypeface(null, Typeface.BOLD);
        this.words[this.word_ind].setVisibility(View.VISIBLE);
        // Uses the font size left over from the last word styled in onCreate, so every highlighted
        // word has that same size.
        this.words[this.word_ind].setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 48 px from the left and 48 px above the vertical middle of the screen.
        lp.setMargins(48, dh / 2 - 48, 0, 0);
        this.words[word_ind].setLayoutParams(lp);
        // Keeps the word at the animation's final frame instead of snapping back when it ends.
        this.anim.setFillAfter(true);
        this.words[word_ind].startAnimation(anim);

    }




    /**
     * True only when shared external storage is mounted with read and write access.
     */
    public static boolean isExternalAvailable() {
        if ( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED) )
            return true;
        else
            return false;
    }

    /**
     * Plays the device's default notification sound; any failure is only logged.
     */
    private void snd() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads dict.txt into one invisible TextView per word inside layout, stopping at the first
     * blank line or at the cap.
     */
    private void load_words_from_file() {

        FileInputStream fis_w = null;
        // 2000 slots match the words array, and the cap check below keeps i inside this range.
        String[] stbuf = new String[2000];

        int i = 0;
        boolean end = true;

        try {

            fis_w = new FileInputStream(path_cur_lesson + "dict.txt");
            InputStreamReader isr = new InputStreamReader(fis_w);
            BufferedReader br = new BufferedReader(isr);
            // Построчное чтение из файла до пустой строки
            String line;
            while (end) {
                // The end of the file ends the list as a blank line does.
                line = br.readLine();
                line = (line == null) ? "" : line.trim();

                // With cnt_im at 1999, words 0..1999 are stored; when the 2001st line is read, i
                // is 2000 and the loop stops.
                if (line.length() == 0 | (i > cnt_im))
                {
                    end = false;
                    break;
                }

                else

                    stbuf[i] = line;
                i++;

            }
            br.close();
            // Every loop over words relies on this value.
            cnt_im = i;
            // Загрузка слов в View
            for (i = 0; i < cnt_im; i++) {


                // A view already created for one line is no longer counted if a later line fails,
                // because the catch sets cnt_im to 0.
                words[i] = new TextView(getApplicationContext());
                words[i].setText(stbuf[i]);
                words[i].setVisibility(View.INVISIBLE);
                words[i].setGravity(Gravity.LEFT);
                layout.addView(words[i]);

            }
        }
        catch (Exception ex) {
            // a missing or unreadable list leaves no word to show; the stream is closed below
            cnt_im = 0;
        } finally {
            // The stream is closed here on every path, including a failed open where fis_w stays
            // null.
            try {
                if (fis_w != null) fis_w.close();
            } catch (IOException e) {
                Log.e("tag", e.getMessage());
            }
        }
    }


}
