package com.mivorio.dev588280.app716375;

/**
 * How tracks from the web are played: streamed, or downloaded to the cache first.
 */
enum PlayerMode {
    STREAM,
    DOWNLOAD
}
