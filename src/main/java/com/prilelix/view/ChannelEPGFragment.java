/*
 * Shows three linked vertical lists for live TV: channels, the program guide of one channel (with
 * a title row per day), and that channel's guide dates. Moving the selection onto a channel row
 * posts a message that refills the program and date lists 250 ms later, and an earlier pending
 * message is dropped first. A click on a row hands the channel or program to the outside
 * listeners. The program and date adapters always read the shared field _channelSel, so every
 * refill sets it first. _channelInfo is the activated channel, whose rows get the activate colour.
 * LiveManager listeners registered in onCreateView re-resolve cached channels after a reload and
 * refill the lists, and onDestroyView removes them and saves the activated channel and program;
 * play requests that arrive before the fragment is added wait in the pending fields until
 * onActivityCreated.
 */
package com.prilelix.view;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import b00li.listener.IListener4;
import b00li.tv.Channel;
import b00li.tv.ChannelCategory;
import b00li.tv.CollectedChannelManager;
import b00li.tv.CollectedProgramManager;
import b00li.tv.EPGDate;
import b00li.tv.FavoriteChannel;
import b00li.tv.FavoriteProgram;
import b00li.tv.LiveManager;
import b00li.tv.RecordedProgram;
import b00li.tv.ReservedProgram;
import b00li.util.Logger;
import b00li.util.ViewUtil;
import b00li.widget.CustomTextView;
import b00li.widget.GeneralListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prilelix.SGSettings;
import com.ellaro.R;

public class ChannelEPGFragment extends BaseFragment
{

    /**
     * Message code for the delayed refill of the program and date lists. Channel selection and
     * syncToCurrentPlay both remove any queued copy before posting a new one, so a fast run of
     * D-pad moves ends in one refill, 250 ms after the last move.
     */
    private static final int FILL_GLV_EPG_LIST_DELAY = 1001;

    /**
     * glv_epgs lists every program of _channelSel, including the separator entries that start each
     * day and show as title rows; glv_dates lists the EPG dates of the same channel.
     */
    private GeneralListView glv_epgs, glv_dates;
    private GeneralListView glv_channels;
    private CollectedProgramManager _collectVodManager;
    private CollectedChannelManager _collectLiveManager;
    private SGSettings _sgSettings;
    private LiveManager _liveManager;
    /**
     * _channelInfo is the channel last played or clicked, whose channel row and program row carry
     * the activate colour; _channelSel is the channel whose programs and dates the two right-hand
     * lists show. They differ while the user browses other channels without playing them.
     */
    private Channel _channelInfo, _channelSel;
    /**
     * _weeks and _fullWeeks are indexed by EPGDate.getDayInWeek() and _months by
     * EPGDate.getMonth(). _weeks feeds the date list and the other two feed the day title rows of
     * the program list.
     */
    private String[] _weeks, _fullWeeks, _months;
    private String _dayUnit;
    private String _record;
    private String _live;

    private OnEPGItemClickListener _onEPGItemClickListener;
    private OnChannelItemClickListener _onChannelItemClickListener;

    /**
     * IDs returned by LiveManager when a listener is added. -1 means not registered: onCreateView
     * registers only then, and onDestroyView resets them to -1 after removal, so a recreated view
     * registers once again.
     */
    private int _onChannelsUpdatedListenerID = -1;
    private int _onEPGUpdatedListenerID = -1;

    private RecordedProgram _recordedSel;

    /**
     * Stays true until _firstLoading(Channel) has given focus to the first played channel's row.
     * While it is true, channel selection posts no delayed refill and onActivityCreated skips
     * restoring saved state.
     */
    private boolean _firstLoading = true;

    /**
     * A play request made while the fragment is not added. onActivityCreated applies it, and
     * _syncChannelVars re-resolves both against the reloaded channel data in the meantime.
     */
    private RecordedProgram _pendingRecordedProgram;
    private Channel _pendingChannel;

    /**
     * Detached copy of the recorded program being played, or, after onDestroyView, of the program
     * row that was activated. The delayed refill activates its row while recorded playback is on,
     * and onActivityCreated restores to it by ID.
     */
    private RecordedProgram _recordedProgram;
    /**
     * Name and ID of the channel to restore to. Both are passed to findChannel, and they are set
     * when a channel is played and again in onDestroyView from the activated row.
     */
    private String _restoreChannelID,_restoreChannelName;
    private RecordedProgram _restoreRecordedProgram;
    /**
     * Set by setPlayChannel and setPlayRecord; each setter clears the other field, so at most one
     * of them holds a value. onActivityCreated prefers them over the IDs saved in onDestroyView.
     */
    private Channel _restoreChannel;
    /**
     * True while a live channel plays, false for a recorded program. It decides whether
     * syncToCurrentPlay and the delayed refill use the current program or _recordedProgram.
     */
    private boolean _living = true;
    private ImageView iv_current_sign;
    /**
     * Set by onFirstFocus, cleared in onDetach and reported by isCurrentFocused.
     */
    private boolean _isFocused = false;

    @Override
    public void onAttach()
    {
        super.onAttach();
        Logger.log(Log.VERBOSE, "ChannelEPGFragment onAttach excute");
    }

