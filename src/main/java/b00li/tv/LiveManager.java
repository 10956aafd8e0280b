/*
 * Keeps a live TV channel list and each channel's EPG in step with a server, with a raw-JSON cache
 * under dataRoot/live. start reads the cached index, swaps it in, then asks the server for the
 * full list; a 10-second timer runs _scanAndUpdate, which re-requests the list on a backoff and
 * fetches EPG for at most two channels at once. Each request goes through httpGET, then
 * _parseChannels fills a fresh LoadChannelResult that is swapped in whole (empty channel id) or
 * merged for one channel by _updateChannel. _channelLoading and _channelNeedLoad keep full-list
 * loads one at a time, and each finished load re-issues a pending one.
 */
package b00li.tv;

import android.util.JsonReader;
import android.util.JsonToken;

import b00li.listener.IListener1;
import b00li.listener.IListener4;
import b00li.listener.ListenerHelper1;
import b00li.listener.ListenerHelper4;
import b00li.util.BackgroundTask;
import b00li.util.FS;
import b00li.util.JsonReaderUtil;
import b00li.util.ResetableTime;
import b00li.util.Timer;

import com.google.common.collect.TreeMultimap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;

public class LiveManager
{
	/**
	 * Limit on per-channel requests in flight, compared with the size of _loadingEPGChannels.
	 */
	static final int MAX_LOADING_EPGS = 2;
	
	ProductConfig _config = new ProductConfig();
	/**
	 * Only the first start reads the cache index and takes the given config without comparing it.
	 */
	boolean _firstStart = true;
	
	/**
	 * _channels and the maps below are replaced together by _swapResult; after a parse each
	 * channel's _index is its position in this list.
	 */
	List<Channel> _channels = new ArrayList<Channel>();
	TreeMultimap<String, Channel> _channelNameMap = TreeMultimap.create();
	Map<String, Channel> _channelIdMap = new HashMap<String, Channel>();
	List<ChannelCategory> _channelCats = new ArrayList<ChannelCategory>();
	TreeMultimap<String, ChannelCategory> _channelCatNameMap = TreeMultimap.create();
	/**
	 * Arguments as passed in this class: error, whether a load is starting, whether it came from
	 * the cache, whether the list changed.
	 */
	ListenerHelper4<Error, Boolean, Boolean, Boolean> _channelListeners = new ListenerHelper4<Error, Boolean, Boolean, Boolean>();
	/**
	 * Arguments: error, whether a load is starting, channel id, whether the channel was updated.
	 */
	ListenerHelper4<Error, Boolean, String, Boolean> _epgListeners = new ListenerHelper4<Error, Boolean, String, Boolean>();
	ListenerHelper1<String> _epgCurrentChangedListeners = new ListenerHelper1<String>();
	/**
	 * Ids with a per-channel request in flight; used to skip duplicate requests and to cap
	 * concurrency.
	 */
	Set<String> _loadingEPGChannels = new HashSet<String>();
	Timer _timerLoad;
	/**
	 * True from the start of a full-list request until its result is handled.
	 */
	boolean _channelLoading;
	/**
	 * Marks that a full-list load is wanted; start sets it, and issuing a full-list request clears
	 * it.
	 */
	boolean _channelNeedLoad;
	/**
	 * _cacheOK means the cached index parsed; _everOK means a server list loaded once. Together
	 * they pick the reload interval in _scanAndUpdate.
	 */
	boolean _cacheOK;
	boolean _everOK;
	int _tzOffset;
	String _liveRoot;
	boolean _includingDateSeperator;
	/**
	 * Both are wall-clock milliseconds; the OK time is set only on a good full-list response.
	 */
	long _lastTimeLoadChannelOK;
	long _lastTimeLoadChannel;
	ResetableTime _rt;
	
	/**
	 * Zero sends requests directly; any other value routes them through a local proxy on that
	 * port.
	 */
	int _proxyPort;
	public LiveManager(String dataRoot, int tzOffset, ResetableTime rt, boolean includingSeperator)
	{
		_tzOffset = tzOffset;
		_rt = rt;
		_includingDateSeperator = includingSeperator; 
		_liveRoot = dataRoot + "/live";
		if (!FS.mkdirs(_liveRoot))
			throw new RuntimeException("Can't create live root");
		// Each 10000 ms timeout runs _scanAndUpdate; the timer being active also gates every
		// request.
		_timerLoad = new Timer(10000) {
			protected void onTimeout() {
				_scanAndUpdate();
			}
		};
	}
		
