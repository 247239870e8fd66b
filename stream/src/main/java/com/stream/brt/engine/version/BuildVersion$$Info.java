/*
 * Holds one build timestamp constant as a fixed digit string.
 */
package com.stream.brt.engine.version;

public class BuildVersion$$Info {
    public static final String BUILD_TIME = "20200312104709";
}
