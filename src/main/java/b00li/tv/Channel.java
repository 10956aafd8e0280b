/*
 * Models one live TV channel built from JSON. The constructor reads the channel's fields and loads
 * its guide either from the embedded record_epg text or from a cached per-channel file under the
 * manager's live root. It then fills the program list, the per-day EPGDate entries and lookup maps
 * by id and by start time, and derives each program's duration from the next start.
 * currentProgram, findProgramInThisTime and findProgram resolve programs by time through the
 * start-time map. requireUpdateEPG weighs the stored load times and recording state to decide
 * whether the guide should be fetched again.
 */
package b00li.tv;

import android.util.JsonReader;
import android.util.JsonToken;

import b00li.util.FS;
import b00li.util.FastCalendar;
import b00li.util.JsonReaderUtil;

import com.google.common.collect.TreeMultimap;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Channel implements Comparable<Channel> {
    int _index;
    LiveManager _lvMgr;
    int _channelCatIdx;
    int _no;
    String _channelCatName;
    String _name;
    String _id;
    boolean _timeshift;
    String _playPath;
    boolean _free;
    boolean _isRestrict;
    /**
     * Guide in air order; when the manager includes separators, a date separator entry precedes
     * each day's first program, and every entry's index equals its position here.
     */
    List<RecordedProgram> _programs = new ArrayList();
    TreeMap<String, RecordedProgram> _programsById = new TreeMap();
    /**
     * Guide programs by start time in seconds, never date separators; several programs may share a
     * key and are ordered within it by RecordedProgram's natural ordering.
     */
    TreeMultimap<Long, RecordedProgram> _programsByTime = TreeMultimap.create();
    List<EPGDate> _epgDates = new ArrayList();
    TreeMap<Long, EPGDate> _epgDatesByTime = new TreeMap();
    /**
     * Start time and duration in seconds, and the list index, of the program last found airing; 0,
     * 0 and -1 mean nothing is cached.
     */
    long _currentProgramTime;
    long _currentProgramDuration;
    int _currentProgramIdx;
    static final String CATEGORY_TAG = "$LIVE_CAT_";
    static final String FREE_TAG = "$FREE";
    /**
     * Milliseconds from updateTryServerTime, unlike the second-based load times below.
     */
    long _lastTryServerTime;
    /**
     * Seconds since the epoch at which the channel data and the guide were loaded; 0 when the
     * constructor returns before setting them.
     */
    long _channelLoadTime;
    long _epgLoadTime;

    public int compareTo(Channel other) {
        // Channels order and compare equal by id alone.
        return this._id.compareTo(other._id);
    }

    public boolean equals(Object o) {
        if(o instanceof Channel) {
            Channel other = (Channel)o;
            return this.getId().equals(other.getId());
        } else {
            return super.equals(o);
        }
    }

    private void _parseTags(JsonReader reader) throws IOException {
        // Tags are comma separated: $LIVE_CAT_News,$FREE sets the category name to News and marks
        // the channel free; with several category tags the last one wins.
        String[] tags = JsonReaderUtil.optString(reader).split(",");

        for(int i = 0; i < tags.length; ++i) {
            if(tags[i].startsWith(CATEGORY_TAG)) {
                this._channelCatName = tags[i].substring(CATEGORY_TAG.length());
            } else if(tags[i] != null && tags[i].equals(FREE_TAG)) {
                this._free = true;
            }
        }

    }

    public Channel(LiveManager manager, int index, boolean preferCache, long loadTime, String channelId, JsonReader reader) throws IOException {
        this._currentProgramIdx = -1;
        this._lvMgr = manager;
        this._index = index;
        this._id = channelId;
        this._channelCatIdx = -1;
        this._channelCatName = "";
        this._free = false;
        this._playPath = "";
        this._name = "";
        String recordEpg = "";
        reader.beginObject();

        while(reader.hasNext()) {
            String name = reader.nextName();
            switch(name) {
                case "movie_level":
                    // Bit 128 of movie_level marks a restricted channel, so a level of 130 is
                    // restricted and 2 is not.
                    this._isRestrict = (JsonReaderUtil.optInt(reader) & 128) != 0;
                    break;
                case "id":
                    // The id from the JSON replaces the channelId argument, and the cache path
                    // below is built from this value.
                    this._id = JsonReaderUtil.optString(reader);
                    break;
                case "no":
                    this._no = JsonReaderUtil.optInt(reader);
                    break;
                case "name":
                    this._name = JsonReaderUtil.optString(reader);
                    break;
                case "tags":
                    this._parseTags(reader);
                    break;
                case "timeshift":
                    this._timeshift = JsonReaderUtil.optBoolean(reader);
                    break;
                case "record_epg":
                    recordEpg = JsonReaderUtil.optString(reader);
                    break;
                case "playpath":
                    this._playPath = JsonReaderUtil.optString(reader);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }

        reader.endObject();
        JsonReader epgReader;
        // With preferCache and an empty channelId, the cache file is tried first and the embedded
        // record_epg is the fallback. The guide load time is the cache file's own time when the
        // cache is used, and the given loadTime otherwise.
        if(preferCache && channelId.isEmpty()) {
            this._channelLoadTime = loadTime;
            EPGBytes cached = _loadSingleChannelEPGBytesFromCache(this._lvMgr._liveRoot + "/" + this._id);
            if(cached == null || (epgReader = _loadEPGBytes(cached.epg)) == null) {
                if(recordEpg.isEmpty()) {
                    return;
                }

                epgReader = _loadEPGBytes(recordEpg);
                if(epgReader == null) {
                    return;
                }

                this._epgLoadTime = loadTime;
            } else {
                this._epgLoadTime = cached.loadTime;
            }
        } else {
            // preferCache with a non-empty channelId keeps only the fields parsed above: no guide
            // is loaded and both load times stay 0.
            if(preferCache) {
                return;
            }

            // Without preferCache the embedded guide wins, the cache file is the fallback, and the
            // current time becomes the channel load time.
            this._channelLoadTime = System.currentTimeMillis() / 1000L;
            if(!recordEpg.isEmpty() && (epgReader = _loadEPGBytes(recordEpg)) != null) {
                this._epgLoadTime = System.currentTimeMillis() / 1000L;
            } else {
                EPGBytes cached = _loadSingleChannelEPGBytesFromCache(this._lvMgr._liveRoot + "/" + this._id);
                if(cached == null) {
                    return;
                }

                epgReader = _loadEPGBytes(cached.epg);
                if(epgReader == null) {
                    return;
                }

                this._epgLoadTime = cached.loadTime;
            }
        }

        FastCalendar calendar = new FastCalendar(this._lvMgr._tzOffset);
        epgReader.beginArray();
        long nextDayStart = 0L;
        FastCalendar.DateDay day = null;
        int dateIndex = 0;

        while(epgReader.hasNext()) {
            if(epgReader.peek() != JsonToken.BEGIN_OBJECT) {
                epgReader.skipValue();
                continue;
            }

            epgReader.beginObject();
            int programIndex = this._programs.size();
            RecordedProgram program = new RecordedProgram(this, programIndex, epgReader);
            // A program starting on or after the next day boundary opens a new EPGDate;
            // nextDayStart begins at 0, so the first program always opens one.
            if(program.getProgramTime() >= nextDayStart) {
                // parseDate is given milliseconds, and toTimestamp's result is divided by 1000, so
                // guide times stay in seconds.
                day = calendar.parseDate(program.getProgramTime() * 1000L, day);
                long dayStart = calendar.toTimestamp(day) / 1000L;
                dateIndex = this._epgDates.size();
                EPGDate date = new EPGDate(this, dayStart, day.dayOfWeek, day.month, day.dayOfMonth, programIndex, dateIndex);
                this._epgDates.add(date);
                this._epgDatesByTime.put(Long.valueOf(date.getStartTime()), date);
                if(this._lvMgr.includingSeperator()) {
                    JSONObject separatorJson = new JSONObject();

                    try {
                        separatorJson.put("time", dayStart);
                        separatorJson.put("date_sep", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The separator takes the program's list slot and the program moves one place
                    // on, so the EPGDate's first program index points at the separator.
                    RecordedProgram separator = new RecordedProgram(this, programIndex, separatorJson);
                    separator._dateIndex = dateIndex;
                    this._programs.add(separator);
                    ++program._index;
                }

                // The next boundary is exactly 86400 seconds after the computed day start, not
                // after the program time.
                nextDayStart = dayStart + 86400L;
            }

            program._dateIndex = dateIndex;
            // Hour and minute are offsets from the EPGDate's start: 5400 seconds after it gives
            // hour 1, minute 30.
            long offset = program.getProgramTime() - this._epgDates.get(dateIndex).getStartTime();
            program._min = (int)(offset % 3600L / 60L);
            program._hour = (int)(offset / 3600L);
            this._programs.add(program);
            // Programs without an id are reachable only by index and by time.
            if(program.getId() != null && !program.getId().isEmpty()) {
                this._programsById.put(program.getId(), program);
            }

            this._programsByTime.put(Long.valueOf(program.getProgramTime()), program);
            epgReader.endObject();
        }

        epgReader.endArray();

        // Each program lasts until the next non-separator program starts.
        int count = this._programs.size();
        RecordedProgram current = null;
        int pos = 0;

        // current is the last non-separator whose duration is pending, and separators are stepped
        // over. A program at 20:00 followed by one at 21:30 gets 5400 seconds. The final program
        // keeps whatever duration it was built with.
        while(pos < count) {
            boolean skipCurrent;
            if(current == null) {
                while(pos < count - 1) {
                    current = this._programs.get(pos);
                    if(!current._isSeperator) {
                        break;
                    }

                    ++pos;
                    current = null;
                }

                // No non-separator before the last entry means there is no consecutive pair to
                // measure.
                if(current == null) {
                    return;
                }

                skipCurrent = true;
            } else {
                skipCurrent = false;
            }

            if(skipCurrent) {
                ++pos;
            }

            RecordedProgram next = null;
            while(pos < count) {
                next = this._programs.get(pos);
                if(!next._isSeperator) {
                    break;
                }

                ++pos;
                next = null;
            }

            if(next == null) {
                return;
            }

            current._duration = next._startTime - current._startTime;
            ++pos;
            current = next;
        }
    }

    public ChannelInfo getChannelInfo() {
        return new ChannelInfo(this);
    }

    long getTryServerTime() {
        return this._lastTryServerTime;
    }

    void updateTryServerTime() {
        this._lastTryServerTime = System.currentTimeMillis();
    }

    boolean _updateCurrentProgram(long time) {
        // Looks up again only when time falls outside the cached program's span. Returns true only
        // when a program with a different start time is found; otherwise the cache is cleared.
        if(this._currentProgramTime == 0L || time < this._currentProgramTime || time >= this._currentProgramTime + this._currentProgramDuration) {
            RecordedProgram program = this.findProgramInThisTime(time);
            if(program != null) {
                long programTime = program.getProgramTime();
                if(programTime != this._currentProgramTime) {
                    this._currentProgramTime = programTime;
                    this._currentProgramDuration = program.getDuration();
                    this._currentProgramIdx = program.getIndex();
                    return true;
                }
            }

            this._currentProgramTime = 0L;
            this._currentProgramIdx = -1;
            this._currentProgramDuration = 0L;
        }

        return false;
    }

    static Channel.EPGBytes _loadSingleChannelEPGBytesFromCache(String path) {
        // The cache file must hold an object whose result array has exactly one channel. That
        // channel's record_epg text and the file's modification time divided by 1000 form the
        // result, and any other shape gives null.
        Channel.EPGBytes bytes = new Channel.EPGBytes();
        bytes.loadTime = 0L;
        String content = FS.getFileString(path);
        if(content == null) {
            return null;
        } else {
            try {
                JSONArray result = (new JSONObject(content)).getJSONArray("result");
                if(result.length() != 1) {
                    return null;
                }

                JSONObject channelJson = result.optJSONObject(0);
                if(channelJson == null) {
                    return null;
                }

                bytes.epg = channelJson.optString("record_epg");
                if(bytes.epg == null) {
                    return null;
                }
            } catch (JSONException e) {
                return null;
            }

            if(bytes.epg == null) {
                return null;
            } else {
                bytes.loadTime = FS.getFileModifiedTime(path) / 1000L;
                return bytes;
            }
        }
    }

    static JsonReader _loadEPGBytes(String epg) {
        // peek reads only the first token, so the returned reader still starts at the array the
        // constructor opens with beginArray.
        JsonReader reader = new JsonReader(new StringReader(epg));

        try {
            if(reader.peek() != JsonToken.BEGIN_ARRAY) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }

        return reader;
    }

    static String _loadChannelEPGBytes(JSONObject channelJson) {
        // Returns the non-empty record_epg string, or null when the key is absent, empty or
        // unreadable.
        String epg = null;

        try {
            if(channelJson.has("record_epg")) {
                epg = channelJson.getString("record_epg");
                if(epg == null || epg.isEmpty()) {
                    return null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return epg;
    }

    public LiveManager getLiveManager() {
        return this._lvMgr;
    }

    public int getNo() {
        return this._no;
    }

    public String getName() {
        return this._name;
    }

    public String getId() {
        return this._id;
    }

    public int getIndex() {
        return this._index;
    }

    public String getPlayUrl() {
        // The play, logo and thumbnail URLs all append the play path and a type=live query to the
        // host returned for true; the logo and thumbnail URLs are identical.
        return this._lvMgr.getProductConfig().getLivePlayHost(true) + this._playPath + ".json?type=live";
    }

    public String getStreamer() {
        // The streamer is the host returned for false, without the play path.
        return this._lvMgr.getProductConfig().getLivePlayHost(false);
    }

    public String getLogoUrl() {
        return this._lvMgr.getProductConfig().getLivePlayHost(true) + this._playPath + ".jpg?type=live&thumbnail=thumbnail_small.jpg";
    }

    public String getLiveThumbnailUrl() {
        return this._lvMgr.getProductConfig().getLivePlayHost(true) + this._playPath + ".jpg?type=live&thumbnail=thumbnail_small.jpg";
    }

    public boolean isRestrict() {
        return this._isRestrict;
    }

    public boolean isFree() {
        return this._free;
    }

    public RecordedProgram currentProgram() {
        // A cached program is returned while now lies in [start, start + duration). Otherwise the
        // cache is refreshed and checked once more before a full lookup, and that lookup does not
        // fill the cache.
        long now = this._lvMgr.getCurrentTime();
        if(this._currentProgramTime != 0L) {
            if(now >= this._currentProgramTime && now < this._currentProgramTime + this._currentProgramDuration) {
                return this._programs.get(this._currentProgramIdx);
            }

            this._updateCurrentProgram(now);
            if(this._currentProgramTime != 0L && now >= this._currentProgramTime && now < this._currentProgramTime + this._currentProgramDuration) {
                return this._programs.get(this._currentProgramIdx);
            }
        }

        return this.findProgramInThisTime(now);
    }

    public int getChannelCategoryIndex() {
        return this._channelCatIdx;
    }

    public int getProgramCount() {
        return this._programs.size();
    }

    public RecordedProgram getProgram(int index) {
        // Out-of-range indexes give null rather than throwing.
        return index >= 0 && index < this._programs.size()?this._programs.get(index):null;
    }

    public RecordedProgram getProgram(String id) {
        return this._programsById.get(id);
    }

    public RecordedProgram findProgram(long time, String name) {
        // An exact start-time match that is not a separator wins outright.
        for(RecordedProgram program : this._programsByTime.get(time)) {
            if(!program.seperator()) {
                return program;
            }
        }

        NavigableMap<Long, Collection<RecordedProgram>> map = this._programsByTime.asMap();
        // Otherwise the scan starts at the latest start before time, or at the first entry when
        // time precedes the guide. It walks forward and returns the first non-separator whose name
        // equals name.
        Map.Entry<Long, Collection<RecordedProgram>> entry = map.lowerEntry(time);
        if(entry == null) {
            entry = map.floorEntry(time);
        }

        if(entry == null) {
            entry = map.firstEntry();
        }

        if(entry == null) {
            return null;
        }

        // Entries at or beyond the first start after time end the scan, but the starting entry is
        // always examined.
        Long upperKey = map.higherKey(time);

        while(entry != null) {
            for(RecordedProgram program : entry.getValue()) {
                if(!program.seperator() && program.getName().equals(name)) {
                    return program;
                }
            }

            entry = map.higherEntry(entry.getKey());
            if(entry != null && upperKey != null && entry.getKey().longValue() >= upperKey.longValue()) {
                break;
            }
        }

        return null;
    }

    public RecordedProgram findProgramInThisTime(long time) {
        // Same search as findProgram without the name test: with programs at 100 and 200, time 150
        // gives the one at 100, and time 50 falls back to the one at 100 as the first entry.
        for(RecordedProgram program : this._programsByTime.get(time)) {
            if(!program.seperator()) {
                return program;
            }
        }

        NavigableMap<Long, Collection<RecordedProgram>> map = this._programsByTime.asMap();
        Map.Entry<Long, Collection<RecordedProgram>> entry = map.lowerEntry(time);
        if(entry == null) {
            entry = map.floorEntry(time);
        }

        if(entry == null) {
            entry = map.firstEntry();
        }

        if(entry == null) {
            return null;
        }

        Long upperKey = map.higherKey(time);

        while(entry != null) {
            for(RecordedProgram program : entry.getValue()) {
                if(!program.seperator()) {
                    return program;
                }
            }

            entry = map.higherEntry(entry.getKey());
            if(entry != null && upperKey != null && entry.getKey().longValue() >= upperKey.longValue()) {
                break;
            }
        }

        return null;
    }

    public int getEPGDateCount() {
        return this._epgDates.size();
    }

    public EPGDate getEPGDate(int index) {
        return index >= 0 && index < this._epgDates.size()?this._epgDates.get(index):null;
    }

    public EPGDate getEPGDateByDayStartTime(long dayStartTime) {
        // Keys are day starts in seconds as computed in the constructor, so only an exact day
        // start matches.
        return this._epgDatesByTime.get(Long.valueOf(dayStartTime));
    }

    public boolean requireUpdateEPG() {
        // Times here are seconds since the epoch.
        return this.requireUpdateEPG(System.currentTimeMillis() / 1000L);
    }

    public boolean requireUpdateEPG(long now) {
        long sinceEpgLoad = Math.abs(now - this._epgLoadTime);
        // Channel and guide both loaded 200 seconds ago give false, and a guide loaded 4000
        // seconds ago gives true. Absolute differences make clock shifts in either direction count
        // as elapsed time.
        if(Math.abs(now - this._channelLoadTime) < 300L && sinceEpgLoad < 300L) {
            return false;
        } else if(sinceEpgLoad > 3600L) {
            return true;
        } else {
            RecordedProgram current = this.currentProgram();
            // Otherwise an update is needed unless the program now airing is not yet recorded and
            // the program before it exists and is recorded.
            if(current != null && !current.recorded()) {
                RecordedProgram previous = current.getPre();
                return previous == null?true:!previous.recorded();
            } else {
                return true;
            }
        }
    }

    /**
     * Copy of a channel's descriptive fields taken at construction; later changes to the Channel
     * are not reflected.
     */
    public static class ChannelInfo {
        String _name;
        int _no;
        boolean _timeshift;
        String _channelCatName;
        String _id;
        int _index;
        int _channelCatIdx;
        String _playPath;
        boolean _free;
        boolean _isRestrict;

        ChannelInfo(Channel channel) {
            this._name = channel._name;
            this._no = channel._no;
            this._timeshift = channel._timeshift;
            this._channelCatName = channel._channelCatName;
            this._id = channel._id;
            this._index = channel._index;
            this._channelCatIdx = channel._channelCatIdx;
            this._playPath = channel._playPath;
            this._free = channel._free;
            this._isRestrict = channel._isRestrict;
        }

        public int getNo() {
            return this._no;
        }

        public String getName() {
            return this._name;
        }

        public String getId() {
            return this._id;
        }

        public int getIndex() {
            return this._index;
        }

        public String getPlayPath() {
            return this._playPath;
        }

        public boolean isRestrict() {
            return this._isRestrict;
        }

        public boolean isFree() {
            return this._free;
        }

        public int getChannelCategoryIndex() {
            return this._channelCatIdx;
        }
    }

    static class EPGBytes {
        /**
         * Raw guide JSON text and its load time, in the same units as _epgLoadTime.
         */
        public String epg;
        public long loadTime;
    }
}
