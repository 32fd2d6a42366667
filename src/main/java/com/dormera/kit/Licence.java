/*
 * Holds the claims of one verified licence token; LicenceVerifier builds it, and only the player,
 * game and expiry are exposed outside the package.
 */
package com.dormera.kit;

/**
 * A verified licence: who holds the game, and until when.
 */
public final class Licence {

    final String licenceId;
    final String gameId;

    /** Stable per player, for the game's own remembering. */
    final String playerId;
    final String playerName;

    /**
     * Both are in seconds since the epoch, read from the token's iat and exp claims.
     */
    final long issuedAt;
    final long expiresAt;

    Licence(final String licenceId, final String gameId, final String playerId,
            final String playerName, final long issuedAt, final long expiresAt) {
        this.licenceId = licenceId;
        this.gameId = gameId;
        this.playerId = playerId;
        this.playerName = playerName;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
    }

    public String getPlayerId() {
        return playerId;
    }

    /** The player's name, at most 32 characters. */
    public String getPlayerName() {
        return playerName;
    }

    public String getGameId() {
        return gameId;
    }

    /** When this stops working, in seconds since the epoch. */
    public long getExpiresAt() {
        return expiresAt;
    }
}
