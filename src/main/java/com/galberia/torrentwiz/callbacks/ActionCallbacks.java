/*
 * Declares two no-argument hooks that an implementer fills in to handle a cancel or a retry.
 */
package com.galberia.torrentwiz.callbacks;

public interface ActionCallbacks {
    public void onCancel();

    public void onRetry();
}