    // Re-resolves the cached channels/program after a reload; returns true if the selected channel moved or vanished.
    private boolean _syncChannelVars(String channelID)
    {
        // Only the selected channel decides the return value; the other cached references are
        // replaced without affecting it.
        boolean sync_sel_chl = false;
        // A null channelID stands for a full channel reload, so every cached reference is
        // refreshed; otherwise only references to the named channel are.
        if (_channelSel != null && (_channelSel.getId().equals(channelID) || channelID == null))
        {
            // The old index must be read before the lookup, because findChannel returns the
            // reloaded object. If a channel at index 5 is now at index 7, the comparison yields
            // true and the caller scrolls row 7 into view. A channel that is gone returns null,
            // which also yields true.
            int sel_chl_idx = _channelSel.getIndex();
            _channelSel = _liveManager.findChannel(_channelSel.getId(), _channelSel.getName());
            if (_channelSel == null || _channelSel.getIndex() != sel_chl_idx)
                sync_sel_chl = true;
        }

        // A null result means the activated channel is gone, and later code that compares against
        // _channelInfo then treats no channel as activated.
        if (_channelInfo != null && (_channelInfo.getId().equals(channelID) || channelID == null))
            _channelInfo = _liveManager.findChannel(_channelInfo.getId(), _channelInfo.getName());

        if (_pendingChannel != null && (_pendingChannel.getId().equals(channelID) || channelID == null))
            _pendingChannel = _liveManager.findChannel(_pendingChannel.getId(), _pendingChannel.getName());

        // The pending program is looked up again by start time and name in the reloaded channel.
        // If its channel no longer exists, the pending program is dropped.
        if (_pendingRecordedProgram != null && (_pendingRecordedProgram.getChannelId().equals(channelID) || channelID == null))
        {
            Channel channel = _liveManager
                    .getChannel(_pendingRecordedProgram.getChannelId());
            if (channel != null)
            {

                _pendingRecordedProgram = channel.findProgram(
                        _pendingRecordedProgram.getProgramTime(),
                        _pendingRecordedProgram.getName());
            } else
            {
                _pendingRecordedProgram = null;
            }
        }

        return sync_sel_chl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Finds the three lists and loads the label and date-name strings once. Then it registers
        // the LiveManager listeners that keep the lists in step with reloaded data.
        ConstraintLayout vw = (ConstraintLayout) inflater.inflate(R.layout.main_ui_channel_epg_fragment_layout, container, false);
        glv_channels = vw.findViewById(R.id.glv_channels);
        glv_channels.setOrientation(RecyclerView.VERTICAL, -1, 0);
        glv_epgs = vw.findViewById(R.id.glv_epgs);
        glv_epgs.setOrientation(RecyclerView.VERTICAL, -1, 0);
        glv_dates = vw.findViewById(R.id.glv_dates);
        glv_dates.setOrientation(RecyclerView.VERTICAL, -1, 0);

        iv_current_sign = vw.findViewById(R.id.iv_current_sign);

        // These strings are read once here; onLocalChange reloads only _weeks.
        _record = getResources().getString(R.string.fragment_channel_epg_list_epg_type_recorded_text);
        _live = getResources().getString(R.string.fragment_channel_epg_list_epg_type_living_text);
        _weeks = getResources().getStringArray(R.array.date_list_text_array);
        _fullWeeks = getResources().getStringArray(R.array.date_list_text_full_array);
        _months = getResources().getStringArray(R.array.epg_list_month_full_array);
        _dayUnit = getResources().getString(R.string.epg_list_item_title_day_unit_text);
        // The managers have to be assigned before the listeners below are registered, because both
        // listeners use _liveManager.
        _liveManager = _appCtx.liveManager();
        _sgSettings = _appCtx.settings();
        _collectLiveManager = _appCtx.collectedChannels();
        _collectVodManager = _appCtx.collectedPrograms();

        // Registration happens only while the ID is -1, so calling onCreateView again without
        // onDestroyView in between does not add a second listener.
        if (-1 == _onChannelsUpdatedListenerID)
            _onChannelsUpdatedListenerID = _liveManager
                    .addChannelsUpdatedListener(new IListener4<b00li.tv.Error, Boolean, Boolean, Boolean>()
                    {
                        @Override
                        public void onListen(b00li.tv.Error err, Boolean updating, Boolean fromCache, Boolean dataChange)
                        {
                            // Loads still under way and reloads that changed nothing leave the
                            // lists untouched.
                            if (updating || !dataChange)
                                return;

                            Log.i("LiveManager", "channel update");

                            // to_center is true when the selected channel moved to another index
                            // or vanished. The channel list is rebound before any positioning, so
                            // rows show the reloaded data.
                            boolean to_center = _syncChannelVars(null);
                            notifyChannelDataSourceChange(false);
                            if (_channelSel != null)
                            {
                                Channel channel = _channelSel;
                                // The channel kept its index, so only the current-program text in
                                // its row is refreshed.
                                if (!to_center)
                                {
                                    RecordedProgram program = channel.currentProgram();
                                    _updateChannelItemEPG(channel.getIndex(), program == null ? "" : program.getName());
                                } else
                                {
                                    // The channel moved: it is scrolled back into view, half the
                                    // list height from the top. The list keeps focus only if it
                                    // already had it.
                                    if (!glv_channels.isVisible(channel.getIndex()))
                                    {
                                        int offset = glv_channels.getHeight() / 2;
                                        boolean focus = glv_channels.isFocused();
                                        glv_channels.setSelectFromTop(channel.getIndex(), offset, focus);
                                    }

                                    // When the moved channel is also the activated one, the old
                                    // activated row loses its colour and the row at the new index
                                    // is activated.
                                    if (_channelSel.equals(_channelInfo))
                                    {
                                        if (glv_channels.isVisible(glv_channels.getLastActivateIndex()))
                                            _colourItemTextColor(glv_channels.getItemView(glv_channels.getLastActivateIndex()), false);
                                        _updateChannelInfoByPosition(channel.getIndex(), channel);
                                    }
                                }

                                // Refills the program and date lists for the selected channel
                                // while keeping the focused list and its position.
                                _setEPGSourceAndKeepStatus(_channelSel);
                                return;
                            } else
                            {
                                // The selected channel vanished, so no channel is activated any
                                // more and the highlight on the last activated row is cleared.
                                _channelInfo = null;
                                if (glv_channels.isVisible(glv_channels.getLastActivateIndex()))
                                    _colourItemTextColor(glv_channels.getItemView(glv_channels.getLastActivateIndex()), false);
                            }
                        }
                    });

        if (-1 == _onEPGUpdatedListenerID)
            _onEPGUpdatedListenerID = _liveManager.addEPGUpdatedListener(new IListener4<b00li.tv.Error, Boolean, String, Boolean>() {
                @Override
                public void onListen(b00li.tv.Error err, Boolean updating, String channelID, Boolean dataChange)
                {
                    // EPG loads still under way and reloads that changed nothing are ignored.
                    if (updating || !dataChange)
                        return;

                    // Before anything has been selected, the channel at the channel list's last
                    // selected index is used. If that gives no channel, the check below returns.
                    if (_channelSel == null)
                        _channelSel = _liveManager.getChannel(glv_channels.getLastSelectIndex());

                    // Only cached references to the updated channel are refreshed.
                    _syncChannelVars(channelID);

                    // The right-hand lists only show _channelSel, so guide updates for any other
                    // channel need no refill here.
                    if (_channelSel == null || !channelID.equals(_channelSel.getId()))
                        return;

                    Log.i("LiveManager", "epg update");
                    Channel channel = _liveManager.getChannel(channelID);
                    _setEPGSourceAndKeepStatus(channel);
                    // Rebinds the channel's row so its current-program text reflects the new
                    // guide.
                    glv_channels.notifyItemChanged(channel.getIndex());
                }
            });

        Logger.log(Log.VERBOSE, "ChannelEPGFragment onCreateView excute");
        return vw;
    }

