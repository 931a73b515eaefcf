/*
 * Checks that NativeShare opens a chooser around an ACTION_SEND intent: plain text for a text
 * share, and a readable content URI for a file share. It also checks that a file share with an
 * unknown provider authority throws.
 */
package com.telsalio.sharedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.telsalio.billing.iaplibrary.InAppTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NativeShareTest {

    static final String AUTHORITY = "com.elrolia.vinayakapps.fileprovider";

    Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(InAppTest.class).setup().get();
    }

    /**
     * Takes the next started activity on each call, so each shareData must be matched by one
     * shared() call.
     */
    Intent shared() {
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void textShareOpensChooserOverPlainText() {
        // An empty path and an empty type give a plain-text share carrying the subject and the
        // text.
        new NativeShare().shareData("Beat my score", "Score", "", "", AUTHORITY, game);
        Intent send = shared();
        assertEquals("text/plain", send.getType());
        assertEquals("Score", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Beat my score", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fileShareGivesReadableContentUri() throws Exception {
        File shot = new File(game.getFilesDir(), "shot.png");
        assertTrue(shot.createNewFile());
        new NativeShare().shareData("Look", "Shot", shot.getPath(), "image/png", AUTHORITY, game);
        Intent send = shared();
        assertEquals("image/png", send.getType());
        // The test expects the provider to map the files directory to the "files" segment of the
        // URI.
        assertEquals(Uri.parse("content://" + AUTHORITY + "/files/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The receiving app needs the read grant to open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A file with an empty MIME type falls back to text/plain.
        new NativeShare().shareData("Look", "Shot", shot.getPath(), "", AUTHORITY, game);
        assertEquals("text/plain", shared().getType());
    }

    @Test
    public void authorityWithoutProviderThrows() {
        // An authority that no provider declares makes the share throw, and any RuntimeException
        // satisfies the test.
        assertThrows(RuntimeException.class, () -> new NativeShare().shareData("Look", "Shot",
                new File(game.getFilesDir(), "shot.png").getPath(), "image/png", "no.such.provider", game));
    }
}
