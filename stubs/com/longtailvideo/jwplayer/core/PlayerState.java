/*
 * Stand-in for the JW Player SDK, which no package registry here serves: the player states that
 * the stand-in JWPlayerView reports.
 */
package com.longtailvideo.jwplayer.core;

public enum PlayerState {
    IDLE, PLAYING, PAUSED
}
