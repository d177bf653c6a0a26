package com.meldelix.sdk.mobileads;

/**
 * An action applied to each life cycle service.
 */
public interface AdLifeCycleServiceAction
{
	/**
	 * Perform the action on a service.
	 *
	 * @param service The life cycle service.
	 */
	void perform(AdLifeCycleService service);
}
