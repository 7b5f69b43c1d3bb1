/*
 * Hosts the box menu and one detail screen at a time, and keeps the state the fragments share in
 * static fields: the list of boxes, the selected box index and the screen now shown. onCreate
 * makes the window fullscreen and kept awake, restores the saved screen and box, builds the box
 * list once per process and then calls changeMenuFragment to show a screen. The menu fragment is
 * kept alive and hidden under a detail fragment, while detail fragments are removed and made anew
 * on each switch. Back returns to the menu, and permission results open the camera or share screen
 * when granted.
 */
package ego.emy.boxmaker;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ego.emy.boxmaker.detail.cam.CamSchemaFragment;
import ego.emy.boxmaker.detail.share.ShareSchemaFragment;
import ego.emy.boxmaker.detail.size.SizeSchemaFragment;
import ego.emy.boxmaker.menu.MenuBoxFragment;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    public static final String TAG = "happy";
    private static final String CURRENT_BOX = "numberOfCurrentSchema";
    private static final String CURRENT_FRAGMENT = "numberOfCurrentFragment";
    public static final int MENU_FRAGMENT = 0;
    public static final int SIZE_FRAGMENT = 1;
    public static final int CAM_FRAGMENT = 2;
    public static final int SHARE_FRAGMENT = 3;
    /**
     * -1 matches no case in changeMenuFragment, so a fresh start falls to the default branch and
     * shows the menu.
     */
    public static int currentFragment = -1;

    /**
     * Request codes matched in onRequestPermissionsResult; a grant for either one opens the
     * matching screen.
     */
    public static final int REQUEST_CAMERA_PERMISSION = 222;
    public static final int REQUEST_WRITE_PERMISSION = 223;

    /**
     * Static so changeMenuFragment can be called without an activity instance; onCreate reassigns
     * both on every creation, including after a configuration change.
     */
    private static FragmentManager fragmentManager;
    private static MenuBoxFragment menuFragment;

    /**
     * Read with boxes.get(idBox), so idBox is a zero-based list index: index 0 holds the box with
     * id 1, index 19 the box with id 20.
     */
    public static ArrayList<Box> boxes;
    public static int idBox;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);
        fragmentManager = getSupportFragmentManager();
        // A recreated activity's manager already holds the restored menu, which is the one to keep.
        menuFragment = (MenuBoxFragment) fragmentManager.findFragmentByTag("menu");

        // Both keys are written together in onSaveInstanceState; if either is absent, the static
        // values left in memory are kept.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CURRENT_BOX) &&
                    savedInstanceState.containsKey(CURRENT_FRAGMENT)) {
                idBox = savedInstanceState.getInt(CURRENT_BOX);
                currentFragment = savedInstanceState.getInt(CURRENT_FRAGMENT);
            }
        }

        // The list is static, so it is built only the first time an activity is created in this
        // process and is reused after recreation.
        if (boxes == null)
            createListBoxes(getResources());

        changeMenuFragment(currentFragment);
    }

    /**
     * Fills boxes in id order 1 to 20, each with its name string and its icon, size, camera and
     * share drawables; changeMenuFragment treats a camera or share id of 0 as a box without that
     * screen.
     */
    private static void createListBoxes(Resources resources) {
        boxes = new ArrayList<>();
        boxes.add(new Box(1, resources.getString(R.string.box_name_1), R.drawable.icon1_1, R.drawable.icon1_2, R.drawable.size1, R.drawable.cam1, R.drawable.share1));
        boxes.add(new Box(2, resources.getString(R.string.box_name_2), R.drawable.icon2_1, R.drawable.icon2_2, R.drawable.size2, R.drawable.cam2, R.drawable.share2));
        boxes.add(new Box(3, resources.getString(R.string.box_name_3), R.drawable.icon3_1, R.drawable.icon3_2, R.drawable.size3, R.drawable.cam3, R.drawable.share3));
        boxes.add(new Box(4, resources.getString(R.string.box_name_4), R.drawable.icon4_1, R.drawable.icon4_2, R.drawable.size4, R.drawable.cam4, R.drawable.share4));
        boxes.add(new Box(5, resources.getString(R.string.box_name_5), R.drawable.icon5_1, R.drawable.icon5_2, R.drawable.size5, R.drawable.cam5,R.drawable.share5));
        boxes.add(new Box(6, resources.getString(R.string.box_name_6), R.drawable.icon6_1, R.drawable.icon6_2, R.drawable.size6, R.drawable.cam6,R.drawable.share6));
        boxes.add(new Box(7, resources.getString(R.string.box_name_7), R.drawable.icon7_1, R.drawable.icon7_2, R.drawable.size7, R.drawable.cam7,R.drawable.share7));
        boxes.add(new Box(8, resources.getString(R.string.box_name_8), R.drawable.icon8_1, R.drawable.icon8_2, R.drawable.size8, R.drawable.cam8,R.drawable.share8));
        boxes.add(new Box(9, resources.getString(R.string.box_name_9), R.drawable.icon9_1, R.drawable.icon9_2, R.drawable.size9, R.drawable.cam9,R.drawable.share9));
        boxes.add(new Box(10, resources.getString(R.string.box_name_10), R.drawable.icon10_1, R.drawable.icon10_2, R.drawable.size10, R.drawable.cam10,R.drawable.share10));
        boxes.add(new Box(11, resources.getString(R.string.box_name_11), R.drawable.icon11_1, R.drawable.icon11_2, R.drawable.size11, R.drawable.cam11,R.drawable.share11));
        boxes.add(new Box(12, resources.getString(R.string.box_name_12), R.drawable.icon12_1, R.drawable.icon12_2, R.drawable.size12, R.drawable.cam12,R.drawable.share12));
        boxes.add(new Box(13, resources.getString(R.string.box_name_13), R.drawable.icon13_1, R.drawable.icon13_2, R.drawable.size13, R.drawable.cam13,R.drawable.share13));
        boxes.add(new Box(14, resources.getString(R.string.box_name_14), R.drawable.icon14_1, R.drawable.icon14_2, R.drawable.size14, R.drawable.cam14,R.drawable.share14));
        boxes.add(new Box(15, resources.getString(R.string.box_name_15), R.drawable.icon15_3, R.drawable.icon15_2, R.drawable.size15, R.drawable.cam15,R.drawable.share15));
        boxes.add(new Box(16, resources.getString(R.string.box_name_16), R.drawable.icon16_1, R.drawable.icon16_2, R.drawable.size16, R.drawable.cam16,R.drawable.share16));
        boxes.add(new Box(17, resources.getString(R.string.box_name_17), R.drawable.icon17_1, R.drawable.icon17_2, R.drawable.size17, R.drawable.cam17,R.drawable.share17));
        boxes.add(new Box(18, resources.getString(R.string.box_name_18), R.drawable.icon18_1, R.drawable.icon18_2, R.drawable.size18, R.drawable.cam18,R.drawable.share18));
        boxes.add(new Box(19, resources.getString(R.string.box_name_19), R.drawable.icon19_1, R.drawable.icon19_2, R.drawable.size19, R.drawable.cam19,R.drawable.share19));
        boxes.add(new Box(20, resources.getString(R.string.box_name_20), R.drawable.icon20_1, R.drawable.icon20_2, R.drawable.size20, R.drawable.cam20,R.drawable.share20));
    }

    /**
     * Builds one transaction: removes each fragment whose class name lacks "Menu", makes sure the
     * single menu instance is added under tag "menu", then either shows the menu or adds a new
     * detail fragment and hides the menu. Any value outside 1 to 3 shows the menu.
     */
    public static void changeMenuFragment(int fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment frag : fragmentManager.getFragments()) {
            // Matching by class name keeps MenuBoxFragment, and any other fragment with "Menu" in
            // its class name, through every switch.
            if (!frag.getClass().getSimpleName().contains("Menu"))
                transaction.remove(frag);
        }

        if (menuFragment == null)
            menuFragment = new MenuBoxFragment();
        // Adding only when absent avoids a second menu copy after onCreate recovered the restored
        // one by its tag.
        if (!fragmentManager.getFragments().contains(menuFragment))
            transaction.add(R.id.containerView, menuFragment, "menu");

        Fragment neededFragment = null;
        switch (fragment) {
            default:
                transaction.show(menuFragment);
                currentFragment = MENU_FRAGMENT;
                break;
            case SIZE_FRAGMENT:
                neededFragment = new SizeSchemaFragment();
                currentFragment = SIZE_FRAGMENT;
                break;
            case CAM_FRAGMENT:
                // The camera screen needs API 21 or later for camera2 and a nonzero camera
                // drawable; otherwise a nested call rebuilds the screen already recorded in
                // currentFragment. Example: on the size screen, asking for the camera of a box
                // whose camera id is 0 opens the size screen again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && boxes.get(idBox).getCamSVG() != 0) {
                    neededFragment = new CamSchemaFragment();
                    currentFragment = CAM_FRAGMENT;
                } else
                    changeMenuFragment(currentFragment);
                break;
            case SHARE_FRAGMENT:
                // Same fallback when the selected box has no share drawable.
                if (boxes.get(idBox).getShareSVG() != 0) {
                    neededFragment = new ShareSchemaFragment();
                    currentFragment = SHARE_FRAGMENT;
                } else
                    changeMenuFragment(currentFragment);
                break;
        }
        // The menu is hidden rather than removed, so its state is still there when back returns to
        // it.
        if (neededFragment != null) {
            transaction.add(R.id.containerView, neededFragment);
            transaction.show(neededFragment);
            transaction.hide(menuFragment);
        }
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // From any detail screen back goes to the menu; only on the menu does it fall through to
        // the default behaviour and leave the activity.
        if (currentFragment != MENU_FRAGMENT)
            changeMenuFragment(MENU_FRAGMENT);
        else
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so a recreated activity reopens the same box and screen.
        outState.putInt(CURRENT_FRAGMENT, currentFragment);
        outState.putInt(CURRENT_BOX, idBox);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty result array, which Android delivers when the request is cancelled, is
            // treated as a denial.
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, "Need camera", Toast.LENGTH_SHORT).show();
            } else {
                // On grant, the screen that needed the permission is opened at once.
                changeMenuFragment(CAM_FRAGMENT);
            }
        }
        if (requestCode == REQUEST_WRITE_PERMISSION) {
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, "Need access", Toast.LENGTH_SHORT).show();
            } else {
                changeMenuFragment(SHARE_FRAGMENT);
            }
        }
    }
}
