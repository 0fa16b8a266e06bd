/*
 * Plain data holder for a weather region's code, id, URL, name and four integer dimensions.
 */
package com.evdanex.skinny.content;

public class MetWeatherData {

    String apiCode;
    int id;

    String url;
    int width;
    int height;
    int x;
    int y;
    String name;
}
