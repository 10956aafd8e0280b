/*
 * Lists viewing history entries in a horizontal list and has a delete mode for them. A long press
 * enters delete mode and preselects that entry; in delete mode, item clicks and checkboxes toggle
 * the selection, the empty button clears it, cancel leaves the mode, and delete removes the
 * selected entries in one transaction. Selections are kept as entry ids, not positions. An update
 * listener refreshes the list while not deleting; it is registered in _initView and removed in
 * onDestroyView. Tapping an entry outside delete mode plays it.
 */
package com.prilelix.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import b00li.listener.IListener;
import b00li.tv.Channel;
import b00li.tv.LiveManager;
import b00li.tv.RecordedProgram;
import b00li.tv.ViewingHistory;
import b00li.tv.ViewingHistoryManager;
import b00li.widget.GeneralListView;

import com.prilelix.widget.HistoryVodItemWidget;
import com.ellaro.R;

import java.util.HashSet;
import java.util.Set;

public
class HistoryFragment extends BaseFragment {
    private LiveManager         _liveManager;
    private ViewingHistoryManager _viewHistoryManager;

    private GeneralListView     glv_history;
    private Button              btn_history_del;
    private Button              btn_history_empty;
    private Button              btn_history_cancel;
    private TextView            tv_total;
    /**
     * While true, items show their delete state and history updates do not refresh the list; every
     * path that clears it refreshes the list itself.
     */
    private boolean             _deleting = false;
    /**
     * -1 means no listener is registered; it is reset to -1 in onDestroyView so the next created
     * view registers again.
     */
    private int                 _viewHistoryChangedHandler = -1;

    /**
     * Ids of the entries selected for removal; keyed by id, so a recycled item view can reflect
     * the right state for whatever entry it is bound to.
     */
    private Set<String>         _selectedRecord = new HashSet<>();

    @Override
    public
    void onAttach() {
        super.onAttach();
    }

