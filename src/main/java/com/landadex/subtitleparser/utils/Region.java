package com.landadex.subtitleparser.utils;

/**
 * Region of the screen a caption is shown in; the parsed formats set none, and nothing reads it
 *
 */
public class Region {
}
