/*
 * A callback that receives an entered word together with the EditText it came from.
 */
package com.evdanex.skinny.skinny;

import android.widget.EditText;

public interface TextEntryListener {

        void onTextEntered(String word, EditText editText);
}
