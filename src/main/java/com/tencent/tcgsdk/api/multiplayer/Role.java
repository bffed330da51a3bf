/*
 * Two roles whose toString gives lowercase "viewer" and "player" rather than the uppercase
 * constant names.
 */
package com.tencent.tcgsdk.api.multiplayer;

public enum Role {
    VIEWER {
        @Override
        public final String toString() {
            return "viewer";
        }
    }, PLAYER {
        @Override
        public final String toString() {
            return "player";
        }
    }
}