    @Override
    public
    void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ConstraintLayout layout = (ConstraintLayout) inflater.inflate(R.layout.history_fragment_layout, container, false);
        this._initView(layout);
        return  layout;
    }

    private
    void _initView(ConstraintLayout layout) {
        tv_total = layout.findViewById(R.id.tv_total);
        btn_history_del = layout.findViewById(R.id.btn_history_del);
        btn_history_empty = layout.findViewById(R.id.btn_history_empty);
        btn_history_cancel = layout.findViewById(R.id.btn_history_cancel);

        glv_history = layout.findViewById(R.id.glv_history);

        _viewHistoryManager = _appCtx.viewingHistory();
        // Guard against a second registration while a listener is still registered.
        if (_viewHistoryChangedHandler == -1) {
            _viewHistoryChangedHandler = _viewHistoryManager.addViewingHistoryUpdateListener(new IListener() {
                @Override
                public
                void onListen() {
                    if (!_deleting) {
                        glv_history.notifyDataChange();
                    }
                }
            });
        }

        _liveManager = _appCtx.liveManager();
        _initGLVHistorys();
    }

    public
    void setTotal(int total) {
        if (tv_total!=null) {
            tv_total.setText(String.valueOf(total));
        }
    }

    private
    void _initGLVHistorys() {
        glv_history.setOrientation(RecyclerView.HORIZONTAL, 4, 0);
        glv_history.setBackView(btn_history_del);
        glv_history.setLeftToOutSide(true);
        glv_history.setViewAndData(R.layout.history_vod_item_layout, new GeneralListView.IDataList() {
            @Override
            public
            int getCount() {
                if (_viewHistoryManager!=null) {
                    // The list asks for the count whenever it refreshes, so the total label is
                    // updated on every refresh.
                    int size=_viewHistoryManager.getViewingHistoryCount();
                    setTotal(size);
                    return  size;
                }
                return 0;
            }

            @Override
            public
            Object getItem(int position) {
                return _viewHistoryManager.getViewingHistory(position);
            }

            @Override
            public
            void fillView(View v, int pos, int type) {
                ViewingHistory viewHistory = _viewHistoryManager.getViewingHistory(pos);
                if (viewHistory != null) {
                    final HistoryVodItemWidget itemWidget=(HistoryVodItemWidget) v;

                    itemWidget.setVideoImageRes(R.drawable.recorded_icon_example);
                    itemWidget.setText(viewHistory.getName());
                    itemWidget.setDeleteState(_deleting);
                    // Set from the selection on every bind so a recycled view does not keep a
                    // previous entry's check state.
                    itemWidget.check(_selectedRecord.contains(viewHistory.getId()));

                    itemWidget.setTime(viewHistory.getDuration());

                    RecordedProgram program=null;
                    // If the channel is found, its program with the entry's id supplies the logo
                    // and the channel's own name is shown; otherwise the name stored in the entry
                    // is used and the thumbnail falls back to the URL below.
                    Channel channel = _liveManager.findChannel(viewHistory.getChannelId(), viewHistory.getChannelName());
                    if (channel != null) {
                        program = channel.getProgram(viewHistory.getId());
                        itemWidget.setChannelName(channel.getName());
                    } else {
                        itemWidget.setChannelName(viewHistory.getChannelName());
                    }

                    if (program!=null) {
                        itemWidget.setVideoImage(program.getLogoUrl());
                    } else {
                        // For id "abc" this is the record play host followed by
                        // "/query/abc.jpg?type=vod&thumbnail=thumbnail_small.jpg".
                        itemWidget.setVideoImage(
                                _appCtx.getProductConfig().getRecordPlayHost(true)
                                        +"/query/"+viewHistory.getId()+".jpg?type=vod&thumbnail=thumbnail_small.jpg");
                    }

                    // Percent watched, truncated: position 30 of duration 120 gives 0.25 times
                    // 100, so 25; the double casts keep the fraction before scaling.
                    itemWidget.setProgress((int) ((double) viewHistory.getPosition() / (double) viewHistory.getDuration() * 100.0d));
                    // Saved so the checkbox handler, attached once per reused view, looks up the
                    // entry the view is bound to now rather than the first one.
                    itemWidget.setPosition(pos);

                    // Item views are reused, so the handler is attached only once; it reads the
                    // position from the widget instead of capturing pos.
                    if (!itemWidget.checkBoxHasOnClickHandlers()) {
                        itemWidget.setCheckBoxClickHandler(new View.OnClickListener() {
                            @Override
                            public
                            void onClick(View v) {
                                if (_deleting) {
                                    ViewingHistory viewHistory = _viewHistoryManager.getViewingHistory(itemWidget.getPosition());
                                    // The checkbox has already toggled itself; the selection follows it.
                                    if (viewHistory!=null && itemWidget.checked()) {
                                        _selectedRecord.add(viewHistory.getId());
                                    } else if (viewHistory!=null) {
                                        _selectedRecord.remove(viewHistory.getId());
                                    }
                                }
                            }
                    });}
                }
            }
        });
        btn_history_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public
            void onClick(View v) {
                // Leaves delete mode without removing anything and redraws the items without
                // checkboxes.
                _deleting = false;
                _selectedRecord.clear();
                glv_history.notifyDataChange();
            }
        });

        btn_history_empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public
            void onClick(View v) {
                // Only clears the selection; entries are kept and delete mode stays on.
                if (_deleting) {
                    _selectedRecord.clear();
                    glv_history.notifyDataChange();
                }
            }
        });

        btn_history_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public
            void onClick(View v) {
                if (_deleting) {
                    // The removals are grouped between beginTransaction and commit; the toast
                    // shows only if something was selected, but delete mode ends either way.
                    if (_selectedRecord.size()!=0) {
                        _viewHistoryManager.beginTransaction();
                        for (String vid : _selectedRecord) {
                            _viewHistoryManager.removeViewingHistory(vid);
                        }
                        _viewHistoryManager.commit();
                        _selectedRecord.clear();
                        _appCtx.toast(R.string.fragment_collect_item_delete_success, false);
                    }
                    _deleting = false;
                    glv_history.notifyDataChange();
                }
            }
        });

        this.glv_history.setOnItemLongClickListener(new GeneralListView.RecyclerViewItemLongClickListener() {
            @Override
            public
            void recyclerviewItemLongClick(View item, int position) {
                // A long press during delete mode is ignored; otherwise it turns the mode on with
                // the pressed entry already selected.
                if (!_deleting) {
                    _deleting = true;

                    ViewingHistory vh = _viewHistoryManager.getViewingHistory(position);
                    if (vh!=null) {
                        _selectedRecord.add(vh.getId());
                    }
                    glv_history.notifyDataChange();
                }
            }
        });
        this.glv_history.setOnItemClickListener(new GeneralListView.RecyclerViewItemClickListener() {
            @Override
            public boolean recyclerViewItemClicked(View item, int position) {
                HistoryVodItemWidget itemWidget = (HistoryVodItemWidget) item;
                ViewingHistory viewingHistory = _viewHistoryManager.getViewingHistory(position);
                if (viewingHistory==null) {
                    return  true;
                }
                // The widget's own delete state decides the action; the selection set and the
                // checkbox are toggled together so they stay in step.
                if (itemWidget.isDeleting()) {
                    if (_selectedRecord.contains(viewingHistory.getId())) {
                        _selectedRecord.remove(viewingHistory.getId());
                    } else {
                        _selectedRecord.add(viewingHistory.getId());
                    }
                    itemWidget.check(!itemWidget.checked());
                } else {
                    // Outside delete mode the click hands the entry to the activity to play.
                    _activity.doPlay(viewingHistory);
                }
                return  true;
            }
        });
        // Shows the total at once, before the list first asks for its count.
        setTotal(_viewHistoryManager.getViewingHistoryCount());
    }
    @Override
    public
    void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public
    void onStart() {
        super.onStart();
    }

    @Override
    public
    void onResume() {
        super.onResume();
    }

    @Override
    public
    void onPause() {
        super.onPause();
    }

    @Override
    public
    void onStop() {
        super.onStop();
    }

    @Override
    public
    void onDestroyView() {
        // Unregistered before the view goes, since the listener refreshes glv_history, which
        // belongs to this view.
        if (this._viewHistoryChangedHandler != -1) {
            _viewHistoryManager.removeViewingHistoryUpdateListener(this._viewHistoryChangedHandler);
            this._viewHistoryChangedHandler = -1;
        }
        super.onDestroyView();
    }

    @Override
    public
    void onDestroy() {
        super.onDestroy();
    }

    @Override
    public
    void onDetach() {
        super.onDetach();
    }
}
