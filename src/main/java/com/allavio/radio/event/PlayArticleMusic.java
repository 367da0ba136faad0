/*
 * Carries one boolean set at construction, readable via the public field or isPlay().
 */
package com.allavio.radio.event;

public class PlayArticleMusic {
    public boolean isPlay;

    public PlayArticleMusic(boolean isPlay) {
        this.isPlay = isPlay;
    }


    public boolean isPlay() {
        return isPlay;
    }


}
