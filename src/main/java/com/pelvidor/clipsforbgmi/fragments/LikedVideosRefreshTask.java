/*
 * A Runnable posted by LikedVideosFragment's refresh listener; running it calls that fragment's
 * loadFirstPage.
 */
package com.pelvidor.clipsforbgmi.fragments;

class LikedVideosRefreshTask implements Runnable {
    final LikedVideosFragment fragment;

    LikedVideosRefreshTask(LikedVideosFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.loadFirstPage();
    }
}
