/*
 * Runs the periodic cloud sync loop: after one immediate sync it sleeps for the current interval
 * and calls syncGateway each time it wakes. Callers move between the polling interval and a retry
 * interval through retryMode and normalMode, and any interval change interrupts the sleep so the
 * new length applies at once. Retry mode allows a capped number of syncs, then falls back to
 * normal polling by itself. setCloudGateway must be called before start.
 */
package com.ge.dspmicro.cloud.gateway.impl;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayThread extends Thread
{
	private static Logger					_logger 	= LoggerFactory.getLogger (GatewayThread.class);
	private static CloudGatewayResources	_resources	= CloudGatewayResources.getInstance();
	
	private volatile boolean 				isShutdown 	= false;
	private volatile boolean 				isRetryMode = false;
	private volatile int     				pollingInterval	= GatewayService.DEFAULT_POLLING_INTERVAL;
	private volatile int					retryInterval = 0;
	private volatile int					currentInterval = pollingInterval;
	private int								retries = 0;
	private	int								maxRetries = 0;

	private ICloudGateway cloudGateway;

	public GatewayThread ()
	{
	}
	
	public void shutdown ()
	{
		isShutdown = true;
		this.interrupt();
	}
	
	public boolean isShutdown ()
	{
		return isShutdown;
	}
		
	@Override
	public void run ()
	{		
		// A polling interval of zero disables syncing: the thread marks itself shut down and exits
		// before any sync.
		if (pollingInterval == 0)
		{
			shutdown();
			return;
		}
		
		if (_logger.isDebugEnabled())
		{
			_logger.debug(_resources.getString ("GatewayThread.gateway_starting"));
		}

		this.cloudGateway.syncGateway();
		while (!isShutdown)
		{
			try
			{
				Thread.sleep(currentInterval * 1000L);
			} catch (InterruptedException e)
			{
				// Interrupted by shutdown or an interval change; re-check and sleep again
				continue;
			}
			
			// With maxRetries 3, the first three wake-ups raise retries to 1, 2 and 3 and sync.
			// The fourth restores normal mode and skips that sync.
			if (isRetryMode)
			{
				if (retries < maxRetries)
				{
					retries++;
					
					if (_logger.isDebugEnabled())
					{
						_logger.debug (_resources.getString ("GatewayThread.retry.count", retries, maxRetries));
					}
				}
				else
				{
					if (_logger.isDebugEnabled())
					{
						_logger.debug(_resources.getString ("GatewayThread.max.retries.reached"));
					}

					normalMode();
					continue;
				}
				
			}
			this.cloudGateway.syncGateway();
		}
		
		if (_logger.isDebugEnabled())
		{
			_logger.debug(_resources.getString ("GatewayThread.gateway_stopping"));
		}
	}
	
	public void normalMode()
	{
		if (isRetryMode)
		{
			isRetryMode = false;
			retries = 0;
			setCurrentInterval(pollingInterval);

			if (_logger.isDebugEnabled())
			{
				_logger.debug(_resources.getString ("GatewayThread.normal.mode"));
			}
		}
	}
	
	public void retryMode()
	{
		// Retry mode engages only after setRetryParams has given positive values. A repeat call
		// while already retrying changes nothing.
		if (!isRetryMode && maxRetries > 0  && retryInterval > 0)
		{
			isRetryMode = true;
			setCurrentInterval(retryInterval);

			if (_logger.isDebugEnabled())
			{
				_logger.debug(_resources.getString ("GatewayThread.retry.mode", maxRetries));
			}
		}
	}
	
	public void setRetryParams(int interval, int maxRetries)
	{
		this.retryInterval = interval;
		this.maxRetries    = maxRetries;
	}
	
	public void setPollingInterval (int duration)
	{
		pollingInterval = duration;
		setCurrentInterval(pollingInterval);
	}
	
	private void setCurrentInterval (int interval)
	{
		if (_logger.isDebugEnabled())
		{
			_logger.debug (_resources.getString ("GatewayThread.set.current.interval", interval));
		}
		currentInterval = interval;
		// The interrupt ends the current or next sleep early, even when called from this thread,
		// so the loop restarts its sleep with the new interval.
		interrupt();
	}

	public void setCloudGateway(ICloudGateway cloudGateway) {
		this.cloudGateway = cloudGateway;
	}
}
