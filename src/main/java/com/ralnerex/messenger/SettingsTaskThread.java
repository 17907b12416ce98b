/*
 * Runs one language download on its own thread, passing the controller and language name to the
 * LanguageDownloader.
 */
package com.ralnerex.messenger;

final class SettingsTaskThread extends Thread
{
    private final LanguageDownloader handler;
    private final String key;
    private final EventController session;

    SettingsTaskThread(EventController sc, LanguageDownloader ldm, String langName)
    {
        session = sc;
        handler = ldm;
        key = langName;
    }

    public final void run()
    { handler.downloadLanguage(session, key); }
}
