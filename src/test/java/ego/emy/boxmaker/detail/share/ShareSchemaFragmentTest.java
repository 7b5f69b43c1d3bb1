/*
 * Opens box 16's share screen, picks red from the colour dialog and follows the background task to
 * its end. The content resolver's output stream for the expected image URI is captured, and the
 * async executor is made to run on the calling thread. This lets the test check the recoloured
 * bitmap, the stored PNG and the share chooser in turn. A second test checks that the storage
 * permission is asked for before the share screen opens.
 */
package ego.emy.boxmaker.detail.share;

import static ego.emy.boxmaker.MainActivityTest.asksThenOpensOnlyOnceGranted;
import static ego.emy.boxmaker.MainActivityTest.idle;
import static ego.emy.boxmaker.MainActivityTest.openBox;
import static ego.emy.boxmaker.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import ego.emy.boxmaker.MainActivity;
import ego.emy.boxmaker.R;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ShareSchemaFragmentTest {

    @Test
    public void pickingAColourShowsStoresAndSharesTheColouredSchema() {
        // Index 15 is box 16, whose share schema is `share16`.
        MainActivity activity = openBox(15);
        // Pre-granting storage lets the share button open the screen at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.shareBtn).performClick();
        idle();
        assertTrue(shown(activity) instanceof ShareSchemaFragment);
        ImageView share = activity.findViewById(R.id.imageViewShare);
        assertEquals(R.drawable.share16, shadowOf(share.getDrawable()).getCreatedFromResId());

        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The test expects the task's first insert to be given id 1.
        Uri stored = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Whatever the task writes to this URI lands in `png`.
        resolver.registerOutputStream(stored, png);
        // The colour picker titled "Color" is the dialog shown on opening the screen.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Color", shadowOf(picker).getTitle());
        // `doInBackground` now runs at once on this thread, while `onPostExecute` still waits for
        // the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Item 1 is "Red", so every pixel takes `0xFF0000` under its own alpha.
        shadowOf(picker).clickOnItem(1);
        // `onPreExecute` has run, but the post-execute step has not yet hidden the bar.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shareProgressBar).getVisibility());
        idle();

        assertEquals(View.GONE, activity.findViewById(R.id.shareProgressBar).getVisibility());
        Bitmap coloured = ((BitmapDrawable) share.getDrawable()).getBitmap();
        // A fully opaque pixel keeps alpha `0xFF` and gains red, which gives exactly `Color.RED`.
        assertEquals(Color.RED, coloured.getPixel(150, 212));
        // A transparent corner pixel keeps alpha 0 after recolouring.
        assertEquals(0, Color.alpha(coloured.getPixel(5, 5)));
        // "mime_type" is the column the task's MIME_TYPE value is stored under.
        assertEquals("image/png", resolver.getInsertStatements().get(0).getContentValues().getAsString("mime_type"));
        assertTrue(png.size() > 0);
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is the same URI the PNG was written to.
        assertEquals(stored, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareButtonAsksForStorageAndOpensOnlyOnceGranted() {
        // Box 2 is used; a denial toasts "Need access" and a grant opens ShareSchemaFragment.
        asksThenOpensOnlyOnceGranted(openBox(1), R.id.shareBtn, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                MainActivity.REQUEST_WRITE_PERMISSION, "Need access", ShareSchemaFragment.class);
    }
}
