package com.ixnolin.faceet.core.app.custom_views;

public interface CameraOvalCallback {

}
