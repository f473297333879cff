package com.apple.eawt;

/** An application event that keeps what setHandled was told (the library's own forgets it). */
public class HandledEvent extends ApplicationEvent {

    public boolean handled;

    public HandledEvent(Object source) {
        super(source);
    }

    @Override
    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}
