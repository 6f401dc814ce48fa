/*
 * A WindowService whose window is AboutProgram, opened as a new task.
 */
package com.classic.lurdes.services;

import com.classic.lurdes.AboutProgram;

public class UpdateAboutService extends WindowService {

    public UpdateAboutService() {
        super(AboutProgram.class);
    }
}
