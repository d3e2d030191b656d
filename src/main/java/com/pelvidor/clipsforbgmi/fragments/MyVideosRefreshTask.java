/*
 * A Runnable posted by MyVideosFragment's refresh listener; running it calls that fragment's
 * loadFirstPage.
 */
package com.pelvidor.clipsforbgmi.fragments;

class MyVideosRefreshTask implements Runnable {
    final MyVideosFragment fragment;

    MyVideosRefreshTask(MyVideosFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.loadFirstPage();
    }
}
