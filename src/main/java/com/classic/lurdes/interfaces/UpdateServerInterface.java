package com.classic.lurdes.interfaces;

/**
 * Implemented by the screen that hosts HelloDialog, so closing it refreshes the data from the
 * server.
 */
public interface UpdateServerInterface {
    void updateServer();
}
