/*
 * Tests the timed segment players of drills 2, 3, 4 and 9, each driven by an entry list in the
 * lesson folder (drill 9 reads repers7.txt). An entry either shows a picture or plays a span of
 * the sound while its paragraph is shown in a web view. After each entry comes a 2 s gap, then the
 * next entry. Helpers read the page drill 2 writes to lbt_tmp.html or the data drills 3, 4 and 9
 * load straight into the web view, drag the seek bar through its touch listener, and check the
 * autorepeat wrap to entry 0. Every test steps the main looper clock to move through the timeline.
 */
package net.sylerix.ch_full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The segment players of drills 2, 3, 4 and 9 over repers.txt (repers7.txt in drill 9). */
public class PlayerDrillsTest extends LessonTestBase {

  private static String tmpPage() throws Exception {
    // Drill 2 writes its page to a file and loads it by URL, so its content is read back from
    // disk.
    return new String(Files.readAllBytes(Paths.get(gl_lb.path_sd_les + "lbt_tmp.html")),
        StandardCharsets.UTF_8);
  }

  private static String shownData(Activity a) {
    // Drills 3, 4 and 9 load their page as data with a base URL, so the last such load is what
    // they show.
    return shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
  }

  private static SeekBar seekBar(Activity a) {
    return a.findViewById(R.id.seekBar1);
  }

  /** Drags the seek bar to an entry, as a touch on it does. */
  private static void seek(Activity a, int entry) {
    SeekBar bar = seekBar(a);
    // Setting progress alone does not move the player; the drill reacts only when the touch
    // listener is called next.
    bar.setProgress(entry);
    MotionEvent touch = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
    shadowOf(bar).getOnTouchListener().onTouch(bar, touch);
    idle();
  }

  private static void assertPictureShown(Activity a) {
    assertTrue(visible(a, R.id.image_view));
    assertFalse(visible(a, R.id.webView1));
    assertNotNull(((ImageView) a.findViewById(R.id.image_view)).getDrawable());
  }

  /**
   * With autorepeat on, the last entry (a 4 s picture) plays and, after the 2 s gap, the player
   * starts again from entry 0.
   */
  private static void assertAutorepeatWrapsAfterTheLastEntry(Activity a) {
    click(a, R.id.btn_auto);
    assertEquals(R.drawable.undo, Drill1Test.image((ImageButton) a.findViewById(R.id.btn_auto)));
    // Entry 3 is the last entry, a picture shown for 4 s.
    seek(a, 3);
    // After a seek the first press pauses, the second plays from the chosen entry.
    click(a, R.id.Btn_play);
    click(a, R.id.Btn_play);
    assertEquals(3, seekBar(a).getProgress());
    // 4100 ms is just past the picture's 4 s, so the gap has started but the bar has not moved on.
    idleFor(4100);
    assertEquals(3, seekBar(a).getProgress());
    // Another 2 s ends the gap; with autorepeat on, the player wraps to entry 0, which shows a
    // picture.
    idleFor(2000);
    assertEquals(0, seekBar(a).getProgress());
    assertPictureShown(a);
  }

  @Test
  public void drill2PlaysEntriesInTurnPausesStopsAndSeeks() throws Exception {
    // The flag is static, so it is cleared before the drill is opened for the run to start with
    // autorepeat off.
    drill_2.md_autorepeat = false;
    drill_2 d = open(drill_2.class, 1, 2);
    // Entry 0 is a picture, so nothing plays until the first press.
    assertPictureShown(d);
    MediaPlayer sound = field(d, "mediaPlayer");
    ImageButton play = d.findViewById(R.id.Btn_play);

    click(d, R.id.Btn_play);
    assertTrue(sound.isPlaying());
    // The first press plays entry 1, whose span starts at 1000 ms of the sound.
    assertEquals(1000, sound.getCurrentPosition());
    assertEquals(R.drawable.button_blue_pause, Drill1Test.image(play));
    assertTrue(visible(d, R.id.webView1));
    String page = tmpPage();
    assertTrue(page.contains("<div>\n<p>The river runs past the old house.</p>"));
    // Drill 2's page has no word links, and it holds only the entry now playing, not the next
    // paragraph.
    assertFalse(page.contains("<a "));
    assertFalse(page.contains("morning"));
    assertEquals("file:///" + gl_lb.path_sd_les + "lbt_tmp.html",
        shadowOf((WebView) d.findViewById(R.id.webView1)).getLastLoadedUrl());

    idleFor(2100); // entry 1 spans 1000..3000 ms; a 2 s gap follows, the screen still free
    assertEquals(1, seekBar(d).getProgress());
    assertFalse(sound.isPlaying());
    idleFor(2000);
    assertEquals(2, seekBar(d).getProgress());
    // After the 2 s gap entry 2 plays, starting where entry 1 ended at 3000 ms.
    assertTrue(sound.isPlaying() && sound.getCurrentPosition() >= 3000);
    assertTrue(tmpPage().contains("Every morning we walk over the bridge."));

    click(d, R.id.Btn_play);
    assertFalse(sound.isPlaying());
    assertEquals(R.drawable.play1pressed, Drill1Test.image(play));

    click(d, R.id.btn_stop);
    // Stop goes back to the opening picture and entry 0.
    assertPictureShown(d);
    assertEquals(0, seekBar(d).getProgress());
    assertEquals(1, drill_2.cur_pos);

    seek(d, 1);
    // A seek shows the chosen entry's paragraph but does not start the sound.
    assertFalse(sound.isPlaying());
    assertTrue(visible(d, R.id.webView1));
    assertTrue(tmpPage().contains("The river runs past"));

    assertAutorepeatWrapsAfterTheLastEntry(d);
  }

