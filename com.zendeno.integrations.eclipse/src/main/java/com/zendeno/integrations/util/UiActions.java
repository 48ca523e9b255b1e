/*
 * Opens ZendeNo's main window: show() starts an anonymous AbstractProfilingCommand with an empty
 * argument list and rethrows any IOException from start() unchecked.
 */
package com.zendeno.integrations.util;

import com.zendeno.integrations.commands.AbstractProfilingCommand;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;

public final class UiActions {
    /** ZendeNo's main window: the launcher started with no session. */
    public static final UiActions mainWindow = new UiActions();

    /**
     * Private, so mainWindow is the only instance.
     */
    private UiActions() {}

    public void show() {
        try {
            new AbstractProfilingCommand() {
                @Override
                protected List<String> arguments() {
                    return Collections.emptyList();
                }
            }.start();
        } catch (IOException e) {
            // Rethrown unchecked, so callers of show() need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }
}
