/*
 * Feeds the main menu grid. Positions below MainActivity.boxes.size() show one box each, the next
 * position shows a row of three recommended-app links, and the last two are service tiles for
 * sharing the app and rating it. getItemCount, getItemViewType, onBindViewHolder and the holders'
 * click handlers all work out an item's role from its position relative to boxes.size(), so they
 * must stay in step. A box click stores its position in MainActivity.idBox and opens the size
 * fragment.
 */
package ego.emy.boxmaker.menu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import ego.emy.boxmaker.Box;
import ego.emy.boxmaker.MainActivity;
import ego.emy.boxmaker.R;

class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.BoxViewHolder> {
    private static final int SCHEMA_VIEW_TYPE = 1;
    private static final int SERVICE_VIEW_TYPE = 2;
    private static final int RECOMMEND_VIEW_TYPE = 3;
    /**
     * Store page address for this app, built from the package name in onCreateViewHolder. A holder
     * is always created before any of its tiles can be clicked, so the address is set by the time
     * shareApp or goToPlayMarket uses it.
     */
    private String URI_MARKET;
    /**
     * Six background colours that box tiles cycle through, chosen by layout position modulo 6.
     */
    private final int[] colorsBg;

    MenuAdapter(Resources resources) {
        colorsBg = new int[]{resources.getColor(R.color.colorBg1), resources.getColor(R.color.colorBg2),
                resources.getColor(R.color.colorBg3), resources.getColor(R.color.colorBg4),
                resources.getColor(R.color.colorBg5), resources.getColor(R.color.colorBg6)};

    }

