/*
 * Drives MainActivity under Robolectric with a paused main looper and checks what it shows. The
 * public static helpers are also used by the camera and share tests: `launch` starts the app on
 * the menu, `menu` lays the list out, and `row` picks a laid-out row. `openBox` taps a box,
 * `shown` finds the visible fragment, and `asksThenOpensOnlyOnceGranted` checks a button guarded
 * by a permission. Work that the activity posts or commits runs only when `idle` is called, so
 * each tap or back press that changes fragments is followed by `idle` before its result is read.
 * Tests that change the static `MainActivity.boxes` restore it in a finally block.
 */
package ego.emy.boxmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import ego.emy.boxmaker.detail.size.SizeSchemaFragment;
import ego.emy.boxmaker.menu.MenuBoxFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Prefix of a web store page; tests append the app id to it.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches MainActivity as the home screen does in a new process, which starts on the menu. */
    public static ActivityController<MainActivity> launch() {
        // `currentFragment` is static, so a value left by an earlier launch would otherwise decide
        // which screen this one opens.
        MainActivity.currentFragment = -1;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // `setup()` takes the activity through create, start, resume and visible in one call.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Fragment transactions committed during start-up only run once the looper is drained.
        idle();
        return controller;
    }

    public static void idle() {
        // Runs every task now queued on the paused main looper, including ones those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the menu out tall enough to hold every row. */
    public static RecyclerView menu(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.menuRecyclerView);
        // Exact specs force the RecyclerView to bind and place each row; at 100000 px tall, all 23
        // rows fit without scrolling.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 100000);
        return list;
    }

    public static View row(RecyclerView list, int position) {
        // The holder is null for a row that is not laid out, so call `menu` first or this throws a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Launches the app and taps the box at this index in the menu. */
    public static MainActivity openBox(int index) {
        MainActivity activity = launch().get();
        row(menu(activity), index).performClick();
        idle();
        return activity;
    }

    public static Fragment shown(MainActivity activity) {
        // Returns the first visible fragment, which skips the menu while it is hidden under a box
        // screen; returns null if none is visible.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment.isVisible())
                return fragment;
        return null;
    }

    /** Taps the button without the permission: it is asked for; a denial shows the toast, a grant opens the screen. */
    public static void asksThenOpensOnlyOnceGranted(MainActivity activity, int button, String permission,
                                                    int request, String toast, Class<?> screen) {
        activity.findViewById(button).performClick();
        // The request must name this one permission and nothing else.
        assertArrayEquals(new String[]{permission}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(request, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Feeds the answer straight to the callback, as the system would after its permission
        // dialog.
        activity.onRequestPermissionsResult(request, new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // `isInstance` is also false for null, so this passes whether the old screen stays or
        // nothing is shown.
        assertFalse(screen.isInstance(shown(activity)));
        activity.onRequestPermissionsResult(request, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(screen.isInstance(shown(activity)));
    }

    @Test
    public void startShowsTheMenuFullScreenWithTheScreenKeptOn() {
        MainActivity activity = launch().get();
        assertTrue(shown(activity) instanceof MenuBoxFragment);
        assertEquals(R.id.containerView, shown(activity).getId());
        int flags = activity.getWindow().getAttributes().flags;
        // Each flag is tested by masking, so other window flags may be set alongside.
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void menuListsTheBoxesThenRecommendSendToAndRate() {
        RecyclerView list = menu(launch().get());
        int[] colours = {R.color.colorBg1, R.color.colorBg2, R.color.colorBg3, R.color.colorBg4, R.color.colorBg5, R.color.colorBg6};
        // 20 boxes plus the recommend, Send to and Rate rows give 23 items.
        assertEquals(23, list.getAdapter().getItemCount());
        for (int i = 0; i < 20; i++) {
            View row = row(list, i);
            assertEquals("Box " + (i + 1), ((TextView) row.findViewById(R.id.itemMenuTextView)).getText().toString());
            // Backgrounds cycle through six colours, so box 7 (i = 6) takes `colorBg1` again.
            assertEquals(app.getColor(colours[i % 6]), ((ColorDrawable) row.getBackground()).getColor());
            AnimationDrawable icon = (AnimationDrawable) ((ImageView) row.findViewById(R.id.itemMenuImageView)).getDrawable();
            assertEquals(2, icon.getNumberOfFrames());
            assertFalse(icon.isOneShot());
        }
        // The recommend row spans every column of the staggered grid.
        assertTrue(((StaggeredGridLayoutManager.LayoutParams) row(list, 20).getLayoutParams()).isFullSpan());
        assertEquals("Send to", ((TextView) row(list, 21).findViewById(R.id.itemMenuTextView)).getText().toString());
        assertEquals("Rate", ((TextView) row(list, 22).findViewById(R.id.itemMenuTextView)).getText().toString());
    }

    @Test
    public void tappingABoxOpensItsSizeScreenOverTheHiddenMenu() {
        // Index 3 is the fourth box, hence the `size4` drawable below.
        MainActivity activity = openBox(3);
        assertTrue(shown(activity) instanceof SizeSchemaFragment);
        // The menu is hidden, not removed, and is found by its "menu" tag.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("menu").isHidden());
        ImageView size = activity.findViewById(R.id.imageViewSize);
        assertEquals(R.drawable.size4, shadowOf(size.getDrawable()).getCreatedFromResId());

        // Tapping the size button while its screen is open must not add a second size fragment:
        // the count stays at menu plus one.
        activity.findViewById(R.id.sizeBtn).performClick();
        idle();
        assertTrue(shown(activity) instanceof SizeSchemaFragment);
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void aBoxWithoutCameraOrShareSchemaStaysOnItsScreen() {
        Box first = MainActivity.boxes.get(0);
        // Zero camera and share schema resources mark a box that lacks those screens.
        MainActivity.boxes.set(0, new Box(1, "Box 1", R.drawable.icon1_1, R.drawable.icon1_2, R.drawable.size1, 0, 0));
        try {
            MainActivity activity = openBox(0);
            for (int screen : new int[]{MainActivity.CAM_FRAGMENT, MainActivity.SHARE_FRAGMENT}) {
                // The screen switch is a static call, as the box screen's buttons would make it.
                MainActivity.changeMenuFragment(screen);
                idle();
                assertTrue(shown(activity) instanceof SizeSchemaFragment);
                assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
            }
        } finally {
            // `boxes` is static and shared by every test in the JVM, so it is restored even when
            // an assertion fails.
            MainActivity.boxes.set(0, first);
        }
    }

    @Test
    public void backReturnsToTheMenuThenLeaves() {
        MainActivity activity = openBox(0);
        // First back pops the box screen; the second, from the menu, finishes the activity.
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof MenuBoxFragment);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreateKeepsOneMenuAndBringsBackTheOpenBoxAndScreen() {
        // Recreating straight after launch checks that the restored menu is not added a second
        // time.
        ActivityController<MainActivity> controller = launch().recreate();
        idle();
        // Row 5 is Box 6, so after the second recreate the size screen must show `size6`.
        row(menu(controller.get()), 5).performClick();
        idle();
        controller.recreate();
        idle();
        MainActivity activity = controller.get();
        assertTrue(shown(activity) instanceof SizeSchemaFragment);
        // Two fragments: the one restored menu plus the restored size screen.
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
        ImageView size = activity.findViewById(R.id.imageViewSize);
        assertEquals(R.drawable.size6, shadowOf(size.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sendToSharesTheStoreLink() {
        row(menu(launch().get()), 21).performClick();
        // Pops the most recent intent started through the application.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(STORE + "ego.emy.boxmaker", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensTheMarketOrElseTheWebStore() {
        RecyclerView list = menu(launch().get());
        row(list, 22).performClick();
        // Until `onlyWebPageOpens` is called, any activity may start, so the market link is used.
        assertEquals(Uri.parse("market://details?id=ego.emy.boxmaker"), shadowOf(app).getNextStartedActivity().getData());

        // Once only the web page resolves, the market intent would fail and the app must fall back
        // to the store page.
        onlyWebPageOpens(STORE + "ego.emy.boxmaker");
        row(list, 22).performClick();
        assertEquals(Uri.parse(STORE + "ego.emy.boxmaker"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void recommendedAppsOpenTheirLinksOrElseTheirStorePages() {
        MainActivity activity = launch().get();
        View recommend = row(menu(activity), 20);
        int[] groups = {R.id.icon_recommend_group0, R.id.icon_recommend_group1, R.id.icon_recommend_group2};
        int[] links = {R.string.recommended_ref_app1, R.string.recommended_ref_app2, R.string.recommended_ref_app3};
        for (int i = 0; i < 3; i++) {
            recommend.findViewById(groups[i]).performClick();
            assertEquals(Uri.parse(activity.getString(links[i])), shadowOf(app).getNextStartedActivity().getData());
        }
        // Builds the store page from the text after the first "=" in the second recommended link.
        String page = STORE + activity.getString(R.string.recommended_ref_app2).split("=")[1];
        onlyWebPageOpens(page);
        recommend.findViewById(R.id.icon_recommend_group1).performClick();
        assertEquals(Uri.parse(page), shadowOf(app).getNextStartedActivity().getData());
    }

    /** From here on only an activity for this web page can be started. */
    private void onlyWebPageOpens(String page) {
        // From now on, starting an activity that no registered ResolveInfo matches throws
        // ActivityNotFoundException.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser only for a VIEW intent carrying this exact URI.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
    }
}
