package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

/**
 * An ad service told about each step in the life of a creative adapter.
 */
public interface AdLifeCycleService extends AdService
{
	/** Called when a new creative adapter is created. */
	void onCreatedCreativeAdapter(Context context, CreativeAdapter creativeAdapter);

	/** Called when a creative view is created. */
	void onCreatedView(View view, CreativeAdapter creativeAdapter);

	/** Called before an ad is shown in its container. */
	void onBeforeShow(CreativeAdapter creativeAdapter, AdContainer adContainer);

	/** Called before an ad is reused. */
	void onBeforeReuse(CreativeAdapter creativeAdapter);

	/** Called before an ad is destroyed. */
	void onBeforeDestroy(CreativeAdapter creativeAdapter);
}
