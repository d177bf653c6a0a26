package com.meldelix.sdk.mobileads.customcontent;

import java.util.List;

/**
 * Hears the outcome of a custom content load and of handled clicks.
 */
public interface CustomContentDelegate {

    /** Called with every usable item the slot returned. */
    void onLoadedCustomContent(List<CustomContent> customContent, String placement);

    /** Called when the slot returned nothing usable. */
    void onFailedLoadCustomContent(String placement, String failure);

    /** Called when a clicked URL was opened. */
    void onHandledClick(String placement, long timestamp, String url);

    /** Called when a clicked URL could not be opened. */
    void onFailedHandleClick(String placement, long timestamp, String url, String failure);
}
