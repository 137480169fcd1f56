/*
 * Keeps the findings last fetched for a remote resource, keyed by resource plus content hash, so
 * that unchanged content can reuse them. Every public method locks the cache object itself, so the
 * read, filter and write steps in removeFinding cannot interleave with other updates. Java
 * monitors are reentrant, so the nested calls to getFindings and updateFindings take the same lock
 * again without blocking.
 */
package com.melnevo.ide.commons.findings.services.impl;

import com.google.common.base.Predicates;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.services.IFetchFindingsTaskCache;
import com.melnevo.ide.commons.model.ContentHashedResourceReference;
import com.melnevo.ide.commons.model.RemoteResourceReference;

import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Encapsulates data structure caching fetched findings per resource and content hash. */
public class FetchFindingsTaskCache implements IFetchFindingsTaskCache {

	private static final int MAX_CACHED_FINDINGS = 1000;

	/**
	 * Each entry weighs as many units as it has findings, so the limit caps the total number of
	 * findings, not the number of entries. Three entries of 400 findings weigh 1200, so at least
	 * one is evicted. Guava never evicts an empty list by weight, since it weighs zero.
	 */
	private final Cache<ContentHashedResourceReference, ImmutableList<IdeFinding>> cache = CacheBuilder.newBuilder()
			.weigher((ContentHashedResourceReference remoteResource, ImmutableList<IdeFinding> findings) -> findings
					.size())
			.maximumWeight(MAX_CACHED_FINDINGS)
			.build();

	@Override
	public void updateFindings(RemoteResourceReference remoteResource, String contentHash,
			List<IdeFinding> findings) {
		synchronized (cache) {
			ContentHashedResourceReference key = new ContentHashedResourceReference(remoteResource, contentHash);
			// The copy keeps later changes to the caller's list out of the cache; a null element
			// makes copyOf throw.
			cache.put(key, ImmutableList.copyOf(findings));
		}
	}

	@Override
	public Optional<ImmutableList<IdeFinding>> getFindings(RemoteResourceReference remoteResource, String contentHash) {
		synchronized (cache) {
			ContentHashedResourceReference key = new ContentHashedResourceReference(remoteResource, contentHash);
			return Optional.ofNullable(cache.getIfPresent(key));
		}
	}

	@Override
	public void removeFinding(RemoteResourceReference remoteResource, String contentHash,
			IdeFinding finding) {
		synchronized (cache) {
			@Nullable
			ImmutableList<IdeFinding> findings = getFindings(remoteResource, contentHash).orElse(null);
			if (findings == null) {
				return;
			}

			// Every element equal to the finding is dropped, duplicates included: [a, b, a]
			// without a becomes [b].
			ImmutableList<IdeFinding> updatedFindings = findings.stream().filter(Predicates.not(finding::equals))
					.collect(ImmutableList.toImmutableList());
			// Writing back only on a change skips a needless put; a put recomputes the entry's
			// weight.
			if (findings.size() != updatedFindings.size()) {
				updateFindings(remoteResource, contentHash, updatedFindings);
			}
		}
	}

	@Override
	public void removeFinding(RemoteResourceReference remoteResource, IdeFinding finding) {
		synchronized (cache) {
			// Each cached content hash is tried with the given resource. A key without a hash is
			// passed null, so it matches the null-hash entry.
			for (ContentHashedResourceReference contentHashedResourceReference : cache.asMap().keySet()) {
				removeFinding(remoteResource, contentHashedResourceReference.getContentHash().orElse(null), finding);
			}
		}
	}

	@Override
	public void invalidateAll() {
		synchronized (cache) {
			cache.invalidateAll();
		}
	}

	@Override
	public void invalidate(RemoteResourceReference remoteResource, @Nullable String contentHash) {
		synchronized (cache) {
			ContentHashedResourceReference key = new ContentHashedResourceReference(remoteResource, contentHash);
			cache.invalidate(key);
		}
	}
}
