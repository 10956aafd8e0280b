/*
 * Keeps one customer's favorite programs and time-based reminders in memory and in two JSON files
 * under rootPath/collected, one pair per customer id given to start. New items go to the front of
 * each list, and every item's index equals its list position; lookup maps by id, time and channel
 * sit beside the lists. Favorite changes reach change listeners as batches of ChangedProgram
 * events, and each real file write is reported to update listeners. Begin/commit pairs hold back
 * the file write, and for favorites also the event batch, until commit. A repeating timer and a
 * clock-reset listener scan the reminders and hand at most one due reminder per scan to notify
 * listeners.
 */
package b00li.tv;

import android.util.Pair;

import b00li.listener.IListener;
import b00li.listener.IListener1;
import b00li.listener.ListenerHelper;
import b00li.listener.ListenerHelper1;
import b00li.util.FS;
import b00li.util.ResetableTime;
import b00li.util.Timer;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectedProgramManager
{
    /**
     * Receives each selected program as an editable FavorProgramInfo together with its time in
     * seconds; changes the callback makes to the info's fields are copied back onto the stored
     * item after it returns.
     */
    public static interface IFavorProgramCallBack
    {
        // channelId和channelName都为空,则表示所有节目都要筛选
        // return false, 表示不找了,返回true,继续筛选
        boolean onCallBack(FavorProgramInfo favorProgramInfo,long programTime);
    }

    /**
     * Mutable copy of a program's id, name and channel fields, built fresh for each callback call,
     * so the stored item stays untouched until the edits are compared against it.
     */
    public static class FavorProgramInfo
    {
        public String id;
        public String name;
        public String channelId;
        public String channelName;
        public FavorProgramInfo(String id,String name,String channelId,String channelName)
        {
            this.id = id;
            this.name = name;
            this.channelId = channelId;
            this.channelName = channelName;
        }
    }

    /**
     * Copies the edits an IFavorProgramCallBack makes to a FavorProgramInfo back onto a
     * FavoriteProgram. An empty id deletes the program. A new id is taken only if no other program
     * already has it; otherwise the id change is ignored. proceed holds the callback's continue
     * flag, and changed records any edit.
     */
    private static class FavorProgramsCallback
    {
        /**
         * Holds the value the callback last returned; the revalidate loops test it before visiting
         * the next item.
         */
        boolean proceed = true;
        boolean changed = false;
        private IFavorProgramCallBack cb;
        private CollectedProgramManager owner;

        FavorProgramsCallback(IFavorProgramCallBack cb,CollectedProgramManager owner)
        {
            this.cb = cb;
            this.owner = owner;
        }

        // 返回true表示该节目已被删除
        boolean modify(FavoriteProgram fp)
        {
            FavorProgramInfo info = new FavorProgramInfo(fp.getId(),fp.getName(),
                    fp.getChannelId(),fp.getChannelName());
            // The return value is stored before any edit is applied, so a callback that returns
            // false still has its edits to the current program applied; only later programs are
            // skipped.
            proceed = cb.onCallBack(info,fp._programTime);
            if(!info.id.equals(fp.getId()))
            {
                if(info.id.isEmpty())
                {
                    // Removing by index shifts later programs down one slot, which is why the
                    // full-list loop in revalidateFavorPrograms steps its counter back when this
                    // returns true.
                    owner.removeFavorProgram(fp.getIndex());
                    changed = true;
                    return true;
                }
                else
                {
                    // The map is re-keyed remove-then-put so the program ends up under the new id
                    // alone; if the new id is taken, the old id stays and the name and channel
                    // edits below still apply.
                    if(!owner._programsById.containsKey(info.id))
                    {
                        owner._programsById.remove(fp.getId());
                        fp._id = info.id;
                        owner._programsById.put(info.id,fp);
                        changed = true;
                    }
                }
            }
            if(!info.name.equals(fp._name))
            {
                fp._name = info.name;
                changed = true;
            }
            if(!info.channelId.equals(fp._channelId))
            {
                fp._updateChannelId(info.channelId);
                changed = true;
            }
            if(!info.channelName.equals(fp._channelName))
            {
                fp._updateChannelName(info.channelName);
                changed = true;
            }
            return false;
        }
    }

    /**
     * An empty name deletes the reservation. A new non-empty id is applied only while the
     * reservation has no id yet, and then also adds a favorite with that id and the reservation's
     * time. favoritesChanged marks the favorites dirty, reservedChanged the reservations.
     */
    private static class ReservedProgramsCallback
    {
        boolean proceed = true;
        boolean favoritesChanged = false;
        boolean reservedChanged = false;
        private IFavorProgramCallBack cb;
        private CollectedProgramManager owner;

        ReservedProgramsCallback(IFavorProgramCallBack cb,CollectedProgramManager owner)
        {
            this.cb = cb;
            this.owner = owner;
        }

        // 返回true表示该提醒已被删除
        boolean modify(ReservedProgram rp)
        {
            FavorProgramInfo info = new FavorProgramInfo(rp.getId(),rp.getName(),
                    rp.getChannelId(),rp.getChannelName());
            proceed = cb.onCallBack(info,rp._programTime);

            // The name is compared first because an empty name deletes the reservation, and a
            // deleted reservation gets none of the later edits.
            if(!info.name.equals(rp._name))
            {
                reservedChanged = true;
                if(info.name.isEmpty())
                {
                    owner.removeReservedProgram(rp.getIndex());
                    return true;
                }
                else
                    rp._name = info.name;
            }
            if(!info.channelId.equals(rp._channelId))
            {
                rp._updateChannelId(info.channelId);
                reservedChanged = true;
            }
            if(!info.channelName.equals(rp._channelName))
            {
                rp._updateChannelName(info.channelName);
                reservedChanged = true;
            }
            // An id is taken only while the reservation has none; once it carries an id, a
            // different id from the callback is ignored.
            if(!info.id.equals(rp.getId()) && rp._id.isEmpty())
            {
                if(!info.id.isEmpty())
                {
                    // When that id is already a favorite, addFavorProgram updates it in place
                    // instead of adding one; inside revalidateReserved its save is held by the
                    // open programs transaction.
                    owner.addFavorProgram(info.id,info.name,
                            info.channelId,info.channelName,rp._programTime);
                    reservedChanged = true;
                    rp._id = info.id;
                    favoritesChanged = true;
                }
            }
            return false;
        }
    }


    /**
     * One favorite change event: the program id, its change type and a FavoriteProgramItem
     * snapshot taken when the event was raised.
     */
    public static class ChangedProgram extends ChangedData<String,FavoriteProgramItem>
    {
        public ChangedProgram(String id,int changedType,FavoriteProgramItem item)
        {
            super(id,changedType,item);
        }
    }

    /**
     * Batch of ChangedProgram events handed to change listeners in one call.
     */
    public static class ChangedPrograms extends ChangedDataSet<String,FavoriteProgramItem> {}

    /**
     * Listeners receive whole batches, either right after a single change or at commit time.
     */
    private ListenerHelper1<ChangedPrograms> _changedListeners =
            new ListenerHelper1<ChangedPrograms>();

    // 改变缓存
    private ChangedPrograms _changedPrograms = new ChangedPrograms();

    // 事务处理计数,0,没有事务
    private int _programsTransaction;

    public CollectedProgramManager(String rootPath,ResetableTime rt)
    {
        String path = rootPath + "/collected";
        if(!FS.mkdirs(path))
            throw new RuntimeException("Can't make collected root");

        _collectedRoot = path;
        // _customerId is still empty here, so both loads return without reading; files are read
        // only after start receives a non-empty id.
        _loadPrograms();
        _loadReserved();
        _rt = rt;
        // The handle is kept so destroy can detach this listener from the clock.
        _timeChangedHandle = _rt.addTimeResetListener(new IListener1<Long>() {
            @Override
            public void onListen(Long delta) {
                // Only a clock reset larger than 30 * 1000 in either direction triggers an
                // immediate scan; smaller drifts wait for the next timer tick.
                if (Math.abs(delta) > 30 * 1000 || _firstTimeUpdate) {
                    _firstTimeUpdate = false;
                    _handleTimeChanged();
                }
            }
        });

        _notifyTimer = new Timer() {
            @Override
            protected void onTimeout() {
                _doScanNotify();
            }
        };

        // Once startNotify starts it, the timer calls _doScanNotify at this interval.
        _notifyTimer.setInterval(10 * 1000);
    }

    // 获取当前时间
    public long getCurrentTime() {
        // Integer division truncates, giving the seconds scale programTime uses, e.g. 1500999
        // becomes 1500.
        return _rt.getTime() / 1000;
    }

    // 开启替换事务模式.这个适合进行大量操作的时候,
    // 在最后commit一次.这样,可以增加效率
    public void beginProgramsTransaction()
    {
        // Transactions do not nest: a second begin is ignored, and the first commit ends the
        // transaction for every caller.
        if(_programsTransaction != 0)
            return;

        // Starting at 1 lets _savePrograms count deferred saves upward from here; commit writes
        // the file only when the count has reached 2 or more.
        _programsTransaction = 1;
    }

    // 是否在事务中
    public boolean inProgramsTransaction()
    {
        return _programsTransaction != 0;
    }

    public void commitProgramsTransaction()
    {
        if(_programsTransaction == 0)
            return;

        // Queued events are sent before the file is written; while resetPrograms runs they are
        // discarded instead, since the set is replaced either way.
        if(!_changedPrograms.isEmpty()) {
            ChangedPrograms changedPrograms = _changedPrograms;
            _changedPrograms = new ChangedPrograms();
            if(!_reseting)
                _changedListeners.call(changedPrograms);
        }

        // A count of 1 means nothing asked to save while the transaction was open, so the write is
        // skipped.
        if(_programsTransaction < 2)
        {
            _programsTransaction = 0;
            return;
        }
        // The count is cleared first; otherwise _savePrograms would only increment it again and
        // never write.
        _programsTransaction = 0;
        _savePrograms();
    }

    public void start(String customerId)
    {
        // null is treated like an empty id, which unloads everything and makes the add, clear,
        // revalidate and save calls return without doing anything.
        if(customerId == null)
            customerId = "";

        // Calling start again with the current id does not reload from disk.
        if(customerId.equals(_customerId))
            return;

        _customerId = customerId;

        if(customerId.isEmpty())
            _unload();
        else
            _load();
    }


    ///////////////////////////////////////////////////////////////////////////////
    // 提醒
    ///////////////////////////////////////////////////////////////////////////////
    public void beginReservedTransaction()
    {
        if(_reservedTransaction != 0)
            return;

        // Same counting as the programs transaction: _saveReserved adds one per deferred save, and
        // commit writes only when the count is 2 or more.
        _reservedTransaction = 1;
    }

    public boolean inReservedTransaction()
    {
        return _reservedTransaction != 0;
    }

    public void commitReservedTransaction()
    {
        if(_reservedTransaction == 0)
            return;

        if(_reservedTransaction < 2)
        {
            _reservedTransaction = 0;
            return;
        }

        // Cleared before saving so _saveReserved writes instead of counting.
        _reservedTransaction = 0;
        _saveReserved();
    }

    /**
     *
     * @param id pid
     * @param name 节目名字
     * @param channelId cid
     * @param channelName 频道名字
     * @param programTime 节目时间,这是unix时间.但是是按秒的.而getCurrentTime也是按秒取
     */
    public void addFavorProgram(String id, String name, String channelId, String channelName,
                                long programTime) {
        if(_customerId.isEmpty())
            return;

        // An id already present updates that favorite in place, raising a change event and saving
        // only if some field differs; its list position is kept.
        FavoriteProgram fp = _programsById.get(id);
        if(fp == null)
        {
            FavoriteProgram pc = new FavoriteProgram(this,id,name,channelId,channelName,
                    programTime,0,false);
            // Every existing index moves up one so the new program can take index 0; e.g. indexes
            // 0 and 1 become 1 and 2.
            for(int i = 0; i < _programs.size(); ++i) {
                _programs.get(i)._index += 1;
            }

            if(_programs.size() != 0)
                _programs.add(0,pc);
            else
                _programs.add(pc);
            _programsById.put(id,pc);
            _sendPgmInsert(pc);
            _savePrograms();
        }
        else
        {
            boolean changed = false;
            if(!fp._channelId.equals(channelId))
            {
                fp._channelId = channelId;
                changed = true;
            }
            if(!fp._channelName.equals(channelName))
            {
                fp._channelName = channelName;
                changed = true;
            }
            if(!fp._name.equals(name))
            {
                fp._name = name;
                changed = true;
            }
            if(fp._programTime != programTime) {
                fp._programTime = programTime;
                changed = true;
            }

            if(changed)
            {
                _sendPgmChanged(fp);
                _savePrograms();
            }
        }
    }

    /**
     * 删除指定的
     * @param id pid
     */
    public void removeFavorProgram(String id)
    {
        // Unknown ids are ignored.
        FavoriteProgram fp = _programsById.get(id);
        if(fp == null)
            return;

        removeFavorProgram(fp.getIndex());
    }

    /**
     * 删除
     */
    public void removeFavorProgram(int n)
    {
        // Out-of-range indexes are ignored, so callers need not check bounds.
        if(n < 0)
            return;
        if(n >= _programs.size())
            return;

        FavoriteProgram fp = _programs.get(n);
        _programsById.remove(fp.getId());
        _sendPgmDelete(fp);
        // Later programs shift down one index; e.g. removing index 1 from 0, 1, 2 moves the old
        // third item to index 1.
        for(int i = n + 1; i < _programs.size(); ++i)
            _programs.get(i)._index -= 1;
        _programs.remove(n);
        fp.drop();
        _savePrograms();
    }

    public void clearFavorProgram()
    {
        if(_customerId.isEmpty())
            return;

        if(_programs.isEmpty())
            return;

        // Each program gets its own delete event; inside a transaction they all reach listeners in
        // one batch at commit.
        for(int i = 0; i < _programs.size(); ++i)
        {
            FavoriteProgram fp = _programs.get(i);
            // 这里,不去除对id与节目映射,因为,所有数据都清空了
            _sendPgmDelete(fp);
            fp.drop();
        }
        _programs.clear();
        _programsById.clear();
        _savePrograms();
    }

    public int getFavorProgramCount()
    {
        return _programs.size();
    }
    public FavoriteProgram getFavorProgram(int n)
    {
        // Returns null rather than throwing for indexes outside 0 to count minus 1.
        if(n < 0)
            return null;

        if(n >= _programs.size())
            return null;

        return _programs.get(n);
    }
    public FavoriteProgram getFavorProgram(String id)
    {
        return _programsById.get(id);
    }

    // 收藏节目信息保存后通知
    public int addFavorProgramUpdateListener(IListener listener)
    {
        // Listeners are called after each real write of the favorites file, not when a save is
        // only counted inside a transaction.
        return _programsUpdateListeners.addHandler(listener);
    }
    public void removeFavorProgramUpdateListener(int h)
    {
        _programsUpdateListeners.removeHandler(h);
    }

    /**
     *
     * @param programTime 这是unix时间,但是是按秒的
     */
    public void addReservedProgram(String name, String channelId, String channelName,
                                   long programTime) {
        if(_customerId.isEmpty())
            return;

        // findReservedProgram returns any reservation at the same programTime, even one with no
        // matching channel, so a second reservation at an already-used time is not added.
        if(findReservedProgram(channelId,channelName,name,programTime) != null)
            return;

        ReservedProgram rp = new ReservedProgram(this,name,channelId,channelName,programTime,
                0);
        // Indexes shift up one so the new reservation can take index 0, as with favorites.
        for(int i = 0; i < _reserved.size(); ++i)
            _reserved.get(i)._index += 1;

        if(_reserved.isEmpty())
            _reserved.add(rp);
        else
            _reserved.add(0,rp);
        // findReservedProgram and _doScanNotify both read reservations through this time index.
        _reservedByTime.put(programTime,rp);
        _saveReserved();
    }


    /**
     * 删除
     */
    public void removeReservedProgram(int n)
    {
        if(n < 0)
            return;
        if(n >= _reserved.size())
            return;

        ReservedProgram rp = _reserved.get(n);
        // Removes just this key/value pair, leaving other reservations at the same time in the
        // index.
        _reservedByTime.remove(rp.getProgramTime(),rp);
        for(int i = n + 1; i < _reserved.size(); ++i)
            _reserved.get(i)._index -= 1;
        _reserved.remove(n);
        rp.drop();
        _saveReserved();
    }

    public void clearReservedProgram()
    {
        if(_customerId.isEmpty())
            return;

        if(_reserved.isEmpty())
            return;

        for(int i = 0; i < _reserved.size(); ++i)
        {
            ReservedProgram rp = _reserved.get(i);
            rp.drop();
        }
        _reservedByChannelName.clear();
        _reservedByChannelId.clear();
        _reservedByTime.clear();
        _reserved.clear();
        _saveReserved();
    }

    public int getReservedProgramCount()
    {
        return _reserved.size();
    }

    public ReservedProgram getReservedProgram(int n)
    {
        if(n < 0)
            return null;

        if(n >= _reserved.size())
            return null;

        return _reserved.get(n);
    }

    // 同一时间的提醒中,频道id匹配得10分,频道名匹配得5分,取分数最高的
    public ReservedProgram findReservedProgram(String channelId,String channelName,
                                               String name,long programTime)
    {
        // Only reservations at exactly programTime are considered, and name does not affect the
        // score; e.g. A matching only the channel name scores 5, B matching channel id and name
        // scores 15, so B is returned.
        ArrayList<Pair<Integer,ReservedProgram>> candidates =
                new ArrayList<Pair<Integer,ReservedProgram>>();

        Collection<ReservedProgram> collection = _reservedByTime.get(programTime);
        for(ReservedProgram rp:collection)
        {
            int score = 0;
            if(rp.getChannelId().equals(channelId))
                score += 10;

            if(rp.getChannelName().equals(channelName))
                score += 5;

            candidates.add(Pair.create(score,rp));
        }

        // No reservation at that time gives null.
        if(candidates.isEmpty())
            return null;

        int bestScore = -1;
        ReservedProgram best = null;
        for(int i = 0; i < candidates.size(); ++i)
        {
            if(best == null)
            {
                bestScore = candidates.get(i).first;
                best = candidates.get(i).second;
            }
            else
            {
                // Strict greater-than keeps the first of equally scored candidates, in the sorted
                // value order of the time index.
                if(candidates.get(i).first > bestScore)
                {
                    bestScore = candidates.get(i).first;
                    best = candidates.get(i).second;
                }
            }
        }
        return best;
    }

    // 提醒节目信息保存后通知
    public int addReservedProgramUpdateListener(IListener listener)
    {
        // Called after each real write of the reminders file.
        return _reservedUpdateListeners.addHandler(listener);
    }
    public void removeReservedProgramUpdateListener(int h)
    {
        _reservedUpdateListeners.removeHandler(h);
    }

    // 开始通知
    public void startNotify() {
        // Scans run on timer ticks; clock resets also trigger scans only while the timer is
        // active.
        _notifyTimer.start();
    }

    // 停止通知
    public void stopNotify() {
        _notifyTimer.stop();
    }

    // 添加提醒通知监听
    public int addReservedProgramNotifyListener(IListener1<ReservedProgram> listener) {
        // Each listener receives at most one reminder per scan.
        return _notifyListeners.addHandler(listener);
    }
    // 移除提醒通知监听
    public void removeReservedProgramNotifyListener(int h) {
        _notifyListeners.removeHandler(h);
    }

    public void destroy() {
        stopNotify();
        _notifyListeners.removeHandler(-1);
        _reservedUpdateListeners.removeHandler(-1);
        _programsUpdateListeners.removeHandler(-1);
        // The handle is set to -1 after detaching, so a repeated destroy does not detach twice.
        if (_timeChangedHandle != -1) {
            _rt.removeTimeResetListener(_timeChangedHandle);
            _timeChangedHandle = -1;
        }
    }

    // 策略是,没有频道id和频道name,表示对所有节目进行修改
    // 有频道id,表示对相同频道id的数据进行修改
    // 没有同频道id的数据时,对同频道名字的进行修改
    public void revalidateFavorPrograms(String channelId,String channelName,
                                        IFavorProgramCallBack cb)
    {
        if(_customerId.isEmpty())
            return;

        // An already open transaction is reused and left open, so the caller's commit does the
        // write and sends the events.
        boolean trans = inProgramsTransaction();
        if(!trans)
            beginProgramsTransaction();

        FavorProgramsCallback favorProgramsCallback = new FavorProgramsCallback(cb,this);

        // Both filters empty selects every favorite; otherwise channelId matches win, and
        // channelName is used only when no favorite has that channelId.
        if(channelId.isEmpty() && channelName.isEmpty())
        {
            // When modify deletes the current program, later ones shift down one slot, so the
            // counter steps back to visit the one that moved into it.
            for(int i = 0; i < _programs.size() && favorProgramsCallback.proceed; ++i)
                if(favorProgramsCallback.modify(_programs.get(i)))
                    --i;
        }
        else
        {
            Collection withChannelId = _programsByChannelId.get(channelId);
            // The matches are copied to an array first so the loop walks a fixed snapshot even if
            // modify changes or deletes programs.
            Object[] matches = withChannelId.toArray();
            if(matches.length != 0)
            {
                for(int i = 0; i < matches.length && favorProgramsCallback.proceed; ++i)
                    favorProgramsCallback.modify((FavoriteProgram)matches[i]);
            }
            else
            {
                Collection withChannelName = _programsByChannelName.get(channelName);
                matches = withChannelName.toArray();
                for(int i = 0; i < matches.length && favorProgramsCallback.proceed; ++i)
                    favorProgramsCallback.modify((FavoriteProgram)matches[i]);
            }
        }

        // Inside the transaction this only raises the count, so the commit below performs the
        // write.
        if(favorProgramsCallback.changed)
            _savePrograms();

        if(!trans)
            commitProgramsTransaction();
    }

    public void revalidateReserved(String channelId,String channelName,
                                 IFavorProgramCallBack cb)
    {
        if(_customerId.isEmpty())
            return;

        // Both transactions are opened because modify can add favorites as well as change
        // reservations.
        boolean pTrans = inProgramsTransaction();
        if(!pTrans)
            beginProgramsTransaction();

        boolean rTrans = inReservedTransaction();
        if(!rTrans)
            beginReservedTransaction();

        ReservedProgramsCallback reservedProgramsCallback =
                new ReservedProgramsCallback(cb,this);

        if(channelId.isEmpty() && channelName.isEmpty())
        {
            for(int i = 0; i < _reserved.size() && reservedProgramsCallback.proceed; ++i) {

                if (reservedProgramsCallback.modify(_reserved.get(i)))
                    --i;
            }
        }
        else
        {
            Collection withChannelId = _reservedByChannelId.get(channelId);
            Object[] matches = withChannelId.toArray();
            if(matches.length != 0)
            {
                for(int i = 0; i < matches.length && reservedProgramsCallback.proceed; ++i)
                    reservedProgramsCallback.modify((ReservedProgram)matches[i]);
            }
            else
            {
                Collection withChannelName = _reservedByChannelName.get(channelName);
                matches = withChannelName.toArray();
                for(int i = 0; i < matches.length && reservedProgramsCallback.proceed; ++i)
                    reservedProgramsCallback.modify((ReservedProgram)matches[i]);
            }
        }

        // The flags raise the save counts; the commits below write favorites before reservations,
        // and only for transactions this call opened.
        if(reservedProgramsCallback.favoritesChanged)
            _savePrograms();

        if(reservedProgramsCallback.reservedChanged)
            _saveReserved();

        if(!pTrans)
            commitProgramsTransaction();

        if(!rTrans)
            commitReservedTransaction();
    }

    // 重载全部
    private boolean _reseting = false;
    /**
     * _reseting suppresses change events while the list is rebuilt, so listeners get no insert or
     * delete events for a reset.
     */
    public void resetPrograms(List<FavoriteProgramItem> list)
    {
        _reseting = true;
        _unloadPrograms();

        for(int i = 0; i < list.size(); ++i)
        {
            FavoriteProgram pc = new FavoriteProgram(this,list.get(i));
            // Indexes follow list order, e.g. the third item gets index 2.
            pc._index = i;
            _programs.add(pc);
            _programsById.put(pc.getId(), pc);
        }
        // Writes at once unless a programs transaction is open.
        _savePrograms();
        _reseting = false;
    }

    // 当节目数据发生改变时
    public int addProgramsChangedListener(IListener1<ChangedPrograms> listener)
    {
        return _changedListeners.addHandler(listener);
    }
    public void removeProgramsChangedListener(int h)
    {
        _changedListeners.removeHandler(h);
    }

    private void _loadPrograms()
    {
        if(_customerId.isEmpty())
            return;

        String text = FS.getFileString(_getProgramPath());
        // A missing file leaves the list empty.
        if(text == null)
            return;

        try
        {
            JSONArray ja = new JSONArray(text);
            for(int i = 0; i < ja.length(); ++i)
            {
                JSONObject jo = ja.getJSONObject(i);
                // Passing the current list size as the index keeps indexes gap-free when
                // duplicates are skipped; e.g. ids a, b, a load as a at 0 and b at 1, and the
                // second a is dropped.
                FavoriteProgram pc = new FavoriteProgram(this,jo,_programs.size(),false);
                if(_programsById.containsKey(pc.getId()))
                    pc.drop();
                else
                {
                    _programs.add(pc);
                    _programsById.put(pc.getId(),pc);
                }
            }
        }
        catch(Throwable e)
        {
            // On a parse error, entries read before the bad one stay loaded.
            e.printStackTrace();
            return;
        }
    }

    private void _loadReserved()
    {
        if(_customerId.isEmpty())
            return;

        String text = FS.getFileString(_getReservedPath());
        if(text == null)
            return;

        try
        {
            JSONArray ja = new JSONArray(text);
            for(int i = 0; i < ja.length(); ++i)
            {
                JSONObject jo = ja.getJSONObject(i);
                // Reservations are not checked for duplicates here; each one is indexed by its
                // time.
                ReservedProgram rp = new ReservedProgram(this,jo,_reserved.size());
                _reserved.add(rp);
                _reservedByTime.put(rp.getProgramTime(),rp);
            }
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            return;
        }
    }

    private void _savePrograms()
    {
        if(_customerId.isEmpty())
            return;

        // While a transaction is open the write is only counted, and commit performs it.
        if(_programsTransaction != 0)
        {
            ++_programsTransaction;
            return;
        }

        JSONArray ja = new JSONArray();
        for(int i = 0; i < _programs.size(); ++i)
            ja.put(_programs.get(i).toJSON());
        // The whole list is written in list order, so the file order matches the indexes on the
        // next load.
        FS.putFileStringSafely(_getProgramPath(),ja.toString());
        _programsUpdateListeners.call();
    }

    /**
     * Package-private, unlike _savePrograms, so other classes in this package can call it.
     */
    void _saveReserved()
    {
        if(_customerId.isEmpty())
            return;

        if(_reservedTransaction != 0)
        {
            ++_reservedTransaction;
            return;
        }

        JSONArray ja = new JSONArray();
        for(int i = 0; i < _reserved.size(); ++i)
            ja.put(_reserved.get(i).toJSON());
        FS.putFileStringSafely(_getReservedPath(),ja.toString());
        _reservedUpdateListeners.call();
    }

    private void _handleTimeChanged() {
        // Clock resets trigger a scan only between startNotify and stopNotify.
        if (_notifyTimer.isActive())
            _doScanNotify();
    }

    // 从一分钟后往前找,每次只通知一个尚未通知的提醒
    private void _doScanNotify() {
        if (_firstTimeUpdate)
            return;

        // Blocks a nested scan while the walk below runs.
        if (_scanning)
            return;

        long before = _rt.getTime() / 1000;
        // Reminders starting within the next 60 seconds count as due; e.g. at 1000 s, times below
        // 1060 are examined.
        before += 60;

        // A caller's open reservation transaction makes the scan return without notifying; the
        // next tick tries again.
        if (_reservedTransaction != 0)
            return;

        _scanning = true;
        // The scan runs in its own reservation transaction so any save asked for during the walk
        // is held until commit.
        beginReservedTransaction();
        NavigableMap<Long,Collection<ReservedProgram>> navigableMap =
                _reservedByTime.asMap();
        Map.Entry<Long,Collection<ReservedProgram>> entry;
        // lowerEntry walks times strictly below the bound from the latest down; e.g. with
        // reminders at 1050 and 900 and a bound of 1060, 1050 is visited first.
        while ((entry = navigableMap.lowerEntry(before)) != null) {
            before = entry.getKey();
            Collection<ReservedProgram> collection = entry.getValue();
            for (Iterator<ReservedProgram> iterator = collection.iterator();
                 iterator.hasNext();) {
                ReservedProgram program = iterator.next();
                // The first reminder neither notified nor marked this run is marked and sent, one
                // per call; in the example, 900 is sent on a later tick.
                if ((!program._notified) && (!program._notifiedThisRun)) {
                    program._notifiedThisRun = true;
                    // The transaction is committed and _scanning cleared before listeners run, so
                    // a listener's own save writes at once and a listener can start another scan.
                    commitReservedTransaction();
                    _notifyListeners.call(program);
                    _scanning = false;
                    return;
                }
            }
        }
        commitReservedTransaction();
        _scanning = false;
    }

    private String _getReservedPath()
    {
        // Files are named after the customer id, e.g. id 42 uses collected/42_reserved.
        return _collectedRoot + "/" + _customerId + "_reserved";
    }

    private String _getProgramPath()
    {
        return _collectedRoot + "/" + _customerId + "_programs";
    }

    private void _load()
    {
        // Unloading first keeps the previous customer's data out of the new customer's lists.
        _unload();
        _loadPrograms();
        _loadReserved();
    }

    private void _unload()
    {
        _unloadPrograms();
        _unloadReserved();
    }

    private void _unloadPrograms()
    {
        // Clears memory only; files on disk stay as last written.
        _programs.clear();
        _programsById.clear();
        _programsByChannelId.clear();
        _programsByChannelName.clear();
    }

    private void _unloadReserved()
    {
        _reserved.clear();
        _reservedByTime.clear();
        _reservedByChannelId.clear();
        _reservedByChannelName.clear();
    }

    private void _sendPgmInsert(FavoriteProgram fp)
    {
        // Each send is skipped while resetPrograms runs.
        if(!_reseting) {
            FavoriteProgramItem item = new FavoriteProgramItem();
            fp.toItem(item);
            // Inside a transaction, events collect until commit; outside one, they are sent at
            // once.
            _changedPrograms.put(new ChangedProgram(item.id, ChangedData.changedTypeNew, item));
            if (_programsTransaction == 0) {
                ChangedPrograms changedPrograms = _changedPrograms;
                _changedPrograms = new ChangedPrograms();
                _changedListeners.call(changedPrograms);
            }
        }
    }

    private void _sendPgmChanged(FavoriteProgram fp)
    {
        if(!_reseting) {
            FavoriteProgramItem item = new FavoriteProgramItem();
            fp.toItem(item);
            _changedPrograms.put(new ChangedProgram(item.id, ChangedData.changedTypeUpdate, item));

            if (_programsTransaction == 0) {
                ChangedPrograms changedPrograms = _changedPrograms;
                _changedPrograms = new ChangedPrograms();
                _changedListeners.call(changedPrograms);
            }
        }
    }

    private void _sendPgmDelete(FavoriteProgram fp)
    {
        if(!_reseting) {
            FavoriteProgramItem item = new FavoriteProgramItem();
            fp.toItem(item);
            _changedPrograms.put(new ChangedProgram(item.id, ChangedData.changedTypeDelete, item));
            if (_programsTransaction == 0) {
                ChangedPrograms changedPrograms = _changedPrograms;
                _changedPrograms = new ChangedPrograms();
                _changedListeners.call(changedPrograms);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    private String _customerId = "";
    private String _collectedRoot;
    ////////////////////////////////////////////////////////////////////////////////////
    private ListenerHelper _programsUpdateListeners = new ListenerHelper();
    private ListenerHelper _reservedUpdateListeners = new ListenerHelper();
    /**
     * Receive the single reminder chosen by a _doScanNotify call.
     */
    private ListenerHelper1<ReservedProgram> _notifyListeners = new ListenerHelper1<ReservedProgram>();
    ////////////////////////////////////////////////////////////////////////////////////
    // reserved
    private ArrayList<ReservedProgram> _reserved = new ArrayList<ReservedProgram>();
    // 按节目时间索引
    private TreeMultimap<Long,ReservedProgram> _reservedByTime =
            TreeMultimap.create();
    // 按频道索引
    HashMultimap<String,ReservedProgram> _reservedByChannelId = HashMultimap.create();
    /**
     * revalidateReserved falls back to this index when no reservation has the requested channelId.
     */
    HashMultimap<String,ReservedProgram> _reservedByChannelName = HashMultimap.create();
    // savedReserved事务
    private int _reservedTransaction;
    ////////////////////////////////////////////////////////////////////////////////////
    // programs
    private ArrayList<FavoriteProgram> _programs = new ArrayList<FavoriteProgram>();
    // 按id索引
    private HashMap<String,FavoriteProgram> _programsById =
            new HashMap<String,FavoriteProgram>();
    /**
     * Read by revalidateFavorPrograms, where a channelId match takes precedence over the channel
     * name index.
     */
    HashMultimap<String,FavoriteProgram> _programsByChannelId = HashMultimap.create();
    HashMultimap<String,FavoriteProgram> _programsByChannelName = HashMultimap.create();

    ////////////////////////////////////////////////////////////////////////////////////
    private ResetableTime _rt;
    /**
     * Becomes -1 once destroy has detached the clock listener.
     */
    private int _timeChangedHandle;
    private boolean _firstTimeUpdate;
    private Timer _notifyTimer;
    /**
     * Set while _doScanNotify walks the time index and cleared before it returns or notifies.
     */
    private boolean _scanning;
}
