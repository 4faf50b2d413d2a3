/*
 * RecyclerView adapter that flattens the three-level menu tree App.appMenu into the list mMenu, in
 * depth-first order. Each item is tagged with its level in type, and that tag picks the row
 * layout. Checkbox states are read from and written to App.selectedCategoriesFilter, a list of ids
 * shared across the app. initMenu builds the list from the tree already loaded, and updateMenu
 * first replaces that tree from JSON. allMenu keeps a copy of the full flattened list. animateTo
 * moves mMenu toward another list using per-item change notifications.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.AppMenu;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CategoryFilterAdapter extends RecyclerView.Adapter<CategoryFilterAdapter.ViewHolder> {

    /**
     * These values serve both as AppMenu.type tags and as RecyclerView view types.
     */
    private static final int LEVEL1 = 1;
    private static final int LEVEL2 = 2;
    private static final int LEVEL3 = 3;
    /**
     * Static, so it is shared by every instance, and the most recently built adapter's context
     * wins.
     */
    private static Context mContext;
    /**
     * Copy of mMenu taken after each full build, so later removals or animateTo calls on mMenu
     * leave it intact.
     */
    public ArrayList<AppMenu> allMenu = new ArrayList<>();
    private final LayoutInflater mInflater;
    private final Resources mResources;
    private ArrayList<AppMenu> mMenu = new ArrayList<>();
    /**
     * In this class it is only ever reset to NO_POSITION, so every row gets the normal drawer
     * color unless this field is changed.
     */
    private int selectedPos = RecyclerView.NO_POSITION;
    private MavenFlipApp App;

    public CategoryFilterAdapter(Context context, ArrayList<AppMenu> menu) {
        mInflater = LayoutInflater.from(context);
        // The cast assumes the application context is a MavenFlipApp; any other type throws
        // ClassCastException.
        App = (MavenFlipApp) FacebookSdk.getApplicationContext();

        mResources = context.getResources();
        mContext = context;
    }

    /**
     * Appends to mMenu without clearing it first, so a second call adds every row again.
     */
    public void initMenu() {
        if (App.appMenu != null) {

            // For example, P with children C1 (children G1, G2) and C2 gives P(1), C1(2), G1(3),
            // G2(3), C2(2). Anything below the third level is not added.
            for (int i = 0; i < App.appMenu.size(); i++) {
                AppMenu menuPrimeiroNivel = App.appMenu.get(i);
                addLevel1(menuPrimeiroNivel);

                if (menuPrimeiroNivel.filhos != null) {
                    for (int j = 0; j < menuPrimeiroNivel.filhos.size(); j++) {
                        AppMenu menuSegundoNivel = menuPrimeiroNivel.filhos.get(j);
                        addLevel2(menuSegundoNivel);

                        if (menuSegundoNivel.filhos != null) {
                            for (int ii = 0; ii < menuSegundoNivel.filhos.size(); ii++) {
                                AppMenu menuTerceiroNivel = menuSegundoNivel.filhos.get(ii);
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
        selectedPos = RecyclerView.NO_POSITION;

        // Clearing and notifying before the rebuild keeps stale rows from staying on screen if the
        // JSON is empty.
        mMenu = new ArrayList<>();
        notifyDataSetChanged();

        App.appMenu = null;
        // An empty string leaves App.appMenu null, so the list stays empty and allMenu keeps its
        // old copy.
        if (!menuJson.isEmpty()) {
            Gson gson = new Gson();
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
                            for (int ii = 0; ii < menuSegundoNivel.filhos.size(); ii++) {
                                AppMenu menuTerceiroNivel = menuSegundoNivel.filhos.get(ii);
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

        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        ViewHolder viewHolder;

        // Any type other than 1 or 2, including the -1 from getItemViewType, gets the level-3
        // layout.
        switch (viewType) {
            case LEVEL1:
                view = inflater.inflate(R.layout.view_menu_item_level1, parent, false);
                viewHolder = new ViewHolder(view);
                break;
            case LEVEL2:
                view = inflater.inflate(R.layout.view_menu_item_level2, parent, false);
                viewHolder = new ViewHolder(view);
                break;
            default:
                view = inflater.inflate(R.layout.view_menu_item_level3, parent, false);
                viewHolder = new ViewHolder(view);
                break;
        }


        return viewHolder;

    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        AppMenu actual = mMenu.get(i);

        viewHolder.itemName.setText(actual.nome);

        viewHolder.checkboxLL.setVisibility(View.VISIBLE);

        // The separator view is shown above each level-1 row except the very first row.
        if (actual.type == LEVEL1) {
            if (i > 0) {
                viewHolder.view.setVisibility(View.VISIBLE);
            } else {
                viewHolder.view.setVisibility(View.GONE);
            }
        } else {
            viewHolder.view.setVisibility(View.GONE);
        }

        if (i == selectedPos) {
            viewHolder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.navigationDrawerSelectedItemColor));
        } else {
            viewHolder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.navigationDrawerColor));
        }

        boolean check = false;
        // A linear scan of the shared filter list. Duplicate ids in it still just give true.
        for (Integer id : App.selectedCategoriesFilter) {
            if (id.equals(actual.id)) {
                check = true;
            }
        }

        // Without the listener: ticking the box here is not a tap of the user.
        viewHolder.checkBox.setOnCheckedChangeListener(null);
        if (check) {
            viewHolder.checkBox.setChecked(true);
        } else {
            viewHolder.checkBox.setChecked(false);
        }
        // The holder is attached again so that real taps update the shared filter.
        viewHolder.checkBox.setOnCheckedChangeListener(viewHolder);
    }

    public void addLevel1(AppMenu menuItem) {
        // The tag is written onto the shared AppMenu object itself, so the items in App.appMenu
        // are changed too.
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
     * Removes the row at index with a removal animation, then scrolls back to the top.
     */
    public void removeComment(int index, RecyclerView recyclerView) {
        mMenu.remove(index);
        notifyItemRemoved(index);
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
        // A type that is not 1, 2 or 3 gives -1.
        return mMenu.get(position).type == LEVEL1 ? LEVEL1 : mMenu.get(position).type == LEVEL2 ? LEVEL2 : mMenu.get(position).type == LEVEL3 ? LEVEL3 : -1;
    }

    public String loadJSONFromAsset() {
        String json = null;
        try {

            // Reads the whole asset, sized by available(), and decodes it as UTF-8. Any
            // IOException is printed and gives null.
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
     * The order matters. Removals come first so that additions land at their target indices, and
     * moves then fix the order, leaving mMenu in the order of models. Matching uses contains and
     * indexOf, so it follows AppMenu's equals.
     */
    public void animateTo(List<AppMenu> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<AppMenu> newModels) {
        // Goes backward because each removal shifts every later index down by one.
        for (int i = mMenu.size() - 1; i >= 0; i--) {
            final AppMenu model = mMenu.get(i);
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
        // Works from the end so that positions already placed after toPosition are not disturbed
        // by later moves.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final AppMenu model = newModels.get(toPosition);
            final int fromPosition = mMenu.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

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
        // The item is removed before it is inserted, so toPosition is read against the shortened
        // list, which RecyclerView's move notification expects.
        final AppMenu model = mMenu.remove(fromPosition);
        mMenu.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * A single holder handles both row taps and checkbox changes for its row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        public TextView itemName;
        public View view;
        public LinearLayout checkboxLL;
        public CheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
            itemName = (TextView) itemView.findViewById(R.id.itemName);
            view = itemView.findViewById(R.id.view);
            checkboxLL = (LinearLayout) itemView.findViewById(R.id.checkboxLL);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            // Attached here and then detached and re-attached on every bind, so that programmatic
            // setChecked calls do not change the filter.
            checkBox.setOnCheckedChangeListener(this);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // A tap during a pending layout pass has no position and is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            AppMenu menu = mMenu.get(getAdapterPosition());

        }


        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AppMenu actual = mMenu.get(getAdapterPosition());

            if (isChecked) {
                // Checking appends the id without looking for an existing copy; unchecking removes
                // every copy.
                App.selectedCategoriesFilter.add(actual.id);
            } else {
                // Goes backward so that removing an element does not skip the one after it.
                for (int i = App.selectedCategoriesFilter.size() - 1; i >= 0; i--) {
                    if (App.selectedCategoriesFilter.get(i).equals(actual.id)) {
                        App.selectedCategoriesFilter.remove(i);
                    }
                }

            }
        }
    }
}
