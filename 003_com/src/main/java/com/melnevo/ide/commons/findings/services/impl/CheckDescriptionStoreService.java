/*
 * Keeps recently loaded check descriptions in a small bounded in-memory cache and tells the
 * registered listeners each time one is stored. setCheckDescription writes under the description's
 * own id and then notifies. getCheckDescription looks up the id computed from the server URI and
 * the finding, and returns empty when nothing was stored under it or the entry has been evicted.
 */
package com.melnevo.ide.commons.findings.services.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.services.ICheckDescriptionListener;
import com.melnevo.ide.commons.findings.services.ICheckDescriptionStoreService;
import com.melnevo.ide.commons.util.EventListenableBase;

import java.net.URI;
import java.util.Optional;

/**
 * Default {@link ICheckDescriptionStoreService} implementation.
 */
public class CheckDescriptionStoreService extends EventListenableBase<ICheckDescriptionListener>
		implements ICheckDescriptionStoreService {

	private static final int MAX_CACHED_CHECK_DESCRIPTIONS = 30;
	/**
	 * Guava evicts entries once more than 30 are held. concurrencyLevel(1) keeps a single internal
	 * segment, so that bound applies to the cache as a whole.
	 */
	private final Cache<String, IdeCheckDescription> cache = CacheBuilder.newBuilder()
			.concurrencyLevel(1)
			.maximumSize(MAX_CACHED_CHECK_DESCRIPTIONS)
			.build();

	@Override
	public void setCheckDescription(URI serverUri, Finding finding, IdeCheckDescription description) {
		cache.put(description.getId(), description);
		// The put comes first, so the new description is already cached when listeners run.
		notifyListeners(listener -> listener.onCheckDescriptionLoaded(serverUri, finding, description));
	}

	@Override
	public Optional<IdeCheckDescription> getCheckDescription(URI serverUri, Finding finding) {
		return Optional.ofNullable(cache.getIfPresent(IdeCheckDescription.getId(serverUri, finding)));
	}
}