    @Override
    public boolean isCurrentFocused()
    {
        return _isFocused;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (glv_channels.isCurrentFocused())
        {
            if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode)
            {
                _activity.setNavCategoryFocus();
                return true;
            } else if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode)
            {
                return glv_epgs.restoreSelectItemFocus();
            }
        } else if (glv_epgs.isCurrentFocused())
        {
            if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode)
            {
                return glv_dates.restoreSelectItemFocus();
            } else if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode)
            {
                return glv_channels.restoreSelectItemFocus();
            }
        } else if (glv_dates.isCurrentFocused())
        {
            if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode)
            {
                return glv_epgs.restoreSelectItemFocus();
            }
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The handler must exist before any code posts to it, including the UI updates of
        // onPlayChannel and the delayed refill.
        super.onCreate(savedInstanceState);
        _initHandler();
        Logger.log(Log.VERBOSE, "ChannelEPGFragment onCreate excute this:" + this);
    }

    @Override
    public boolean onRestoreViewState()
    {
        if (glv_channels != null)
        {
            return glv_channels.restoreSelectItemFocus();
        } else
        {
            Logger.log(Log.VERBOSE, "ChannelEPGFragment onRestoreViewState excute this");
        }

        return false;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    public void setOnChannelItemClickListener(OnChannelItemClickListener onChannelItemClickListener)
    {
        this._onChannelItemClickListener = onChannelItemClickListener;
    }

    public void setOnEPGItemClickListener(OnEPGItemClickListener onEPGItemClickListener)
    {
        this._onEPGItemClickListener = onEPGItemClickListener;
    }

    @Override
    public void onLocalChange()
    {
        // On a locale change the view's text views are refreshed and the short day names are
        // reloaded. The date list is then rebound to show them; the other strings keep the values
        // loaded in onCreateView.
        super.onLocalChange();
        ViewUtil.updateTextViewRecursion(getView());
        _weeks = getResources().getStringArray(R.array.date_list_text_array);
        glv_dates.notifyDataChange();
    }

    public void setPlayType(boolean living)
    {
        this._living = living;
    }

    /**
     * Records the channel so that onActivityCreated can restore to it once the view is recreated
     * after the first load. It clears any recorded program set before.
     */
    public void setPlayChannel(Channel channel)
    {
        this._living = true;
        this._restoreChannel = channel;
        _restoreRecordedProgram = null;
    }

    /**
     * The recorded counterpart of setPlayChannel: onActivityCreated restores to the program's
     * channel and to the program by ID.
     */
    public void setPlayRecord(RecordedProgram record)
    {
        this._living = false;
        _restoreRecordedProgram = record;
        _restoreChannel = null;
    }

    private void _firstLoading(Channel channel)
    {
        // A null channel leaves _firstLoading true. The focus request is posted so that it runs
        // after the current pass of the message queue, once the row can be laid out; the flag is
        // cleared even if the row view is not bound yet.
        if (channel != null)
        {
            _handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    View vw = glv_channels.getItemView(channel.getIndex());
                    if (vw != null)
                        vw.requestFocus();
                    _firstLoading = false;
                }
            });
        }
    }

    public void _setChannelEPGDate(final Channel channel, RecordedProgram p, RecordedProgram ap)
    {
        // With p, both lists are positioned on and activate p and its date. With ap, the program
        // list is only refreshed and the date list activates ap's date. If both are given, ap's
        // calls run last.
        if (p != null)
        {
            _setEPGDataSource(channel, p.getIndex(), -1, false, false);
            _setDateDataSource(channel, p.getDateIndex(), -1, false);
        }

        if (ap != null)
        {
            _setEPGDataSource(channel, -1, -1, false, false);
            _setDateDataSource(channel, ap.getDateIndex(), -1, false);
        }
    }

    public boolean syncToCurrentPlay()
    {
        // Reselects the channel that is playing and schedules a refill of its lists. It returns
        // true only when the channel selection moved. Live playback finds the channel by
        // _restoreChannelID, and recorded playback by the activated _channelInfo. Nothing is
        // scheduled when the fragment is not added or the channel cannot be resolved.
        if (null == glv_channels)
            return false;

        boolean changed = false;
        if (isAdded() && isOnActivity())
        {
            Channel channel;
            if (_living)
            {
                if (null == _restoreChannelID || _restoreChannelID.isEmpty())
                    return false;

                channel = _liveManager.getChannel(_restoreChannelID);
                if (null == channel)
                    return false;

                if (glv_channels.getLastSelectIndex() != channel.getIndex())
                    changed = true;

                glv_channels.setSelection(channel.getIndex(), true);
            } else
            {
                if (null == _channelInfo)
                    return false;

                channel = _liveManager.getChannel(_channelInfo.getId());
                if (null == channel)
                    return false;

                if (glv_channels.getLastSelectIndex() != channel.getIndex())
                    changed = true;

                glv_channels.setSelection(channel.getIndex(), true);
            }

            // Uses the same single pending refill as channel selection, so a queued refill for
            // another channel is replaced by this one.
            _handler.removeMessages(FILL_GLV_EPG_LIST_DELAY);
            {
                Message msg = new Message();
                msg.what = FILL_GLV_EPG_LIST_DELAY;
                msg.obj = channel;
                _handler.sendMessageDelayed(msg, 250L);
            }
        }

        return changed;
    }

    public void onPlayChannel(Channel channel)
    {
        if (null == glv_channels && null == channel)
            return;

        // Saves the channel's ID and name for a later restore and makes it the activated channel.
        // The UI update needs the fragment to be added; otherwise it waits in _pendingChannel for
        // onActivityCreated.
        this._living = true;
        _restoreChannelID = channel.getId();
        _restoreChannelName = channel.getName();
        _channelInfo = channel;
        if (isAdded())
            _onPlayChannelUI(channel);
        else
            _pendingChannel = channel;
    }

    public void onPlayRecorded(RecordedProgram record)
    {

        if ((null == glv_epgs) && (null == record))
            return;
        // The program is stored as a detached copy, so later guide reloads do not change it. That
        // copy is what the delayed refill and onDestroyView work with.
        this._living = false;
        Channel p_channel = record.getChannel();
        _recordedProgram = new RecordedProgram(record);
        _recordedProgram = _recordedProgram.disAssociate();
        // This is a reference comparison, so a reloaded object for the same channel also takes
        // this branch. The channel is resolved again through LiveManager, then both lists are
        // reloaded on it.
        if (p_channel != this._channelInfo)
        {
            Channel replace_channel = _liveManager
                    .findChannel(p_channel.getId(), p_channel.getName());
            if (isAdded())
            {
                this._reloadChannelInfoAndEPGData(replace_channel, record);
            } else
            {
                _pendingChannel = replace_channel;
                _pendingRecordedProgram = record;
            }
        } else
        {
            // The program belongs to the activated channel, so _reloadChannelInfoAndEPGData gets a
            // null channel and only moves the program list's activate row.
            if (isAdded())
            {
                this._reloadChannelInfoAndEPGData(null, record);
            } else
            {
                _pendingChannel = null;
                _pendingRecordedProgram = record;
            }
        }
    }

    private void _onPlayChannelUI(final Channel channel)
    {
        // Posted to the handler so it runs after whatever is already queued. _pendingChannel is
        // cleared at once, before the runnable runs.
        _handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Scrolls an off-screen row into view and keeps the list's focus state.
                if (!glv_channels.isVisible(channel.getIndex()))
                    glv_channels.setSelection(channel.getIndex(), glv_channels.isFocused());

                // The lists are refilled and recoloured only when the activated row really
                // changes; replaying the same channel only scrolls it into view and handles the
                // first-load focus.
                if (glv_channels.getLastActivateIndex() != channel.getIndex())
                {
                    if (glv_channels.getLastActivateIndex() != -1)
                        _colourItemTextColor(glv_channels.getItemView(glv_channels.getLastActivateIndex()), false);

                    // Asks LiveManager for a guide load when the channel reports that its EPG
                    // needs updating; the EPG listener refills the lists once that load changes
                    // data.
                    if (channel.requireUpdateEPG())
                        _liveManager.loadChannelEPG(channel.getIndex());
                    RecordedProgram p = channel.currentProgram();

                    boolean epg_focused = false, date_focused = false;
                    // When the EPG panel is shown and focus sits in the program or date list, that
                    // list keeps focus through the refill. Otherwise the activity's focus target
                    // becomes the played channel's row.
                    if (_activity.isChannelEPGShown())
                    {
                        if (glv_dates.isCurrentFocused())
                            date_focused = true;
                        else if (glv_epgs.isCurrentFocused())
                            epg_focused = true;
                    } else
                    {
                        if (!glv_channels.isVisible(channel.getIndex()))
                            glv_channels.setSelection(channel.getIndex(), false);

                        _activity.setCurrentFocusView(glv_channels.getItemView(channel.getIndex()));
                    }
                    _setEPGDataSource(channel, p == null ? -1 : p.getIndex(), -1, epg_focused, false);
                    _setDateDataSource(channel, p == null ? -1 : p.getDateIndex(), -1, date_focused);
                    // The new row is coloured and recorded as the last activated index without
                    // taking focus. The category navigator then follows the channel.
                    _colourItemTextColor(glv_channels.getItemView(channel.getIndex()), true);
                    glv_channels.setLastActivateIndex(channel.getIndex(), false);
                    _activity.selectionNavCategory(channel);
                }

                // On the first play, the channel row also receives focus.
                if (_firstLoading)
                {
                    _firstLoading(channel);
                }
            }
        });

        _pendingChannel = null;
    }

    public void selectCategory(ChannelCategory cate)
    {
        if (null == cate || null == glv_channels || !glv_channels.isInitialize())
            return;

        glv_channels.setSelectFromTop(cate.getChannelStartIndex(), 0, false);
    }

    public void notifyChannelDataSourceChange(boolean smoothScroll) {
        // Rebinds all channel rows; the flag is passed on to GeneralListView.notifyDataChange.
        glv_channels.notifyDataChange(smoothScroll);
    }

    public void _setEPGSourceAndKeepStatus(Channel channel)
    {
        RecordedProgram record = null;
        if (glv_epgs.isVisible(glv_epgs.getLastSelectIndex()))
        {
            View itemView = glv_epgs.getItemView(glv_epgs.getLastSelectIndex());
            if (itemView != null)
            {
                record = (RecordedProgram) itemView.getTag();
            }
        }

        if (record != null)
        {
            if (null != record.getId() && !"".equals(record.getId()))
                record = channel.getProgram(record.getId());
            else
                record = channel.findProgram(record.getProgramTime(), record.getName());
        } else
        {
            // Without a visible selected program row, the channel's current program is used
            // instead.
            record = channel.currentProgram();
        }

        int epg_idx = -1, date_idx = -1;
        if (record != null)
        {
            date_idx = record.getDateIndex();
            epg_idx = record.getIndex();
        }
        // Program list focused: the program list scrolls with focus and the date list activates
        // the program's date. Date list focused: the date list keeps its own selection and the
        // notifying flag is set, which the program list's selection listener clears again. Neither
        // focused: the program is scrolled to and the date list activates and scrolls to its date.
        if (glv_epgs.isCurrentFocused())
        {
            _setEPGDataSource(channel, -1, epg_idx, true, false);
            _setDateDataSource(channel, date_idx, epg_idx, false);
        } else if (glv_dates.isCurrentFocused())
        {
            glv_dates.setNotifing(true);
            date_idx = glv_dates.getLastSelectIndex();
            _setEPGDataSource(channel, -1, epg_idx, false, false);
            _setDateDataSource(channel, -1, date_idx, true);
        } else
        {
            _setEPGDataSource(channel, -1, epg_idx, false, false);
            _setDateDataSource(channel, date_idx, date_idx, false);
        }

        // For the activated channel the activate rows are rebuilt. The program at the old activate
        // index is looked up again if it is the current one; otherwise the current program takes
        // its place. The new indexes are set on both lists without focus.
        if (channel.equals(_channelInfo))
        {
            record = _channelInfo.getProgram(glv_epgs.getLastActivateIndex());
            if (record != null)
            {
                if (record.current())
                {
                    if (record != null && !"".equals(record.getId()))
                        record = channel.getProgram(record.getId());
                    else
                        record = channel.findProgram(record.getProgramTime(), record.getName());
                } else
                {
                    record = channel.currentProgram();
                }
            }
            if (record == null)
            {
                record = channel.currentProgram();
            }
            if (record != null)
                glv_epgs.setLastActivateIndex(record.getIndex(), false);
            if (record != null)
                glv_dates.setLastActivateIndex(record.getDateIndex(), false);
        }
    }

    /**
     * cIndex is scrolled to and marked as activate; sIndex is only scrolled to; -1 skips either.
     * focused passes focus to the scrolled row. deferPositioning defers positioning until the data
     * refresh finishes. Sets _channelSel, which the adapters installed on the first call read from
     * then on.
     */
    public void _setEPGDataSource(final Channel channel, int cIndex, int sIndex, final boolean focused, boolean deferPositioning)
    {
        // Final copies for the callbacks below.
        final int cIndex_f = cIndex;
        final int sIndex_f = sIndex;
        // Must be set before any refresh, because every adapter callback reads _channelSel.
        _channelSel = channel;
        glv_epgs.setItemNormalTextColor(R.color.fragment_cem_epg_list_item_record_tv_text_color);
        glv_epgs.setItemActivateTextColor(R.color.fragment_cem_epg_list_item_activate_tv_text_color);

        // The first call installs the adapter and listeners, and adds a finish listener that
        // positions using this call's indexes. That listener stays until a later call without
        // deferPositioning replaces it with null at the end of the else branch.
        if (!glv_epgs.isInitialize())
        {
            glv_epgs.setOnNotifyDataSetChangedFinishListener(new GeneralListView.RecyclerViewNotifyDataSetChangedListener()
            {
                @Override
                public void onNotifyDataFinish(boolean isFinish)
                {
                    // The bounds checks skip positioning when the refreshed list is shorter than
                    // the index.
                    if (cIndex_f != -1 && (cIndex_f < glv_epgs.items()))
                    {
                        // The row is placed half the list height from the top, for example 300
                        // pixels down in a 600-pixel list.
                        int offset = glv_epgs.getHeight() / 2;
                        glv_epgs.setSelectFromTop(cIndex_f, offset, focused);
                        glv_epgs.setLastActivateIndex(cIndex_f, focused);
                    }

                    if (sIndex_f != -1 && (sIndex_f < glv_epgs.items()))
                    {
                        int offset = glv_epgs.getHeight() / 2;
                        glv_epgs.setSelectFromTop(sIndex_f, offset, focused);
                    }
                }
            });
            glv_epgs.setViewAndData(R.layout.epg_list_item_layout, R.layout.epg_title_item_layout, new GeneralListView.IDataList()
            {
                @Override
                public int getCount()
                {
                    // The count is read from _channelSel on every call, so setting another channel
                    // and notifying switches the whole list to it.
                    return _channelSel.getProgramCount();
                }

                @Override
                public Object getItem(int position)
                {
                    return _channelSel.getProgram(position);
                }

                @Override
                public void fillView(View itemView, final int position, int viewType)
                {
                    ViewGroup vw = (ViewGroup) itemView;
                    final RecordedProgram p = _channelSel.getProgram(position);
                    if (p == null)
                        return;
                    // Normal rows are programs; any other type, as chosen by getItemType below, is
                    // a day title row.
                    if (viewType == GeneralListView.ItemType.ITEM_TYPE_NORMAL.ordinal())
                    {
                        ImageView iv_living = vw.findViewById(R.id.iv_living);
                        iv_living.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        TextView tv_time = (TextView) vw.findViewById(R.id.tv_time);
                        TextView tv_title = (TextView) vw.findViewById(R.id.tv_title);
                        TextView tv_type = (TextView) vw.findViewById(R.id.tv_type);
                        ImageView iv_collect = vw.findViewById(R.id.iv_collect);
                        ImageView iv_schedule = vw.findViewById(R.id.iv_schedule);

                        if (tv_time != null)
                            tv_time.setText(getProgramTimeStr(p));

                        if (tv_title != null)
                        {
                            tv_title.setText(p.getName());
                        }
                        if (tv_type != null)
                        {
                            // The current program shows the live label and the started animation,
                            // with a narrower title width. A recorded program shows the record
                            // label. Any other program hides both.
                            if (p.current())
                            {
                                tv_type.setVisibility(View.VISIBLE);
                                tv_type.setText(_live);
                                iv_living.setVisibility(View.VISIBLE);
                                // The live icon's drawable is used as an AnimationDrawable and
                                // started only when present.
                                AnimationDrawable anim = (AnimationDrawable) iv_living.getDrawable();
                                if (null != anim)
                                    anim.start();
                                tv_title.setMaxWidth((int) getResources().getDimension(R.dimen.fragment_cem_epg_list_item_living_title_max_width));
                            } else
                            {
                                if (p.recorded())
                                {
                                    tv_type.setVisibility(View.VISIBLE);
                                    tv_type.setText(_record);
                                    iv_living.setVisibility(View.GONE);
                                    tv_title.setMaxWidth((int) getResources().getDimension(R.dimen.fragment_cem_epg_list_item_title_normal_max_width));
                                } else
                                {
                                    tv_type.setVisibility(View.GONE);
                                    iv_living.setVisibility(View.GONE);
                                    tv_title.setMaxWidth((int) getResources().getDimension(R.dimen.fragment_cem_epg_list_item_title_normal_max_width));
                                }
                            }
                        }
                        // The activate colour is used only while the shown channel is the
                        // activated one, so browsing another channel never highlights its row at
                        // the same index.
                        if (position == glv_epgs.getLastActivateIndex() && _channelSel.equals(_channelInfo))
                        {
                            _colourEPGItemTextColor(itemView, true);
                        } else
                        {
                            _colourEPGItemTextColor(itemView, false);
                        }

                        // Favourites are matched by program ID, reservations by channel ID,
                        // channel name, program name and start time.
                        FavoriteProgram favoriteProgram = _collectVodManager.getFavorProgram(p.getId());
                        if (null != favoriteProgram)
                            iv_collect.setVisibility(View.VISIBLE);
                        else
                            iv_collect.setVisibility(View.INVISIBLE);

                        ReservedProgram reserved_record = _collectVodManager.findReservedProgram(
                                p.getChannelId(), p.getChannelName(), p.getName(), p.getProgramTime());
                        if (reserved_record != null)
                            iv_schedule.setVisibility(View.VISIBLE);
                        else
                            iv_schedule.setVisibility(View.INVISIBLE);
                    } else
                    {
                        // A title row shows the full day name, a comma, the month name, the day
                        // number and the day unit. For a date whose getDayInWeek is 2, getMonth is
                        // 0 and getDate is 5, the text is _fullWeeks[2] + ", " + _months[0] + " 5"
                        // + _dayUnit.
                        TextView tv_date = vw.findViewById(R.id.tv_date);
                        EPGDate date = p.getChannel().getEPGDate(p.getDateIndex());
                        String date_text = _fullWeeks[date.getDayInWeek()] + ", "
                                + _months[date.getMonth()] + " " + date.getDate()
                                + _dayUnit;
                        tv_date.setText(date_text);
                    }

                    // Each row is tagged with a detached copy of its program. The click listener
                    // and _setEPGSourceAndKeepStatus use it to find the program again after the
                    // data has changed.
                    itemView.setTag(new RecordedProgram(p).disAssociate());
                }

                private String getProgramTimeStr(RecordedProgram p)
                {
                    // Hour and minute are each formatted with ViewUtil.toTextN at width 2 and
                    // joined with a colon.
                    StringBuilder sb_time = new StringBuilder();
                    sb_time.append(ViewUtil.toTextN(p.getHour(), 2)).append(":")
                            .append(ViewUtil.toTextN(p.getMin(), 2));

                    return sb_time.toString();
                }

            }, new GeneralListView.IMultipleItemType()
            {

                @Override
                public int getItemType(int position)
                {
                    // Separator programs become title rows.
                    if (_channelSel.getProgram(position).seperator())
                        return GeneralListView.ItemType.ITEM_TYPE_TITLE.ordinal();

                    return GeneralListView.ItemType.ITEM_TYPE_NORMAL.ordinal();
                }

            });
            glv_epgs.setOnItemClickListener(new GeneralListView.RecyclerViewItemClickListener()
            {
                @Override
                public boolean recyclerViewItemClicked(View itemView, int position)
                {
                    // The program is looked up again by start time and name from the row's tag.
                    // The current program plays the channel through the channel listener, a future
                    // program only shows a toast and returns false, and a past program goes to the
                    // EPG listener. If the program no longer exists, the click is still reported
                    // as handled.
                    if (itemView == null)
                        return false;
                    RecordedProgram record = (RecordedProgram) itemView.getTag();

                    record = _channelSel.findProgram(record.getProgramTime(), record.getName());
                    if (record == null)
                        return true;

                    if (record.current())
                    {
                        if (_onChannelItemClickListener != null)
                            _onChannelItemClickListener.onItemClick(_channelSel);
                    } else
                    {
                        if (record.future())
                        {
                            _appCtx.toast(R.string.fragment_channel_epg_list_vod_not_create, false);
                            return false;
                        } else
                        {
                            if (_onEPGItemClickListener != null)
                                _onEPGItemClickListener.onItemClick(record);
                        }
                    }

                    return true;
                }
            });

            glv_epgs.setOnItemSelectedListener(new GeneralListView.RecyclerViewItemSelectedListener()
            {
                @Override
                public void recyclerViewItemSelected(View itemView, boolean selected, int position)
                {
                    // The title's selected state follows the row's selection.
                    TextView tv_title = (TextView) itemView.findViewById(R.id.tv_title);
                    if (selected)
                        tv_title.setSelected(true);
                    else
                        tv_title.setSelected(false);

                    // Selecting a program scrolls the date list to that program's date and
                    // activates it without taking focus.
                    if (selected)
                    {
                        RecordedProgram record = _channelSel.getProgram(position);
                        if (record != null)
                        {
                            _recordedSel = record;
                            glv_dates.setSelectFromTop(record.getDateIndex(), glv_dates.getHeight() / 2, false);
                            glv_dates.setLastActivateIndex(record.getDateIndex(), false);
                        }
                        if (glv_dates != null)
                            glv_dates.setNotifing(false);
                    }
                }
            });
            glv_epgs.setOnItemLongClickListener(new GeneralListView.RecyclerViewItemLongClickListener()
            {
                @Override
                public void recyclerviewItemLongClick(View itemView, int position)
                {
                    ImageView iv_collect = (ImageView) itemView.findViewById(R.id.iv_collect);
                    ImageView iv_schedule = (ImageView) itemView.findViewById(R.id.iv_schedule);

                    RecordedProgram record = _channelSel.getProgram(position);
                    if (record == null)
                        return;

                    // A long press toggles the favourite state of a recorded program and the
                    // reservation of a future one. Other programs change nothing.
                    if (record.recorded())
                    {
                        FavoriteProgram favoriteProgram = _collectVodManager.getFavorProgram(record.getId());
                        if (null != favoriteProgram)
                        {
                            iv_collect.setVisibility(View.GONE);
                            _collectVodManager.removeFavorProgram(favoriteProgram.getIndex());
                            _appCtx.toast(R.string.fragment_channel_item_collect_cancel, false);
                        } else
                        {
                            iv_collect.setVisibility(View.VISIBLE);
                            _collectVodManager.addFavorProgram(record.getId(), record.getName(),
                                    record.getChannelId(), record.getChannelName(),
                                    record.getProgramTime());
                            _appCtx.toast(R.string.fragment_channel_item_collect_success, false);
                        }
                    } else if (record.future())
                    {
                        ReservedProgram reserved = _collectVodManager.findReservedProgram(record.getChannelId(),
                                record.getChannelName(), record.getName(), record.getProgramTime());
                        if (null != reserved)
                        {
                            iv_schedule.setVisibility(View.INVISIBLE);
                            _collectVodManager.removeReservedProgram(reserved.getIndex());
                            _appCtx.toast(R.string.fragment_channel_item_collect_cancel, false);
                        } else
                        {
                            iv_schedule.setVisibility(View.VISIBLE);
                            _collectVodManager.addReservedProgram(record.getName(), record.getChannelId(),
                                    record.getChannelName(), record.getProgramTime());
                            _appCtx.toast(R.string.fragment_channel_item_reserved_success, false);
                        }
                    }
                }
            });
        } else
        {
            // Later calls only refresh. With deferPositioning, positioning waits for the refresh
            // to finish; without it, positioning happens now and the finish listener is cleared,
            // so an older one cannot reposition after a later refresh.
            glv_epgs.notifyDataChange();
            if (deferPositioning)
            {
                glv_epgs.setOnNotifyDataSetChangedFinishListener(new GeneralListView.RecyclerViewNotifyDataSetChangedListener()
                {
                    @Override
                    public void onNotifyDataFinish(boolean isFinish)
                    {
                        if (cIndex_f != -1 && (cIndex_f < glv_epgs.items()))
                        {
                            int offset = glv_epgs.getHeight() / 2;
                            glv_epgs.setSelectFromTop(cIndex_f, offset, focused);
                            glv_epgs.setLastActivateIndex(cIndex_f, focused);
                        }

                        if (sIndex_f != -1 && (sIndex_f < glv_epgs.items()))
                        {
                            int offset = glv_epgs.getHeight() / 2;
                            glv_epgs.setSelectFromTop(sIndex_f, offset, focused);
                        }
                    }
                });
            } else
            {
                // The activate index is bounded by the channel's program count and the scroll
                // index by the list's item count.
                if (cIndex != -1 && cIndex < channel.getProgramCount())
                {
                    int offset = glv_epgs.getHeight() / 2;
                    glv_epgs.setSelectFromTop(cIndex, offset, focused);
                    glv_epgs.setLastActivateIndex(cIndex, focused);
                }

                if (sIndex != -1 && (sIndex < glv_epgs.items()))
                {
                    int offset = glv_epgs.getHeight() / 2;
                    glv_epgs.setSelectFromTop(sIndex, offset, focused);
                }
                glv_epgs.setOnNotifyDataSetChangedFinishListener(null);
            }
        }
    }

    /**
     * Date-list counterpart of _setEPGDataSource: cIndex is scrolled to and activated, sIndex is
     * only scrolled to, -1 skips either. It also sets _channelSel. It has no deferred mode: every
     * call after the first positions at once and clears the finish listener.
     */
    public void _setDateDataSource(final Channel channel, int cIndex, int sIndex, final boolean focused)
    {

        final int cIndex_f = cIndex;
        final int sIndex_f = sIndex;
        _channelSel = channel;
        if (!glv_dates.isInitialize())
        {
            glv_dates.setOnNotifyDataSetChangedFinishListener(new GeneralListView.RecyclerViewNotifyDataSetChangedListener()
            {
                @Override
                public void onNotifyDataFinish(boolean isFinish)
                {
                    if (cIndex_f != -1 && (cIndex_f < glv_dates.items()))
                    {
                        int offset = glv_dates.getHeight() / 2;
                        glv_dates.setSelectFromTop(cIndex_f, offset, focused);
                        glv_dates.setLastActivateIndex(cIndex_f, focused);
                    }

                    if (sIndex_f != -1 && (sIndex_f < glv_dates.items()))
                    {
                        int offset = glv_dates.getHeight() / 2;
                        glv_dates.setSelectFromTop(sIndex_f, offset, focused);
                    }
                }
            });
            // The colours and adapter are set only once, on the first call.
            glv_dates.setItemNormalTextColor(R.color.fragment_cem_date_list_item_tv_text_color);
            glv_dates.setItemActivateTextColor(R.color.fragment_cem_epg_list_item_activate_tv_text_color);
            glv_dates.setViewAndData(R.layout.date_list_item_layout, new GeneralListView.IDataList()
            {
                @Override
                public int getCount()
                {
                    // Reads _channelSel on every call, like the program adapter.
                    return _channelSel.getEPGDateCount();
                }

                @Override
                public Object getItem(int position)
                {
                    return _channelSel.getEPGDate(position);
                }

                @Override
                public void fillView(View itemView, final int position, int viewType)
                {
                    ViewGroup vw = (ViewGroup) itemView;
                    EPGDate date = _channelSel.getEPGDate(position);
                    if (date == null)
                        return;
                    TextView tv_week = vw.findViewById(R.id.tv_week);
                    TextView tv_date = vw.findViewById(R.id.tv_date);
                    if (tv_week != null)
                        tv_week.setText(_weeks[date.getDayInWeek()]);
                    if (tv_date != null)
                        tv_date.setText(getDateStr(date));

                    // Only the activated date row gets the activate colour.
                    if (position == glv_dates.getLastActivateIndex())
                    {
                        _colourDateItemTextColor(itemView, true);
                    } else
                    {
                        _colourDateItemTextColor(itemView, false);
                    }

                    // Each row is tagged with a detached copy of its date.
                    itemView.setTag(new EPGDate(date).disAssociate());
                }

                private String getDateStr(EPGDate date)
                {
                    // Months are zero-based, as indexing _months shows, so 1 is added. A date with
                    // getMonth 0 and getDate 7 gives toTextN(1, 2) + "-" + toTextN(7, 2).
                    return ViewUtil.toTextN(date.getMonth() + 1, 2) + "-" + ViewUtil.toTextN(date.getDate(), 2);
                }
            });

            glv_dates.setOnItemClickListener(new GeneralListView.RecyclerViewItemClickListener()
            {
                @Override
                public boolean recyclerViewItemClicked(View itemView, int position)
                {
                    if (itemView == null)
                        return false;
                    EPGDate epgDate = _channelSel.getEPGDate(position);
                    if (epgDate != null)
                    {
                        // A click jumps the program list to the first program of that day. If the
                        // day's start entry is its separator, the program after it is used. The
                        // row is offset by the clicked row's height.
                        RecordedProgram firstProgram = _channelSel.getProgram(epgDate.getStartProgramIdx());
                        if (firstProgram.seperator())
                            firstProgram = firstProgram.getNext();
                        if (firstProgram == null)
                            return false;
                        glv_epgs.setSelectFromTop(firstProgram.getIndex(), itemView.getHeight(), false);
                    }
                    return true;
                }
            });
            glv_dates.setOnItemSelectedListener(new GeneralListView.RecyclerViewItemSelectedListener()
            {
                @Override
                public void recyclerViewItemSelected(View itemView, boolean selected, int position)
                {
                    // Selection here only recolours. A row is coloured only if it is the activated
                    // date.
                    if (position == glv_dates.getLastActivateIndex())
                    {
                        _colourDateItemTextColor(itemView, true);
                    } else
                    {
                        _colourDateItemTextColor(itemView, false);
                    }
                }
            });

        } else
        {
            glv_dates.notifyDataChange();
            if (cIndex != -1 && cIndex < channel.getProgramCount())
            {
                int offset = glv_dates.getHeight() / 2;
                glv_dates.setSelectFromTop(cIndex, offset, focused);
                glv_dates.setLastActivateIndex(cIndex, focused);
            }

            if (sIndex != -1 && (sIndex < glv_dates.items()))
            {
                int offset = glv_dates.getHeight() / 2;
                glv_dates.setSelectFromTop(sIndex, offset, focused);
            }
            glv_dates.setOnNotifyDataSetChangedFinishListener(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Builds the channel list first, because the restore and pending steps below use its
        // adapter. State is restored only when the view is recreated, that is once _firstLoading
        // is false. The values given to setPlayChannel or setPlayRecord win over the channel and
        // program saved in onDestroyView.
        super.onActivityCreated(savedInstanceState);
        _initView();
        if (!_firstLoading)
        {
            if (_restoreChannel != null || _restoreRecordedProgram != null)
            {
                if (_living)
                {
                    if (_restoreChannel != null)
                        _restoreViewStatus(_restoreChannel.getId(), _restoreChannel.getName(), null);
                    else
                        _restoreViewStatus(_restoreChannelID, _restoreChannelName, _recordedProgram == null ? null : _recordedProgram.getId());
                } else
                {
                    if (_restoreRecordedProgram != null)
                        _restoreViewStatus(_restoreRecordedProgram.getChannelId(), _restoreRecordedProgram.getChannelName(), _restoreRecordedProgram.getId());
                    else
                        _restoreViewStatus(_restoreChannelID, _restoreChannelName, _recordedProgram == null ? null : _recordedProgram.getId());
                }
            } else
            {
                if (_restoreChannelID != null)
                {
                    _restoreViewStatus(_restoreChannelID, _restoreChannelName, _recordedProgram == null ? null : _recordedProgram.getId());
                }
            }
        }

        // A pending recorded program is applied with its pending channel, which may be null and
        // then only moves the program list's activate row. A pending channel alone goes through
        // _onPlayChannelUI, which clears it.
        if (_pendingRecordedProgram != null)
        {
            _reloadChannelInfoAndEPGData(_pendingChannel, _pendingRecordedProgram);
            _pendingRecordedProgram = null;
        } else if (_pendingChannel != null)
        {
            _onPlayChannelUI(_pendingChannel);
        }

        Logger.log(Log.VERBOSE, "ChannelEPGFragment onActivityCreated excute");
    }

    @Override
    public void onDestroyView()
    {
        // Removes both LiveManager listeners and resets their IDs to -1 so the next onCreateView
        // registers again.
        super.onDestroyView();

		if (null != _liveManager && _onChannelsUpdatedListenerID != -1)
        {
			_liveManager.removeChannelsUpdatedListener(_onChannelsUpdatedListenerID);
            _onChannelsUpdatedListenerID = -1;
        }

		if (null != _liveManager && _onEPGUpdatedListenerID != -1)
        {
			_liveManager.removeEPGUpdateListener(_onEPGUpdatedListenerID);
            _onEPGUpdatedListenerID = -1;
        }

		// Saves the activated channel and program so onActivityCreated can restore them. The
		// program is stored as a detached copy.
		Channel channel = _liveManager.getChannel(glv_channels.getLastActivateIndex());
        if (null != channel)
        {
            _restoreChannelID = channel.getId();
            _restoreChannelName = channel.getName();
            _recordedProgram = channel.getProgram(glv_epgs.getLastActivateIndex());
            if (_recordedProgram != null)
                _recordedProgram = new RecordedProgram(_recordedProgram).disAssociate();
        }
        Logger.log(Log.VERBOSE, "ChannelEPGFragment onDestroyView excute");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        Logger.log(Log.VERBOSE, "ChannelEPGFragment onDetach excute");
        _isFocused = false;
    }

    @Override
    public boolean onFirstFocus() {
        View focusView = null;
        if ((glv_channels.getLastActivateIndex() != -1) && glv_channels.isVisible(glv_channels.getLastActivateIndex()))
            focusView = glv_channels.getItemView(glv_channels.getLastActivateIndex());
        if (focusView == null && glv_channels.getLastSelectIndex() != -1 && glv_channels.isVisible(glv_channels.getLastSelectIndex()))
            focusView = glv_channels.getItemView(glv_channels.getLastSelectIndex());
        _isFocused = true;
        if (focusView != null) {
            return focusView.requestFocus();
        } else {
            return super.onFirstFocus();
        }
    }

    @Override
    protected void _handMessage(Message msg)
    {
        // Runs the delayed refill for the channel posted in msg.obj; a null channel does nothing.
        // Live playback activates the current program only for the activated channel; for any
        // other channel it is just scrolled to. Recorded playback activates _recordedProgram when
        // it belongs to this channel. Example: browsing channel 12 while channel 3 plays shows
        // channel 12's guide at its current program without the activate colour.
        switch (msg.what)
        {
            case FILL_GLV_EPG_LIST_DELAY:
            {
                Channel channel = (Channel) msg.obj;
                if (channel != null)
                {
                    // Starts a guide load when the channel reports stale EPG; the EPG listener
                    // refills again once new data arrives.
                    if (channel.requireUpdateEPG())
                        _liveManager.loadChannelEPG(channel.getIndex());

                    if (_living)
                    {
                        RecordedProgram p = channel.currentProgram();
                        int epg_idx = -1, date_idx = -1;
                        if (p != null)
                        {
                            epg_idx = p.getIndex();
                            date_idx = p.getDateIndex();
                        }
                        if (channel.equals(_channelInfo))
                        {
                            _setEPGDataSource(channel, epg_idx, -1, false, false);
                            _setDateDataSource(channel, date_idx, -1, false);
                        } else
                        {
                            _setEPGDataSource(channel, -1, epg_idx, false, false);
                            _setDateDataSource(channel, -1, date_idx, false);
                        }
                    } else
                    {
                        if (_recordedProgram != null && _recordedProgram.getChannelId().equals(channel.getId()))
                        {
                            _setEPGDataSource(channel, _recordedProgram.getIndex(), -1, false, false);
                            _setDateDataSource(channel, _recordedProgram.getDateIndex(), -1, false);
                        } else
                        {
                            RecordedProgram p = channel.currentProgram();
                            int epg_idx = -1, date_idx = -1;
                            if (p != null)
                            {
                                epg_idx = p.getIndex();
                                date_idx = p.getDateIndex();
                            }

                            _setEPGDataSource(channel, -1, epg_idx, false, false);
                            _setDateDataSource(channel, -1, date_idx, false);
                        }
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    private void _reloadChannelInfoAndEPGData(Channel channel, RecordedProgram record)
    {
        if (channel != null && glv_channels != null && glv_channels.getLastActivateIndex() != -1 && glv_channels.getLastActivateIndex() != channel.getIndex())
        {
            View preView = glv_channels.getItemView(glv_channels.getLastActivateIndex());
            _colourItemTextColor(preView, false);
            if (channel.requireUpdateEPG())
                _liveManager.loadChannelEPG(channel.getIndex());
            _channelInfo = channel;

            if (record == null)
                record = channel.currentProgram();

            int emp_epg_idx = -1, emp_dt_idx = -1;
            if (record != null)
            {
                emp_epg_idx = record.getIndex();
                emp_dt_idx = record.getDateIndex();
            }

            // The activate and scroll targets are the same program. deferPositioning=true waits for
            // the refresh to finish before positioning.
            int sel_epg_idx = -1, sel_dt_idx = -1;
            if (record != null)
            {
                sel_epg_idx = record.getIndex();
                sel_dt_idx = record.getDateIndex();
            }
            // The program list positions after its refresh finishes; the date list positions at
            // once.
            _setEPGDataSource(channel, emp_epg_idx, sel_epg_idx, false, true);
            _setDateDataSource(channel, emp_dt_idx, sel_dt_idx, false);
            if (!glv_channels.isVisible(channel.getIndex()))
                glv_channels.scrollToPosition(channel.getIndex());
            _colourItemTextColor(glv_channels.getItemView(channel.getIndex()), true);
            _activity.selectionNavCategory(channel);
            // The channel row becomes both selected and activated without taking focus.
            glv_channels.setSelectIndex(channel.getIndex());
            glv_channels.setLastActivateIndex(channel.getIndex(), false);
        } else
        {
            if (glv_epgs.getLastActivateIndex() != record.getIndex())
            {
                glv_epgs.scrollToPosition(record.getIndex());
                glv_epgs.setLastActivateIndex(record.getIndex(), false);
            }
        }
    }

    private void _updateChannelInfoByPosition(int p, Channel channel)
    {
        if (glv_channels == null)
            return;
        _channelInfo = channel;
        _colourItemTextColor(glv_channels.getItemView(p), true);
        glv_channels.setLastActivateIndex(p, true);
    }

    private void _updateChannelItemEPG(int p, String epg)
    {
        if (!glv_channels.isVisible(p))
            glv_channels.scrollToPosition(p);

        View itemView = glv_channels.getItemView(p);
        if (itemView == null)
            return;

        CustomTextView tv_current_epg = (CustomTextView) itemView.findViewById(R.id.tv_current_epg);
        if (epg != null)
            tv_current_epg.setText(epg);
        else
            tv_current_epg.setText("");
    }

    /**
     * Marks the channel as activated and fills the lists, positioned on the program recordID names
     * or, when it does not resolve, on the current program. A channel that cannot be found leaves
     * everything unchanged.
     */
    private void _restoreViewStatus(String channelID, String channelName,String recordID) {

        Channel channel = _liveManager.findChannel(channelID, channelName);
        if (channel != null) {
            // The activate index is set before the lists are filled, so fillView colours the
            // restored row.
            glv_channels.setLastActivateIndex(channel.getIndex(), false);
            RecordedProgram record = null;
            int dateIndex = -1;
            int epgIndex = -1;
            record = channel.currentProgram();
            if (recordID != null) {
                RecordedProgram restored = channel.getProgram(recordID);
                if (restored != null) {
                    epgIndex = restored.getIndex();
                    dateIndex = restored.getDateIndex();
                }
            }
            // If recordID is null or no longer resolves, the current program is used. With neither
            // available, the lists are left unfilled.
            if (epgIndex == -1) {
                if (record != null) {
                    epgIndex = record.getIndex();
                    dateIndex = record.getDateIndex();
                }
            }
            if (epgIndex != -1) {
                _setEPGDataSource(channel, epgIndex, -1, false, false);
                _setDateDataSource(channel, dateIndex, -1, false);
            }
        }
    }

    private void _initView() {
        // Installs the channel adapter and its listeners; without a view it does nothing. The
        // empty finish listener replaces any earlier one, so no positioning runs after channel
        // refreshes.
        if (glv_channels != null)
        {
            glv_channels.setOnNotifyDataSetChangedFinishListener(new GeneralListView.RecyclerViewNotifyDataSetChangedListener() {
                @Override
                public void onNotifyDataFinish(boolean isFinish) {
                }
            });


            int thumbWidth = getResources().getDimensionPixelSize(R.dimen.fragment_cem_channel_list_item_thumb_width);
            int thumbHeight = getResources().getDimensionPixelSize(R.dimen.fragment_cem_channel_list_item_thumb_height);
            // Logos are loaded at the thumbnail size from resources.
            final ImageSize cover_size = new ImageSize(thumbWidth,thumbHeight);
            glv_channels.setViewAndData(R.layout.channel_list_item_layout, new GeneralListView.IDataList() {
                @Override
                public int getCount()
                {
                    return _liveManager.getChannelCount();
                }

                @Override
                public Object getItem(int position)
                {
                    return _liveManager.getChannel(position);
                }

                @Override
                public void fillView(final View itemView, int position, int viewType)
                {
                    ViewGroup vw = (ViewGroup) itemView;
                    final Channel channel = _liveManager.getChannel(position);
                    if (channel == null)
                        return;
                    TextView no = (TextView) vw.findViewById(R.id.tv_no);
                    ImageView iv_free = (ImageView) vw.findViewById(R.id.iv_free);
                    final ImageView iv_logo = (ImageView) vw.findViewById(R.id.iv_channel_logo);
                    TextView tv_title = (TextView) vw.findViewById(R.id.tv_title);
                    ImageView iv_collect = (ImageView) vw.findViewById(R.id.iv_collect);
                    CustomTextView tv_current_epg = (CustomTextView) vw.findViewById(R.id.tv_current_epg);
                    // The shown channel number is the list position plus one.
                    no.setText(ViewUtil.toTextN(position + 1, 2));
                    // The tag holds the ChannelInfo from the row's last bind. The logo is reloaded
                    // only when the row now shows a different channel, meaning neither the ID nor
                    // the name matches, so rebinding the same row keeps its logo.
                    Channel.ChannelInfo last_channel_info = null;
                    if (itemView.getTag() instanceof Channel.ChannelInfo)
                        last_channel_info = (Channel.ChannelInfo) itemView.getTag();

                    itemView.setTag(channel.getChannelInfo());
                    if (last_channel_info == null || !(last_channel_info.getId().equals(channel.getId()) || last_channel_info.getName().equals(channel.getName()))) {
                        ImageLoader.getInstance().displayImage("", iv_logo);
                        // Loading is asynchronous. On completion the tag is checked again, because
                        // a recycled row may by then show another channel. The bitmap is set only
                        // while the fragment is on its activity.
                        ImageLoader.getInstance().loadImage(channel.getLogoUrl(), cover_size, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
                                if (isOnActivity()) {
                                    Channel.ChannelInfo check_channel_info = (Channel.ChannelInfo) itemView.getTag();
                                    if (check_channel_info != null && (check_channel_info.getId().equals(channel.getId()) || check_channel_info.getName().equals(channel.getName()))) {
                                        ImageView iv_logo = (ImageView) itemView.findViewById(R.id.iv_channel_logo);
                                        iv_logo.setImageBitmap(loadedImage);
                                    }
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
                    }
                    tv_title.setText(channel.getName());

                    RecordedProgram p = channel.currentProgram();
                    if (p != null)
                    {
                        tv_current_epg.setText(p.getName());
                    }else
                    {
                        tv_current_epg.setText("");
                    }
                    // The free-channel icon is hidden for every row.
                    iv_free.setVisibility(View.INVISIBLE);
                    // Favourite channels are matched by both ID and name.
                    FavoriteChannel channelCollected = _collectLiveManager.findFavorChannel(channel.getId(), channel.getName());
                    if (null != channelCollected)
                        iv_collect.setVisibility(View.VISIBLE);
                    else
                        iv_collect.setVisibility(View.GONE);

                    // The activated row keeps the activate colour across rebinds.
                    if (position == glv_channels.getLastActivateIndex())
                    {
                        _colourItemTextColor(itemView, true);
                    } else
                    {
                        _colourItemTextColor(itemView, false);
                    }
                }
            });

            glv_channels.setOnItemSelectedListener(new GeneralListView.RecyclerViewItemSelectedListener() {
                @Override
                public void recyclerViewItemSelected(View itemView, boolean selected, int position) {
                    CustomTextView tv_current_epg = (CustomTextView) itemView.findViewById(R.id.tv_current_epg);
                    TextView tv_title = (TextView) itemView.findViewById(R.id.tv_title);
                    final Channel channel = _liveManager.getChannel(position);

                    // Selecting a new row posts the delayed refill, unless the first load is still
                    // running. Holding down across five channels posts and removes the message
                    // five times, so only the last channel's guide is loaded.
                    if (selected) {
                        tv_current_epg.setSelected(true);
                        tv_title.setSelected(true);
                        if (!_firstLoading && position != glv_channels.getLastSelectIndex()) {
                            _handler.removeMessages(FILL_GLV_EPG_LIST_DELAY);
                            {
                                Message msg = new Message();
                                msg.what = FILL_GLV_EPG_LIST_DELAY;
                                msg.obj = channel;
                                _handler.sendMessageDelayed(msg, 250L);
                            }
                        }
                    } else {
                        tv_current_epg.setSelected(false);
                        tv_title.setSelected(false);
                    }

                    // Selection changes never move the activate colour; it follows the activated
                    // index.
                    if (position == glv_channels.getLastActivateIndex()) {
                        _colourItemTextColor(itemView, true);
                    } else {
                        _colourItemTextColor(itemView, false);
                    }
                }
            });

            glv_channels.setOnItemClickListener(new GeneralListView.RecyclerViewItemClickListener() {
                @Override
                public boolean recyclerViewItemClicked(View itemView, int position) {
                    if (itemView == null)
                        return false;

                    Logger.log(Log.VERBOSE, "click item position:" + position + ",lastActivateIndex:" + glv_channels.getLastActivateIndex());
                    // The previous activated row loses its colour before the clicked channel is
                    // handed to the listener, which plays it.
                    if (glv_channels.getLastActivateIndex() != -1) {
                        View preView = glv_channels.getItemView(glv_channels.getLastActivateIndex());
                        if (preView != null)
                            _colourItemTextColor(preView, false);
                    }

                    final Channel channel = _liveManager.getChannel(position);
                    if (_onChannelItemClickListener != null)
                        _onChannelItemClickListener.onItemClick(channel);

                    // The clicked channel becomes activated, and both lists are filled and
                    // activated on its current program. When it has none, they are refreshed
                    // without positioning.
                    if (channel.requireUpdateEPG())
                        _liveManager.loadChannelEPG(channel.getIndex());

                    RecordedProgram p = channel.currentProgram();
                    _channelInfo = channel;

                    _setEPGDataSource(channel, p == null ? -1 : p.getIndex(), -1, false, false);
                    _setDateDataSource(channel, p == null ? -1 : p.getDateIndex(), -1, false);
                    _colourItemTextColor(itemView, true);
                    _activity.selectionNavCategory(channel);

                    return true;
                }
            });

            glv_channels.setOnItemLongClickListener(new GeneralListView.RecyclerViewItemLongClickListener() {
                @Override
                public void recyclerviewItemLongClick(View itemView, int position) {
                    ImageView iv_collect = (ImageView) itemView.findViewById(R.id.iv_collect);
                    final Channel channel = _liveManager.getChannel(position);
                    if (channel == null)
                        return;

                    // A long press toggles the channel's favourite state and updates the icon and
                    // the toast at once.
                    FavoriteChannel channelCollected = _collectLiveManager.findFavorChannel(channel.getId(), channel.getName());
                    if (null != channelCollected) {
                        _collectLiveManager.removeFavorChannel(channelCollected.getId());
                        iv_collect.setVisibility(View.GONE);
                        _appCtx.toast(R.string.fragment_channel_item_collect_cancel, false);
                    } else {
                        _collectLiveManager.addFavorChannel(channel.getId(), channel.getName());
                        iv_collect.setVisibility(View.VISIBLE);
                        _appCtx.toast(R.string.fragment_channel_item_collect_success, false);
                    }
                }
            });
        }
    }

    private void _colourEPGItemTextColor(View itemView, boolean isSelect) {
        // Does nothing for a missing view or a detached fragment, since getResources needs the
        // fragment to be attached. Time and title switch between the activate colour and the
        // normal program colour.
        if (itemView == null || !isAdded()) {
            return;
        }
        TextView tv_time = (TextView) itemView.findViewById(R.id.tv_time);
        TextView tv_title = (TextView) itemView.findViewById(R.id.tv_title);
        if (isSelect) {
            if (tv_time != null) {
                tv_time.setTextColor(getResources().getColor(R.color.main_channel_list_item_activate_color));
            }

            if (tv_title != null) {
                tv_title.setTextColor(getResources().getColor(R.color.main_channel_list_item_activate_color));
            }
        } else {
            if (tv_time != null) {
                tv_time.setTextColor(getResources().getColor(R.color.fragment_cem_epg_list_item_record_tv_text_color));
            }

            if (tv_title != null) {
                tv_title.setTextColor(getResources().getColor(R.color.fragment_cem_epg_list_item_record_tv_text_color));
            }
        }
    }

    private void _colourDateItemTextColor(View itemView, boolean isSelect) {
        // The date-row counterpart of _colourEPGItemTextColor, with the same guard; day name and
        // date switch between the activate and normal date colours.
        if (itemView == null || !isAdded()) {
            return;
        }
        TextView tv_week = (TextView) itemView.findViewById(R.id.tv_week);
        TextView tv_date = (TextView) itemView.findViewById(R.id.tv_date);
        if (isSelect) {
            if (tv_week != null) {
                tv_week.setTextColor(getResources().getColor(R.color.main_channel_list_item_activate_color));
            }

            if (tv_date != null) {
                tv_date.setTextColor(getResources().getColor(R.color.main_channel_list_item_activate_color));
            }
        } else {
            if (tv_week != null) {
                tv_week.setTextColor(getResources().getColor(R.color.fragment_cem_date_list_item_tv_text_color));
            }

            if (tv_date != null) {
                tv_date.setTextColor(getResources().getColor(R.color.fragment_cem_date_list_item_tv_text_color));
            }
        }
    }

    private void _colourItemTextColor(View itemView, boolean isSelect) {
        // Colours a channel row's number, title and current-program text, using the activate
        // colour for all three or a separate normal colour for each.
        if (itemView == null || !isAdded()) {
            return;
        }
        TextView tv_no = (TextView) itemView.findViewById(R.id.tv_no);
        TextView tv_title = (TextView) itemView.findViewById(R.id.tv_title);
        CustomTextView tv_current_epg = (CustomTextView) itemView.findViewById(R.id.tv_current_epg);
        if (isSelect) {
            if (tv_no != null) {
                tv_no.setTextColor(getResources().getColor(R.color.main_channel_list_item_activate_color));
            }

            if (tv_title != null) {
                tv_title.setTextColor(getResources().getColor(R.color.main_channel_list_item_activate_color));
            }

            if (tv_title != null) {
                tv_current_epg.setTextColor(getResources().getColor(R.color.main_channel_list_item_activate_color));
            }
        } else {
            if (tv_no != null) {
                tv_no.setTextColor(getResources().getColor(R.color.main_channel_list_item_tv_no_text_color));
            }

            if (tv_title != null) {
                tv_title.setTextColor(getResources().getColor(R.color.navigator_widget_view_tv_time_text_color));
            }

            if (tv_title != null) {
                tv_current_epg.setTextColor(getResources().getColor(R.color.main_channel_list_item_tv_current_epg_text_color));
            }
        }
    }

    /**
     * Receives the channel to play, either from a click on a channel row or from a click on its
     * current program.
     */
    public interface OnChannelItemClickListener
    {
        void onItemClick(Channel channel);
    }

    /**
     * Receives a past program clicked in the program list; future programs and the current one
     * never reach it.
     */
    public interface OnEPGItemClickListener
    {
        void onItemClick(RecordedProgram record);
    }
}
