package com.melnevo.ide.commons.plugin.services;

import com.melnevo.ide.commons.plugin.IPluginService;

/**
 * Service for executing {@link TaskBase tasks}.
 */
public interface ITaskExecutor extends IPluginService {

	/**
	 * TaskBase#start returns without calling run() if cancel() came first, so an executor needs no
	 * cancellation check of its own.
	 */
	void execute(TaskBase<?> task);

}
