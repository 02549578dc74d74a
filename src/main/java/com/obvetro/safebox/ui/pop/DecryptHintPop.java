/*
 * Cover popup with a start button and a close icon. Either tap dismisses it, and the start button
 * also opens EncodingActivity from HomeActivity, passing extra_type 0 and the held text as
 * extra_decode_text.
 */
package com.obvetro.safebox.ui.pop;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.activity.EncodingActivity;
import com.obvetro.safebox.home.HomeActivity;
import com.obvetro.safebox.utils.API;

public class DecryptHintPop extends BaseCoverPop implements View.OnClickListener
{
    public String text;

    public DecryptHintPop(Activity activity, String text)
    {
        super(activity);
        // Assigned after the base constructor has already run initView, so initView cannot use it;
        // onClick reads it later, once it is set.
        this.text = text;
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.pop_decryphint;
    }

    @Override
    public void initView()
    {
        TextView tv_startDecode = contentView.findViewById(R.id.tv_startDecode);
        tv_startDecode.setOnClickListener(this);
        ImageView iv_close = contentView.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Dismissing first closes the popup on either button before any navigation starts.
        dismiss();
        if (v.getId() == R.id.tv_startDecode)
        {
            Intent intent = new Intent(HomeActivity.get(), EncodingActivity.class);
            intent.putExtra("extra_type", 0);
            intent.putExtra("extra_decode_text" , text);
            API.startActivity(HomeActivity.get(), intent);
        }
    }
}
