package net.sylerix.ch_full;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import androidx.core.content.FileProvider;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Copies the sample lessons to a fresh folder, points gl_lb.path_sd_les at it and gives every
 * media file a duration, as the device's media stack would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LessonTestBase {
  /** Durations in ms by data source; every other source lasts 10 s. */
  protected final Map<DataSource, Integer> durations = new HashMap<>();

  @Before
  public void copyLessons() throws Exception {
    Path from = Paths.get(getClass().getResource("/lessons").toURI());
    Path to = Files.createTempDirectory("lessons");
    try (Stream<Path> files = Files.walk(from)) {
      for (Path p : (Iterable<Path>) files.skip(1)::iterator) {
        Files.copy(p, to.resolve(from.relativize(p).toString()));
      }
    }
    gl_lb.path_sd_les = to + "/";
    gl_lb.count_lesson_words(); // as gl_lb does when first loaded
    gl_lb.DelayDrill8 = 2000;
    gl_lb.md_drill7_load = true;
    // FileProvider keeps the roots it first found, but each test has its own cache folder.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    ShadowMediaPlayer.setMediaInfoProvider(
        ds -> new ShadowMediaPlayer.MediaInfo(durations.getOrDefault(ds, 10000), 0));
  }

  /** Leaves "lb_state" as sel_drill does on choosing a lesson and a drill. */
  protected static void choose(int lesson, int drill) {
    RuntimeEnvironment.getApplication().getSharedPreferences("lb_state", 0).edit()
        .putString("cur_lesson", "" + lesson).putString("cur_drill", "" + drill).commit();
  }

  protected static <T extends Activity> T open(Class<T> cls, int lesson, int drill) {
    choose(lesson, drill);
    return Robolectric.buildActivity(cls).setup().get();
  }

  protected static File lessonFile(int lesson, String name) {
    return new File(gl_lb.path_sd_les + "les" + lesson + "/" + name);
  }

  protected static void click(Activity a, int id) {
    a.findViewById(id).performClick();
    idle();
  }

  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  protected static void idleFor(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  protected static boolean visible(Activity a, int id) {
    return a.findViewById(id).getVisibility() == View.VISIBLE;
  }

  protected static String started(Activity a) {
    // Intents without a component, such as drill 8's TTS data check, are passed over.
    Intent next;
    do {
      next = shadowOf(a).getNextStartedActivity();
    } while (next != null && next.getComponent() == null);
    return next == null ? null : next.getComponent().getShortClassName();
  }

  @SuppressWarnings("unchecked")
  protected static <T> T field(Object owner, String name) {
    try {
      Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return (T) f.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
