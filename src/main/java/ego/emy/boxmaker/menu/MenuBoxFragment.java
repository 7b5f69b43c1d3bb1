/*
 * Hosts the main menu as a two-column, vertical staggered grid backed by MenuAdapter, which builds
 * its items from MainActivity.boxes. onCreateView inflates the layout and sets up the RecyclerView
 * before returning the view.
 */
package ego.emy.boxmaker.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import ego.emy.boxmaker.R;

public class MenuBoxFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_fragment, null);
        initRecyclerView(view);
        return view;
    }


    private void initRecyclerView(View view) {
        RecyclerView menuRecyclerView = view.findViewById(R.id.menuRecyclerView);
        // The grid has two spans, which is why MenuAdapter gives the recommend row a full span so
        // it covers the whole width.
        menuRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        menuRecyclerView.setAdapter(new MenuAdapter(getResources()));
    }

    /**
     * Layout manager that overrides only generateDefaultLayoutParams, which returns 10 by 10 pixel
     * params, and keeps the context it is given.
     */
    static class EmptyLayoutManager extends RecyclerView.LayoutManager{
        Context context;

        EmptyLayoutManager(Context context){
            this.context = context;
        }

        @Override
        public RecyclerView.LayoutParams generateDefaultLayoutParams() {
            return new RecyclerView.LayoutParams(10,10);
        }
    }
}
