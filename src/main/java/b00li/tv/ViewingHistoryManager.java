/*
 * Keeps each customer's viewing history in its own SQLite file under the given root's history
 * folder, with one row per asset id, read newest first by watchTime. start opens or closes that
 * file, and most calls that touch the database first go through _checkDB, which reopens the file
 * after corruption or a failed open. Reads by position are served from an in-memory window of up
 * to 320 rows, which writes either patch in place or drop. Outside a transaction, each write
 * notifies listeners at once. Between beginTransaction and commit, writes instead bump the
 * _transaction counter and queue per-asset changes, so commit sends one update event and one
 * change set.
 */
package b00li.tv;

import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import b00li.listener.IListener;
import b00li.listener.IListener1;
import b00li.listener.ListenerHelper;
import b00li.listener.ListenerHelper1;
import b00li.util.FS;
import b00li.util.ResetableTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Registers itself as the corruption handler of the databases it opens, so a corrupt file is
 * flagged and rebuilt on the next call.
 */
public class ViewingHistoryManager implements DatabaseErrorHandler {
    /**
     * Called once per stored row during revalidateViewingHistory, newest watchTime first, with the
     * row's no and watchTime. The callback may edit the info it gets. An id set to empty deletes
     * the row, changed name or channel fields are written back, and returning false stops the scan
     * after that row.
     */
    public interface IValidateViewingHistoryCallBack {
        boolean onCallBack(ViewingHistoryInfo info, int no, long watchTime);
    }

    /**
     * Set of pending changes keyed by asset id, filled by _doInsert and _doDelete and handed whole
     * to history-changed listeners.
     */
    public static class ChangedViewingHistoryItems extends ChangedDataSet<String, ViewingHistoryItem> {
    }

    /**
     * One queued change: the asset id as key, ChangedData.changedTypeUpdate or changedTypeDelete
     * as type, and the row data (only the id for deletes).
     */
    public static class ChangedViewingHistoryItem extends ChangedData<String, ViewingHistoryItem> {
        public ChangedViewingHistoryItem(String key, int type, ViewingHistoryItem value) {
            super(key, type, value);
        }
    }

    /**
     * Mutable copy of a row's identifying fields passed to the validation callback; afterwards its
     * fields are compared with the stored ones to choose between keeping, updating and deleting
     * the row.
     */
    public static class ViewingHistoryInfo {
        ViewingHistoryInfo(String id, String name, String channelId, String channelName) {
            this.id = id;
            this.name = name;
            this.channelId = channelId;
            this.channelName = channelName;
        }

        public String id;
        public String name;
        public String channelId;
        public String channelName;
    }

    /**
     * SQL texts built by _rebuildDB and run with bound string arguments; _updateStmt takes the id
     * last, as its WHERE argument.
     */
    String _updateStmt;
    String _insertStmt;
    String _validateStmt;
    String _validateUpdateStmt;
    String _validateDeleteStmt;
    ListenerHelper _updateListeners = new ListenerHelper();
    ListenerHelper1<ChangedViewingHistoryItems> _changedListeners = new ListenerHelper1<>();
    /**
     * Changes gathered since the last send; it is replaced by a fresh set before each send, so
     * listeners keep the set they were given.
     */
    ChangedViewingHistoryItems _changedHistory = new ChangedViewingHistoryItems();
    String _collectedRoot;
    SQLiteDatabase _db;
    /**
     * 0 means no open transaction; beginTransaction sets 1 and each counted change adds one, so a
     * value above 1 at commit means listeners must be told.
     */
    int _transaction;
    /**
     * Row count of the table, refreshed by COUNT(*) after most writes and adjusted by hand on
     * insert and clear; getViewingHistory(int) rejects indexes outside it.
     */
    int _totalCount;
    String _customerId = "";
    ResetableTime _rt;
    ListenerHelper1<Integer> _itemUpdateListeners = new ListenerHelper1<>();
    /**
     * Cached window of rows in watchTime DESC order; entry k holds absolute row _viewBaseRow + k
     * and stores that row number in its _index.
     */
    ArrayList<ViewingHistory> _viewings = new ArrayList<>();
    /**
     * The same cached entries keyed by asset id, so an id lookup can skip the database.
     */
    HashMap<String, ViewingHistory> _viewingsById = new HashMap<>();
    /**
     * Absolute row of the first entry in _viewings, or -1 when the cache is empty or invalidated.
     */
    int _viewBaseRow;
    /**
     * Last row fetched by id from the table rather than the cache; cleared on rebuild.
     */
    ViewingHistory _lastIdRecord;
    /**
     * True while resetViewHistory reinserts rows, which stops _doInsert from queuing changes or
     * calling update listeners for each row.
     */
    boolean _reseting;
    /**
     * A reload fetches CACHE_SIZE rows starting two pages before the requested index, leaving room
     * to move through the rows in both directions.
     */
    static final int CACHE_PAGE_SIZE = 80;
    static final int CACHE_SIZE = (CACHE_PAGE_SIZE * 4);


