/*
 * Base for the welcome pages: it sets up a layout inflater before subclass constructors run and
 * makes each page expose addClickListener.
 */
package com.obvetro.safebox.ui.welcome;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public abstract class ItemPager extends FrameLayout {

	public LayoutInflater inflater;

	public ItemPager(Context context) {
		super(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public abstract void addClickListener(OnClickListener listener);
}
