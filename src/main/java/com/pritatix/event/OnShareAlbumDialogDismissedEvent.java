/*
 * Empty event with no fields, so only its type tells receivers what happened.
 */
package com.pritatix.event;

public class OnShareAlbumDialogDismissedEvent {

	public OnShareAlbumDialogDismissedEvent() {
	}
	
}
