/*
 * Carries the position of a changed group tab as an immutable value.
 */
package com.pritatix.event;

public class GroupTabChangedEvent {
	
	public final int position;

	public GroupTabChangedEvent(int position) {
		this.position = position;
	}
	
}
