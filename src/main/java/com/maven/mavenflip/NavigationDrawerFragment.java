package com.maven.mavenflip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.maven.mavenflip.adapter.NavDrawerAdapter;
import com.maven.mavenflip.events.EventMenuItemClick;
import com.maven.mavenflip.events.EventMenuJson;
import com.maven.mavenflip.model.AppMenu;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Drawer with the category menu (pref "menuJson"); a tap is passed on to the host activity.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the activities hosting this fragment.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position, AppMenu appMenu);
    }

    public NavDrawerAdapter mAdapter;
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private RecyclerView mRecycler;
    private SearchView mSearchView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NavigationDrawerCallbacks) {
            mCallbacks = (NavigationDrawerCallbacks) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        mRecycler = (RecyclerView) view.findViewById(R.id.recycler);
        mRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        MavenFlipApp App = (MavenFlipApp) getActivity().getApplicationContext();
        mAdapter = new NavDrawerAdapter(getActivity(), App.appMenu);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mAdapter.updateMenu(sp.getString("menuJson", ""));
        mRecycler.setAdapter(mAdapter);

        mSearchView = (SearchView) view.findViewById(R.id.searchView);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                String text = newText.toLowerCase();
                ArrayList<AppMenu> filtered = new ArrayList<AppMenu>();
                for (AppMenu menu : mAdapter.allMenu) {
                    if (menu.nome != null && menu.nome.toLowerCase().contains(text)) {
                        filtered.add(menu);
                    }
                }
                mAdapter.animateTo(filtered);
                mRecycler.scrollToPosition(0);
                return true;
            }
        });

        return view;
    }

    /**
     * @param fragmentId   the id of this fragment in the activity's layout
     * @param drawerLayout the DrawerLayout containing this fragment's UI
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    public void clearSearchView() {
        if (mSearchView != null) {
            mSearchView.setQuery("", false);
            mSearchView.clearFocus();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMenuItemClick(EventMenuItemClick event) {
        if (mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(event.position, event.appMenu);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMenuJson(EventMenuJson event) {
        if (mAdapter != null) {
            mAdapter.updateMenu(event.menuJson);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /** Only the drawer of the screen in front takes taps; its host reads the stored menu again in onResume. */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
