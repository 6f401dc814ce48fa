/*
 * A WindowService whose window is WinCoinActivity, opened as a new task.
 */
package com.classic.lurdes.services;

import com.classic.lurdes.WinCoinActivity;

public class UpdateWinService extends WindowService {

    public UpdateWinService() {
        super(WinCoinActivity.class);
    }
}
