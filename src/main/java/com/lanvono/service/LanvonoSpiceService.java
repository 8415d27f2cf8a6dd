package com.lanvono.service;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

/**
 * RoboSpice service that runs the app's network requests and caches their results as JSON with Jackson.
 *
 */
public class LanvonoSpiceService extends JacksonSpringAndroidSpiceService {
}
