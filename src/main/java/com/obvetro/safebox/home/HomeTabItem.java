/*
 * Provides a bottom-tab button that inflates view_home_tab_item into itself. It holds an icon, a
 * label, a selected flag, and the fragment and page type that a host attaches. setData fills in
 * the content with the label dimmed, and setSelect switches the icon's selected state and the
 * label colour. HomeView uses getFragment to hide the previous tab's page.
 */
package com.obvetro.safebox.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.ui.BaseFragment;

public class HomeTabItem extends FrameLayout {
	private int pageType;
	private BaseFragment fragment;
	private boolean isSelected = false;
	private final ImageView iv;
	private final TextView tv;

	public HomeTabItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_home_tab_item, this);
		iv = findViewById(R.id.iv);
		tv = findViewById(R.id.tv);
	}

	public void setData(int resId, String text) {
		iv.setImageResource(resId);
		tv.setText(text);
		// New tabs start unselected, so the label starts at 0x88 alpha, which is semi-transparent
		// white.
		tv.setTextColor(0x88ffffff);
	}

	public void setSelect(boolean select) {
		isSelected = select;
		iv.setSelected(select);
		// A selected tab gets opaque white; an unselected one goes back to the same dim value that
		// setData uses.
		if (select)
			tv.setTextColor(0xffffffff);
		else
			tv.setTextColor(0x88ffffff);
	}

	public boolean isSelect() {
		return isSelected;
	}

	public BaseFragment getFragment() {
		return fragment;
	}

	public void setFragment(BaseFragment fragment) {
		this.fragment = fragment;
	}

	public int getPageType() {
		return pageType;
	}

	public void setPageType(int pageType) {
		this.pageType = pageType;
	}
}
