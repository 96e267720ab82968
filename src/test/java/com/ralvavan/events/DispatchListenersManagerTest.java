/*
 * Checks that the DispatchListenersManager singleton delivers an event only to listeners
 * registered for the event's interface. A listener added twice receives each event once, and both
 * the two-argument and the no-argument event forms reach it in the order performed.
 */
package com.ralvavan.events;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DispatchListenersManagerTest {

	interface OnToc {
		void setTocVisibility(boolean visible, boolean animate);
	}

	@Test
	public void eventsReachEachListenerOfTheirInterfaceOnce() {
		final List<String> calls = new ArrayList<String>();
		OnToc listener = new OnToc() {
			public void setTocVisibility(boolean visible, boolean animate) {
				calls.add(visible + "/" + animate);
			}
		};
		DispatchListenersManager.getInstance().addListener(OnToc.class, listener);
		// Adding the same listener again must not double its calls: the expected list has one
		// entry for each perform.
		DispatchListenersManager.getInstance().addListener(OnToc.class, listener);
		DispatchListenersManager.getInstance().addListener(Runnable.class, new Runnable() {
			public void run() {
				calls.add("other");
			}
		});

		// DispatchEvent2 gets the two values passed after it to perform, here true and false, in
		// the order given.
		DispatchListenersManager.getInstance().perform(new DispatchEvent2<OnToc, Boolean, Boolean>(OnToc.class) {
			public void dispatch(OnToc l, Boolean visible, Boolean animate) {
				l.setTocVisibility(visible, animate);
			}
		}, true, false);
		DispatchListenersManager.getInstance().perform(new DispatchEvent<OnToc>(OnToc.class) {
			public void dispatch(OnToc l) {
				l.setTocVisibility(false, true);
			}
		});

		// The Runnable listener is registered for another interface, so "other" must never appear.
		assertEquals("[true/false, false/true]", calls.toString());
	}
}
