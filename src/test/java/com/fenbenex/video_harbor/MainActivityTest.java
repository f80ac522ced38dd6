/*
 * Launches MainActivity with a shared plain-text link and, through a simulated Dart caller, checks
 * that the downloads channel starts with no tasks and that the share channel returns the shared
 * text once.
 */
package com.fenbenex.video_harbor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndAnswersOnItsChannels() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.org/v");
        MainActivity activity = AppHost.launch(share).get();
        DartSide dart = new DartSide(activity);

        assertEquals(Collections.emptyList(), dart.call("video_harbor/downloads", "listTasks", null));
        assertEquals("https://example.org/v", dart.call("video_harbor/share", "getInitialSharedText", null));
        // A second read returns null, so the first getInitialSharedText call consumes the held
        // text.
        assertNull(dart.call("video_harbor/share", "getInitialSharedText", null));
    }
}
