package com.classic.lurdes.interfaces;

/**
 * Implemented by the screens that host ImageDialog and WallDialog, so a dialog can show the new
 * balance.
 */
public interface UpdateCoinInterface {
    void updateMyCoin(String coin);
}
