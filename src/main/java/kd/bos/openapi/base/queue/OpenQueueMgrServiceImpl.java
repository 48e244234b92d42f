/*
 * Service entry point that passes startService on to the shared OpenQueueMgr instance, so every
 * caller starts the same service.
 */
package kd.bos.openapi.base.queue;

import kd.bos.openapi.common.spi.OpenQueueMgrService;

public class OpenQueueMgrServiceImpl implements OpenQueueMgrService {

	@Override
	public void startService() {
		OpenQueueMgr.get().startService();
	}

}
