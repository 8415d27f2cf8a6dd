package com.lanvono.service;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.Set;

/**
 * RoboSpice service that runs the app's network requests and caches their results as JSON with Jackson.
 *
 */
public class LanvonoSpiceService extends JacksonSpringAndroidSpiceService {

    // Each SpiceManager adds its requests from its own thread, and RoboSpice's check for a pending
    // request of the same cache key is not atomic: two screens starting at once (the main screen
    // and its section both ask for the initializer) would each start one, and one's listeners were lost
    @Override
    public synchronized void addRequest(CachedSpiceRequest<?> request,
                                        Set<RequestListener<?>> listRequestListener) {
        super.addRequest(request, listRequestListener);
    }
}
