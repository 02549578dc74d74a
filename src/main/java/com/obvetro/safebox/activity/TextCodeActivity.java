/*
 * Menu with two entries that both open EncodingActivity, one passing TYPE_ENCODE and the other
 * TYPE_DECODE under EncodingActivity.EXTRA_TYPE.
 */
package com.obvetro.safebox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obvetro.safebox.R;
import com.obvetro.safebox.utils.API;

/**
 * 文字加密
 */
public class TextCodeActivity extends BaseTopBarActivity implements View.OnClickListener {

    @Override
    public int getContentLayoutId() {
        return R.layout.act_textcode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        getTv_topCenter().setText(getString(R.string.textcode_title));
        //文字加密
        findViewById(R.id.ctl_toEncode).setOnClickListener(this);
        //文字解密
        findViewById(R.id.ctl_toDecode).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The two id checks are independent ifs rather than an else chain; each view has one id,
        // so a single tap starts at most one activity.
        if (view.getId() == R.id.ctl_toEncode) {
            //文字加密
            Intent encodeIntent = new Intent(this, EncodingActivity.class);
            encodeIntent.putExtra(EncodingActivity.EXTRA_TYPE, EncodingActivity.TYPE_ENCODE);
            API.startActivity(this, encodeIntent);
        }

        if (view.getId() == R.id.ctl_toDecode) {
            //文字解密
            Intent decodeIntent = new Intent(this, EncodingActivity.class);
            decodeIntent.putExtra(EncodingActivity.EXTRA_TYPE, EncodingActivity.TYPE_DECODE);
            API.startActivity(this, decodeIntent);
        }

    }
}
