/*
 * Exercises drills 4 to 8, each with a note field, under Robolectric: the note text and its font
 * size surviving a reopen, reading-speed dialogs after a recording, dictionary lookup of a
 * selection, text-to-speech from the cursor, and sharing of recordings. Shared helpers drive
 * record, stop and play-back, then follow the share chooser to the recording's URI. Two of them,
 * assertSharedAsContent and assertReadingSpeed, are package-visible so the drill 10 and 11 tests
 * reuse them.
 */
package net.sylerix.ch_full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.EditText;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The drills with a note: 4 (its note), 5 (note size), 6, 7 and 8. */
public class NoteDrillsTest extends LessonTestBase {

  private static EditText note(Activity a) {
    return a.findViewById(R.id.note1);
  }

  /** Records, stops and plays the recording back; returns the dialog shown on stopping, if any. */
  private static AlertDialog recordStopAndPlay(Activity a, String recording) {
    // The first press starts recording and turns the icon on; the second stops it and turns it
    // back off.
    click(a, R.id.btn_rec);
    assertEquals(R.drawable.media_record_on, Drill1Test.image(a.findViewById(R.id.btn_rec)));
    click(a, R.id.btn_rec);
    assertEquals(R.drawable.media_record, Drill1Test.image(a.findViewById(R.id.btn_rec)));
    // The dialog is taken before play-back starts, so it is the one raised by stopping.
    AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
    click(a, R.id.Btn_play_rec);
    MediaPlayer player = field(a, "mPlayer");
    assertTrue(player.isPlaying());
    // The player must be fed the same file path the recorder wrote, compared as Robolectric data
    // sources.
    assertEquals(DataSource.toDataSource(recording), ((ShadowMediaPlayer) shadowOf(player)).getDataSource());
    return shown;
  }

  private static Uri sharedRecording(Activity a) {
    click(a, R.id.btn_share);
    Intent chooser;
    // Skips any other activities started before the share chooser, until one with the chooser
    // action turns up.
    do {
      chooser = shadowOf(a).getNextStartedActivity();
    } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
    // The chooser wraps the real send intent, and that intent carries the recording's URI as its
    // stream extra.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    return send.getParcelableExtra(Intent.EXTRA_STREAM);
  }

  static void assertSharedAsContent(Activity a, String recording) {
    Uri uri = sharedRecording(a);
    // A content URI is expected here, not a file path, and its last segment is the bare file name.
    assertEquals("content", uri.getScheme());
    assertEquals("com.codepath.fileprovider", uri.getAuthority());
    assertEquals(recording, uri.getLastPathSegment());
  }

  static void assertReadingSpeed(AlertDialog dialog, String expected) {
    String message = shadowOf(dialog).getMessage().toString();
    // Only the start of the message is checked, so text after the fluency line can change freely;
    // the full message is the failure text.
    assertTrue(message, message.startsWith(expected));
  }

  @Test
  public void drill4KeepsTheNoteAndItsSizeBetweenVisits() {
    drill_4 d = open(drill_4.class, 1, 4);
    float size = note(d).getTextSize();
    note(d).setText("My words for lesson one");
    // Two steps up and one down leave a net gain of one, so reopening must restore size + 1, not
    // the default.
    click(d, R.id.btn_font1);
    click(d, R.id.btn_font1);
    click(d, R.id.btn_font0);
    assertEquals(size + 1, note(d).getTextSize(), 0.01);
    // Leaving by the forward button is what must save the note and size for the next open of the
    // same drill.
    click(d, R.id.btn_forward);

    d = open(drill_4.class, 1, 4);
    assertEquals("My words for lesson one", note(d).getText().toString());
    assertEquals(size + 1, note(d).getTextSize(), 0.01);
  }

  @Test
  public void drill5KeepsTheNoteLeftByHomeAndOpensAtTheSizeItWasLeftAt() {
    choose(1, 5);
    ActivityController<drill_5> c = Robolectric.buildActivity(drill_5.class).setup();
    float size = note(c.get()).getTextSize();
    note(c.get()).setText("Read twice");
    click(c.get(), R.id.btn_font1);
    click(c.get(), R.id.btn_font1);
    click(c.get(), R.id.btn_home);
    // The activity is stopped but not destroyed, so what the new instance shows must come from
    // what Home saved.
    c.pause().stop();
    // Clearing the static font step means the size can only come back from saved state, not from
    // memory.
    gl_lb.text_font = 0; // as in a new process

    drill_5 d = Robolectric.buildActivity(drill_5.class).setup().get();
    assertEquals("Read twice", note(d).getText().toString());
    // Two steps up from the default, so the reopened drill is expected at size + 2.
    assertEquals(size + 2, note(d).getTextSize(), 0.01);
  }

