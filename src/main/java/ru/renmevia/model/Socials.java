/*
 * Holds three Social values under the names Fb, Vk and Tw; each is null until its setter runs, and
 * none depends on another.
 */
package ru.renmevia.model;

public class Socials {

    private Social mFb;

    private Social mVk;

    private Social mTw;

    public Social getFb() {
        return mFb;
    }

    public void setFb(Social fb) {
        mFb = fb;
    }

    public Social getVk() {
        return mVk;
    }

    public void setVk(Social vk) {
        mVk = vk;
    }

    public Social getTw() {
        return mTw;
    }

    public void setTw(Social tw) {
        mTw = tw;
    }
}
