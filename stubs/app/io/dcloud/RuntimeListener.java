// Plain stand-in for part of the DCloud web-app runtime (io.dcloud), which no package registry
// serves. Own minimal code, not the runtime's: the listener an app hands to EntryProxy.init.
package io.dcloud;

/**
 * Told by the runtime when it is ready to host the app's web views.
 */
public interface RuntimeListener {

	public void onRuntimeReady();
}
