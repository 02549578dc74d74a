/*
 * First welcome page: it inflates its layout into itself and sends click listeners to its next
 * button only.
 */
package com.obvetro.safebox.ui.welcome;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obvetro.safebox.R;

public class WelcomePage1 extends ItemPager {
	private final TextView tv_next;

	public WelcomePage1(Context context) {
		super(context);

		View view = inflater.inflate(R.layout.item_welcomepage1, this);
		tv_next = view.findViewById(R.id.tv_next);

		TextView tv_appName2 = this.findViewById(R.id.tv_appName2);
		// Shows the app name from string resources, wrapped in square brackets.
		tv_appName2.setText("[" + context.getString(R.string.app_name) + "]");
	}

	@Override
	public void addClickListener(OnClickListener listener) {
		tv_next.setOnClickListener(listener);
	}

}
