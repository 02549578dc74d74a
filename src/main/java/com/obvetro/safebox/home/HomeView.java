/*
 * Hosts the bottom tabs and the add menu of HomeActivity's layout. The constructor wires the two
 * tabs and the add button, selects the left tab and then builds the full-screen add popup.
 * swichPage shows the chosen tab's fragment, creating it on first use, and hides the previous
 * tab's fragment in one transaction. onClick routes by view id: it switches tabs, opens the popup
 * with a rotation, closes it, or, for an add entry, checks login and starts the target activity
 * with EXTRA_ADD set to true.
 */
package com.obvetro.safebox.home;

import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.obvetro.safebox.R;
import com.obvetro.safebox.activity.AlbumActivity;
import com.obvetro.safebox.activity.BrowserActivity;
import com.obvetro.safebox.activity.FileActivity;
import com.obvetro.safebox.activity.NoteActivity;
import com.obvetro.safebox.activity.PaperActivity;
import com.obvetro.safebox.logic.AuthorityLogic;
import com.obvetro.safebox.utils.API;
import com.obvetro.safebox.utils.DeviceUtil;

public class HomeView extends FrameLayout implements android.view.View.OnClickListener {

	private HomeActivity homeActivity;

	/**
	 * The pic, card, note and file add entries set this extra to true; the browser entry does not
	 * set it.
	 */
	public static final String EXTRA_ADD = "extra_add";
	private final LayoutInflater inflater;
	private FragmentTransaction fragmentTransaction;
	private HomeFragment homeFragment;
	private UserFragment userFragment;
	private PopupWindow popupWindow;

	private final HomeTabItem itemLeft;
	private final HomeTabItem itemRight;
	private final ImageView iv_add;
	private ImageView iv_add_pop;
	/**
	 * The tab currently shown. It is null until the first swichPage and is compared by identity.
	 */
	private HomeTabItem lastSelected;

	/**
	 * Duration, in milliseconds, of the open and close rotations.
	 */
	private static final int animDuration = 250;

