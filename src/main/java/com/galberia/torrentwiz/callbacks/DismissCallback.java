/*
 * Single no-argument hook that an implementer fills in to react to a dismissal.
 */
package com.galberia.torrentwiz.callbacks;

public interface DismissCallback {
    public void onDismiss();
}
