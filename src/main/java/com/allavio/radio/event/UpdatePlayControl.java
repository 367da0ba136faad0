/*
 * Carries one control string set at construction, exposed both as a public field and through
 * getPlayControl.
 */
package com.allavio.radio.event;

public class UpdatePlayControl {
    public String playControl;
    public UpdatePlayControl(String playControl) {
        this.playControl=playControl;
    }
    public String getPlayControl() {
        return playControl;
    }
}
