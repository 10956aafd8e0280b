/*
 * Keeps a per-customer list of favorite channels in memory, indexed three ways, and persists it as
 * a JSON array of id/name objects in a file under the collected directory. start() selects the
 * customer: it unloads the previous list and loads that customer's file; every mutator is ignored
 * until a non-empty customer is started. Each mutation records change events and then saves, and
 * plain update listeners run after each load, unload and write. Between beginTransaction() and
 * commit(), change events are batched into one ChangedChannels delivery and saves are deferred
 * until commit().
 */
package b00li.tv;

import b00li.listener.IListener;
import b00li.listener.IListener1;
import b00li.listener.ListenerHelper;
import b00li.listener.ListenerHelper1;
import b00li.util.FS;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectedChannelManager {
    public static class ChangedChannel extends ChangedData<String, FavoriteChannel> {
        public ChangedChannel(String id, int action, FavoriteChannel favoriteChannel) {
            super(id, action, favoriteChannel);
        }
    }

    public static class ChangedChannels extends ChangedDataSet<String, FavoriteChannel> {
    }

    interface IValidateChannelCallBack {
        boolean onCallBack(ChannelInfo channelInfo);
    }

    /**
     * Mutable holder passed to the revalidation callback, which may rewrite id and name to report
     * what the channel should become.
     */
    public static class ChannelInfo {
        public String id;
        public String name;

        public ChannelInfo(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private ListenerHelper _changedListeners = new ListenerHelper();
    private ListenerHelper1<ChangedChannels> _changedChannelsListeners = new ListenerHelper1<>();
    private String _collectedRoot;
    private ChangedChannels _changedChannels = new ChangedChannels();
    /**
     * List order is the display order, and each channel's _index must equal its position here; the
     * removal paths depend on this.
     */
    private ArrayList<FavoriteChannel> _channels = new ArrayList();
    private HashMap<String, FavoriteChannel> _channelsById = new HashMap();
    /**
     * A multimap because several channels may share a name; each channel is filed under its
     * current name, so renames must remove the old entry first.
     */
    private HashMultimap<String, FavoriteChannel> _channelsByName = HashMultimap.create();

    private String _customerId = "";

    private boolean _started;

    // 0 = no transaction, 1 = open transaction, >1 = open transaction with a pending save
    private int _transaction;

    /**
     * For example, a root of "data" gives the directory "data/collected"; the constructor throws
     * if FS.mkdirs reports failure.
     */
    public CollectedChannelManager(String root) {
        root = root + "/collected";
        if (!FS.mkdirs(root))
            throw new RuntimeException("Can't make collected root");
        this._collectedRoot = root;
    }

    /**
     * Shifts the _index of every later channel down by one before removing, so indexes stay equal
     * to positions. For example, with [A0, B1, C2], erasing 1 leaves [A0, C1].
     */
    private void _eraseIndex(int index) {
        for (int i = index + 1; i < this._channels.size(); i++)
            this._channels.get(i)._index -= 1;
        this._channels.remove(index);
    }

    private void _eraseName(FavoriteChannel channel) {
        this._channelsByName.remove(channel.getName(), channel);
    }

    private String _getCollectedFilePathName() {
        String path;
        // With no customer the path is empty; otherwise it is
        // "<root>/collected/<customerId>_channels".
        if ((this._customerId == null) || (this._customerId.isEmpty()))
            path = "";
        else
            path = this._collectedRoot + "/" + this._customerId + "_channels";
        return path;
    }

    private void _load() {
        String content = FS.getFileString(_getCollectedFilePathName());
        if (content != null)
            try {
                JSONArray array = new JSONArray(content);
                // start() has already unloaded the previous customer's channels, so a missing or
                // unparseable file leaves the list empty.
                this._channels.clear();
                this._channelsById.clear();
                this._channelsByName.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    String id = jsonObject.getString("id");
                    String name = jsonObject.getString("name");
                    // Entries with an empty id are skipped, and when ids repeat the first one
                    // wins; the index is the list size before adding, so it matches the position.
                    if ((!id.isEmpty()) && (!this._channelsById.containsKey(id))) {
                        FavoriteChannel channel = new FavoriteChannel(id, name, this._channels.size());
                        this._channels.add(channel);
                        this._channelsById.put(id, channel);
                        this._channelsByName.put(name, channel);
                    }
                }
                this._changedListeners.call();
            } catch (JSONException ignored) {
            }
    }

    /**
     * Writes through FS.putFileStringSafely and then notifies the plain update listeners; inside a
     * transaction it only bumps the counter past 1 so commit() knows a save is pending.
     */
    private void _save() {
        // Inside a transaction the save is deferred until commit()
        if (this._transaction != 0) {
            this._transaction += 1;
            return;
        }
        JSONArray array = new JSONArray();
        for (int i = 0; i < this._channels.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            FavoriteChannel channel = this._channels.get(i);
            try {
                jsonObject.put("id", channel.getId());
                jsonObject.put("name", channel.getName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(jsonObject);
        }
        FS.putFileStringSafely(_getCollectedFilePathName(), array.toString());
        this._changedListeners.call();
    }

    private void _sendDelete(FavoriteChannel channel) {
        // Outside a transaction each call is delivered to listeners on its own.
        this._changedChannels.put(new ChangedChannel(channel.getId(), ChangedData.changedTypeDelete, channel));
        if (inTransaction())
            return;
        // The pending set is swapped for a fresh one before listeners run, so changes a listener
        // makes go into a new batch and do not alter the one being delivered.
        ChangedChannels changedChannels = this._changedChannels;
        this._changedChannels = new ChangedChannels();
        this._changedChannelsListeners.call(changedChannels);
    }

    private void _sendInsert(FavoriteChannel channel) {
        this._changedChannels.put(new ChangedChannel(channel.getId(), ChangedData.changedTypeNew, channel));
        if (inTransaction())
            return;
        ChangedChannels changedChannels = this._changedChannels;
        this._changedChannels = new ChangedChannels();
        this._changedChannelsListeners.call(changedChannels);
    }

    private void _sendUpdate(FavoriteChannel channel) {
        this._changedChannels.put(new ChangedChannel(channel.getId(), ChangedData.changedTypeUpdate, channel));
        if (inTransaction())
            return;
        ChangedChannels changedChannels = this._changedChannels;
        this._changedChannels = new ChangedChannels();
        this._changedChannelsListeners.call(changedChannels);
    }

    private void _unload() {
        this._channels.clear();
        this._channelsById.clear();
        this._channelsByName.clear();
        this._changedListeners.call();
    }

    /**
     * A null id counts as empty. Starting the current customer again does nothing, so on a fresh
     * manager start("") is a no-op because _customerId begins as "".
     */
    public void start(String customerId) {
        if (customerId == null)
            customerId = "";
        if (customerId.equals(this._customerId))
            return;
        this._customerId = customerId;
        if (this._customerId.isEmpty()) {
            this._started = false;
            _unload();
        } else {
            this._started = true;
            // Unloading first means listeners see an empty list even if the new customer's file is
            // missing or cannot be parsed.
            _unload();
            _load();
        }
    }

    /**
     * Transactions do not nest: a second call while one is open keeps the counter, so a pending
     * save is not lost.
     */
    public void beginTransaction() {
        if (!this._started)
            return;
        if (this._transaction == 0)
            this._transaction = 1;
    }

    public boolean inTransaction() {
        return this._transaction != 0;
    }

    /**
     * Delivers all change events batched since beginTransaction() in one call, then saves only if
     * a save was deferred.
     */
    public void commit() {
        if (!this._started)
            return;
        if (this._transaction == 0)
            return;
        if (!this._changedChannels.isEmpty()) {
            ChangedChannels changedChannels = this._changedChannels;
            this._changedChannels = new ChangedChannels();
            this._changedChannelsListeners.call(changedChannels);
        }
        if (this._transaction > 1) {
            // The counter is reset before _save() because _save() would otherwise just increment
            // it again and never write.
            this._transaction = 0;
            _save();
        } else {
            this._transaction = 0;
        }
    }

    public void addFavorChannel(String id, String name) {
        if (!this._started)
            return;
        // The new channel's index is the current size, so it is appended at the end. A known id
        // with a different name is renamed in place; a known id with the same name changes nothing
        // and sends no event.
        FavoriteChannel channel = this._channelsById.get(id);
        if (channel == null) {
            channel = new FavoriteChannel(id, name, this._channels.size());
            this._channels.add(channel);
            this._channelsById.put(channel.getId(), channel);
            this._channelsByName.put(channel.getName(), channel);
            _sendInsert(channel);
            _save();
        } else if (!channel._name.equals(name)) {
            this._channelsByName.remove(channel._name, channel);
            channel._name = name;
            this._channelsByName.put(name, channel);
            _sendUpdate(channel);
            _save();
        }
    }

    public void removeFavorChannel(int index) {
        if (!this._started)
            return;
        if ((index >= 0) && (index < this._channels.size()))
            removeFavorChannel(this._channels.get(index).getId());
    }

    public void removeFavorChannel(String id) {
        if (!this._started)
            return;
        FavoriteChannel channel = this._channelsById.get(id);
        if (channel == null)
            return;
        this._channelsById.remove(id);
        this._channelsByName.remove(channel.getName(), channel);
        // Relies on channel._index matching its list position. For example, removing B from [A0,
        // B1, C2] sets C to 1 and then removes position 1.
        for (int i = channel._index + 1; i < this._channels.size(); i++) {
            this._channels.get(i)._index -= 1;
        }
        this._channels.remove(channel._index);
        _sendDelete(channel);
        _save();
    }

    public void clearFavorChannels() {
        if (!this._started)
            return;
        if (this._channels.isEmpty())
            return;
        // Each channel gets its own delete event, so outside a transaction listeners are called
        // once per channel; all events come before the lists are cleared.
        for (FavoriteChannel channel : this._channels)
            _sendDelete(channel);
        this._channels.clear();
        this._channelsById.clear();
        this._channelsByName.clear();
        _save();
    }

    public int getFavorChannelsCount() {
        return this._channels.size();
    }

    public FavoriteChannel getFavorChannel(int index) {
        FavoriteChannel channel;
        if ((index >= 0) && (index < this._channels.size()))
            channel = this._channels.get(index);
        else
            channel = null;
        return channel;
    }

    public FavoriteChannel findFavorChannelById(String id) {
        return this._channelsById.get(id);
    }

    public FavoriteChannel findFavorChannelByName(String name) {
        // Guava returns an empty set for an unknown name, which gives null here; if several
        // channels share the name, the one returned is not defined.
        Iterator<FavoriteChannel> iterator = this._channelsByName.get(name).iterator();
        FavoriteChannel channel = null;
        if (iterator.hasNext())
            channel = iterator.next();
        return channel;
    }

    /**
     * Looks up by id first and falls back to the name only when the id is unknown.
     */
    public FavoriteChannel findFavorChannel(String id, String name) {
        FavoriteChannel channel = findFavorChannelById(id);
        if (channel == null)
            channel = findFavorChannelByName(name);
        return channel;
    }

    public int addFavorChannelsUpdateListener(IListener listener) {
        return this._changedListeners.addHandler(listener);
    }

    public void removeFavorChannelsUpdateListener(int handlerId) {
        this._changedListeners.removeHandler(handlerId);
    }

    /**
     * Passes -1 to removeHandler on both listener helpers.
     */
    public void destroy() {
        this._changedListeners.removeHandler(-1);
        this._changedChannelsListeners.removeHandler(-1);
    }

    /**
     * Runs inside a transaction so all resulting events arrive as one batch and the save happens
     * once, at commit(); when called inside an existing transaction, both wait for the caller's
     * commit().
     */
    public void revalidateChannels(IValidateChannelCallBack callBack) {
        if (!this._started)
            return;
        boolean wasInTransaction = inTransaction();
        if (!wasInTransaction)
            beginTransaction();
        boolean proceed = true;
        boolean changed = false;
        for (int j = 0; (j < this._channels.size()) && (proceed); j++) {
            FavoriteChannel channel = this._channels.get(j);
            ChannelInfo channelInfo = new ChannelInfo(channel.getId(), channel.getName());
            // When the callback returns false, the current channel is still applied, but no later
            // channels are checked.
            proceed = callBack.onCallBack(channelInfo);
            if (!channel.getId().equals(channelInfo.id)) {
                // An empty id means the channel is no longer valid
                if (channelInfo.id.isEmpty()) {
                    this._channelsById.remove(channel.getId());
                    _eraseName(channel);
                    _eraseIndex(j);
                    _sendDelete(channel);
                    // The next channel has moved into position j, so the loop checks j again
                    // instead of skipping that channel.
                    j--;
                    changed = true;
                    continue;
                }
                // The id changes only when the new id is unused; it is reported as a delete under
                // the old id plus an insert under the new id. If another channel already holds the
                // new id, the id stays as it was, but the name check below still applies.
                if (this._channelsById.get(channelInfo.id) == null) {
                    this._channelsById.remove(channel.getId());
                    _sendDelete(channel);
                    channel._id = channelInfo.id;
                    _sendInsert(channel);
                    this._channelsById.put(channelInfo.id, channel);
                    changed = true;
                }
            }
            if (!channel.getName().equals(channelInfo.name)) {
                _eraseName(channel);
                channel._name = channelInfo.name;
                _sendUpdate(channel);
                this._channelsByName.put(channelInfo.name, channel);
                changed = true;
            }
        }
        if (changed)
            _save();
        if (!wasInTransaction)
            commit();
    }

    /**
     * Builds new FavoriteChannel objects with fresh indexes instead of keeping the given ones. No
     * change events are sent; only the plain update listeners run, through _save().
     */
    public void resetChannels(List<FavoriteChannel> channels) {
        if (!this._started)
            return;
        this._channels.clear();
        this._channelsById.clear();
        this._channelsByName.clear();
        Iterator<FavoriteChannel> iterator = channels.iterator();
        while (iterator.hasNext()) {
            FavoriteChannel source = iterator.next();
            FavoriteChannel channel = new FavoriteChannel(source.getId(), source.getName(), this._channels.size());
            this._channelsById.put(channel.getId(), channel);
            this._channels.add(channel);
            this._channelsByName.put(channel.getName(), channel);
        }
        _save();
    }

    public int addChannelsChangedListener(IListener1<ChangedChannels> listener) {
        return this._changedChannelsListeners.addHandler(listener);
    }

    public void removeChannelsChangedListener(int handlerId) {
        this._changedChannelsListeners.removeHandler(handlerId);
    }
}
