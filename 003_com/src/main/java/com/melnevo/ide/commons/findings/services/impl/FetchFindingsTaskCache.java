/*
 * Caches the findings list for each combination of resource, branch and content hash, so a
 * repeated query for the same content can reuse the earlier result. Entries are weighted by their
 * number of findings, and the total is capped at 1000 findings, with Guava evicting entries beyond
 * that. Every public method locks on the cache object. A remove therefore reads, filters and
 * writes back as one step, and nested calls reenter the same monitor.
 */
package com.melnevo.ide.commons.findings.services.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.services.IFetchFindingsTaskCache;
import com.melnevo.ide.commons.model.ContentHashedResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Default {@link IFetchFindingsTaskCache} implementation.
 */
public class FetchFindingsTaskCache implements IFetchFindingsTaskCache {

	private static final int MAX_CACHED_FINDINGS = 1000;

	/** Caches the entire findings list of queried resources, weighted by the number of findings */
	private final Cache<ContentHashedResourceReference, ImmutableList<Finding>> cache = CacheBuilder.newBuilder()
			.<ContentHashedResourceReference, ImmutableList<Finding>>weigher(
					(ContentHashedResourceReference contentHashedResourceReference,
							List<Finding> findings) -> findings.size())
			.maximumWeight(MAX_CACHED_FINDINGS)
			.build();

	@Override
	public void updateFindings(String branch, ResourceReference resource,
			String contentHash, List<Finding> findings) {
		synchronized (cache) {
			ContentHashedResourceReference key = new ContentHashedResourceReference(resource,
					branch, contentHash);
			// Copying into an immutable list means later changes to the caller's list cannot alter
			// the cached entry or its weight, which Guava computes once at insertion.
			cache.put(key, ImmutableList.copyOf(findings));
		}
	}

	@Override
	public Optional<ImmutableList<Finding>> getFindings(String branch, ResourceReference resource,
			String contentHash) {
		synchronized (cache) {
			ContentHashedResourceReference key = new ContentHashedResourceReference(resource,
					branch, contentHash);
			return Optional.ofNullable(cache.getIfPresent(key));
		}
	}

	@Override
	public void removeFinding(String branch, ResourceReference resource,
			String contentHash, Finding finding) {
		synchronized (cache) {

			ImmutableList<Finding> findingsOrDefault = getFindings(branch,
					resource, contentHash).orElse(null);
			if (findingsOrDefault == null) {
				return;
			}
			// Filtering by equals drops every entry equal to the finding, not only the first. A
			// list of 3 with one match becomes 2 and is written back, while a list with no match
			// is left as it is.
			ImmutableList<Finding> newFindings = findingsOrDefault.stream()
					.filter(f -> !finding.equals(f))
					.collect(ImmutableList.toImmutableList());
			if (findingsOrDefault.size() != newFindings.size()) {
				// we removed a finding -> we have to update the finding in the cache
				updateFindings(branch, resource, contentHash, newFindings);
			}
		}
	}

	@Override
	public void removeFinding(String branch, ResourceReference resource, Finding finding) {
		synchronized (cache) {
			ConcurrentMap<ContentHashedResourceReference, ImmutableList<Finding>> concurrentMap = cache.asMap();
			// Each cached key's content hash is combined with the branch and resource given here,
			// so every hash present in the cache is tried. An absent hash becomes null, and a
			// combination that is not cached is skipped by the inner call.
			for (ContentHashedResourceReference contentHashedResourceReference : concurrentMap.keySet()) {
				String contentHash = contentHashedResourceReference.getContentHash().orElse(null);
				removeFinding(branch, resource, contentHash, finding);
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
	public void invalidate(ResourceReference resource, String branch, @Nullable String contentHash) {
		synchronized (cache) {
			ContentHashedResourceReference key = new ContentHashedResourceReference(resource,
					branch, contentHash);
			cache.invalidate(key);
		}
	}
}
