/*
 * Lets the user pick one delay mode from the static AnalogCallCreateActivity.modes array and
 * returns the choice as a String. The constructor sets up the window and a RecyclerView whose
 * inner Adapter binds one row per entry in modes, marking the row that equals selectMode. Callers
 * use show(mode, callBack) rather than the plain show, because that overload records the current
 * mode and callback and then rebinds the rows. Tapping a row dismisses the dialog and passes that
 * row's mode to the callback.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.activity.AnalogCallCreateActivity;
import com.obvetro.safebox.client.CallBack;

public class DelayedModeDialog extends Dialog {

    private CallBack<String> callBack;
    /**
     * Reading modes[0] here means modes needs at least one entry; otherwise construction throws
     * ArrayIndexOutOfBoundsException.
     */
    private String selectMode = AnalogCallCreateActivity.modes[0];
    private Context context;
    private Adapter adapter;
    private LayoutInflater inflater;

    public DelayedModeDialog(Context context) {
        super(context);
        this.context = context;
        // Kept for the adapter, which inflates each row with it.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initDialog();
        initView();
    }

    private void initDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.dialog_delayedmode);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.dimAmount = 0.65f;
        getWindow().setAttributes(lp);
        // Tapping outside cancels the dialog without calling the callback.
        setCanceledOnTouchOutside(true);
    }

    private void initView() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Scrolling is switched off in both directions, so the list relies on the dialog being
        // tall enough to show every row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        };
        adapter = new Adapter();
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The selection and callback are stored after the window is shown. notifyDataSetChanged then
     * rebinds every row so the highlight matches mode; for example, passing modes[1] marks the
     * second row.
     */
    public void show(String mode, CallBack<String> callBack) {
        super.show();
        this.selectMode = mode;
        this.callBack = callBack;
        adapter.notifyDataSetChanged();
    }

    class Adapter extends RecyclerView.Adapter<Holder> {

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(inflater.inflate(R.layout.item_delayed_mode, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // Position indexes straight into modes, matching the count from getItemCount.
            String mode = AnalogCallCreateActivity.modes[position];
            holder.tv.setText(mode);
            // The mode given to show must be non-null, because equals is called on selectMode
            // during every bind.
            holder.iv.setSelected(selectMode.equals(mode));
            // The listener is replaced on each bind and captures this row's mode, so a recycled
            // row never reports a stale value.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (callBack != null) {
                        callBack.action(mode);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return AnalogCallCreateActivity.modes.length;
        }
    }

    class Holder extends RecyclerView.ViewHolder{

        public View view;
        public TextView tv;
        public ImageView iv;
        public Holder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            iv = itemView.findViewById(R.id.iv);
            tv = itemView.findViewById(R.id.tv);
        }
    }
}
