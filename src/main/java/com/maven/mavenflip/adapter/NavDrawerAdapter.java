/*
 * Backs a navigation drawer RecyclerView with a menu tree of up to three levels, flattened into
 * one list. The tree lives in the application object's appMenu. initMenu uses the tree as already
 * loaded, while updateMenu first parses it from a JSON array. Both walk the tree depth first, tag
 * each node with its level and append it to mMenu, so children follow their parent. allMenu keeps
 * a copy of the full flattened list, while mMenu holds the rows shown, which animateTo can change
 * with per-item notifications. Tapping a row toggles a single highlighted position and posts an
 * EventMenuItemClick on the default EventBus.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.events.EventMenuItemClick;
import com.maven.mavenflip.model.AppMenu;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class NavDrawerAdapter extends RecyclerView.Adapter<NavDrawerAdapter.ViewHolder> {

    /**
     * Copy of the full flattened menu, taken after each rebuild; mMenu may later hold only part of
     * it.
     */
    public ArrayList<AppMenu> allMenu = new ArrayList<>();
    /**
     * Rows currently shown, in display order; every adapter callback indexes into this list.
     */
    private ArrayList<AppMenu> mMenu = new ArrayList<>();

    private MavenFlipApp App;

    /**
     * Static, so all instances share the context of the most recently built adapter.
     */
    private static Context mContext;

    private final LayoutInflater mInflater;

    private final Resources mResources;

    /**
     * Level codes written into AppMenu.type and also returned as view types.
     */
    private static final int LEVEL1 = 1;
    private static final int LEVEL2 = 2;
    private static final int LEVEL3 = 3;

    /**
     * Adapter position of the highlighted row, or NO_POSITION when no row is highlighted.
     */
    private int selectedPos = RecyclerView.NO_POSITION;

    public NavDrawerAdapter(Context context, ArrayList<AppMenu> menu) {

        this.mInflater = LayoutInflater.from(context);
        // The application object is reached through the Facebook SDK's stored application context,
        // which must be a MavenFlipApp for the cast to succeed.
        App = (MavenFlipApp) FacebookSdk.getApplicationContext();
        mResources = context.getResources();
        mContext = context;
    }

    /**
     * Appends onto whatever mMenu already holds and does nothing when appMenu is null. For
     * example, parent P with children C1 (which has child G) and C2 yields P(1), C1(2), G(3),
     * C2(2).
     */
    public void initMenu() {

        if (App.appMenu != null) {
            for (int i = 0; i < App.appMenu.size(); i++) {
                AppMenu menuPrimeiroNivel = App.appMenu.get(i);
                addLevel1(menuPrimeiroNivel);

                if (menuPrimeiroNivel.filhos != null) {
                    for (int j = 0; j < menuPrimeiroNivel.filhos.size(); j++) {
                        AppMenu menuSegundoNivel = menuPrimeiroNivel.filhos.get(j);
                        addLevel2(menuSegundoNivel);

                        // The walk stops at the third level; children of a third-level item are
                        // not listed.
                        if (menuSegundoNivel.filhos != null) {
                            for (int k = 0; k < menuSegundoNivel.filhos.size(); k++) {
                                AppMenu menuTerceiroNivel = menuSegundoNivel.filhos.get(k);
                                addLevel3(menuTerceiroNivel);
                            }
                        }
                    }
                }
            }

            allMenu = new ArrayList<>(mMenu);
            notifyDataSetChanged();

        }
    }

    public void updateMenu(String menuJson) {
        // The shown rows are cleared and the view notified before parsing, so an empty string
        // leaves the drawer empty, because appMenu stays null.
        mMenu = new ArrayList<>();
        notifyDataSetChanged();
        App.appMenu = null;

        if (!menuJson.isEmpty()) {
            Gson gson = new Gson();
            // A non-empty string must be a JSON array of menu objects for Gson to map it onto
            // AppMenu[].
            AppMenu[] appMenuArray = gson.fromJson(menuJson, AppMenu[].class);
            App.appMenu = new ArrayList<>(Arrays.asList(appMenuArray));
        }

        if (App.appMenu != null) {
            for (int i = 0; i < App.appMenu.size(); i++) {
                AppMenu menuPrimeiroNivel = App.appMenu.get(i);
                addLevel1(menuPrimeiroNivel);

                if (menuPrimeiroNivel.filhos != null) {
                    for (int j = 0; j < menuPrimeiroNivel.filhos.size(); j++) {
                        AppMenu menuSegundoNivel = menuPrimeiroNivel.filhos.get(j);
                        addLevel2(menuSegundoNivel);

                        if (menuSegundoNivel.filhos != null) {
                            for (int k = 0; k < menuSegundoNivel.filhos.size(); k++) {
                                AppMenu menuTerceiroNivel = menuSegundoNivel.filhos.get(k);
                                addLevel3(menuTerceiroNivel);
                            }
                        }
                    }
                }
            }

            allMenu = new ArrayList<>(mMenu);
            notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // infla o layout correto dependendo do tipo
        ViewHolder viewHolder;
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // The view type comes from getItemViewType; the -1 it returns for unknown types falls to
        // the level-3 layout.
        switch (viewType) {
            case LEVEL1:
                View v = inflater.inflate(R.layout.view_menu_item_level1, parent, false);
                viewHolder = new ViewHolder(v);
                break;
            case LEVEL2:
                View vi = inflater.inflate(R.layout.view_menu_item_level2, parent, false);
                viewHolder = new ViewHolder(vi);
                break;
            default:
                View vii = inflater.inflate(R.layout.view_menu_item_level3, parent, false);
                viewHolder = new ViewHolder(vii);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        final AppMenu actual = mMenu.get(position);
        viewHolder.itemName.setText(actual.nome);

        // The inner view is shown only on level-1 rows other than the one at position 0.
        if (actual.type == LEVEL1 && position > 0) {
            viewHolder.view.setVisibility(View.VISIBLE);
        } else {
            viewHolder.view.setVisibility(View.GONE);
        }

        // Both branches set the background, so a recycled holder never keeps another row's
        // highlight colour.
        if (position == selectedPos) {
            viewHolder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.navigationDrawerSelectedItemColor));
        } else {
            viewHolder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.navigationDrawerColor));
        }
    }

    /**
     * Sets the level on the passed object itself, which is the same object held in App.appMenu.
     */
    public void addLevel1(AppMenu menuItem) {
        menuItem.type = LEVEL1;
        mMenu.add(menuItem);
    }

    public void addLevel2(AppMenu menuItem) {
        menuItem.type = LEVEL2;
        mMenu.add(menuItem);
    }

    public void addLevel3(AppMenu menuItem) {
        menuItem.type = LEVEL3;
        mMenu.add(menuItem);
    }

    /**
     * Removes the row at position; the list then scrolls back to its top.
     */
    public void removeComment(int position, RecyclerView recyclerView) {

        mMenu.remove(position);
        notifyItemRemoved(position);
        recyclerView.scrollToPosition(0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return mMenu.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any stored type other than 1, 2 or 3 yields -1.
        return mMenu.get(position).type == LEVEL1 ? LEVEL1 : mMenu.get(position).type == LEVEL2 ? LEVEL2 : mMenu.get(position).type == LEVEL3 ? LEVEL3 : -1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView itemName;
        public View view;

        public ViewHolder(View itemView) {
            super(itemView);
            itemName = (TextView) itemView.findViewById(R.id.itemName);
            view = itemView.findViewById(R.id.view);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A tap while the list is being changed has no row yet.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            AppMenu actual = mMenu.get(getAdapterPosition());

            // Tapping the highlighted row clears the highlight; tapping another row moves it
            // there, and both the old and the new row are redrawn.
            if (selectedPos == getAdapterPosition()) {
                selectedPos = RecyclerView.NO_POSITION;
                notifyItemChanged(getAdapterPosition());
            } else {
                int lastSelectedPosition = selectedPos;
                selectedPos = getAdapterPosition();
                notifyItemChanged(lastSelectedPosition);
                // Redraws the new row only while its position lies inside mMenu.
                if (mMenu.size() > selectedPos && selectedPos >= 0)
                    notifyItemChanged(selectedPos);
            }
            // Posted after the highlight changes, for both selecting and deselecting taps,
            // carrying the item and its current adapter position.
            EventBus.getDefault().post(new EventMenuItemClick(actual, getAdapterPosition()));
        }
    }

    /**
     * Reads the bundled "exemplo.json" asset as one UTF-8 string, sizing the buffer from
     * available() and filling it in one read; any IOException returns null.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = mContext.getAssets().open("exemplo.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }


    /**
     * Reshapes mMenu into models in three passes: removals, then insertions at their target index,
     * then moves. For example, [A,B,C] to [C,A]: B is removed, giving [A,C]; nothing is added; the
     * move pass at index 1 finds A at 0 and moves it, giving [C,A]; C is already at 0.
     */
    public void animateTo(List<AppMenu> models) {
        // The highlight follows the selected item to its new row, or goes if it is filtered out.
        AppMenu selected = selectedPos >= 0 && selectedPos < mMenu.size() ? mMenu.get(selectedPos) : null;
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
        // indexOf finds the item by equals, so the highlight lands on the item's new row, or is
        // cleared if the item is gone.
        selectedPos = selected == null ? RecyclerView.NO_POSITION : mMenu.indexOf(selected);
    }

    private void applyAndAnimateRemovals(List<AppMenu> newModels) {
        // Runs from the end so that removing row i does not shift the rows still to be checked.
        for (int i = mMenu.size() - 1; i >= 0; i--) {
            final AppMenu model = mMenu.get(i);
            // Membership here, and in the later passes, relies on AppMenu.equals.
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<AppMenu> newModels) {
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final AppMenu model = newModels.get(i);
            if (!mMenu.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<AppMenu> newModels) {
        // Runs from the last target index down; by then mMenu holds exactly the items in models,
        // so each move places one item at its final index.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final AppMenu model = newModels.get(toPosition);
            final int fromPosition = mMenu.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * Each of these helpers pairs one list change with the matching notification so RecyclerView
     * animates just that row.
     */
    public AppMenu removeItem(int position) {
        final AppMenu model = mMenu.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void addItem(int position, AppMenu model) {
        mMenu.add(position, model);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final AppMenu model = mMenu.remove(fromPosition);
        mMenu.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }


}
