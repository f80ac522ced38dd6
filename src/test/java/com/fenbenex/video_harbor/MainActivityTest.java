package com.fenbenex.video_harbor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import java.util.Collections;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void installKeyStore() {
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void startsAndAnswersOnItsChannels() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.org/v");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        DartSide dart = new DartSide(activity);

        assertEquals(Collections.emptyList(), dart.call("video_harbor/downloads", "listTasks", null));
        assertEquals("https://example.org/v", dart.call("video_harbor/share", "getInitialSharedText", null));
        assertNull(dart.call("video_harbor/share", "getInitialSharedText", null));
    }
}
