package com.melnevo.ide.commons.client.impl.calls;

/**
 * Marker interface for service call interfaces (namely
 * {@link IPreCommitServiceCall}, {@link ISynchronizeAbapProjectsServiceCall},
 * and {@link IResolveMelnevoIdToSapSystemIdServiceCall}).
 *
 * @see ServiceCallRegistry
 */
public interface IServiceCall {}
