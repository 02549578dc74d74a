/*
 * Lets the user choose one delay from the static AnalogCallCreateActivity.times array, in
 * milliseconds, and hands the chosen value back as a Long. Construction builds the window and a
 * non-scrolling RecyclerView. show(time, callBack) stores the current value and callback, then
 * rebinds so the matching row is marked selected. Each row shows its delay as a whole number of
 * seconds, minutes or hours. Tapping a row dismiss the dialog and passes the raw millisecond value
 * to the callback.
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

public class DelayedTimeDialog extends Dialog {

    private CallBack<Long> callBack;
    /**
     * times must have at least one entry, as index 0 is read during construction.
     */
    private long selectTime = AnalogCallCreateActivity.times[0];
    private Context context;
    private Adapter adapter;
    private LayoutInflater inflater;

    public DelayedTimeDialog(Context context) {
        super(context);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initDialog();
        initView();
    }

    private void initDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.dialog_delayedtime);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.dimAmount = 0.65f;
        getWindow().setAttributes(lp);
        // Outside taps close the dialog without invoking the callback.
        setCanceledOnTouchOutside(true);
    }

    private void initView() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // With scrolling disabled in both directions, all rows must fit within the dialog's
        // height.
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
     * Use this overload instead of the plain show. The callback and time are set after the window
     * appears, and notifyDataSetChanged makes every row re-read selectTime.
     */
    public void show(long time, CallBack<Long> callBack) {
        super.show();
        this.callBack = callBack;
        selectTime = time;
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
            long time = AnalogCallCreateActivity.times[position];
            // This is an exact long comparison, so a time not present in times leaves no row
            // selected.
            holder.iv.setSelected(selectTime == time);
            // Integer division truncates, so the label takes the largest unit the value reaches
            // and drops the remainder. For example, 90000 ms is 90 s, which is under 3600, so it
            // shows 1 with the minute suffix.
            long timeSec = time / 1000;
            if (timeSec < 60) {
                holder.tv.setText(timeSec + "秒");
            } else if (timeSec < 3600) {
                long timeMin = timeSec / 60;
                holder.tv.setText(timeMin + "分");
            } else {
                // For example, 5400000 ms is 5400 s, which shows as 1 with the hour suffix, since
                // 5400 / 3600 truncates to 1.
                long timeH = timeSec / 3600;
                holder.tv.setText(timeH + "小时");
            }
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes first, then reports the millisecond value captured for this row; with
                    // a null callback the tap only closes the dialog.
                    dismiss();
                    if (callBack != null) {
                        callBack.action(time);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return AnalogCallCreateActivity.times.length;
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
