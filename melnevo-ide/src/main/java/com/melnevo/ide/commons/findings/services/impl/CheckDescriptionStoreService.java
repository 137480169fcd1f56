package com.melnevo.ide.commons.findings.services.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.services.ICheckDescriptionListener;
import com.melnevo.ide.commons.findings.services.ICheckDescriptionStoreService;
import com.melnevo.ide.commons.util.EventListenableBase;

import java.net.URI;
import java.util.Optional;

/**
 * Stores the descriptions of checks that were fetched from MelneVo and stores them in a cache. <b>NOTE:</b> the
 * service notifies its listeners from within {@link #setCheckDescription(URI, IdeFinding, IdeCheckDescription)}, i.e.
 * within the MelneVo check description fetching task. This may cause deadlocks for listeners that modify the model or
 * do other things that must be executed on the UI thread. Listeners must therefore take care of dispatching such UI
 * stuff on the UI thread.
 */
public class CheckDescriptionStoreService extends EventListenableBase<ICheckDescriptionListener> implements
		ICheckDescriptionStoreService {

	/**
	 * Bounds memory. Guava may evict entries before this size is reached.
	 */
	private static final int MAX_CACHED_CHECK_DESCRIPTIONS = 30;

	private final Cache<String, IdeCheckDescription> cache;

	public CheckDescriptionStoreService() {
		// A concurrency level of 1 keeps a single segment, so the size bound applies to the whole
		// cache rather than being split across segments.
		cache = CacheBuilder.newBuilder().concurrencyLevel(1).maximumSize(MAX_CACHED_CHECK_DESCRIPTIONS).build();
	}

	@Override
	public void setCheckDescription(URI serverUri, IdeFinding finding, IdeCheckDescription description) {
		// The entry is stored before listeners run, so a listener that queries the store already
		// sees it.
		cache.put(description.getId(), description);
		// Listeners run synchronously on the calling task's thread, not the UI thread.
		notifyListeners(listener -> listener.onCheckDescriptionLoaded(serverUri, finding, description));
	}

	@Override
	public Optional<IdeCheckDescription> getCheckDescription(URI serverUri, IdeFinding finding) {
		// A cache miss yields null, which is turned into an empty Optional.
		return Optional.ofNullable(cache.getIfPresent(IdeCheckDescription.getId(serverUri, finding)));
	}

}
