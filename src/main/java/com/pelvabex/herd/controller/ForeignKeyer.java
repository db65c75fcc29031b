package com.pelvabex.herd.controller;

/**
 * A record that mirrors a database node and can keep itself up to date: selfListen watches its own
 * node and, after each refresh of its fields, calls back with the index the caller gave it.
 */
public interface ForeignKeyer {

    void selfListen(BackendAPI.Callback<Integer> callback, int i);
}
