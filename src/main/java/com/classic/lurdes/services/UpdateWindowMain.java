/*
 * A WindowService whose window is MainActivity, opened as a new task.
 */
package com.classic.lurdes.services;

import com.classic.lurdes.MainActivity;

public class UpdateWindowMain extends WindowService {

    public UpdateWindowMain() {
        super(MainActivity.class);
    }
}