	public HomeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context is cast to HomeActivity, so inflating this view under any other context
		// fails here.
		homeActivity = (HomeActivity) context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_home, this);
		itemLeft = findViewById(R.id.item_left);
		itemLeft.setData(R.drawable.tabitem_left, homeActivity.getString(R.string.homebottom_item_left));
		itemLeft.setOnClickListener(this);

		itemRight = findViewById(R.id.item_right);
		itemRight.setData(R.drawable.tabitem_right, homeActivity.getString(R.string.homebottom_item_right));
		itemRight.setOnClickListener(this);

		iv_add = findViewById(R.id.iv_add);
		iv_add.setOnClickListener(this);

		// The first swichPage runs while lastSelected is null, so it only adds and shows
		// HomeFragment and has nothing to hide.
		swichPage(itemLeft);
		initPopwindow();
	}

	private void initPopwindow() {
		DeviceUtil.getWindowWidth();
		View rootView = inflater.inflate(R.layout.pop_home_add, null);
		// The popup fills the window, and ctl_rootView covers it, so a tap on the backdrop reaches
		// onClick and closes the popup.
		popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		rootView.findViewById(R.id.ctl_add_pic).setOnClickListener(this);
		rootView.findViewById(R.id.ctl_add_card).setOnClickListener(this);
		rootView.findViewById(R.id.ctl_add_note).setOnClickListener(this);
		rootView.findViewById(R.id.ctl_add_file).setOnClickListener(this);
		rootView.findViewById(R.id.ctl_add_browser).setOnClickListener(this);
		iv_add_pop = rootView.findViewById(R.id.iv_add_pop);
		iv_add_pop.setOnClickListener(this);
		rootView.findViewById(R.id.ctl_rootView).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.item_left || v.getId() == R.id.item_right) {
			HomeTabItem clickItem = (HomeTabItem) v;
			if (lastSelected == clickItem) {
				return;
			}
			swichPage(clickItem);
		}

		if (v.getId() == R.id.iv_add) {
			if (popupWindow == null) return;
			if (!popupWindow.isShowing()) {
				// The popup's own button rotates from 0 to 45 degrees while iv_add is hidden under
				// it; closePop later rotates iv_add from 45 back to 0.
				ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(iv_add_pop, "rotation", 0f, 45f);
				objectAnimator.setDuration(animDuration);
				objectAnimator.start();
				popupWindow.showAtLocation(v, Gravity.START | Gravity.TOP, 0, 0);
				iv_add.setVisibility(INVISIBLE);
			}
		}
		if (v.getId() == R.id.iv_add_pop || v.getId() == R.id.ctl_rootView) {
			closePop();
		}

		if (v.getId() == R.id.ctl_add_pic) {
			// 相册 权限判断
			if (!AuthorityLogic.interceptLogin(HomeActivity.get(), AuthorityLogic.TYPE_START)) {
				return;
			}
			Intent intent = new Intent(HomeActivity.get(), AlbumActivity.class);
			intent.putExtra(EXTRA_ADD, true);
			API.startActivity(HomeActivity.get(), intent);
			closePop();
		}
		if (v.getId() == R.id.ctl_add_card) {
			// 证件 权限判断
			if (!AuthorityLogic.interceptLogin(HomeActivity.get(), AuthorityLogic.TYPE_START)) {
				return;
			}
			Intent intent = new Intent(HomeActivity.get(), PaperActivity.class);
			intent.putExtra(EXTRA_ADD, true);
			API.startActivity(HomeActivity.get(), intent);
			closePop();
		}
		if (v.getId() == R.id.ctl_add_note) {
			// 笔记 权限判断
			if (!AuthorityLogic.interceptLogin(HomeActivity.get(), AuthorityLogic.TYPE_START)) {
				return;
			}
			Intent intent = new Intent(HomeActivity.get(), NoteActivity.class);
			intent.putExtra(EXTRA_ADD, true);
			API.startActivity(HomeActivity.get(), intent);
			closePop();
		}
		if (v.getId() == R.id.ctl_add_file) {
			// 文件 权限判断
			if (!AuthorityLogic.interceptLogin(HomeActivity.get(), AuthorityLogic.TYPE_START)) {
				return;
			}
			Intent intent = new Intent(HomeActivity.get(), FileActivity.class);
			intent.putExtra(EXTRA_ADD, true);
			API.startActivity(HomeActivity.get(), intent);
			closePop();
		}
		if (v.getId() == R.id.ctl_add_browser) {
			API.startActivity(HomeActivity.get(), BrowserActivity.class);
			closePop();
		}

	}

	public void swichPage(HomeTabItem item) {
		if (lastSelected == item) return;
		item.setSelect(true);
		fragmentTransaction = homeActivity.getFragmentManager().beginTransaction();
		if (item == itemLeft) {
			// A new fragment is made when none exists yet or when the old one is no longer added.
			// It is stored on the tab so that a later swichPage can hide it.
			if (homeFragment == null || !homeFragment.isAdded()) {
				homeFragment = new HomeFragment();
				itemLeft.setFragment(homeFragment);
				fragmentTransaction.add(R.id.framlayout, homeFragment);
			}
			fragmentTransaction.show(homeFragment);
		}
		if (item == itemRight) {
			if (userFragment == null || !userFragment.isAdded()) {
				userFragment = new UserFragment();
				itemRight.setFragment(userFragment);
				fragmentTransaction.add(R.id.framlayout, userFragment);
			}
			fragmentTransaction.show(userFragment);
		}
		if (lastSelected != null) {
			lastSelected.setSelect(false);
			// Relies on the previous tab having a fragment. Both branches above set one before a
			// tab can become lastSelected.
			fragmentTransaction.hide(lastSelected.getFragment());
		}

		lastSelected = item;
		// commitAllowingStateLoss lets the switch go through even after state has been saved, at
		// the cost of that switch not being in the saved state.
		fragmentTransaction.commitAllowingStateLoss();
	}

	private void closePop() {
		// The isShowing guard makes repeated calls harmless, for example a backdrop tap that
		// follows an entry that already closed the popup.
		if (popupWindow.isShowing()) {
			iv_add.setVisibility(VISIBLE);
			popupWindow.dismiss();
			ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(iv_add, "rotation", 45f, 0f);
			objectAnimator.setDuration(animDuration);
			objectAnimator.start();
		}
	}

}
