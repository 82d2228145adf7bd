package com.ixnolin.faceet.eid.app.custom_views;

/**
 * Listener of a {@link DrawerView}: the signature screen's callback.
 */
public interface DrawerListener {
}
