package ego.emy.boxmaker.detail.share;

import static ego.emy.boxmaker.MainActivityTest.launch;
import static ego.emy.boxmaker.MainActivityTest.menu;
import static ego.emy.boxmaker.MainActivityTest.row;
import static ego.emy.boxmaker.MainActivityTest.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import ego.emy.boxmaker.MainActivity;
import ego.emy.boxmaker.R;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareSchemaFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void openSecondBox() {
        MainActivity.currentFragment = -1;
        activity = launch().get();
        row(menu(activity), 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickingAColourShowsStoresAndSharesTheColouredSchema() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.shareBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ShareSchemaFragment);
        ImageView share = activity.findViewById(R.id.imageViewShare);
        assertEquals(R.drawable.share2, shadowOf(share.getDrawable()).getCreatedFromResId());

        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        Uri stored = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        resolver.registerOutputStream(stored, png);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Color", shadowOf(picker).getTitle());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(picker).clickOnItem(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shareProgressBar).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.shareProgressBar).getVisibility());
        Bitmap coloured = ((BitmapDrawable) share.getDrawable()).getBitmap();
        assertEquals(Color.RED, coloured.getPixel(150, 212));
        assertEquals(0, Color.alpha(coloured.getPixel(5, 5)));
        assertEquals("image/png", resolver.getInsertStatements().get(0).getContentValues().getAsString("mime_type"));
        assertTrue(png.size() > 0);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(stored, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareButtonAsksForStorageAndOpensOnlyOnceGranted() {
        activity.findViewById(R.id.shareBtn).performClick();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(MainActivity.REQUEST_WRITE_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(MainActivity.REQUEST_WRITE_PERMISSION,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Need access", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!(shown(activity) instanceof ShareSchemaFragment));

        activity.onRequestPermissionsResult(MainActivity.REQUEST_WRITE_PERMISSION,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ShareSchemaFragment);
    }
}
