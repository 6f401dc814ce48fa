/*
 * A WindowService whose window is OrderActivity, opened as a new task.
 */
package com.classic.lurdes.services;

import com.classic.lurdes.OrderActivity;

public class UpdateWindowOrder extends WindowService {

    public UpdateWindowOrder() {
        super(OrderActivity.class);
    }
}