	/**
	 * An empty channelId requests the full channel list without EPG; otherwise one channel with
	 * its EPG. tryCount counts Cache-Control retries.
	 */
	void _loadChannelsFromServer(final String channelId, final int tryCount)
	{
		// While the timer is stopped no request is sent and no listener is called.
		if (!_timerLoad.isActive())
			return;
		
		if (channelId.isEmpty()) {
			_channelNeedLoad = false;
		} else {
			_loadingEPGChannels.add(channelId);
			Channel c = _channelIdMap.get(channelId);
			// Stamping the attempt time makes _scanAndUpdate wait at least a minute before picking
			// this channel again.
			if (c != null)
				c.updateTryServerTime();
		}
		
		String url = _config.getChannelListHost(true) + "/api?action=listLives&cid=";
		url += _config.getLiveCid();
		url += "&details=0&page_size=200&sort=no%20asc&sort=created_time%20desc&type=video";
		
		if (channelId.isEmpty())
			url += "&no_epg=1";
		else
			url += "&vid=" + channelId;
		url += "&uid=" + _config.getLiveOwnerId();
		url += "&referer=" + URLEncoder.encode(_config.getReferer());
		if (!_config.getEPGDays().isEmpty())
			url += "&epg_days=" + URLEncoder.encode(_config.getEPGDays());
		
		// The whole server URL is encoded into one parameter, and the host from
		// getChannelListHost(false) goes along as streamer.
		if (_proxyPort != 0) {
			url = "http://127.0.0.1:" + _proxyPort + "/p2pproxy?url=" + URLEncoder.encode(url);
			url += "&streamer=" + URLEncoder.encode(_config.getChannelListHost(false));
		}

		// Listeners hear of the start before the request runs, with loading flag true.
		if (channelId.isEmpty()) {
			_channelLoading = true;
			_lastTimeLoadChannel = System.currentTimeMillis();
			_channelListeners.call(new Error(), true, false, false);
		} else {
			_epgListeners.call(new Error(), true, channelId, false);
		}
		
		final String reqUrl = url;
		BackgroundTask.execute(new BackgroundTask.RunnableWithResult<HttpResult>()
		{
			public HttpResult run() {
				return httpGET(reqUrl);
			}
		}, new IListener1<HttpResult>()
		{
			public void onListen(final HttpResult res) {
				// Success needs HTTP 200 and a body; a failed connection leaves status -1 and a
				// null body, so it is reported as a NETWORK error.
				if (res.statusCode == HttpURLConnection.HTTP_OK && res.result != null) {
					_parseServerResponse(channelId, tryCount, res);
					return;
				}
				
				if (channelId.isEmpty()) {
					_channelLoading = false;
					_channelListeners.call(new Error("NETWORK", "Server response: " + res.statusCode), false, false, false);

					// If start asked for another full load while this one ran, it is issued now.
					if (!_channelLoading && _channelNeedLoad)
						_loadChannelsFromServer("");
				} else {
					_loadingEPGChannels.remove(channelId);
					_epgListeners.call(new Error("NETWORK", "Server response: " + res.statusCode), false, channelId, false);
				}
			}			
		});
	}
	
