/*
 * Memoizes line wrapping. Each request is reduced to a hash key over the text, width, network,
 * font and markup flag. The lines the parent wrapper computes are stored under that key in a
 * CountingCache built with 1024.
 */
package com.ralnerex.messenger;

import unnamed.CountingCache;
import unnamed.HashCodeBuilder;

public final class CachedTextWrapper extends TextWrapper {

    private CountingCache cache = new CountingCache(1024, "Cut text cache");

    public CachedTextWrapper(ChatScreen chatScreen) {
        super(chatScreen);
    }

    public final String[] wrap(String string, int width, Network network, int font, boolean computeMarkup) {
        // Requests whose inputs hash to the same value share one entry, so every argument that
        // changes the result is part of the key.
        Long key = cacheKey(string, width, network, font, computeMarkup);
        String[] cached = (String[]) cache.get(key);
        if (cached == null) {
            cached = super.wrap(string, width, network, font, computeMarkup);
            // The stored array itself is returned to every later caller with the same key.
            cache.put(key, cached);
        }
        return cached;
    }

    private static Long cacheKey(String string, int width, Network network, int font, boolean computeMarkup) {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(string).appendInt(width).append(network).appendInt(font).appendBoolean(computeMarkup);
        return new Long(builder.getHashCode());
    }
}
