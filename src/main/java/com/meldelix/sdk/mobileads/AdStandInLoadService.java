package com.meldelix.sdk.mobileads;

/**
 * The service that loads the stand-in ad when started.
 */
public interface AdStandInLoadService extends AdService
{
}
