/*
 * Third welcome page, built like the others: its layout is inflated into itself, and only a tap on
 * tv_next reaches the listener given to addClickListener.
 */
package com.obvetro.safebox.ui.welcome;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obvetro.safebox.R;

public class WelcomePage3 extends ItemPager {
	private final TextView tv_next;

	public WelcomePage3(Context context) {
		super(context);

		View view = inflater.inflate(R.layout.item_welcomepage3, this);
		tv_next = view.findViewById(R.id.tv_next);
	}

	@Override
	public void addClickListener(OnClickListener listener) {
		tv_next.setOnClickListener(listener);
	}

}
