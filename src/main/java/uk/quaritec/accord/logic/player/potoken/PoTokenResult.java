/*
 * Immutable pair of token strings, one for the player request and one for streaming data.
 */
package uk.quaritec.accord.logic.player.potoken;

public final class PoTokenResult {
    /**
     * Both fields are stored as passed, with no null or blank check.
     */
    private final String playerRequestPoToken;
    private final String streamingDataPoToken;

    public final String getPlayerRequestPoToken() {
        return this.playerRequestPoToken;
    }

    public final String getStreamingDataPoToken() {
        return this.streamingDataPoToken;
    }

    public PoTokenResult(String playerRequestPoToken, String streamingDataPoToken) {
        this.playerRequestPoToken = playerRequestPoToken;
        this.streamingDataPoToken = streamingDataPoToken;
    }
}