    @Override
    public BoxViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
        // Rebuilt for every new holder, but it depends only on the package name, so it gives the
        // same string each time.
        URI_MARKET = "https://play.google.com/store/apps/details?id=" + parent.getContext().getPackageName();
        // Share and rate tiles reuse the box tile layout with a different holder. Any view type
        // that is neither service nor recommend falls through to a box holder.
        if (viewType == SERVICE_VIEW_TYPE) {
            return new ServiceViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_menu, parent, false));
        }
        if (viewType == RECOMMEND_VIEW_TYPE) {
            return new RecommendViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_menu_recommend, parent, false));
        }
        return new SchemaViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_menu, parent, false));
    }


    @Override
    public void onBindViewHolder( BoxViewHolder holder, int position) {
        // Positions past the boxes get the raw position, so a service holder can tell the share
        // tile from the rate tile. Box positions get the Box itself. The recommend holder inherits
        // the empty bind(int).
        if(position >= MainActivity.boxes.size()){
            holder.bind(position);
        }else {
            holder.bind(MainActivity.boxes.get(position));
        }
        // The recommend row, at index boxes.size(), spans both columns. For example, with 4 boxes,
        // position 4 is full width and positions 5 and 6 are the share and rate tiles.
        if(position == MainActivity.boxes.size()){
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
        }
    }

    @Override
    public int getItemCount() {
        // Adds three fixed tiles after the boxes: recommend, share and rate.
        return MainActivity.boxes.size() + 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < MainActivity.boxes.size())
            return SCHEMA_VIEW_TYPE;
        if (position == MainActivity.boxes.size())
            return RECOMMEND_VIEW_TYPE;
        return SERVICE_VIEW_TYPE;
    }

    static class RecommendViewHolder extends BoxViewHolder {
        final ConstraintLayout iconView0;
        final ConstraintLayout iconView1;
        final ConstraintLayout iconView2;

        RecommendViewHolder(View itemView) {
            super(itemView);
            iconView0 = itemView.findViewById(R.id.icon_recommend_group0);
            iconView1 = itemView.findViewById(R.id.icon_recommend_group1);
            iconView2 = itemView.findViewById(R.id.icon_recommend_group2);
            iconView0.setOnClickListener(this);
            iconView1.setOnClickListener(this);
            iconView2.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The package name stays as the link only if the clicked id matches no case. Each
            // recommended group swaps in its own string resource.
            String link = v.getContext().getPackageName();
            switch (v.getId()) {
                case R.id.icon_recommend_group0:
                    link = v.getContext().getResources().getString(R.string.recommended_ref_app1);
                    break;
                case R.id.icon_recommend_group1:
                    link = v.getContext().getResources().getString(R.string.recommended_ref_app2);
                    break;
                case R.id.icon_recommend_group2:
                    link = v.getContext().getResources().getString(R.string.recommended_ref_app3);
                    break;
            }

            startRecommendIntent(v.getContext(), link);
        }

        private void startRecommendIntent(Context context, String app_page_link) {
            try {
                // First tries to open the link as it is. If no activity handles it, a store web
                // page is built from the text between the first and second '='. For example, a
                // link ending in id=com.a.b gives the page for com.a.b.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app_page_link));
                // NEW_TASK lets the start work even though the context comes from a view rather
                // than being known as an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app_page_link.split("=")[1]));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    class SchemaViewHolder extends BoxViewHolder {
        final ViewGroup bg;
        final TextView title;
        final ImageView img;
        final AnimationDrawable icon;

        SchemaViewHolder(View v) {
            super(v);
            bg = v.findViewById(R.id.itemMenuLayout);
            title = v.findViewById(R.id.itemMenuTextView);
            img = v.findViewById(R.id.itemMenuImageView);
            icon = new AnimationDrawable();
            bg.setOnClickListener(this);
        }


        @Override
        void bind( Box box) {
            // Picks the colour by position modulo 6, so the index always stays inside the six
            // colours; for example, position 7 uses colorsBg[1].
            bg.setBackgroundColor(colorsBg[getLayoutPosition() % 6]);
            title.setText(box.getName());
            startIcon(box.getIcon(itemView.getResources()));
        }

        void startIcon( AnimationDrawable icon) {
            // Starts the animation only if it is not already running, so rebinding does not
            // restart it. The drawable is set on the image only in that case.
            if (!icon.isRunning()) {
                icon.setVisible(true, true);
                icon.start();
                img.setImageDrawable(icon);
            }
        }

        @Override
        public void onClick( View v) {
            // The layout position equals the index into MainActivity.boxes because box tiles fill
            // the first positions. SizeSchemaFragment and ShareSchemaFragment then read this
            // index.
            MainActivity.idBox = getLayoutPosition();
            MainActivity.changeMenuFragment(MainActivity.SIZE_FRAGMENT);
        }
    }

    class ServiceViewHolder extends BoxViewHolder {
        final ViewGroup bg;
        final TextView title;
        final ImageView img;

        ServiceViewHolder( View v) {
            super(v);
            bg = v.findViewById(R.id.itemMenuLayout);
            title = v.findViewById(R.id.itemMenuTextView);
            img = v.findViewById(R.id.itemMenuImageView);
            bg.setOnClickListener(this);
        }

        @Override
        void bind(int position) {
            bg.setBackgroundColor(itemView.getResources().getColor(R.color.colorAccent));
            // Position boxes.size()+1 is the share tile and boxes.size()+2 is the rate tile.
            // onClick below uses the same mapping.
            if (position == 1 + MainActivity.boxes.size()) {
                title.setText(itemView.getContext().getResources().getText(R.string.send_to));
                img.setImageResource(R.drawable.share);
            }
            if (position == 2 + MainActivity.boxes.size()) {
                title.setText(itemView.getContext().getResources().getText(R.string.rate));
                img.setImageResource(R.drawable.rate);
            }
        }

        @Override
        public void onClick( View v) {
            if (getLayoutPosition() == 1 + MainActivity.boxes.size())
                shareApp(v.getContext());
            if (getLayoutPosition() == 2 + MainActivity.boxes.size())
                goToPlayMarket(v.getContext());
        }

        void shareApp(Context context) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, URI_MARKET);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The chooser wraps a plain-text send of the store address. Both the inner intent and
            // the chooser carry NEW_TASK.
            Intent shareIntent = Intent.createChooser(sendIntent, context.getResources().getText(R.string.send_to));
            context.startActivity(shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        void goToPlayMarket(Context context) {
            try {
                // Tries the market scheme first and falls back to the web address in URI_MARKET
                // when no activity can handle that scheme.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName()));
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException anfe1) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URI_MARKET));
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }

    }

    /**
     * Base holder whose two bind overloads do nothing, so onBindViewHolder can call either one on
     * any holder. Each subclass overrides the overload that fits its tile and supplies onClick,
     * which is why this class is abstract.
     */
    abstract static class BoxViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        BoxViewHolder(View itemView) {
            super(itemView);
        }

        void bind(Box box) {
        }

        void bind(int position) {
        }

    }
}
