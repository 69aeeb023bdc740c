/*
 * Runs each test once for each k from 1 to 11. SCREENS[k] is the drill under test, opened on
 * lesson 2, and its neighbours in SCREENS are the expected previous and next screens.
 */
package net.sylerix.ch_full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;

/** What every drill does alike: help, moving between screens, the exit dialog and the state. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EveryDrillTest extends LessonTestBase {
  /**
   * Index 0 is the mosaic before drill 1, and index 12 is the drill list after drill 11: with k =
   * 11, forward expects ".sel_drill".
   */
  private static final Class<?>[] SCREENS = {mosaic.class, drill_1.class, drill_2.class,
      drill_3.class, drill_4.class, drill_5.class, drill_6.class, drill_7.class, drill_8.class,
      drill_9.class, drill_10.class, drill_11.class, sel_drill.class};

  /**
   * Each run is named after its k.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "drill {0}")
  public static List<Object[]> drills() {
    List<Object[]> drills = new ArrayList<>();
    for (int k = 1; k <= 11; k++) {
      drills.add(new Object[] {k});
    }
    return drills;
  }

  private final int k;
  private final Class<? extends Activity> drill;

  @SuppressWarnings("unchecked")
  public EveryDrillTest(int k) {
    this.k = k;
    // The cast is unchecked because SCREENS holds Class<?>.
    this.drill = (Class<? extends Activity>) SCREENS[k];
  }

  private Activity open() {
    return open(drill, 2, k);
  }

  private static String name(int screen) {
    // The leading dot matches getShortClassName for classes in the app's own package.
    return "." + SCREENS[screen].getSimpleName();
  }

  @Test
  public void helpShowsTheDrillPageAndPlaysItsSoundFromTheStartUntilClosedEachTime() {
    Activity a = open();
    // Every drill class is expected to have a field of this name.
    MediaPlayer sound = field(a, "mediaPlayerDrill");
    // A device refuses calls the player's state does not allow.
    ((ShadowMediaPlayer) shadowOf(sound)).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
    click(a, R.id.btn_help);
    AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
    WebView page = (WebView) shadowOf(help).getView();
    assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("les2/drills/drill" + k + ".html"));
    assertTrue(sound.isPlaying());
    // Three seconds of play before closing, so a later position under 3000 shows a restart.
    idleFor(3000);
    help.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertFalse(sound.isPlaying());
    assertFalse(help.isShowing());

    click(a, R.id.btn_help);
    assertTrue(sound.isPlaying());
    // The reopened help starts its sound again from the beginning.
    assertTrue(sound.getCurrentPosition() < 3000);
  }

  @Test
  public void previousNextHomeAndMenuOpenTheirScreens() {
    Activity a = open();
    click(a, R.id.btn_back);
    assertEquals(name(k - 1), started(a));
    // Leaving by a button also ends the drill.
    assertTrue(a.isFinishing());

    a = open();
    click(a, R.id.btn_forward);
    assertEquals(name(k + 1), started(a));

    a = open();
    click(a, R.id.btn_home);
    assertEquals(".sel_drill", started(a));

    a = open();
    // The menu key goes to the drill list and ends the drill, like the home button.
    a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
    assertEquals(".sel_drill", started(a));
    assertTrue(a.isFinishing());
  }

  @Test
  public void backAsksAndNoKeepsTheDrill() {
    Activity a = open();
    a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Really exit?", shadowOf(exit).getMessage().toString());
    exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertFalse(exit.isShowing());
    // No only dismisses the dialog; the drill keeps running.
    assertFalse(a.isFinishing());
  }

  @Test
  public void stateIsReadAtStartAndSavedOnStop() {
    // Mode 0 is MODE_PRIVATE, the mode the app uses.
    SharedPreferences state = RuntimeEnvironment.getApplication().getSharedPreferences("lb_state", 0);
    state.edit().putString("web_scale", "130").commit();
    choose(2, k);
    ActivityController<? extends Activity> c = Robolectric.buildActivity(drill).setup();
    assertEquals("Lesson 2 Drill " + k + ".",
        ((TextView) c.get().findViewById(R.id.cur_les)).getText().toString());
    // A zoom stored before start is restored into gl_lb.
    assertEquals(130, gl_lb.web_scale);

    gl_lb.web_scale = 150;
    // The file is cleared before stopping, so whatever is found afterwards was written by onStop.
    state.edit().clear().commit();
    c.pause().stop();
    assertEquals("2", state.getString("cur_lesson", null));
    assertEquals("" + k, state.getString("cur_drill", null));
    assertEquals("150", state.getString("web_scale", null));
  }
}
