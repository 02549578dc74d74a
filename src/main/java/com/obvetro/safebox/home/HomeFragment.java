/*
 * Builds the home grid of feature tiles. initView fills itemList with eight CommonBean entries
 * (icon, label, type) and attaches a three-column grid that cannot scroll. Adapter binds each
 * entry to a Holder inflated from item_home. On a click, Adapter switches on the entry's type:
 * types 0 to 3 first pass AuthorityLogic.interceptLogin with TYPE_START and stop when it returns
 * false, while types 4, 5 and 8 start their activity directly. Adapter depends on the inflater
 * saved in onCreateView, so holders can only be created after that call.
 */
package com.obvetro.safebox.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.activity.AlbumActivity;
import com.obvetro.safebox.activity.BrowserActivity;
import com.obvetro.safebox.activity.FileActivity;
import com.obvetro.safebox.activity.NoteActivity;
import com.obvetro.safebox.activity.PaperActivity;
import com.obvetro.safebox.activity.TextCodeActivity;
import com.obvetro.safebox.logic.AuthorityLogic;
import com.obvetro.safebox.obj.CommonBean;
import com.obvetro.safebox.temp.TestActivity;
import com.obvetro.safebox.ui.BaseFragment;
import com.obvetro.safebox.utils.API;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment {

    private LayoutInflater inflater;
    private View rootView;
    /**
     * The adapter reads this list by position, but clicks are routed by each entry's type field,
     * not by its position.
     */
    private List<CommonBean> itemList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for Adapter.onCreateViewHolder, which has no other inflater.
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        initView();
        return rootView;
    }

    private void initView() {
        // The list outlives the view, so a view made again refills it instead of appending.
        itemList.clear();
        itemList.add(new CommonBean(R.mipmap.home_pic, getString(R.string.home_item_pic), 0));
        itemList.add(new CommonBean(R.mipmap.home_note, getString(R.string.home_item_note), 1));
        itemList.add(new CommonBean(R.mipmap.home_file, getString(R.string.home_item_file), 2));
        itemList.add(new CommonBean(R.mipmap.home_card, getString(R.string.home_item_card), 3));
        itemList.add(new CommonBean(R.mipmap.home_browser, getString(R.string.home_item_browser), 4));
        itemList.add(new CommonBean(R.mipmap.home_vedio, getString(R.string.home_item_video), 5));
        itemList.add(new CommonBean(R.mipmap.home_read, getString(R.string.home_item_read), 6));
        // Its type is 8, not 7, so this entry at position 7 reaches case 8 in the click switch.
        itemList.add(new CommonBean(R.mipmap.home_textcode, getString(R.string.home_item_textcode), 8));

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        // Three columns give rows of 3, 3 and 2 for the eight tiles. With scrolling off on both
        // axes, the grid never scrolls, so every tile has to fit in the space the layout gives it.
        GridLayoutManager glm = new GridLayoutManager(getActivity(), 3) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }

            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        recyclerView.setLayoutManager(glm);
        recyclerView.setAdapter(new Adapter());
    }


    class Adapter extends RecyclerView.Adapter<Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(inflater.inflate(R.layout.item_home, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, final int position) {
            // Icon and label are read from the entry at this position on every bind.
            holder.iv.setImageResource(itemList.get(position).picRes);
            holder.tv.setText(itemList.get(position).text);

            // The listener captures the bind-time position. This stays valid because itemList only
            // changes in initView, which also installs a new adapter.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (itemList.get(position).type) {
                        case 0:
                            // A false from interceptLogin ends the click without starting the
                            // activity; cases 1 to 3 repeat the same guard.
                            if (!AuthorityLogic.interceptLogin(HomeActivity.get(), AuthorityLogic.TYPE_START)) {
                                return;
                            }
                            API.startActivity(getActivity(),AlbumActivity.class);
                            break;
                        case 1:
                            if (!AuthorityLogic.interceptLogin(HomeActivity.get(), AuthorityLogic.TYPE_START)) {
                                return;
                            }
                            API.startActivity(getActivity(),NoteActivity.class);
                            break;
                        case 2:
                            if (!AuthorityLogic.interceptLogin(HomeActivity.get(), AuthorityLogic.TYPE_START)) {
                                return;
                            }
                            API.startActivity(getActivity(), FileActivity.class);
                            break;
                        case 3:
                            if (!AuthorityLogic.interceptLogin(HomeActivity.get(), AuthorityLogic.TYPE_START)) {
                                return;
                            }
                            API.startActivity(getActivity(),PaperActivity.class );
                            break;
                        case 4:
                            // The browser tile skips the login check and uses HomeActivity.get()
                            // as the context instead of getActivity().
                            API.startActivity(HomeActivity.get(),BrowserActivity.class);
                            break;
                        case 5:
                            // These tiles call startActivity directly on HomeActivity.get()
                            // instead of going through API.startActivity.
                            HomeActivity.get().startActivity(new Intent(HomeActivity.get(), TestActivity.class));
                            break;
                        case 8:
                            HomeActivity.get().startActivity(new Intent(HomeActivity.get(), TextCodeActivity.class));
                        default:
                            break;
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            // Follows the list size, which is 8 after initView.
            return itemList.size();
        }
    }

    class Holder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView iv;
        public TextView tv;

        /**
         * Caches the root view, used as the click target, and its iv and tv children, so binding
         * does no lookups.
         */
        public Holder(View view) {
            super(view);
            this.view = view;
            iv = view.findViewById(R.id.iv);
            tv = view.findViewById(R.id.tv);
        }
    }
}
