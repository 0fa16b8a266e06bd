/*
 * Single-method callback called once some work completes.
 */
package com.evdanex.skinny;

public interface Callback {
    void onComplete();
}