	/**
	 * Parses off the callback, then updates shared state and notifies listeners only in the
	 * listener callback.
	 */
	void _parseServerResponse(final String channelId, int tryCount, final HttpResult res)
	{
		boolean needRetry = false;
		List<String> cc = res.headers.get("Cache-Control");
		String cacheControl = cc == null ? "" : (cc.size() > 0 ? cc.get(0) : "");
		// A first per-channel try that gets max-age=0 schedules one retry with tryCount 1, so a
		// chain retries at most once.
		if (!channelId.isEmpty() && cacheControl.startsWith("max-age=0") && tryCount == 0) {
			needRetry = true;
			tryCount++; 
		}
		
		final boolean fNeedRetry = needRetry;
		final int fTryCount = tryCount;
		
		BackgroundTask.execute(new BackgroundTask.RunnableWithResult<LoadChannelResult>()
		{
			public LoadChannelResult run() {
				LoadChannelResult result = new LoadChannelResult();
				// Parsing fills a separate result, so the live lists stay untouched until the
				// listener swaps or merges.
				result.err = _parseChannels(res.result, false, channelId, result);
				result.updateCurrentProgram(getCurrentTime());
				return result;
			}
		}, new IListener1<LoadChannelResult>()
		{
			public void onListen(final LoadChannelResult result) {
				if (result.err.has()) { // error
					if (!channelId.isEmpty()) {
						_loadingEPGChannels.remove(channelId);
						_epgListeners.call(result.err, false, channelId, false);
					} else {
						_channelLoading = false;
						_channelListeners.call(result.err, false, false, false);
						
						if (!_channelLoading && _channelNeedLoad)
							_loadChannelsFromServer("");
					}
					return;
				}

				if (channelId.isEmpty()) {
					_lastTimeLoadChannelOK = System.currentTimeMillis();
					_everOK = true;
				}
				
				// Unchanged means the body matched the saved file byte for byte, so there is
				// nothing to swap.
				if (!result.changed) { // unchanged, no need to check renew, just skip.
					if (channelId.isEmpty()) {
						_channelLoading = false;
						_channelListeners.call(result.err, false, false, false);

						if (!_channelLoading && _channelNeedLoad)
							_loadChannelsFromServer("");
					} else {
						_loadingEPGChannels.remove(channelId);
						_epgListeners.call(result.err, false, channelId, false);
						
						if (fNeedRetry) // retry to get renewed result
							_loadChannelsFromServer(channelId, fTryCount);
					}
					return;
				}
				
				// Changed
				if (channelId.isEmpty()) { // main channel data
					_channelLoading = false;
					_swapResult(result);
					_channelListeners.call(result.err, false, false, true);
						
					if (!_channelLoading && _channelNeedLoad)
						_loadChannelsFromServer("");
					return;
				}
				
				// Merging fails when the channel is missing from either the current list or the
				// new response; then it reports NOTFOUND and drops the retry.
				boolean updated = _updateChannel(channelId, result);
				_loadingEPGChannels.remove(channelId);
				boolean retry = fNeedRetry;
				if (!updated) {
					result.err = new Error("NOTFOUND", "Channel is gone");
					retry = false;
				}
				_epgListeners.call(result.err, false, channelId, updated);
				
				if (retry) // retry to get renewed result
					_loadChannelsFromServer(channelId, fTryCount);
			}				
		});
	}
	
	/**
	 * Orders channels for EPG refresh. Example: now 100000, tries at 0 and 40000 give 100000 and
	 * 60000, so the never-tried channel sorts first.
	 */
	static class NeedLoadChannelSorter implements Comparator<Channel>
	{
		private long _currentTime;
		
		NeedLoadChannelSorter()
		{
			// One "now" for the whole sort keeps comparisons consistent.
			_currentTime = System.currentTimeMillis();
		}
		
		/**
		 * Orders by descending time since the last server attempt, so the stalest and never-tried
		 * channels come first, using one "now" taken when the sorter was built so comparisons stay
		 * consistent within a single sort.
		 */
		public int compare(Channel c1, Channel c2)
		{
			long time1 = _currentTime - c1._lastTryServerTime;
			long time2 = _currentTime - c2._lastTryServerTime;
			
			if (time1 > time2) {
				return -1;
			} else if (time1 < time2) {
				return 1;
			}
			
			// Reached only when both times are equal, so this is zero.
			return (int)(time1 - time2);
		}
	}
	
	/**
	 * statusCode stays -1 unless a response code was read; result stays null unless the whole body
	 * was read.
	 */
	static class HttpResult
	{
		public byte[] result;
		public int statusCode;
		public Map<String, List<String>> headers;
		