  @Test
  public void drill6GivesTheReadingSpeedAndPlaysTheRecordingBack() {
    drill_6 d = open(drill_6.class, 1, 6);
    String recording = d.getExternalCacheDir() + "/1_drill_6.3gp";
    // 20 words over the 60000 ms registered here for the recording gives 20 × 60 / 60 = 20 words
    // per minute.
    durations.put(DataSource.toDataSource(recording), 60000);
    AlertDialog speed = recordStopAndPlay(d, recording);
    assertReadingSpeed(speed, "You read text containing 20 words for 60 seconds.\n"
        + "Your reading fluency is 20 words per minute.");
  }

  @Test
  public void drill7LooksUpTheSelectedWordAndSavesTheTextBack() throws Exception {
    drill_7 d = open(drill_7.class, 1, 7);
    EditText text = note(d);
    assertEquals("The river is wide. Flowers grow in the garden.", text.getText().toString());
    int at = text.getText().toString().indexOf("wide.");
    // The selection takes in the trailing full stop, yet the toast shows plain "wide", so the
    // lookup must work without it.
    text.setSelection(at, at + 5);
    click(d, R.id.btn_dict);
    assertEquals("wide:\n宽\nkuān", ShadowToast.getTextOfLatestToast());

    text.setText("The bridge is old.");
    click(d, R.id.btn_forward);
    // Forward writes the edited text back to the lesson's text7.txt as UTF-8, replacing the text
    // loaded at open.
    assertEquals("The bridge is old.", new String(
        Files.readAllBytes(lessonFile(1, "text7.txt").toPath()), StandardCharsets.UTF_8));
  }

  @Test
  public void theMenuKeyKeepsTheNoteInDrills4To8() {
    gl_lb.md_drill7_load = false; // drill 8 writes only a private note
    Class<?>[] drills = {drill_4.class, drill_5.class, drill_6.class, drill_7.class, drill_8.class};
    for (int k = 0; k < drills.length; k++) {
      Class<? extends Activity> drill = drills[k].asSubclass(Activity.class);
      // Index k maps to drill number k + 4, so the five classes are opened as drills 4 to 8 of
      // lesson 1.
      Activity d = open(drill, 1, k + 4);
      note(d).setText("Left by Menu " + k);
      // Only the key-up of Menu is sent; that alone must save the note before the same drill is
      // opened again.
      d.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
      assertEquals("Left by Menu " + k, note(open(drill, 1, k + 4)).getText().toString());
    }
  }

  @Test
  public void drill5FreesTheRecorderWhenLeftWhileRecording() {
    choose(1, 5);
    ActivityController<drill_5> c = Robolectric.buildActivity(drill_5.class).setup();
    click(c.get(), R.id.btn_rec);
    // Forward is pressed while the recorder still runs, with no second record press to stop it.
    click(c.get(), R.id.btn_forward);
    c.pause().stop().destroy();
    MediaRecorder recorder = field(c.get(), "mRecorder");
    // Destroying the activity must leave the recorder released, not just stopped.
    assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
  }

  @Test
  public void drill8SpeaksFromTheCursorRecordsAndSharesTheRecording() {
    choose(1, 8);
    ActivityController<drill_8> c = Robolectric.buildActivity(drill_8.class).setup();
    drill_8 d = c.get();
    // On setup drill 8 asks for a voice-data check for a result; feeding back the pass code lets
    // it create the speech engine.
    Intent check = shadowOf(d).getNextStartedActivityForResult().intent;
    assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
    shadowOf(d).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
    idle();
    // With the cursor at offset 4 of "The river is wide…", speech must start at "river", skipping
    // "The ".
    note(d).setSelection(4);
    click(d, R.id.Btn_play);
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    assertEquals("river is wide. Flowers grow in the garden.", shadowOf(tts).getLastSpokenText());

    String recording = d.getExternalCacheDir() + "/1_drill_8.3gp";
    recordStopAndPlay(d, recording);
    assertSharedAsContent(d, "1_drill_8.3gp");

    // Leaving frees the speech engine.
    c.pause().stop().destroy();
    // The same engine instance that spoke must be shut down by destroy.
    assertTrue(shadowOf(tts).isShutdown());
  }
}
