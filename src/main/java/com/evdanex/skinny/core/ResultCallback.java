package com.evdanex.skinny.core;

public interface ResultCallback {
    void onResult(String tag, String result);
}
