package ego.emy.boxmaker;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start example, not one of the tests: launches MainActivity as the home screen does
 * and prints the box names that its menu shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        RecyclerView menu = MainActivityTest.menu(MainActivityTest.launch().get());
        for (int i = 0; i < MainActivity.boxes.size(); i++) {
            View row = MainActivityTest.row(menu, i);
            System.out.println(((TextView) row.findViewById(R.id.itemMenuTextView)).getText());
        }
    }
}
