package com.dranetec.android.tangocho.usecase;

/**
 * Returned in place of a failure to signal that an operation completed successfully.
 */
public final class DoneException extends RuntimeException {
}
