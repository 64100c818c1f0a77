/*
 * STREAM is the only constant, so it is the one type a screen can choose.
 */
package com.evlanex.suarapikatayamhutan;

/**
 * How the screens play a track. Tracks are streamed from their source.
 */
public enum PlayerType {
    STREAM
}
