/*
 * Holds one size string fixed at construction; FontSizeDialogFragment posts it with "normal",
 * "large" or "xlarge".
 */
package com.allavio.radio.event;

public final class UpdateFontSizeEvent {
    private String mSize;

    public UpdateFontSizeEvent(String size) {
        mSize = size;
    }

    public String getSize() {
        return mSize;
    }
}