		public HttpResult()
		{
			result = null;
			statusCode = -1;
		}
	}
	/**
	 * All exceptions are caught and printed, so callers see failure only as a null body or a
	 * non-200 status.
	 */
	static HttpResult httpGET(String url)
	{
		HttpResult r = new HttpResult();
		Object connObj = null;
		InputStream is = null;
		
		try {
			URL u = new URL(url);
			connObj = u.openConnection();
			if (!(connObj instanceof HttpURLConnection))
				throw new IOException("Not supported connection type");
			
			HttpURLConnection conn = (HttpURLConnection)connObj;
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(20000);
			conn.connect();
			
			is = conn.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream(64*1024);
			byte[] buf = new byte[4096];
			
			while (true) {
				int n = is.read(buf);
				// A read of -1 (end of stream) or 0 ends the body.
				if (n <= 0)
					break;
				baos.write(buf, 0, n);
				// Bodies over 16 MiB throw, which leaves result null so the caller treats the
				// request as failed.
				if (baos.size() > 16*1024*1024) {
					throw new IOException("Data too long");
				}
			}
			r.result = baos.toByteArray();
			r.headers = conn.getHeaderFields();
			
			baos.close();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// The status is read in finally so it is set even when the body read threw, as
			// HttpURLConnection.getInputStream does on error codes.
			try {
				if (connObj != null && connObj instanceof HttpURLConnection)
					r.statusCode = ((HttpURLConnection)connObj).getResponseCode();
			} catch(Exception e) {
			}
			
			if (is != null) {
				try {
					is.close();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return r;
	}

	/**
	 * A complete parsed channel set, built apart from the live one and later swapped in or merged.
	 */
	static class LoadChannelResult
	{
		Error err = new Error();
		boolean changed = false;
		List<Channel> channels = new ArrayList<Channel>();
		TreeMultimap<String, Channel> channelNameMap = TreeMultimap.create();
		Map<String, Channel> channelIdMap = new HashMap<String, Channel>();
		TreeMultimap<String, ChannelCategory> channelCatNameMap = TreeMultimap.create();
		List<ChannelCategory> channelCats = new ArrayList<ChannelCategory>();
		
		void updateCurrentProgram(long timeInSec)
		{
			for (int i = 0; i < channels.size(); i++)
				channels.get(i)._updateCurrentProgram(timeInSec);
		}
	}
	
	void _loadChannelsFromServer(String channelId)
	{
		_loadChannelsFromServer(channelId, 0);
	}
	
	/**
	 * Replaces references only; the old collections are not modified.
	 */
	void _swapResult(LoadChannelResult r)
	{
		_channels = r.channels;
		_channelIdMap = r.channelIdMap;
		_channelNameMap = r.channelNameMap;
		_channelCats = r.channelCats;
		_channelCatNameMap = r.channelCatNameMap;
	}
	
	/**
	 * The new channel keeps the old one's list position, category and last try time, so ordering
	 * and backoff are unchanged. Returns false, leaving state as is, if either side lacks the id.
	 */
	boolean _updateChannel(String id, LoadChannelResult result)
	{
		Channel oldC = _channelIdMap.get(id);
		if (oldC == null)
			return false;
		Channel newC = result.channelIdMap.get(id);
		if (newC == null)
			return false;
		
		newC._index = oldC._index;
		newC._channelCatIdx = oldC._channelCatIdx;
		newC._lastTryServerTime = oldC._lastTryServerTime;
		
		_channelIdMap.remove(id);
		_channelNameMap.remove(oldC.getName(), oldC);
		
		// Replaces in place at the old index; the new channel is added to both maps under its own
		// id and name.
		_channels.set(newC._index, newC);
		_channelIdMap.put(newC.getId(), newC);
		_channelNameMap.put(newC.getName(), newC);
		return true;
	}
	
	/**
	 * Runs on each timer tick: a full reload by backoff, then the current program and EPG requests
	 * for each channel.
	 */
	private void _scanAndUpdate()
	{
		if (!_channelLoading) {
			long timeLoad = System.currentTimeMillis() - _lastTimeLoadChannel;
			
			if (_everOK) { // Everloaded, if cache exists too, only load from server if out date
				// Once loaded, refresh hourly, and never within 60 s of the last attempt, so
				// failures are not retried quickly.
				if (System.currentTimeMillis() - _lastTimeLoadChannelOK > 3600000 && timeLoad > 60000) // Update once every hour
					_loadChannelsFromServer("");
			} else if (!_cacheOK){ // Cache load failed, and never loaded. Query every ten seconds
				if (System.currentTimeMillis() - _lastTimeLoadChannel > 10000)
					_loadChannelsFromServer("");
			} else {
				// Cache load success, but never loaded from server. Don't send additional requests too fast
				if (System.currentTimeMillis() - _lastTimeLoadChannel > 60000)
					_loadChannelsFromServer("");
			}
		}
		
		// Sort channels by time since last update attempt through server and update up to 2 of them.
		// But never update channel before one minute.
		List<Channel> channels = new ArrayList<Channel>();
		long timeNow = getCurrentTime();
		int i;
		for (i = 0; i < _channels.size(); i++) {
			Channel c = _channels.get(i);
			if (c.requireUpdateEPG()) {
				// A try time of 0 means the channel was never requested.
				if (c.getTryServerTime() == 0 || System.currentTimeMillis() - c.getTryServerTime() > 60000) {
					// before 1 min, never load again
					if (!_loadingEPGChannels.contains(c.getId()))
						channels.add(c);
				}
			}
			
			// Advances each channel's current program using server-relative seconds and notifies
			// when it changes.
			if (c._updateCurrentProgram(timeNow))
				_epgCurrentChangedListeners.call(c.getId());
		}
		
		// Fills only the free slots: with one request already in flight, one more channel is
		// requested.
		if (_loadingEPGChannels.size() < MAX_LOADING_EPGS && !channels.isEmpty()) {
			Collections.sort(channels, new NeedLoadChannelSorter());
			
			// The loop condition reads the set size, which each issued request grows.
			for (i = 0; _loadingEPGChannels.size() < MAX_LOADING_EPGS && i < channels.size(); i++)
				_loadChannelsFromServer(channels.get(i).getId());
		}
	}
	
	public int getTZOffset()
	{
		return _tzOffset;
	}
	
	public long getCurrentTime()
	{
		// ResetableTime milliseconds converted to seconds, the unit programs are compared in.
		return _rt.getTime() / 1000;
	}
	
	public boolean includingSeperator()
	{
		return _includingDateSeperator;
	}
	
	public ProductConfig getProductConfig()
	{
		return _config;
	}
	
	public void setProxyPort(int port)
	{
		_proxyPort = port;
	}
	
	/**
	 * The first call loads the cached index and then the server list. Later calls with an equal
	 * config only resume a pending load; a different config forces a reload, or defers it while
	 * one runs.
	 */
	public void start(final ProductConfig config)
	{
		_timerLoad.start();
		
		if (_firstStart) {
			_firstStart = false;
			_config = config;
			_channelNeedLoad = true;
			// The full-list cache is the raw JSON saved as "index" by _parseChannels.
			final byte[] indexData = FS.getFileBytes(new File(_liveRoot + "/index").getPath());
			if (indexData != null) {
				_channelLoading = true;
				final LoadChannelResult result = new LoadChannelResult();
				_channelListeners.call(result.err, true, true, false);
				
				BackgroundTask.run(new Runnable() {
					public void run() {
						result.err = _parseChannels(indexData, true, "", result);
						result.updateCurrentProgram(getCurrentTime());
					}
				}, new Runnable() {
					public void run() {
						// A cache that failed to parse is ignored and _cacheOK stays false, which
						// gives the 10-second retry interval.
						if (result.err.ok()) {
							_cacheOK = true;
							_swapResult(result);
						}
						_channelLoading = false;
						_channelListeners.call(result.err, false, true, result.changed);

						// A listener may have started a load during the callback; then the server
						// request is skipped here.
						if (_channelLoading)
							return;
						
						_loadChannelsFromServer(""); // load channel from server, may get loaded already
					}
				});
				return;
			} else {
				_loadChannelsFromServer(""); // load channel from server, may get loaded already
			}
			return;
		}
		
		if (config.equals(_config)) {
			if (_channelNeedLoad && !_channelLoading)
				_loadChannelsFromServer(""); // just a resume
			return;
		}
		
		_config = config;
		// Deferred: the running load's completion sees _channelNeedLoad and issues a new request.
		if (_channelLoading) {
			_channelNeedLoad = true;
			return;
		}
		_loadChannelsFromServer(""); // config changed. force reloading.
	}
	
	public int getChannelCount()
	{
		return _channels.size();
	}
	
	public Channel getChannel(int i)
	{
		if (i < 0 || i >= _channels.size())
			return null;
		return _channels.get(i);
	}
	
	public Channel getChannel(String id)
	{
		return _channelIdMap.get(id);
	}
	
	/**
	 * With several channels of the same name, returns the first in the multimap's value order;
	 * null if none.
	 */
	public Channel findChannel(String name)
	{
		NavigableSet<Channel> channels = _channelNameMap.get(name);
		if (channels.isEmpty())
			return null;
		return channels.first();
	}
	
	/**
	 * The id wins; the name is used only when the id is unknown.
	 */
	public Channel findChannel(String id, String name)
	{
		Channel channel = getChannel(id);
		return channel == null ? findChannel(name) : channel;
	}
	
	public boolean isLoadingChannels()
	{
		return _channelLoading;
	}
	
	public int addChannelsUpdatedListener(IListener4<Error, Boolean, Boolean, Boolean> listener)
	{
		return _channelListeners.addHandler(listener);
	}
	
	public void removeChannelsUpdatedListener(int h)
	{
		_channelListeners.removeHandler(h);
	}
	
	/**
	 * Ignores out-of-range indexes and channels already loading.
	 */
	public void loadChannelEPG(int i)
	{
		Channel c = getChannel(i);
		if (c == null)
			return;
		
		if (isLoadingEPG(c.getId()))
			return;
		_loadChannelsFromServer(c.getId());
	}
	
	public boolean isLoadingEPG(String channelId)
	{
		return _loadingEPGChannels.contains(channelId);
	}
	
	public int addEPGUpdatedListener(IListener4<Error, Boolean, String, Boolean> listener)
	{
		return _epgListeners.addHandler(listener);
	}
	
	public void removeEPGUpdateListener(int h)
	{
		_epgListeners.removeHandler(h);
	}
	
	public int addEPGCurrentProgramChangedListener(IListener1<String> listener)
	{
		return _epgCurrentChangedListeners.addHandler(listener);
	}
	
	public void removeEPGCurrentProgramChangedListener(int h)
	{
		_epgCurrentChangedListeners.removeHandler(h);
	}
	
	public int getChannelCategoryCount()
	{
		return _channelCats.size();
	}
	
	public ChannelCategory getChannelCategory(int i)
	{
		if (i < 0 || i >= _channelCats.size()) {
			return null;
		}
		
		return _channelCats.get(i);
	}
	
	public ChannelCategory findChannelCategory(String name)
	{
		NavigableSet<ChannelCategory> cats = _channelCatNameMap.get(name);
		if (cats.isEmpty())
			return null;
		return cats.first();
	}
	
	public void stop()
	{
		_timerLoad.stop();
	}
	
	public void resume()
	{
		_timerLoad.start();
	}
	
	public void destroy()
	{
		_timerLoad.stop();
		_channelListeners.removeHandler(-1);
		_epgCurrentChangedListeners.removeHandler(-1);
		_epgListeners.removeHandler(-1);
	}
		
	/**
	 * Sorts by category index with uncategorized (-1) last, then by _no within a category.
	 */
	private static class ChannelSorter implements Comparator<Channel>
	{
		public int compare(Channel c1, Channel c2)
		{
			int catIdx1 = c1._channelCatIdx == -1 ? Integer.MAX_VALUE : c1._channelCatIdx;
			int catIdx2 = c2._channelCatIdx == -1 ? Integer.MAX_VALUE : c2._channelCatIdx;
			if (catIdx1 < catIdx2)
				return -1;
			if (catIdx1 > catIdx2)
				return 1;
			
			return c1._no - c2._no;
		}
	}
	
	/**
	 * Returns an OK Error with changed false when the bytes match the saved file. On a good parse
	 * it fills result, saves server data, and sets changed.
	 */
	private Error _parseChannels(byte[] channelData, boolean loadFromCache, String channelId, LoadChannelResult result)
	{
		result.changed = false;
		
		String path;
		long refTime = 0;
		if (channelId.isEmpty()) {
			path = _liveRoot + "/index";
			// For a cache load, the file's modification time in seconds is passed to each Channel
			// as refTime.
			if (loadFromCache)
				refTime = FS.getFileModifiedTime(path) / 1000;
		} else {
			path = _liveRoot + "/" + channelId;
		}
		
		if (!loadFromCache) {
			byte[] savedData = FS.getFileBytes(path);
			if (savedData != null && Arrays.equals(savedData, channelData))
				return new Error(); // Same as saved data, >NO CHANGED<
		}

		JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(channelData)));
		String code = "";
		String msg = "";
		boolean hasOthers = false;
		try {
			// Expected shape: an object with string code and msg and a result array of channel
			// objects; other keys are skipped.
			if (reader.peek() != JsonToken.BEGIN_OBJECT)
				return new Error("BAD_FORMAT", "Invalid json channel list format");

			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("code")) {
					code = JsonReaderUtil.optString(reader);
				} else if (name.equals("msg")) {
					msg = JsonReaderUtil.optString(reader);
				} else if (name.equals("result")) {
					if (reader.peek() != JsonToken.BEGIN_ARRAY)
						return new Error("BAD_FORMAT", "Invalid json channel list format");
					else {
						reader.beginArray();
						while (reader.hasNext()) {
							// Non-object entries in the array are skipped.
							if (reader.peek() != JsonToken.BEGIN_OBJECT) {
								reader.skipValue();
								continue;
							}
							
							// The index given here is parse order; it is overwritten after
							// sorting.
							Channel channel = new Channel(this, result.channels.size(), loadFromCache, refTime, channelId, reader);
							result.channels.add(channel);
							result.channelIdMap.put(channel.getId(), channel);
							result.channelNameMap.put(channel.getName(), channel);
							
							// Categories are created in first-seen order, and each category's
							// index is its position in channelCats.
							if (!channel._channelCatName.isEmpty()) {
								NavigableSet<ChannelCategory> cats = result.channelCatNameMap.get(channel._channelCatName);
								ChannelCategory cat;
								if (cats.isEmpty()) {
									cat = new ChannelCategory(channel._channelCatName,  0, 0, false, result.channelCats.size());
									result.channelCats.add(cat);
									result.channelCatNameMap.put(channel._channelCatName, cat);
								} else {
									cat = cats.first();
								}
								
								channel._channelCatIdx = cat.getIndex();
								
							} else {
								// Channels without a category name go to a "" category appended
								// after all named ones.
								hasOthers = true;
							}
						}
						reader.endArray();
					}
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException ex) {
			return new Error("BAD_FORMAT", "Invalid json format");
		}
		
		// A missing code is a format error even if channels were parsed; returning here also skips
		// saving the file.
		if (code.isEmpty())
			return new Error("BAD_FORMAT", "Invalid json channel list format");
		
		if (!code.equals("OK"))
			return new Error(code, "Server reports error: " + msg);
	
		if (hasOthers) {
			ChannelCategory cat = new ChannelCategory("", 0, 0, true, result.channelCats.size());
			result.channelCats.add(cat);
			result.channelCatNameMap.put("", cat);
		}
		
		// Sort, and update channel catIdx
		int count = result.channels.size();
		// After sorting, channels of each category are contiguous, so each category is a start
		// index plus a count.
		Collections.sort(result.channels, new ChannelSorter());
		 
		int catIdx = -1;
		for (int i = 0; i < count; i++) {
			Channel c = result.channels.get(i);
			c._index = i;
			// -1 only occurs when hasOthers added the "" category, which is last.
			if (c._channelCatIdx == -1) // special: idx = size - 1
				c._channelCatIdx = result.channelCats.size() - 1;
			
			// Run-length pass. Example: sorted indexes 0,0,1,2,2 give category 0 start 0 count 2,
			// category 1 start 2 count 1, category 2 start 3; its count 5-3=2 is set after the
			// loop.
			if (catIdx != c._channelCatIdx) {
				if (catIdx != -1) {
					ChannelCategory cc = result.channelCats.get(catIdx);
					cc._count = i - cc._channelStartIndex;
				}
				catIdx = c._channelCatIdx;
				
				ChannelCategory cc = result.channelCats.get(c._channelCatIdx);
				cc._channelStartIndex = i;
			}
		}

		if (!result.channelCats.isEmpty()) {
			ChannelCategory cc = result.channelCats.get(result.channelCats.size() - 1);
			cc._count = count - cc._channelStartIndex;
		}
		
		// Only server data is saved, so the next response can be compared and the next start can
		// load it.
		if (!loadFromCache)
			FS.putFileBytes(path, channelData);
		
		result.changed = true;
		return new Error();
	}
}
