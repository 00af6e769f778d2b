/*
 * Checked IOException subtype built from a single message string.
 */
package com.Welvirio.Drv.Drva;

import java.io.IOException;

public final class DriveIoException extends IOException {
    public DriveIoException(String cause) {
        super(cause);
    }
}
