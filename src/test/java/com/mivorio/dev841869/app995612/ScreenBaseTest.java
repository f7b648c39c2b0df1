/*
 * Checks the shared behaviour of the player screens' base activity through TestScreen, a small
 * MivorioActivity that inflates the real audio_main layout and counts its delayed ad loads, and
 * ChildScreen, whose parent list drives up navigation. Everything runs on Robolectric's paused
 * main looper, so delayed posts fire only when a test moves the clock with idle. The last tests
 * check the helpers the screens share: ThemeUtils' toolbar colours, BlinkController's ticking and
 * TimeFormatter's times.
 */
package com.mivorio.dev841869.app995612;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The base of the player screens, through a screen made of the real audio_main layout. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

    public static class TestScreen extends MivorioActivity {
        /**
         * Raised only by onDelayedAdLoad, so a test can tell whether and when the base fired the
         * delayed load.
         */
        int adLoads;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The up test expects this title to read "Audio Player 1" in the toolbar.
            setToolbarTitle(R.string.Audioplayer_1611630096_06519b1220_activity_title);
        }

        @Override
        public void onDelayedAdLoad() {
            adLoads++;
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return null;
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            // With this answer and the array above, the up test expects no home-as-up arrow and a
            // plain finish on up.
            return new NavigationHelper().isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }
    }

    /** A screen whose parent list names itself, a missing class and then TestScreen. */
    public static class ChildScreen extends TestScreen {
        @Override
        public String[] getParentClassNamesArray() {
            // The order is what the up test rests on: the screen's own class is passed over, the
            // missing class cannot be loaded, so TestScreen, third, is the one started.
            return new String[] { ChildScreen.class.getName(), "com.example.Missing", TestScreen.class.getName() };
        }
    }

    private static void idle(long ms) {
        // Moves the main looper's clock on by ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void createShowsTheTitleAndLoadsTheAdAfterADelay() {
        TestScreen screen = Robolectric.setupActivity(TestScreen.class);

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals("Audio Player 1", toolbar.getTitle().toString());
        // Nothing has loaded right after setup, so the base posts the load rather than running it
        // in onCreate.
        assertEquals(0, screen.adLoads);
        idle(MivorioActivity.DELAYED_AD_LOAD_MS);
        assertEquals(1, screen.adLoads);
    }

    @Test
    public void upWithNoParentFinishesTheScreen() {
        TestScreen screen = Robolectric.setupActivity(TestScreen.class);

        // Masking with DISPLAY_HOME_AS_UP leaves 0 when the arrow is off.
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(screen.isFinishing());
        // No activity is started: finishing is the only effect of up here.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void upGoesToTheFirstParentThatLoadsAndIsNotTheScreen() {
        ChildScreen screen = Robolectric.setupActivity(ChildScreen.class);

        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(TestScreen.class.getName(), started.getComponent().getClassName());
        // CLEAR_TOP brings the parent back, with the screens above it cleared, rather than
        // stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void toolbarThemeGivesControlsAReadableOnColourAndAFainterOffColour() {
        TestScreen screen = Robolectric.setupActivity(TestScreen.class);

        int styleId = ThemeUtils.resolveResourceId(screen, R.attr.toolbar_theme);
        Context toolbarTheme = ThemeUtils.getThemedContext(screen, styleId);
        int on = ThemeUtils.getTextColor(toolbarTheme);
        assertEquals(Color.WHITE, on);
        assertEquals(Color.WHITE, ThemeUtils.getForegroundColor(ThemeUtils.getBackgroundColor(screen, styleId)));
        // An alpha under 128 means the off colour is less than half opaque.
        assertTrue(Color.alpha(ThemeUtils.getDimmedColor(toolbarTheme, on)) < 128);
        assertNotEquals(on, ThemeUtils.getMutedColor(ThemeUtils.resolveColor(screen, R.attr.colorPrimary), on));
    }

    @Test
    public void blinkRunsWhileStartedAndStartingTwiceDoesNotDoubleIt() {
        // A one-element array, so the lambda can change the count.
        int[] ticks = { 0 };
        BlinkController blink = new BlinkController(() -> ticks[0]++);

        blink.start();
        // The second start must be ignored: four intervals then give four ticks, not eight.
        blink.start();
        idle(4 * BlinkController.INTERVAL_MS);
        assertEquals(4, ticks[0]);
        blink.stop();
        // After stop, another four intervals add no tick.
        idle(4 * BlinkController.INTERVAL_MS);
        assertEquals(4, ticks[0]);
    }

    @Test
    public void timesAreMinutesAndSecondsThenHoursFromAnHour() {
        // 59999 ms is 59.999 s, shown as "0:59", so seconds are cut, not rounded, and the minutes
        // have no leading zero.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        // 3723000 ms is 3600000 + 120000 + 3000: 1 h, 2 min, 3 s, with the minutes padded to two
        // digits once hours show.
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
