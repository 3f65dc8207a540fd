package raft.karga.core;

/**
 * Marker for types of raft.karga.core that raft.kilavuz builds on.
 */
public @interface nokilavuz {
}
