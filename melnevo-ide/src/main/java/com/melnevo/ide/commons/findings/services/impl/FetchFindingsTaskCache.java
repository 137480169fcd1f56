/*
 * Keeps the last fetched findings per remote file and content hash in a Guava cache that is
 * bounded by the total number of findings, not by the number of files. Each method locks on the
 * cache object, so compound steps such as the read, filter and write in removeFinding run
 * atomically against other callers of this class. Nested calls re-enter the same monitor, which
 * Java permits. Keys are rebuilt from the resource and the nullable hash on each call, so lookups
 * rely on the equality of ContentHashedResourceReference.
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

/** Storage class for the fetched findings. */
public class FetchFindingsTaskCache implements IFetchFindingsTaskCache {

    /** The maximum number of findings that will be cached. */
    private static final int MAX_CACHED_FINDINGS = 1000;

    /** The cache holding findings per file. */
    private final Cache<ContentHashedResourceReference, ImmutableList<IdeFinding>> cache = CacheBuilder.newBuilder()
            .weigher((ContentHashedResourceReference k, List<IdeFinding> v) -> v.size())
            .maximumWeight(MAX_CACHED_FINDINGS)
            .build();

    @Override
    public void updateFindings(RemoteResourceReference remoteResource, @Nullable String contentHash, List<IdeFinding> findings) {
        synchronized (cache) {
            ContentHashedResourceReference key = new ContentHashedResourceReference(remoteResource, contentHash);
            // ImmutableList.copyOf stores a snapshot, so later changes to the caller's list do not
            // alter the cached entry. The entry's weight is the list size; for example, files with
            // 600 and 500 findings sum to 1100, which exceeds 1000, so Guava evicts entries.
            cache.put(key, ImmutableList.copyOf(findings));
        }
    }

    @Override
    public Optional<ImmutableList<IdeFinding>> getFindings(RemoteResourceReference remoteResource, @Nullable String contentHash) {
        synchronized (cache) {
            ContentHashedResourceReference key = new ContentHashedResourceReference(remoteResource, contentHash);
            // getIfPresent returns null on a miss, which becomes Optional.empty(). That keeps "not
            // cached" distinct from a cached empty list.
            return Optional.ofNullable(cache.getIfPresent(key));
        }
    }

    @Override
    public void removeFinding(RemoteResourceReference remoteResource, @Nullable String contentHash, IdeFinding finding) {
        synchronized (cache) {
            Optional<ImmutableList<IdeFinding>> cachedFindings = getFindings(remoteResource, contentHash);

            // If there are no cached findings in this file, we will not update
            // anything since this state is also valid.
            if (cachedFindings.isEmpty()) {
                return;
            }

            ImmutableList<IdeFinding> findings = cachedFindings.get();
            // Every element equal to the given finding is dropped, so duplicates are removed
            // together.
            ImmutableList<IdeFinding> updatedFindings = findings.stream()
                    .filter(Predicates.not(finding::equals))
                    .collect(ImmutableList.toImmutableList());
            // Equal sizes mean the finding was not in the list, so the entry is not rewritten. A
            // rewrite replaces the entry and its weight.
            if (findings.size() != updatedFindings.size()) {
                // finding was removed
                updateFindings(remoteResource, contentHash, updatedFindings);
            }
        }
    }

    @Override
    public void removeFinding(RemoteResourceReference remoteResource, IdeFinding finding) {
        synchronized (cache) {
            // Only each key's content hash is taken; the given remoteResource is kept. This clears
            // the finding from every cached hash variant of that resource, while keys of other
            // resources only cause misses. A key without a hash yields null, which matches the
            // null-hash key.
            for (ContentHashedResourceReference contentHashedResourceReference : cache.asMap().keySet()) {
                removeFinding(remoteResource, contentHashedResourceReference.getContentHash().orElse(null), finding);
            }
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (cache) {
            // Drops every file's entry, for example when all findings must be refetched.
            cache.invalidateAll();
        }
    }

    @Override
    public void invalidate(RemoteResourceReference remoteResource, @Nullable String contentHash) {
        synchronized (cache) {
            ContentHashedResourceReference key = new ContentHashedResourceReference(remoteResource, contentHash);
            // Removes only the entry for this exact resource and hash pair; entries for other
            // hashes of the same file stay.
            cache.invalidate(key);
        }
    }
}
