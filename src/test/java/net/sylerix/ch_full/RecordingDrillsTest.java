/*
 * Tests drill 10, a cloud of the lesson's words, and drill 11, a poem played with a seek bar, both
 * with voice recording, a reading-speed dialog and sharing. Drill 10 is also opened on lesson 2
 * with a rewritten word list and then with none. Recording checks reuse the helpers of
 * NoteDrillsTest.
 */
package net.sylerix.ch_full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;

/** Drills 10 (the word cloud) and 11 (the poem), both with recording and sharing. */
public class RecordingDrillsTest extends LessonTestBase {

  @Test
  public void drill10BringsWordsForwardRecordsPausesResumesAndShares() throws Exception {
    drill_10 d = open(drill_10.class, 1, 10);
    RelativeLayout cloud = d.findViewById(R.id.image_container);
    // The cloud holds one view per word of the lesson's list, and the texts come back in
    // alphabetical order.
    assertEquals(Arrays.asList("bridge", "flowers", "garden", "house", "morning", "river"), MosaicTest.texts(cloud));

    // The button is back once the word's animation has ended.
    d.findViewById(R.id.Btn_next_word).performClick();
    // The next-word button hides while a word's animation runs and is back after 2500 ms of looper
    // time.
    assertFalse(visible(d, R.id.Btn_next_word));
    idleFor(2500);
    assertTrue(visible(d, R.id.Btn_next_word));
    int forward = 0;
    for (int i = 0; i < cloud.getChildCount(); i++) {
      if (((TextView) cloud.getChildAt(i)).getCurrentTextColor() == Color.RED) {
        forward++;
      }
    }
    // After one press exactly one word in the cloud is coloured red.
    assertEquals(1, forward);

    // Drill 10 records to 1_drill_9.3gp, and the same name is expected in the share below.
    String recording = d.getExternalCacheDir() + "/1_drill_9.3gp";
    durations.put(DataSource.toDataSource(recording), 40000);
    click(d, R.id.btn_rec);
    click(d, R.id.btn_rec);
    // 20 words in 40 s gives 20 × 60 / 40 = 30 words per minute.
    NoteDrillsTest.assertReadingSpeed(ShadowAlertDialog.getLatestAlertDialog(),
        "You read text containing 20 words for 40 seconds.\nYour reading fluency is 30 words per minute.");
    MediaPlayer player = field(d, "mPlayer");
    click(d, R.id.Btn_play_rec);
    assertTrue(player.isPlaying());
    idleFor(3000);
    click(d, R.id.Btn_pause_rec);
    assertFalse(player.isPlaying());
    int paused_at = player.getCurrentPosition();
    assertTrue(paused_at >= 3000);
    click(d, R.id.Btn_play_rec);
    assertTrue(player.isPlaying());
    // Play after pause resumes at the paused position rather than from the start.
    assertEquals(paused_at, player.getCurrentPosition());
    click(d, R.id.btn_stop);
    assertFalse(player.isPlaying());

    NoteDrillsTest.assertSharedAsContent(d, "1_drill_9.3gp");

    // A lesson with more words than the last one opened shows all of them, with no blank line
    // needed after the last.
    Files.write(lessonFile(2, "dict.txt").toPath(),
        "teacher\nvillage\nbread\nwindow\nsnow\nsoup\nvalley\nstreet".getBytes(StandardCharsets.UTF_8));
    d = open(drill_10.class, 2, 10);
    assertEquals(Arrays.asList("bread", "snow", "soup", "street", "teacher", "valley", "village", "window"),
        MosaicTest.texts(d.findViewById(R.id.image_container)));

    // Without a word list the cloud is empty.
    assertTrue(lessonFile(2, "dict.txt").delete());
    d = open(drill_10.class, 2, 10);
    // With no word list the cloud has no child views.
    assertEquals(0, ((RelativeLayout) d.findViewById(R.id.image_container)).getChildCount());
  }

  @Test
  public void drill11PlaysThePoemWithASeekBarAndAutorepeat() throws Exception {
    drill_11.md_autorepeat = false;
    drill_11 d = open(drill_11.class, 1, 11);
    String page = new String(Files.readAllBytes(lessonFile(1, "lbt_tmp2.html").toPath()),
        StandardCharsets.UTF_8);
    // Each line of the poem ends in a line break inside one paragraph, written to lbt_tmp2.html
    // and loaded from it by URL.
    assertTrue(page.contains("<p>The river is wide,<br>the morning is still.</p>"));
    assertEquals("file:///" + lessonFile(1, "lbt_tmp2.html"),
        shadowOf((WebView) d.findViewById(R.id.webView1)).getLastLoadedUrl());

    MediaPlayer poem = field(d, "mediaPlayer");
    SeekBar bar = d.findViewById(R.id.seekBar1);
    ImageButton play = d.findViewById(R.id.Btn_play);
    // The bar's maximum is the poem's 10000 ms, so progress is measured in milliseconds of the
    // sound.
    assertEquals(10000, bar.getMax());
    click(d, R.id.Btn_play);
    assertTrue(poem.isPlaying());
    assertEquals(R.drawable.button_green_pause, Drill1Test.image(play));
    idleFor(2000);
    // While playing, the bar follows the player's position.
    assertEquals(poem.getCurrentPosition(), bar.getProgress());
    assertTrue(bar.getProgress() >= 2000);

    bar.setProgress(7000);
    shadowOf(bar).getOnTouchListener().onTouch(bar,
        MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
    idle();
    assertEquals(7000, poem.getCurrentPosition());

    click(d, R.id.btn_auto);
    idleFor(4000); // past the poem's end at 10 s
    assertTrue(poem.isPlaying());
    // Played from 7000 ms, 4000 ms runs about 1000 ms past the 10 s end; with autorepeat on, the
    // poem restarts, so the position is under 2000.
    assertTrue(poem.getCurrentPosition() < 2000);

    click(d, R.id.Btn_play);
    assertFalse(poem.isPlaying());
    assertEquals(R.drawable.play1pressed_g, Drill1Test.image(play));

    String recording = d.getExternalCacheDir() + "/1_drill_11.3gp";
    click(d, R.id.btn_rec);
    click(d, R.id.btn_rec);
    click(d, R.id.Btn_play_rec);
    assertTrue(((MediaPlayer) field(d, "mPlayer")).isPlaying());
    NoteDrillsTest.assertSharedAsContent(d, "1_drill_11.3gp");
  }
}
