/*
 * Wires the three bottom-menu buttons found in a fragment's view to fragment switches in
 * MainActivity. The size button always switches straight away. The camera and share buttons first
 * check their runtime permission. If that permission is not granted, they request it with
 * MainActivity's request code and do not switch here.
 */
package ego.emy.boxmaker.menu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import ego.emy.boxmaker.MainActivity;
import ego.emy.boxmaker.R;

public class BottomMenu {
    /**
     * These are static fields that each initBottomMenu call overwrites, so they hold the buttons
     * of the view that was set up last.
     */
    private static ImageView btnSize;
    private static ImageView btnCam;
    private static ImageView btnShare;

    public static void initBottomMenu(View view) {
        btnSize = view.findViewById(R.id.sizeBtn);
        btnCam = view.findViewById(R.id.camBtn);
        btnShare = view.findViewById(R.id.shareBtn);
        btnSize.setOnClickListener(clicked -> MainActivity.changeMenuFragment(MainActivity.SIZE_FRAGMENT));
        btnCam.setOnClickListener(clicked -> startCamFragment(view.getContext()));
        btnShare.setOnClickListener(clicked -> startShareFragment(view.getContext()));
    }

    //-------- CHECKS PERMISSIONS FOR THE FRAGMENTS RELEASE
    private static void startCamFragment(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The cast needs the view's context to be an Activity, and the request result goes
            // back to that activity under REQUEST_CAMERA_PERMISSION.
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.CAMERA}, MainActivity.REQUEST_CAMERA_PERMISSION);
        } else {
            MainActivity.changeMenuFragment(MainActivity.CAM_FRAGMENT);
        }
    }

    private static void startShareFragment(Context context) {
        // Works the same way as the camera button, but uses the external-storage write permission
        // and REQUEST_WRITE_PERMISSION.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.REQUEST_WRITE_PERMISSION);
        } else {
            MainActivity.changeMenuFragment(MainActivity.SHARE_FRAGMENT);
        }

    }
}