    /**
     * Fails with a RuntimeException if the history folder can't be created; the database itself is
     * only opened later, through start.
     */
    public ViewingHistoryManager(String collectedRoot, ResetableTime rt) {
        _rt = rt;

        collectedRoot = collectedRoot + "/history";
        if(!FS.mkdirs(collectedRoot)) {
            throw new RuntimeException("Can't make history root");
        }
        _collectedRoot = collectedRoot;
    }

    /**
     * Closes any open database, resets cache and counters, then opens or creates
     * <root>/history/<customerId>_history.db and makes sure the table exists. Nothing happens
     * without a customer id. If opening fails, the file is deleted and opened again. With isRetry
     * false, a second failure sets _dbBad and returns with _db null; with isRetry true, it throws.
     */
    void _rebuildDB(boolean isRetry) {
        if(_customerId.equals("")) {
            return;
        }
        if(_db != null) {
            try {
                _db.close();
            } catch(Throwable t) {
            }
            _db = null;
        }
        _transaction = 0;
        _viewBaseRow = -1;
        _lastIdRecord = null;
        _viewings.clear();
        _viewingsById.clear();
        _totalCount = 0;
        // Cleared here so the next _checkDB doesn't rebuild again unless a new corruption report
        // or failed open sets it.
        _dbBad = false;

        /*
         * create history table.
         */
        String dbPath = _collectedRoot + "/" + _customerId + "_history.db";
        try {
            _db = SQLiteDatabase.openOrCreateDatabase(dbPath, null, this);
        } catch(Throwable t) {
            // Deleting the file drops the stored history, so the next open starts from an empty
            // database.
            FS.removeFile(dbPath);
            if(isRetry) {
                _db = SQLiteDatabase.openOrCreateDatabase(dbPath, null, this);
            } else {
                try {
                    _db = SQLiteDatabase.openOrCreateDatabase(dbPath, null, this);
                } catch(Throwable t2) {
                    _dbBad = true;
                    return;
                }
            }
        }
        // IF NOT EXISTS keeps the rows of an existing file; the table is only created in a new
        // one.
        _db.execSQL(getString("CREATE TABLE IF NOT EXISTS history("
                + "id varchar(32) PRIMARY KEY"
                + ", name TEXT"
                + ", `channelId` varchar(32) NULL"
                + ", channelName TEXT NULL"
                + ", pos INT"
                + ", duration INT"
                + ", ended BOOLEAN"
                + ", `no` INT"
                + ", watchTime BIGINT KEY"
                + ");"
        ));

        // Counts rows already present so getViewingHistoryCount is right straight after opening.
        _updateTotal();

        /*
         * prepare statements
         */
        _insertStmt = "INSERT INTO history"
                + "(id,"
                + " name,"
                + " channelId,"
                + " channelName,"
                + " pos,"
                + " duration,"
                + " ended,"
                + " no,"
                + " watchTime)"
                + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?);";
        _updateStmt = "UPDATE history SET"
                + " name=?,"
                + " channelId=?,"
                + " channelName=?,"
                + " pos=?,"
                + " duration=?,"
                + " ended=?,"
                + " no=?,"
                + " watchTime=?"
                + " WHERE id=?;";
        _validateStmt = "SELECT id, name, channelId, channelName, no, watchTime FROM history ORDER BY watchTime DESC";
        _validateUpdateStmt = "UPDATE history SET name=?, channelId=?, channelName=? WHERE id=?";
        _validateDeleteStmt = "DELETE FROM history WHERE id=?";
    }

    /**
     * Reads COUNT(*) into _totalCount; if the query throws, the old count stays.
     */
    void _updateTotal() {
        Cursor cursor = null;
        try {
            cursor = _db.rawQuery("SELECT COUNT(*) FROM history", null);
            if(cursor.moveToFirst()) {
                _totalCount = cursor.getInt(0);
            } else {
                _totalCount = 0;
            }
        } catch(Throwable t) {
            t.printStackTrace();
        } finally {
            if(cursor != null) {
                try {
                    cursor.close();
                } catch(Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds only when flagged bad or not open. With no customer id, _rebuildDB does nothing, so
     * this returns false and callers skip their work.
     */
    boolean _checkDB() {
        if(_dbBad || _db == null) {
            _rebuildDB(false);
        }
        return(_db != null);
    }

    /*
     * destroy object.
     */
    public void destroy() {
        // Closes the database without clearing cache or customer id; a later call that goes
        // through _checkDB reopens it while a customer id is set.
        if(_db != null) {
            try {
                _db.close();
            } catch(Throwable t) {
            }
            _db = null;
        }
        _updateListeners.removeHandler(-1);
        _itemUpdateListeners.removeHandler(-1);
        _changedListeners.removeHandler(-1);
    }

    /*
     * start.
     */
    public void start(String customerId) {
        // Repeating the current id is a no-op, so the file isn't reopened and listeners aren't
        // called.
        if(customerId.equals(_customerId)) {
            return;
        }
        _customerId = customerId;
        // An empty id closes the database and tells update listeners; any other id reopens through
        // _load.
        if(customerId.isEmpty()) {
            _unload();
        } else {
            _load();
        }
    }

    /*
     * begin transaction
     */
    public void beginTransaction() {
        // Transactions don't nest: a call while one is open is ignored, and the first commit ends
        // it.
        if(!_checkDB() || _transaction != 0) {
            return;
        }

        _db.beginTransaction();
        _transaction = 1;
        Log.v(getClass().getSimpleName(), "beginTransaction");
    }

    /*
     * end transaction and commit.
     */
    public void commit() {
        if(!_checkDB() || _transaction == 0) {
            return;
        }

        // endTransaction sits in finally so the SQLite transaction is ended even if marking
        // success throws.
        try {
            _db.setTransactionSuccessful();
        } finally {
            _db.endTransaction();
        }
        // Re-read from the table so the count matches the committed rows.
        _updateTotal();
        // Above 1 means at least one change was counted during the transaction. In that case
        // update listeners are called once, then the queued change set, if any, is swapped for an
        // empty one and sent. Example: begin (1) followed by two inserts (3) gives one update call
        // and one set holding both ids.
        if(_transaction > 1) {
            _transaction = 0;
            _updateListeners.call();
            if(!_changedHistory.isEmpty()) {
                ChangedViewingHistoryItems history = _changedHistory;
                _changedHistory = new ChangedViewingHistoryItems();
                _changedListeners.call(history);
            }
        } else {
            // With no counted change, nothing is sent and any queued entries are dropped.
            _changedHistory.clear();
            _transaction = 0;
        }
        Log.v(getClass().getSimpleName(), "commit: " + _transaction);
    }

    /*
     * add item
     */
    public void addViewingHistory(
            String assetId,
            String name,
            String channelId,
            String channelName,
            int pos,
            int duration,
            boolean ended,
            int no
    ) {
        if(!_checkDB()) {
            return;
        }

        // Fast path only when the asset is cached and the window starts at row 0. The write gives
        // the asset the newest watchTime, so it moves to row 0, which only a window starting there
        // holds. Otherwise the whole window could shift, so it is dropped.
        ViewingHistory item = _getFromCache(assetId);
        if(item != null && _viewBaseRow == 0) {
            _updateInCache(item, assetId, name, channelId, channelName, pos, duration, ended, no);
            // The database write still runs; _doInsert finds the existing row, updates it and does
            // the notifying.
            _doInsert(assetId, name, channelId, channelName, pos, duration, ended, no, 0);
        } else {
            _invalidateCache();
            _doInsert(assetId, name, channelId, channelName, pos, duration, ended, no, 0);
        }
    }

    /*
     * remove item
     */
    public void removeViewingHistory(String assetId) {
        if(!_checkDB()) {
            return;
        }

        // A cached row is removed from the window in place: later entries' _index drop by one and
        // the first entry's index becomes the new base. Example: with base 0 and five rows,
        // removing row 2 renumbers the old rows 3 and 4 as 2 and 3.
        ViewingHistory item = _viewingsById.get(assetId);
        if(item == null) {
            // The row may lie before the cached window, which would then shift, so the cache is
            // dropped.
            _invalidateCache();
            _doDelete(assetId);
            return;
        }
        _viewingsById.remove(item.getId());
        int index = item._index - _viewBaseRow;
        for(int i = index + 1; i < _viewings.size(); i++) {
            _viewings.get(i)._index -= 1;
        }
        _viewings.remove(index);
        if(!_viewings.isEmpty()) {
            _viewBaseRow = _viewings.get(0)._index;
        } else {
            _viewBaseRow = -1;
        }
        _doDelete(assetId);
    }

    /*
     * clear
     */
    public void clearViewingHistory() {
        if(!_checkDB()) {
            return;
        }

        _invalidateCache();
        // The table is emptied in one statement; no per-asset delete changes are queued, only the
        // update event or a counted change.
        _db.execSQL("DELETE FROM history");
        _totalCount = 0;
        if(_transaction == 0) {
            _updateListeners.call();
        } else {
            ++_transaction;
        }
    }

    /*
     * return total count.
     */
    public int getViewingHistoryCount() {
        // Cached count, not re-read here, so it reflects the last write, commit or open.
        return _totalCount;
    }

    /*
     * returns specified index viewing history.
     */
    public ViewingHistory getViewingHistory(int index) {
        if(!_checkDB()) {
            return null;
        }
        // index is an absolute row in watchTime DESC order, 0 being the most recent.
        if(index < 0 || index >= _totalCount) {
            return null;
        }
        // The range is checked again after loading because the load can fail and leave the cache
        // empty.
        _ensureIndexInCache(index);
        if(_viewBaseRow == -1 || index < _viewBaseRow || index >= _viewBaseRow + _viewings.size()) {
            return null;
        }
        return _viewings.get(index - _viewBaseRow);
    }

    /*
     * returns specified asset id viewing history.
     */
    public ViewingHistory getViewingHistory(String id) {
        if(!_checkDB()) {
            return null;
        }
        // Only cached rows come back with their row index; a row read straight from the table gets
        // index -1 and isn't added to the cache.
        ViewingHistory vi = _viewingsById.get(id);
        if(vi != null) {
            return(vi);
        }

        /*
         * get one from DB.
         */
        String where[] = { id };
        Cursor cursor = _db.rawQuery("SELECT id, name, channelId, channelName, pos, duration, ended, `no`, watchTime" +
                " FROM history WHERE id=?", where);
        try {
            if(cursor.moveToFirst()) {
                return(_lastIdRecord = new ViewingHistory(
                        cursor.getString(0),    // assetId
                        cursor.getString(1),    // name
                        cursor.getString(2),    // channelId
                        cursor.getString(3),    // channelName
                        cursor.getInt(4),       // pos
                        cursor.getInt(5),       // duration
                        cursor.getInt(6) != 0,  // ended
                        cursor.getInt(7),       // no
                        cursor.getLong(8),      // watch time
                        -1      // index
                ));
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /*
     * add viewing history update event listener.
     */
    public int addViewingHistoryUpdateListener(IListener cb) {
        // Update listeners take no argument, so they carry no detail about which rows changed.
        return _updateListeners.addHandler(cb);
    }

    /*
     * remove viewing history update event listener.
     */
    public void removeViewingHistoryUpdateListener(int cookie) {
        _updateListeners.removeHandler(cookie);
    }

    /*
     * add viewing history item update event listener.
     */
    public int addViewingHistoryItemUpdateListener(IListener1<Integer> cb) {
        return _itemUpdateListeners.addHandler(cb);
    }

    /*
     * remove viewing history item update event listener.
     */
    public void removeViewingHistoryItemUpdateListener(int cookie) {
        _itemUpdateListeners.removeHandler(cookie);
    }

    /*
     * revalidate viewing history.
     */
    public void revalidateViewingHistory(IValidateViewingHistoryCallBack cb) {
        if(!_checkDB()) {
            return;
        }

        // Opens its own transaction only when the caller hasn't, so all edits of one pass are
        // committed together, and commits it only in that case.
        boolean inTransaction = _transaction != 0;
        if(!inTransaction) {
            beginTransaction();
        }

        /*
         * update history when needed.
         */
        int updateFlag = 0;
        Cursor cursor = null;
        try {
            // Rows are scanned newest first; the cursor stays open while rows are updated or
            // deleted through the same connection.
            cursor = _db.rawQuery(_validateStmt, null);
            if(cursor.moveToFirst()) {
                for(;;) {
                    String id = cursor.getString(0);
                    // Stored values are kept apart from vi because the callback may change vi's
                    // fields in place.
                    String storedName = cursor.getString(1);
                    String storedChannelId = cursor.getString(2);
                    String storedChannelName = cursor.getString(3);
                    ViewingHistoryInfo vi = new ViewingHistoryInfo(
                            cursor.getString(0),    // assetId
                            cursor.getString(1),    // name
                            cursor.getString(2),    // channelId
                            cursor.getString(3)     // channelName
                    );
                    // Columns 4 and 5 are no and watchTime in the column order of _validateStmt.
                    boolean toContinue = cb.onCallBack(vi, cursor.getInt(4), cursor.getLong(5));
                    // An id the callback cleared to empty marks the row for deletion. A changed
                    // but non-empty id falls through to the field comparison below and does not
                    // rename the row.
                    if(!vi.id.equals(id) && vi.id.isEmpty()) {
                        String where[] = {id};
                        Cursor deleteCursor = null;
                        try {
                            // The cursor is stepped with moveToFirst so the DELETE is carried out
                            // before it is closed.
                            deleteCursor = _db.rawQuery(_validateDeleteStmt, where);
                            deleteCursor.moveToFirst();
                        } finally {
                            if(deleteCursor != null) {
                                deleteCursor.close();
                            }
                        }
                        updateFlag = 1;
                        if(!toContinue) {
                            break;
                        }
                        if(!cursor.moveToNext()) {
                            break;
                        }
                    } else if(Objects.equals(storedName, vi.name)
                            && Objects.equals(storedChannelId, vi.channelId)
                            && Objects.equals(storedChannelName, vi.channelName)) {
                        if(!toContinue) {
                            break;
                        }
                        if(!cursor.moveToNext()) {
                            break;
                        }
                    } else {
                        // Only name and channel fields are written back; pos, duration, no and
                        // watchTime stay as stored.
                        updateFlag = 1;
                        String args[] = {
                                vi.name,
                                vi.channelId,
                                vi.channelName,
                                id
                        };
                        _db.execSQL(_validateUpdateStmt, args);
                        if(!toContinue) {
                            break;
                        }
                        if(!cursor.moveToNext()) {
                            break;
                        }
                    }
                }
            }
        } catch(Throwable t) {
            // an error ends the validation; what was done so far is kept
        } finally {
            if(cursor != null) {
                try {
                    cursor.close();
                } catch(Throwable t3) {
                }
            }
            // With no edits, a transaction this method opened is committed with _transaction at 1,
            // so no listener is called.
            if(updateFlag == 0) {
                if(!inTransaction) {
                    commit();
                }
            } else {
                // Edits bump the counter so commit notifies update listeners, and the cache is
                // dropped because rows may be gone or changed. These edits queue nothing in
                // _changedHistory. If the caller opened the transaction, the notice waits for the
                // caller's commit.
                ++_transaction;
                _invalidateCache();
                _updateTotal();
                if(!inTransaction) {
                    commit();
                }
            }
        }
    }

    /**
     * Replaces the whole table with the given items, keeping each item's own watchTime unless it
     * is 0. The per-row writes don't queue changes or call update listeners. Outside a transaction
     * one update event follows at the end; inside one the counter is bumped so commit notifies.
     */
    public void resetViewHistory(List<ViewingHistoryItem> items) {
        if(!_checkDB()) {
            return;
        }

        _reseting = true;
        _invalidateCache();
        _db.execSQL("DELETE FROM history");
        _totalCount = 0;
        Log.v(getClass().getSimpleName(), "resetting history: " + items.size());
        for(ViewingHistoryItem item : items) {
            _doInsert(
                    item.id,
                    item.name,
                    item.channelId,
                    item.channelName,
                    item.pos,
                    item.duration,
                    item.ended,
                    item.no,
                    item.watchTime
            );
        }
        if(_transaction == 0) {
            _updateListeners.call();
        } else {
            ++_transaction;
        }
        _reseting = false;
    }

    /*
     * add viewing history item changed event listener.
     */
    public int addHistoryChangedListener(IListener1<ChangedViewingHistoryItems> cb) {
        return _changedListeners.addHandler(cb);
    }

    /*
     * remove viewing history item changed event listener.
     */
    public void removeHistoryChangedListener(int cookie) {
        _changedListeners.removeHandler(cookie);
    }

    /*
     * purge records.
     */
    public void removeWatchTimeLessThan(long timeInSec) {
        if(!_checkDB()) {
            return;
        }

        String where[] = { new Long(timeInSec).toString() };
        _db.execSQL("DELETE FROM history WHERE watchTime < ?", where);
        _updateTotal();
        // Any number of rows from anywhere in the order may go, so the window is dropped rather
        // than patched.
        _invalidateCache();
        if(_transaction == 0) {
            _updateListeners.call();
        } else {
            ++_transaction;
        }
    }

    ViewingHistory _getFromCache(String id) {
        return _viewingsById.get(id);
    }

    /**
     * Applies a write to a cached item and moves it to the front of the window. It relies on
     * _viewBaseRow being 0, since item._index is used directly as a position in _viewings.
     * Example: for an item at row 3, rows 0..2 become 1..3, and the item is taken out of position
     * 3 and put at position 0 with _index 0.
     */
    void _updateInCache(
            ViewingHistory item,
            String assetId,
            String name,
            String channelId,
            String channelName,
            int pos,
            int duration,
            boolean ended,
            int no
    ) {
        item._name = name;
        item._channelId = channelId;
        item._channelName = channelName;
        item._ended = ended;
        item._pos = pos;
        item._duration = duration;
        item._no = no;
        // Uses the same scale as the watchTime _doInsert sets when given 0, so the cached order
        // matches the table.
        item._watchTime = _rt.getTime() / 1000;

        for(int i = item._index - 1; i >= 0; i--) {
            ++_viewings.get(i)._index;
        }
        if(item._index != _viewBaseRow) {
            _viewings.remove(item._index);
            _viewings.add(0, item);
            item._index = _viewBaseRow;
        }
    }

    /**
     * Writes a row as an upsert: a COUNT(*) by id chooses INSERT for a new asset or UPDATE for an
     * existing one. A watchTime of 0 means the current _rt time divided by 1000. Outside a reset
     * it queues an update change. With no open transaction it sends the change set and the update
     * event at once; inside one it only bumps _transaction.
     */
    void _doInsert(
            String assetId,
            String name,
            String channelId,
            String channelName,
            int pos,
            int duration,
            boolean ended,
            int no,
            long watchTime
    ) {
        if(!_checkDB()) {
            return;
        }
        String where[] = {assetId};
        Cursor cursor = _db.rawQuery("SELECT COUNT(*) FROM history WHERE id=?", where);
        try {
            if(cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                if(watchTime == 0) {
                    watchTime = _rt.getTime() / 1000;
                }
                // The same nine-slot array is filled in each statement's own placeholder order:
                // the id first for INSERT and last for UPDATE.
                String args[] = new String[9];
                if(count == 0) {
                    args[0] = assetId;
                    args[1] = name;
                    args[2] = channelId;
                    args[3] = channelName;
                    args[4] = new Integer(pos).toString();
                    args[5] = new Integer(duration).toString();
                    args[6] = ended ? "1" : "0";
                    args[7] = new Integer(no).toString();
                    args[8] = new Long(watchTime).toString();
                    // Counted by hand because _updateTotal isn't called here; an UPDATE leaves the
                    // count as it is.
                    ++_totalCount;
                    _db.execSQL(_insertStmt, args);
                } else {
                    args[0] = name;
                    args[1] = channelId;
                    args[2] = channelName;
                    args[3] = new Integer(pos).toString();
                    args[4] = new Integer(duration).toString();
                    args[5] = ended ? "1" : "0";
                    args[6] = new Integer(no).toString();
                    args[7] = new Long(watchTime).toString();
                    args[8] = assetId;
                    _db.execSQL(_updateStmt, args);
                }
                if(!_reseting) {
                    ViewingHistoryItem item = new ViewingHistoryItem();
                    item.id = assetId;
                    item.channelId = channelId;
                    item.channelName = channelName;
                    item.duration = duration;
                    item.ended = ended;
                    item.name = name;
                    item.no = no;
                    item.pos = pos;
                    item.watchTime = watchTime;
                    Log.v(getClass().getSimpleName(), "update play history: " + "_transaction=" + _transaction + "," + item);
                    // Writes are queued as updates and removals as deletes (see _doDelete). A
                    // later change to the same key goes into the same set, which is sent at once
                    // outside a transaction or at commit.
                    _changedHistory.put(new ChangedViewingHistoryItem(assetId, ChangedData.changedTypeUpdate, item));
                    if(_transaction == 0) {
                        Log.v(getClass().getSimpleName(), "update play history2: " + item);
                        ChangedViewingHistoryItems history = _changedHistory;
                        _changedHistory = new ChangedViewingHistoryItems();
                        _changedListeners.call(history);
                    }
                }
            } else {
                // If the count query yields no row, nothing is written and no listener is called.
                return;
            }
        } finally {
            cursor.close();
        }
        // During a reset, resetViewHistory tells the listeners once at its end.
        if(_transaction == 0) {
            if(!_reseting) {
                _updateListeners.call();
            }
        } else {
            ++_transaction;
        }
    }

    /**
     * Drops the whole window so the next index read reloads it from the table; entries handed out
     * earlier are no longer touched by cache updates.
     */
    void _invalidateCache() {
        _viewingsById.clear();
        _viewings.clear();
        _viewBaseRow = -1;
    }

    /**
     * Deletes one row by id and re-reads the total, then tells update listeners or bumps
     * _transaction. It queues a delete change carrying only the id and, outside a transaction,
     * sends it at once. Returns false only when the database can't be opened; a missing id is
     * still reported as deleted.
     */
    boolean _doDelete(String id) {
        if(!_checkDB()) {
            return(false);
        }

        String where[] = { id };
        _db.execSQL("DELETE FROM history WHERE id=?", where);
        _updateTotal();
        if(_transaction == 0) {
            _updateListeners.call();
        } else {
            ++_transaction;
        }
        ViewingHistoryItem item = new ViewingHistoryItem();
        item.id = id;
        _changedHistory.put(new ChangedViewingHistoryItem(item.id, ChangedData.changedTypeDelete, item));
        if(_transaction == 0) {
            ChangedViewingHistoryItems history = _changedHistory;
            _changedHistory = new ChangedViewingHistoryItems();
            _changedListeners.call(history);
        }
        return(true);
    }

    /**
     * Reloads the window when index falls outside it, placing the start up to 160 rows before the
     * index. Example: index 500 gives top 340 and rows 340..659; index 100 gives top 0 and rows
     * 0..319.
     */
    void _ensureIndexInCache(int index) {
        if(!_checkDB()) {
            return;
        }
        if(_viewBaseRow == -1 || index < _viewBaseRow || index >= _viewBaseRow + _viewings.size()) {
            _invalidateCache();
            int offset = index % CACHE_PAGE_SIZE;
            int top = index - CACHE_PAGE_SIZE * 2;
            if(top < 0) {
                top = 0;
            }
            // LIMIT and OFFSET are bound as strings, the first being the window size and the
            // second the first row.
            String args[] = {new Integer(CACHE_SIZE).toString(), new Integer(top).toString()};
            Cursor cursor = null;
            try {
                cursor = _db.rawQuery(
                        "SELECT id, name, channelId, channelName, pos, duration, ended, `no`, watchTime" +
                                " FROM history ORDER BY watchTime DESC LIMIT ? OFFSET ?"
                        , args
                );
                if(cursor.moveToFirst()) {
                    // Set only once a row arrives, so an empty result leaves _viewBaseRow at -1.
                    _viewBaseRow = top;
                    do {
                        // Each entry records its absolute row, counting up from top.
                        ViewingHistory item = new ViewingHistory(
                                cursor.getString(0),    // assetId
                                cursor.getString(1),    // name
                                cursor.getString(2),    // channelId
                                cursor.getString(3),    // channelName
                                cursor.getInt(4),       // pos
                                cursor.getInt(5),       // duration
                                cursor.getInt(6) != 0,  // ended
                                cursor.getInt(7),       // no
                                cursor.getLong(8),      // watch time
                                top++   // index
                        );
                        _viewings.add(item);
                        _viewingsById.put(item.getId(), item);
                    } while(cursor.moveToNext());
                }
            } catch(Throwable t) {
                t.printStackTrace();
                // On a read error the partly filled window is dropped so _viewBaseRow and the
                // entries can't disagree.
                _invalidateCache();
            } finally {
                if(cursor != null) {
                    try {
                        cursor.close();
                    } catch(Throwable t2) {
                        t2.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Fills item from the row with the given id and returns true, or returns false when no row
     * matches or the query throws. It uses _db without calling _checkDB first.
     */
    boolean _getOne(String id, ViewingHistoryItem item) {
        String where[] = { id };
        Cursor cursor = null;
        try {
            cursor = _db.rawQuery("SELECT id, name, channelId, channelName, pos, duration, ended, `no`, watchTime" +
                    " FROM history WHERE id=?", where);
            if(cursor.moveToFirst()) {
                item.id = cursor.getString(0);
                item.name = cursor.getString(1);
                item.channelId = cursor.getString(2);
                item.channelName = cursor.getString(3);
                item.pos = cursor.getInt(4);
                item.duration = cursor.getInt(5);
                item.ended = cursor.getInt(6) != 0;
                item.no = cursor.getInt(7);
                item.watchTime = cursor.getLong(8);
                return true;
            }
        } catch(Throwable t) {
        } finally {
            if(cursor != null) {
                try {
                    cursor.close();
                } catch(Throwable t2) {
                }
            }
        }
        return false;
    }

    /**
     * Closes any current database, opens the one for _customerId and then calls update listeners,
     * so listeners are called twice: once from _unload and once here.
     */
    void _load() {
        if(_customerId.isEmpty()) {
            return;
        }
        _unload();
        _rebuildDB(false);
        _updateListeners.call();
    }

    /**
     * Clears cache and count before closing the database and telling listeners, so
     * getViewingHistoryCount returns 0 to listeners called here.
     */
    void _unload() {
        _invalidateCache();
        _totalCount = 0;

        if(_db != null) {
            try {
                _db.close();
            } catch(Throwable t) {
                t.printStackTrace();
            }
            _db = null;
        }
        _updateListeners.call();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    ////
    ////  DatabaseErrorHandler
    ////


    @Override
    public void onCorruption(SQLiteDatabase sqLiteDatabase) {
        // Only flags the database; the next _checkDB closes it and runs a rebuild.
        _dbBad = true;
    }

    /**
     * Set by a corruption report or a failed open, cleared at the start of each rebuild.
     */
    private boolean _dbBad;

    /*
     * dummy function to get string.
     */
    private String getString(String s) {
        // Returns its argument unchanged.
        return(s);
    }
}
