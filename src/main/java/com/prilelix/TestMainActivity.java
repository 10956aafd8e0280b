/*
 * Test screen that shows 14 placeholder rows of title and description text in a vertical
 * RecyclerView and logs focus changes. onCreate fills two parallel lists and then attaches the
 * adapter, which reads both lists by the same position. It also logs the focus-neighbour ids of
 * the button and the list, which are -1 (View.NO_ID) when the layout sets none.
 */
package com.prilelix;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b00li.util.Logger;
import b00li.widget.GeneralListView;

import com.ellaro.R;

import java.util.ArrayList;
import java.util.List;

public class TestMainActivity extends Activity {
	private	RecyclerView																	rv_test;
	private	GeneralListView																	glv_test;
	private	Button																			btn_test;
	private List<String>																	_titles;
	private List<String>																	_descriptions;
	private	LinearLayoutManager 															mLayoutManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_activity);
		
		btn_test = (Button)findViewById(R.id.btn_test);
		
		rv_test = (RecyclerView)findViewById(R.id.rv_test);
		_titles = new ArrayList<String>();
		_descriptions = new ArrayList<String>();
		// Both lists are filled together, so every position valid in _titles is also valid in
		// _descriptions.
		for (int i = 0; i < 14; i++) {
			_titles.add("Title" + i);
			_descriptions.add("Desc" + i);
		}
		// Runs after the lists are filled, because the adapter reports _titles.size() as its item
		// count.
		_initRVTest();
		
		Logger.log(Log.VERBOSE, "btn_test nextFocusDown:" + btn_test.getNextFocusDownId() + ",nextFocusUp:" + btn_test.getNextFocusUpId());

		Logger.log(Log.VERBOSE, "rv_test nextFocusDown:" + rv_test.getNextFocusDownId() + ",nextFocusUp:" + rv_test.getNextFocusUpId());
	}
	
	private	void	_initGLVTest() {
		if (glv_test != null && !glv_test.isInitialize()) {
			glv_test.setViewAndData(R.layout.date_list_item_layout, new GeneralListView.IDataList() {

				@Override
				public int getCount() {
					return _titles.size();
				}

				@Override
				public Object getItem(int pos) {
					return _titles.get(pos);
				}

				@Override
				public void fillView(View v, int pos, int type) {
					TextView uitvWeek = (TextView)v.findViewById(R.id.tv_week);
					TextView uitvDate = (TextView)v.findViewById(R.id.tv_date);
					uitvWeek.setText(_titles.get(pos));
					uitvDate.setText(_descriptions.get(pos));
				}
				
			});
			
			glv_test.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					Logger.log(Log.VERBOSE, "has focus:" + hasFocus);
				}
			});
		}
	}

	@Override  
	public boolean onKeyDown ( int keyCode, KeyEvent event){
		return	super.onKeyDown (keyCode, event);
	
	}

	
	/**
	 * Returns without setting anything up if the layout has no rv_test view.
	 */
	private void _initRVTest() {
		if (rv_test == null) {
			return;
		}
		mLayoutManager = new LinearLayoutManager(this);
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		rv_test.setLayoutManager(mLayoutManager);
		rv_test.setAdapter(new RecyclerAdapter());
		rv_test.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Logger.log(Log.VERBOSE, "has focus:" + hasFocus);
			}
		});
	}
	
	/**
	 * Each row inflates date_list_item_layout and shows the title in tv_week and the description
	 * in tv_date, both from the same list position.
	 */
	class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.MviewHolder>
	{

		// 创建新View，被LayoutManager所调用
		@Override
		public MviewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(TestMainActivity.this).inflate(R.layout.date_list_item_layout, parent, false);
			return new MviewHolder(view);
		}

		// 将数据与界面进行绑定的操作
		@Override
		public void onBindViewHolder(MviewHolder holder, int position)
		{
			holder.tvWeek.setText(_titles.get(position));
			holder.tvDate.setText(_descriptions.get(position));
		}

		// 获取数据的数量
		@Override
		public int getItemCount()
		{
			// The count comes from _titles alone, so _descriptions must be at least as long for
			// onBindViewHolder.
			return _titles.size();
		}

		// 自定义的ViewHolder，持有每个Item的的所有界面元素
		class MviewHolder extends RecyclerView.ViewHolder
		{
			TextView tvWeek;
			TextView tvDate;
			/**
			 * Looks up the two text views once per holder, so binding a recycled row does not
			 * search the view tree again.
			 */
			public MviewHolder(View view)
			{
				super(view);
				tvWeek = (TextView) view.findViewById(R.id.tv_week);
				tvDate = (TextView) view.findViewById(R.id.tv_date);
			}
		}
	}
}
