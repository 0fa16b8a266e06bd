/*
 * A callback that receives one submitted string, as the OK button of ValueInputDialog sends it.
 */
package com.evdanex.skinny.skinny;

public interface SubmitListener {
    void onSubmit(String value);
}
