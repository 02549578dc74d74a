package com.obvetro.safebox.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import b.e.a.b.TitleBarActivity;
import b.e.a.k.b.MessageDialog;
import b.e.a.l.ActivityLauncher;
import b.e.a.l.PrefUtil;

import com.obvetro.safebox.R;

/**
 * 计算器帮助页面
 */
public class CalculatorHelpActivity extends TitleBarActivity {
    /**
     * Indexed by the saved position_appicon value, so the order here decides which icon each
     * stored index shows.
     */
    public final int iconResIds[] = new int[]{R.mipmap.icon_calc1, R.mipmap.icon_calc2, R.mipmap.icon_calc3, R.mipmap.icon_calc4,
            R.mipmap.icon_calc5, R.mipmap.icon_calc6};

    public static void start(Activity context) {
        ActivityLauncher.launch(context, CalculatorHelpActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int position_icon = (int) PrefUtil.get("position_appicon", -1);
        ImageView iv_appicon = (ImageView) findViewById(R.id.iv_appIcon);
        // The default -1 (nothing saved) and any out-of-range index both fall back to the first
        // icon.
        if (position_icon < 0 || position_icon >= iconResIds.length) {
            position_icon = 0;
        }
        iv_appicon.setImageResource(iconResIds[position_icon]);
        getTitleTextView().setText(R.string.help);
        findViewById(R.id.tv_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The update button always reports that there is no newer version; no check is
                // made.
                new MessageDialog(CalculatorHelpActivity.this, CalculatorHelpActivity.this.getString(R.string.about_hint_notnewversion),
                        CalculatorHelpActivity.this.getString(R.string.queding), null).show();
            }
        });
    }

    @Override
    public boolean isTitleBarEnabled() {
        return false;
    }

    @Override
    public boolean isBottomBarEnabled() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.act_calculator_help;
    }

}
