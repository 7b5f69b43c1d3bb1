package ego.emy.boxmaker.detail.share;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;

import com.github.chrisbanes.photoview.PhotoView;

import ego.emy.boxmaker.Box;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Re-draws the box's share schema in the chosen colour off the main thread and stores it in the
 * device's shared pictures; then shows it and offers it in a share chooser.
 */
class BitmapDecoderAsyncTask extends AsyncTask<Void, Void, Bitmap> {
    private final Context context;
    private final PhotoView shareImg;
    private final ProgressBar progressBar;
    private final Box box;
    private final int color;
    private Uri stored;

    BitmapDecoderAsyncTask(Context context, PhotoView shareImg, ProgressBar progressBar, Box box, int color) {
        this.context = context;
        this.shareImg = shareImg;
        this.progressBar = progressBar;
        this.box = box;
        this.color = color;
    }

    @Override
    protected void onPreExecute() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Every pixel keeps its alpha and takes the colour, so the schema's lines are drawn in it and
     * its transparent parts stay transparent in the stored PNG.
     */
    @Override
    protected Bitmap doInBackground(Void... nothing) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), box.getShareSVG())
                .copy(Bitmap.Config.ARGB_8888, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = (pixels[i] & 0xFF000000) | (color & 0x00FFFFFF);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, box.getName() + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        ContentResolver resolver = context.getContentResolver();
        stored = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(stored)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        progressBar.setVisibility(View.GONE);
        shareImg.setImageBitmap(bitmap);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, stored);
        context.startActivity(Intent.createChooser(intent, box.getName()));
    }
}
