/*
 * Adapts a VideoProjectorService to the KeepAliveWatchdog callbacks: the service is the watchdog's
 * Context, onFinished ends the projection through stopProjection, and isProjectorStopped reads the
 * service's stopped flag.
 */
package com.zenrimex.utilitytools;

import android.content.Context;

public final  class ProjectorCallbacks implements KeepAliveWatchdog.Callbacks{
    final VideoProjectorService service;

    ProjectorCallbacks(VideoProjectorService service) {
        this.service = service;
    }


    @Override
    public Context getContext() {
        return this.service;
    }


    @Override
    public void onFinished() {
        VideoProjectorService.stopProjection(this.service);
    }


    @Override
    public boolean isProjectorStopped() {
        return VideoProjectorService.isStopped(this.service);
    }
}
