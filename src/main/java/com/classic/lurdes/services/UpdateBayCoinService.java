/*
 * A WindowService whose window is BayCoinActivity, opened as a new task.
 */
package com.classic.lurdes.services;

import com.classic.lurdes.BayCoinActivity;

public class UpdateBayCoinService extends WindowService {

    public UpdateBayCoinService() {
        super(BayCoinActivity.class);
    }
}
