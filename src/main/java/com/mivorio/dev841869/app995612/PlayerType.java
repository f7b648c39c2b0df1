/*
 * An enum with one constant, STREAM, for how remote tracks play.
 */
package com.mivorio.dev841869.app995612;

/**
 * How the player takes a remote track.
 */
public enum PlayerType {
    STREAM
}
