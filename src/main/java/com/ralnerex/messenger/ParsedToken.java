package com.ralnerex.messenger;

/**
 * Pairs a parsed value (text, image, Boolean or Integer) with its exact source text so wrapping
 * can emit the raw markup.
 */
public final class ParsedToken {

    /**
     * Semantic value for this token.
     */
    public final Object value;

    /**
     * The raw text of this token.
     */
    public final String text;

    ParsedToken(Object value, String text) {
        this.value = value;
        this.text = text;
    }
}
