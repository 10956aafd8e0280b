/*
 * A GridView fed by an IDataList through an adapter it builds itself, with page-by-page loading
 * driven by scrolling. Each cell is inflated from one layout resource and filled by the data list.
 * When scrolling stops with the last item visible, a page counter starting at 1 is advanced and
 * reported to IPageFlip, so the caller can append the next page and call notifyDataChanged.
 */
package b00li.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import b00li.util.Logger;

public class CustomGridView extends GridView implements AbsListView.OnScrollListener{
	protected IDataList _dataList;
	protected IPageFlip _iPageFlip;

	private OnCustomGridViewAction _viewAction;
	public void setActionListener(OnCustomGridViewAction listener) {
		_viewAction = listener;
	}

	private int _viewResourceId = -1;
	private Handler _handler;

	public interface OnCustomGridViewAction {
		void onCustomListViewInputAction();
	}

	private boolean _loop = false;
	public CustomGridView(Context context) {
		super(context);
		setOnScrollListener(this);
	}

	public CustomGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public CustomGridView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOnScrollListener(this);
	}

	/**
	 * Only valid after setDataAndView, since it casts the adapter to BaseAdapter.
	 */
	public void notifyDataChanged() {
		((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}

	public void refresh() {
	}

	public interface IDataList {
		public int getCount();
		public Object getItem(int pos);
		/**
		 * newview is true when v was just inflated and false when a recycled cell is being
		 * refilled.
		 */
		public void fillView(View v,  int pos, Object item,boolean newview);
	}

	public void setDataAndView(final IDataList dataList, int viewResourceId) {
		_dataList = dataList;
		_viewResourceId = viewResourceId;
		BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				if (_dataList == null)
					return 0;
				return _dataList.getCount();
			}

			@Override
			public Object getItem(int position) {
				if (_dataList == null)
					return null;
				return _dataList.getItem(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View reusableView = convertView;
				// Without a layout or data, the recycled view, possibly null, is returned
				// untouched.
				if (_viewResourceId == -1 || _dataList == null)
					return reusableView;

				Object item = getItem(position);
				boolean newView = false;
				if (reusableView == null) {
					LayoutInflater li = LayoutInflater.from(getContext());
					reusableView = li.inflate(_viewResourceId, null);
					newView = true;
				}

				if (reusableView != null) {
					_dataList.fillView(reusableView, position, item,newView);

				}
				return reusableView;
			}
		};
		setAdapter(adapter);

	}
	public  interface  IPageFlip {
		void onNextPage(int pageNo);
	}
	public void setDataAndViewPage(IDataList dataList,IPageFlip pageFlip, int viewResourceId) {
		setDataAndView(dataList,viewResourceId);
		_iPageFlip = pageFlip;
	}
	private int _lastVisiblePosition = 0;
	private int _lastVisiblePositionY = 0;

	private int _pageNo = 1;
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		switch (scrollState) {
			case SCROLL_STATE_IDLE:
				if (view.getCount() > 0 && view.getLastVisiblePosition() == view.getCount() - 1) {

					View lastChild = view.getChildAt(view.getChildCount() - 1);

					int[] location = new int[2];
					lastChild.getLocationOnScreen(location);

					// location[1] is the screen Y of the top edge of the last visible child.
					int lastChildBottom = location[1];
					// The page advances when both the last position and its Y changed, or when
					// both are unchanged; if only one changed, nothing happens. Example: a first
					// stop at position 19, Y 1500 differs from the stored 0 and 0, so both are
					// saved and page 2 is reported; stopping at 19, 1500 again reports page 3.
					if( view.getLastVisiblePosition() != _lastVisiblePosition
							&& _lastVisiblePositionY != lastChildBottom) {
						_lastVisiblePosition = view.getLastVisiblePosition();
						_lastVisiblePositionY = lastChildBottom;
						_pageNo++;
						if(_iPageFlip!=null)
							_iPageFlip.onNextPage(_pageNo);

					} else if(view.getLastVisiblePosition() == _lastVisiblePosition
							&& _lastVisiblePositionY == lastChildBottom){
						_pageNo++;
						if(_iPageFlip!=null)
							_iPageFlip.onNextPage(_pageNo);
					}
				}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Logs each scroll callback at verbose level; paging is handled only when scrolling goes
		// idle.
		Logger.log(Log.VERBOSE,"firstVisibleItem="+firstVisibleItem
				+",visibleItemCount="+visibleItemCount
				+",totalItemCount="+totalItemCount
				+",lastVisible="+view.getLastVisiblePosition());
	}

	public void setLoop(boolean loop) {
		_loop = loop;

	}
}
