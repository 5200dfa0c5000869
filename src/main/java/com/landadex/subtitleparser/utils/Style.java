package com.landadex.subtitleparser.utils;

/**
 * Style (font, colours) of a caption; the parsed formats set none, and nothing reads it
 *
 */
public class Style {
}
