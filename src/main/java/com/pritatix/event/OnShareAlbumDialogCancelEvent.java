/*
 * No fields; creating an instance stores nothing, leaving the type itself as the signal.
 */
package com.pritatix.event;

public class OnShareAlbumDialogCancelEvent {
    public OnShareAlbumDialogCancelEvent() {}
}
