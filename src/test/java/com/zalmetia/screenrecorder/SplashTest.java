/*
 * Tests that the splash screen starts MainActivity and finishes once a second of main-thread time
 * has passed, and that the intent it sends opens a working main screen.
 */
package com.zalmetia.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void opensTheMainScreenAndFinishes() {
        Splash splash = Robolectric.setupActivity(Splash.class);
        // The main screen is started by delayed work, and idling one second of virtual time runs
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building MainActivity from the splash's own intent checks that the intent works, not
        // just where it points.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Start recorder", ((TextView) main.findViewById(R.id.txtRecord)).getText().toString());
    }
}