  @Test
  public void leavingWhileAnEntryPlaysEndsItsChain() {
    Class<?>[] drills = {drill_2.class, drill_3.class, drill_4.class, drill_9.class};
    int[] numbers = {2, 3, 4, 9};
    for (int k = 0; k < drills.length; k++) {
      Activity d = open(drills[k].asSubclass(Activity.class), 1, numbers[k]);
      click(d, R.id.Btn_play);
      assertEquals(1, seekBar(d).getProgress());
      click(d, R.id.btn_forward);
      // 5000 ms would pass the end of entry 1 and the 2 s gap, so the bar staying at 1 shows that
      // leaving cancelled the pending step to entry 2.
      idleFor(5000);
      assertEquals(1, seekBar(d).getProgress());
    }
  }

  @Test
  public void drill2OpensALessonWithoutAnEntryList() {
    // With the entry list gone the drill must still open and not finish itself.
    assertTrue(lessonFile(1, "repers.txt").delete());
    assertFalse(open(drill_2.class, 1, 2).isFinishing());
  }

  @Test
  public void drill4ReadsAnEntryListThatEndsWithoutABlankLine() throws Exception {
    Files.write(lessonFile(1, "repers.txt").toPath(),
        "2:0:0:pic1.png:x\n1:1000:3000:p1:p2".getBytes(StandardCharsets.UTF_8));
    assertEquals(2, seekBar(open(drill_4.class, 1, 4)).getMax());
  }

  @Test
  public void drills3And4ShowTheOpeningPictureThenTheParagraphPlayed() {
    // Both drills are opened before the loop runs, one after the other.
    for (Activity d : new Activity[] {open(drill_3.class, 1, 3), open(drill_4.class, 1, 4)}) {
      assertPictureShown(d);
      click(d, R.id.Btn_play);
      assertTrue(visible(d, R.id.webView1));
      assertFalse(visible(d, R.id.image_view));
      String page = shownData(d);
      // Drills 3 and 4, unlike drill 2, link each word of the paragraph.
      assertTrue(page.contains("<div>\n<p>The <a href=\"word/river\">river</a> runs past"));
      assertFalse(page.contains("morning"));
    }
  }

  @Test
  public void drill4ShowsALaterPicture() {
    drill_4 d = open(drill_4.class, 1, 4);
    seek(d, 1);
    // Entry 1 is a paragraph, so the picture is hidden; entry 3 is a picture again.
    assertFalse(visible(d, R.id.image_view));
    seek(d, 3);
    assertPictureShown(d);
  }

  @Test
  public void drills3And4AutorepeatPlayTheLastEntryAndStartAgain() {
    drill_3.md_autorepeat = false;
    assertAutorepeatWrapsAfterTheLastEntry(open(drill_3.class, 1, 3));
    drill_4.md_autorepeat = false;
    assertAutorepeatWrapsAfterTheLastEntry(open(drill_4.class, 1, 4));
  }

  @Test
  public void drill9PlaysThePhrasesLooksUpWordsAndRepeats() {
    drill_9.md_autorepeat = false;
    drill_9 d = open(drill_9.class, 1, 9);
    assertPictureShown(d);
    MediaPlayer sound = field(d, "mediaPlayer");
    click(d, R.id.Btn_play);
    assertTrue(sound.isPlaying());
    assertEquals(1000, sound.getCurrentPosition());
    assertTrue(visible(d, R.id.webView1));
    // Drill 9 shows the phrase in bold, with word links inside it.
    assertTrue(shownData(d).contains("<p><b>The <a href=\"word/river\">river</a>"));
    idleFor(2100);
    // Start in the gap after a phrase pauses; the next phrase waits for the next press.
    click(d, R.id.Btn_play);
    idleFor(3000);
    assertEquals(1, seekBar(d).getProgress());
    assertFalse(sound.isPlaying());
    // The next press plays entry 2 at once.
    click(d, R.id.Btn_play);
    assertEquals(2, seekBar(d).getProgress());
    assertTrue(shownData(d).contains("<b>Every <a href=\"word/morning\">morning</a>"));

    WebView page = d.findViewById(R.id.webView1);
    // Following a word link gives a dictionary toast for that word instead of loading a page.
    shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///les1/word/morning");
    assertEquals("morning:\n早上\nzǎoshang", ShadowToast.getTextOfLatestToast());

    click(d, R.id.Btn_play);
    // This press pauses entry 2 before the autorepeat check takes over.
    assertFalse(sound.isPlaying());
    assertAutorepeatWrapsAfterTheLastEntry(d);
  }
}
