package com.ralvavan.stats;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;

import java.util.HashMap;

/**
 * Sends one event to one stat service, in the background; operations run one after another.
 */
public abstract class StatOperation extends AsyncTask<String, Void, Boolean> {

	protected Context _context;
	protected StatEvent currentEvent;
	protected StatsType currentStatsType;
	protected StatSettings currentSettings;

	public StatOperation(Context context, StatEvent currentEvent, StatsType currentStatsType, StatSettings settings) {
		_context = context;
		this.currentEvent = currentEvent;
		this.currentStatsType = currentStatsType;
		currentSettings = settings;
	}

	/**
	 * An operation for an event kept while there was no network; it uses the settings registered for type.
	 */
	public StatOperation(Context context, StatsType type, HashMap<String, Object> restoredEvent) {
		this(context, new StatEvent(restoredEvent), type, StatsController.getInstance(context).getSettings(type));
	}

	/**
	 * @return true when the event is to be kept and sent later if there is no network now
	 */
	public boolean restoreIfNoService() {
		return true;
	}

	protected abstract Boolean process(String params) throws Exception;

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			return process(params.length > 0 ? params[0] : null);
		} catch (Exception e) {
			Log.w("StatOperation", "cannot send " + currentEvent.getType(), e);
			return false;
		}
	}
}
