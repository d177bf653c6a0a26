package com.meldelix.sdk.mobileads.customcontent;

import com.meldelix.sdk.mobileads.BaseAdSlotControllerParameters;

/**
 * Parameters for a CustomContentController.
 */
public class CustomContentControllerParameters extends BaseAdSlotControllerParameters {

    /** The delegate that hears the load result. */
    public CustomContentDelegate delegate;
}
