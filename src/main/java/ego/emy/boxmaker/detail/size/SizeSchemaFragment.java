/*
 * Shows the size image of the selected box in a zoomable PhotoView and attaches the shared bottom
 * menu to the inflated layout; the box is taken from MainActivity.boxes at MainActivity.idBox when
 * the fragment is created.
 */
package ego.emy.boxmaker.detail.size;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;

import ego.emy.boxmaker.Box;
import ego.emy.boxmaker.MainActivity;
import ego.emy.boxmaker.R;
import ego.emy.boxmaker.menu.BottomMenu;

public class SizeSchemaFragment extends Fragment {
    private PhotoView sizeImg;
    private Box box;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // idBox must be set before creation, because onCreateView uses box to choose the image
        // resource.
        box = MainActivity.boxes.get(MainActivity.idBox);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.size_fragment, null);
        sizeImg = view.findViewById(R.id.imageViewSize);
        sizeImg.setImageResource(box.getSizeSVG());
        BottomMenu.initBottomMenu(view);
        return view;
    }
}
