/*
 * Dialog for picking one of six calculator icons in a fixed three-column grid and applying it. The
 * starting choice is read from SPUtils under "position_appicon", where -1 means none. Taps on grid
 * items toggle the shared selected field and redraw the grid. The OK button first passes a VIP
 * check through AuthorityLogic, then dismisses and hands selected to
 * ChangeIconActivity.changeAppIcon. The close icon only dismisses.
 */
package com.obvetro.safebox.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.activity.ChangeIconActivity;
import com.obvetro.safebox.logic.AuthorityLogic;
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.SPUtils;

/**
 * 计算器图标列表选择
 */
public class CalcIconDialog extends Dialog implements View.OnClickListener {
    /**
     * Kept as ChangeIconActivity, not a plain Context, because tv_ok calls its changeAppIcon.
     */
    private ChangeIconActivity context;
    private LayoutInflater inflater;
    /**
     * Index into iconRes of the chosen icon, or -1 for none; the adapter reads and writes it and
     * tv_ok passes it on.
     */
    private int selected = -1;
    private final int[] iconRes = {
            R.mipmap.icon_calc1, R.mipmap.icon_calc2, R.mipmap.icon_calc3,
            R.mipmap.icon_calc4, R.mipmap.icon_calc5, R.mipmap.icon_calc6,
    };
    /**
     * Must be at least as long as iconRes, because bound positions run up to iconRes.length - 1
     * and index both arrays.
     */
    private final int[] iconResSelected = {
            R.mipmap.icon_calc1, R.mipmap.icon_calc2, R.mipmap.icon_calc3,
            R.mipmap.icon_calc4, R.mipmap.icon_calc5, R.mipmap.icon_calc6
    };

    public CalcIconDialog(@NonNull ChangeIconActivity context) {
        super(context);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The stored value is cast to Integer; a saved index outside 0 to 5 simply leaves no item
        // checked.
        selected = (Integer) SPUtils.get("position_appicon", -1);
        initDialog();
        initView();
    }

    private void initDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.dialog_calc_icon);

        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (int) (DeviceUtil.getWindowWidth() * .85);
        lp.dimAmount = 0.65f;
        lp.y = -100;
        getWindow().setAttributes(lp);
        setCanceledOnTouchOutside(false);
    }

    private void initView() {
        ImageView iv_close = findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Scrolling is disabled in both directions; six items at three per row make two rows,
        // which must fit in the dialog.
        final GridLayoutManager glm = new GridLayoutManager(context, 3) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        };
        Adapter adapter = new Adapter();

        recyclerView.setLayoutManager(glm);
        recyclerView.setAdapter(adapter);

        TextView tv_ok = findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_close) {
            dismiss();
        }
        if (view.getId() == R.id.tv_ok) {
            // If interceptVip returns false the dialog stays open and nothing changes; otherwise
            // the dialog closes and the current selection, which may be -1, is applied.
            if (!AuthorityLogic.interceptVip(context, 3, 2)) {
                return;
            }
            dismiss();
            context.changeAppIcon(selected);
        }
    }

    class Holder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView iv_icon;
        public ImageView iv_check;

        public Holder(View itemView) {
            super(itemView);
            view = itemView;
            iv_icon = itemView.findViewById(R.id.iv_icon);
            iv_check = itemView.findViewById(R.id.iv_check);
        }
    }

    class Adapter extends RecyclerView.Adapter<Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.item_calcicon, parent, false);
            return new Holder(itemView);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // The chosen cell is marked by showing iv_check; every other cell hides it with GONE
            // so it takes no space.
            if (position == selected) {
                holder.iv_icon.setImageResource(iconResSelected[position]);
                holder.iv_check.setVisibility(View.VISIBLE);
            } else {
                holder.iv_icon.setImageResource(iconRes[position]);
                holder.iv_check.setVisibility(View.GONE);
            }
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggle: with selected 2, tapping 4 gives 4, and tapping 4 again gives -1.
                    // notifyDataSetChanged rebinds every cell so the previous check disappears.
                    if (selected == position) {
                        selected = -1;
                    } else {
                        selected = position;
                    }
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count comes from iconRes, which fixes the grid at six cells.
            return iconRes.length;
        }
    }
}
