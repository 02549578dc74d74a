/*
 * Switches the app's launcher icon by enabling one of seven launcher components and disabling the
 * others. onCreate builds the components into a list and a position map, the banner opens a
 * CalcIconDialog, and changeAppIcon applies a chosen position and stores it in SPUtils under
 * C.SP.POSITION_APPICON.
 */
package com.obvetro.safebox.activity;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static android.content.pm.PackageManager.DONT_KILL_APP;

import android.content.ComponentName;
import android.os.Bundle;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.C;
import com.obvetro.safebox.ui.dialog.CalcIconDialog;
import com.obvetro.safebox.utils.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChangeIconActivity extends BaseTopBarActivity implements View.OnClickListener {
    private ComponentName launcher, calc1, calc2, calc3, calc4, calc5, calc6;
    /**
     * Every component that changeAppIcon toggles; each is set individually, so the order only
     * decides the sequence of calls.
     */
    private List<ComponentName> componentNameList = new ArrayList<>();
    /**
     * Position to component: -1 is the default launcher, 0 to 5 are calc1 to calc6.
     */
    private Map<Integer, ComponentName> map = new HashMap<>();

    private CalcIconDialog calcIconDialog;

    @Override
    public int getContentLayoutId() {
        return R.layout.act_change_icon;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        String packageName = getPackageName();
        // These class names must match launcher entries declared for the package. launcher is the
        // default launcher activity.
        launcher = new ComponentName(this, packageName + ".activity.LauncherActivity");
        calc1 = new ComponentName(this, packageName + ".Calc1");
        calc2 = new ComponentName(this, packageName + ".Calc2");
        calc3 = new ComponentName(this, packageName + ".Calc3");
        calc4 = new ComponentName(this, packageName + ".Calc4");
        calc5 = new ComponentName(this, packageName + ".Calc5");
        calc6 = new ComponentName(this, packageName + ".Calc6");

        componentNameList.add(launcher);
        componentNameList.add(calc1);
        componentNameList.add(calc2);
        componentNameList.add(calc3);
        componentNameList.add(calc4);
        componentNameList.add(calc5);
        componentNameList.add(calc6);

        map.put(-1, launcher);
        map.put(0, calc1);
        map.put(1, calc2);
        map.put(2, calc3);
        map.put(3, calc4);
        map.put(4, calc5);
        map.put(5, calc6);

    }

    private void initView() {
        getTv_topCenter().setText(getString(R.string.changeicon_title));
        ConstraintLayout ctl_changeicon_banner = findViewById(R.id.ctl_changeicon_banner);
        ctl_changeicon_banner.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ctl_changeicon_banner) {
            // The dialog is created on the first tap and reused for later ones.
            if (calcIconDialog == null) {
                calcIconDialog = new CalcIconDialog(this);
            }
            calcIconDialog.show();
        }
    }

    /**
     * Enables only the mapped component and disables the rest; comparing by reference works
     * because the map and the list hold the same instances. A position not in the map, such as 6,
     * falls back to the default launcher, yet the raw position is still stored. Before onCreate
     * fills the list nothing is toggled.
     */
    public void changeAppIcon(int position) {
        ComponentName componentName = map.get(position);
        if (componentName == null) {
            for (ComponentName cpn : componentNameList) {
                if (cpn == launcher) {
                    enableComponent(cpn);
                } else {
                    disableComponent(cpn);
                }
            }
        } else {
            for (ComponentName cpn : componentNameList) {
                if (componentName == cpn) {
                    enableComponent(cpn);
                } else {
                    disableComponent(cpn);
                }
            }
        }
        SPUtils.put(C.SP.POSITION_APPICON, position);
    }

    private void enableComponent(ComponentName componentName) {
        // DONT_KILL_APP keeps the app's process running while the component state changes.
        getPackageManager().setComponentEnabledSetting(componentName, COMPONENT_ENABLED_STATE_ENABLED, DONT_KILL_APP);
    }

    private void disableComponent(ComponentName componentName) {
        getPackageManager().setComponentEnabledSetting(componentName, COMPONENT_ENABLED_STATE_DISABLED, DONT_KILL_APP);
    }

}
