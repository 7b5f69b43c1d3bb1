/*
 * Shows the share image of the box picked in MainActivity.boxes at MainActivity.idBox, then opens
 * a colour dialog. The colour chosen in the dialog starts a BitmapDecoderAsyncTask, which gets the
 * image view, the progress bar, the box and that colour. The box is looked up in onCreate, and
 * onCreateView reads it, so idBox must already hold a valid index when the fragment is created.
 */
package ego.emy.boxmaker.detail.share;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;

import ego.emy.boxmaker.Box;
import ego.emy.boxmaker.MainActivity;
import ego.emy.boxmaker.R;
import ego.emy.boxmaker.menu.BottomMenu;

public class ShareSchemaFragment extends Fragment {
    private ProgressBar progressBar;
    private PhotoView shareImg;
    private Box box;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        box = MainActivity.boxes.get(MainActivity.idBox);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_fragment, null);
        progressBar = view.findViewById(R.id.shareProgressBar);
        shareImg = view.findViewById(R.id.imageViewShare);
        shareImg.setImageResource(box.getShareSVG());
        showColorPickerDialog();
        BottomMenu.initBottomMenu(view);
        return view;
    }

    private void showColorPickerDialog() {
        // The dialog opens each time the view is created. The decode task starts only from the
        // dialog's callback, so no task runs until a colour is picked.
        new ColorPickerDialog(getContext(), "Color", color -> new BitmapDecoderAsyncTask(getContext(),
                shareImg, progressBar, box, color).execute()).show();
    }
}
