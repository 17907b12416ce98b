/*
 * Looks up strings, reports the current locale, and translates text into a given language or, with
 * one argument, without naming one.
 */
package com.ralnerex.messenger;

public interface Localizer
{
   String lookup(String str);

   String getLocale();

   String translate(String str, String dstlang);

   String translate(String str);
}
