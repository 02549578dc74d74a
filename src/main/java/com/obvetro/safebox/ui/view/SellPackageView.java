/*
 * Shows one sale package as a selectable card. setData fills the title, the amount and a
 * struck-through original-price line from a SellPackage, and setSelect switches the selected state
 * and the text colours. The four text views are found once in the constructor, and both methods
 * only write to them.
 */
package com.obvetro.safebox.ui.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.obj.SellPackage;

public class SellPackageView extends FrameLayout {

	private Context context;
	private View rootView;

	private final TextView tv_title;
	private final TextView tv_amount;
	private final TextView tv_fuhao;
	private final TextView tv_details;

	public SellPackageView(Context context) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout to this view and returns this, so
		// rootView is the view itself.
		rootView = inflater.inflate(R.layout.view_sellpackage, this);

		tv_title = rootView.findViewById(R.id.tv_title);
		tv_amount = rootView.findViewById(R.id.tv_amount);
		tv_fuhao = rootView.findViewById(R.id.tv_fuhao);
		tv_details = rootView.findViewById(R.id.tv_details);
		tv_details.setPaintFlags(tv_details.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); // 中间划线
	}

	public void setData(SellPackage sellPackage) {
		// The original price is 10 plus twice the paid amount, so paying 30 shows 70. Durations
		// that are whole years, including 0, take the yearly branch: 24 months shows 70/2 years,
		// while 6 months shows 70/6 months.
		int originalPrice = 10 + sellPackage.getPayAmount() * 2; // 原价
		if (sellPackage.getMonthDuration() % 12 == 0) {
			tv_title.setText("包年");
			int year = sellPackage.getMonthDuration() / 12;
			String detailStr = "原价￥" + originalPrice + "/" + year + "年";
			tv_details.setText(detailStr);
		} else {
			tv_title.setText("包月");
			String detailStr = "原价￥" + originalPrice + "/" + sellPackage.getMonthDuration() + "个月";
			tv_details.setText(detailStr);
		}

		// Concatenating with "" turns the int into text; passing the int directly would call
		// setText(int), which takes a string resource id.
		tv_amount.setText("" + sellPackage.getPayAmount());

	}

	public void setSelect(boolean isSelected) {
		// On a ViewGroup this also marks the children selected, so any selected-state drawables in
		// the inflated layout follow it.
		rootView.setSelected(isSelected);
		if (isSelected) {
			tv_title.setTextColor(context.getResources().getColor(R.color.brown));
			tv_amount.setTextColor(context.getResources().getColor(R.color.brown));
			tv_fuhao.setTextColor(context.getResources().getColor(R.color.brown));
			tv_details.setTextColor(0x88643305);
		} else {
			tv_title.setTextColor(context.getResources().getColor(R.color.text_yellow));
			tv_amount.setTextColor(context.getResources().getColor(R.color.text_yellow));
			tv_fuhao.setTextColor(context.getResources().getColor(R.color.text_yellow));
			tv_details.setTextColor(0x88eed182);
		}
	}

}
