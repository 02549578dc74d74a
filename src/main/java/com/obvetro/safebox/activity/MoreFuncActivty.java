/*
 * Shows every entry from Global.getAllFunc() as a three-column grid of icon and label. Tapping a
 * cell passes that entry's type, along with this activity, to Func.excute. The adapter keeps the
 * list reference it is given and reads position, icon, text and type from it.
 */
package com.obvetro.safebox.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.Global;
import com.obvetro.safebox.logic.Func;
import com.obvetro.safebox.obj.CommonBean;

import java.util.List;

/**
 * 更多功能的界面
 */
public class MoreFuncActivty extends BaseTopBarActivity{

	@Override
	public int getContentLayoutId() {
		return R.layout.act_more_func;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}
	
	private void initView(){
		getTv_topCenter().setText("更多功能");
		
		RecyclerView recyclerView = findViewById(R.id.recyclerView);
		// Both scroll directions are turned off, so the RecyclerView itself never scrolls.
		RecyclerView.LayoutManager glm = new GridLayoutManager(this,3){
			@Override
			public boolean canScrollVertically() {
				return false;
			}
			@Override
			public boolean canScrollHorizontally() {
				return false;
			}
		};
		Adapter adapter = new Adapter(Global.getAllFunc());
		recyclerView.setLayoutManager(glm);
		recyclerView.setAdapter(adapter);
	}
	
	class Adapter extends RecyclerView.Adapter<Holder>{
		List<CommonBean> funcList;
		
		public Adapter(List<CommonBean> funcList){
			this.funcList = funcList;
		}
		
		@Override
		public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
			 Holder holder = new Holder(inflater.inflate(R.layout.item_vip_func, parent,false));
			return holder;
		}

		@Override
		public void onBindViewHolder(Holder holder, final int position) { 
			holder.iv.setImageResource(funcList.get(position).picRes);
			holder.tv.setText(funcList.get(position).text);
			// The listener uses the position passed at bind time to look up the entry's type.
			holder.view.setOnClickListener(new View.OnClickListener(){ 
				@Override
				public void onClick(View v) {
					Func.excute(MoreFuncActivty.this, funcList.get(position).type);
				}});
		}
		@Override
		public int getItemCount() {
			return funcList.size();
		}
	}
	
	/**
	 * Holds the item's views, found once at creation, so binding only sets the icon and text.
	 */
	class Holder extends RecyclerView.ViewHolder{
		public View view;
		public ImageView iv;
		public TextView tv;
		
		public Holder(View itemView) {
			super(itemView);
			view = itemView;
			iv = itemView.findViewById(R.id.iv);
			tv = itemView.findViewById(R.id.tv);
		}
		
	}
	
}
