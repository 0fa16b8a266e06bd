package com.evdanex.skinny.content;

/**
 * Plain holder with package-visible fields and no behaviour.
 */
public class MetWeatherData {

    String title;
    int number;

    String url;
    int width;
    int height;
    int x;
    int y;
    String name;
}
