/*
 * Fetches language data over HTTP from contextRoot/languages/<locale>/. loadMatrix reads the lines
 * after a "**start**" marker into parallel key and file-name lists. downloadLanguage streams one
 * language file, keeps the "%TXT" entries after stripping markup, and saves them as "language.txt"
 * when there are at least 25. It then reloads strings and metrics, updates and saves settings,
 * refreshes views, and reports UiEvent 21 on success, 22 on failure or 23 when there is not enough
 * space. Each call takes a new request number, and abort or a later call makes an older run quit
 * at its next entry end and before it applies results.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.RecordStoreUtil;
import unnamed.StreamCallback;
import unnamed.UiEvent;
import unnamed.UiEventListener;
import unnamed.Utils;

public final class LanguageLoader
{
   /**
    * Tried in order; the first one the platform accepts is used both for reading and for
    * re-encoding the output.
    */
   private static final String[] ENCODINGS =
      {
         "UTF-8", "utf-8",
         "UTF8", "utf8"
      };

   private final String baseUrl;
   private final Vector keys;
   private final Vector fileNames;
   /**
    * Each run keeps a snapshot and treats any change as cancellation.
    */
   private int requestCounter = 0;
   /**
    * Appended only to the matrix URL.
    */
   private String query = "";

   public LanguageLoader(String contextRoot, String locale)
   {
      locale = trimLocale(locale);
      baseUrl = contextRoot + ("/languages/" + locale + "/");
      keys = new Vector();
      fileNames = new Vector();
   }

   /**
    * Keeps the locale up to its second dot: "en.US.x" becomes "en.US", while "en.US" and "en" stay
    * unchanged because the second indexOf returns -1.
    */
   private static String trimLocale(String locale)
   {
      String trimmed = locale;
      int dot = locale.indexOf('.');
      dot = locale.indexOf('.', dot + 1);
      if (dot > 0)
         trimmed = locale.substring(0, dot);
      return trimmed;
   }

   /**
    * A running download notices this only at its next entry end, then returns without sending any
    * event.
    */
   public final synchronized void abort()
   {
      requestCounter++;
   }

   private synchronized boolean isStale(final int requestCounter)
   {
      return this.requestCounter != requestCounter;
   }

   public final Vector getKeys()
   {
      return keys;
   }

   public final Vector getFileNames()
   {
      return fileNames;
   }

   public final void downloadLanguage(final UiEventListener eventListener, final String fileName,
                                final StreamCallback streamCallback)
   {
      // Checked against the Content-Length of the response, before any data is read.
      final int availableSpace = RecordStoreUtil.availableSpace();
      final int requestCounter;
      synchronized (this)
      {
         requestCounter = ++this.requestCounter;
      }

      int size = 0;
      HttpConnection httpConn = null;
      InputStream is = null;
      InputStreamReader isr = null;
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      int written = 0;
      int lastByte = -1;

      streamCallback.onProgress(0);
      try
      {
         httpConn = (HttpConnection) Connector.open(baseUrl + fileName);
         httpConn.setRequestMethod(HttpConnection.GET);

         is = httpConn.openInputStream();
         size = (int) httpConn.getLength();
         // Too large gives event 23. The finally block still closes the streams and connection.
         if (size > availableSpace)
         {
            eventListener.handleEvent(new UiEvent(null, 23, null));
            return;
         }

         // An unknown length (-1) is treated as 1024 so the percentage stays defined; larger
         // bodies simply sit at 100.
         if (size <= 0)
            size = 1024;

         String encoding = null;
         for (int i = 0; i < ENCODINGS.length; i++)
         {
            try
            {
               isr = new InputStreamReader(is, ENCODINGS[i]);
               encoding = ENCODINGS[i];
               break;
            }
            catch (UnsupportedEncodingException e)
            {
            }
         }
         if (isr == null)
            isr = new InputStreamReader(is);

         int offset = 0;
         StringBuffer sb = new StringBuffer();
         boolean started = false;
         boolean afterEqualsSign = false;
         int qtCounter = 0;
         int ch;

         do
         {
            if (lastByte != -1)
            {
               ch = lastByte;
               lastByte = -1;
            }
            else
            {
               ch = isr.read();
            }
            // Progress counts the UTF-8 size of each decoded char, e.g. 'A' counts 1 and 'é'
            // counts 2, as an estimate of bytes read.
            int chLength = utf8Length(ch);
            offset += chLength;
            streamCallback.onProgress(Math.min(100, (100 * offset) / size));

            // Before the marker every char is buffered. After it, a line break, end of stream, or
            // a space once '=' has been seen after two '%' goes to the entry-end branch.
            if (!started || (ch != '\n' && ch != '\r' && ch != -1) &&
                (ch != ' ' || !afterEqualsSign))
            {
               if (!started)
               {
                  String parse = sb.toString();
                  // The marker is found one char late, so the char right after "**start**" begins
                  // the first entry.
                  int index = parse.indexOf("**start**");
                  if (index != -1)
                  {
                     sb.delete(0, sb.length());
                     started = true;
                  }
               }
               else
               {
                  // An '=' marks the start of the value only after at least two '%' in the same
                  // entry.
                  if ((char) ch == '%')
                     qtCounter++;
                  else
                     if (qtCounter >= 2 && (char) ch == '=')
                        afterEqualsSign = true;
               }
               sb.append((char) ch);
            }
            else
            {
               if (isStale(requestCounter))
                  return;
               // end of line: unless the next line starts with '%', it continues the current entry
               if (ch != -1)
               {
                  // Peeks one char ahead. Unless it is '%', the break char is kept and the entry
                  // goes on, and the peeked char is replayed at the loop top via lastByte.
                  lastByte = isr.read();
                  if (lastByte != '%')
                  {
                     sb.append((char) ch);
                     continue;
                  }
               }
               String text = stripMarkup(sb.toString());
               // Only entries containing "%TXT" are written. They are separated by '\n', with none
               // after the entry that ends the stream.
               if (text.indexOf("%TXT") != -1)
               {
                  if (encoding != null)
                     bout.write(text.getBytes(encoding));
                  else
                     bout.write(text.getBytes());

                  if (ch != -1)
                     bout.write('\n');
                  written++;
               }
               sb.delete(0, sb.length());
               qtCounter = 0;
               afterEqualsSign = false;
            }
         } while (ch != -1);
      }
      catch (IOException error)
      {
         eventListener.handleEvent(new UiEvent(null, 22, null));
         return;
      }
      catch (SecurityException e)
      {
         eventListener.handleEvent(new UiEvent(null, 22, null));
         return;
      }
      finally
      {
         Utils.closeQuietly(isr);
         Utils.closeQuietly(is);
         Utils.closeQuietly(httpConn);
      }

      // Checked again so a download aborted while its streams closed never touches storage or
      // settings.
      if (isStale(requestCounter))
      {
         return;
      }

      final UiToolkit toolkit = UiToolkit.getInstance();

      // Fewer than 25 kept entries counts as failure.
      if (written >= 25)
      {
         AppController controller = AppController.getInstance2();

         controller.getViewManager().getSoftKeys().clear();

         if (RecordStoreUtil.saveBytes("language.txt",
                                       bout.toByteArray()))
         {
            toolkit.loadStrings("language.txt", true);

            final AppSettings settings = controller.getSettings();
            settings.setConnectionTested(true);
            settings.setBuildNumber(AppController.getDeviceInfo().getBuildNumber());
            // Uses the first five chars of the file name, e.g. "de_DE.txt" gives "de_DE"; a
            // shorter name makes substring throw.
            settings.setLanguage(fileName.substring(0, 5));

            controller.saveSettings();
            toolkit.loadMetrics(settings.isSupportedLanguage());

            controller.refreshViews();
            eventListener.handleEvent(new UiEvent(null, 21, null));
         }
         else
         {
            eventListener.handleEvent(new UiEvent(null, 22, null));
         }
      }
      else
      {
         eventListener.handleEvent(new UiEvent(null, 22, null));
      }
   }

   /**
    * Keeps text outside '<'...'>', replacing each '>' with a newline, then turns "&apos;" into
    * "'": "a<b>c&apos;" becomes "a\nc'". Strings containing "QT_EMPTY" are returned unchanged.
    */
   private static String stripMarkup(String str)
   {
      if (str.indexOf("QT_EMPTY") != -1)
         return str;

      boolean toggle = true;
      StringBuffer sbuffer = new StringBuffer();
      int index;
      for (index = 0; index < str.length(); index++)
      {
         char ch = str.charAt(index);
         if (ch == '<')
            toggle = false;
         else
            if (ch == '>')
            {
               toggle = true;
               sbuffer.append('\n');
            }
            else
               if (toggle)
                  sbuffer.append(ch);
      }
      str = sbuffer.toString();
      while ((index = str.indexOf("&apos;")) != -1)
         str = str.substring(0, index) + "'" + str.substring(index + 6);

      return str;
   }

   /**
    * For example "3" makes the matrix URL end in "matrix.php?v=3".
    */
   public final void setVersion(String version)
   {
      query = "?v=" + version;
   }

   /**
    * Keeps lines shaped like "German = de_DE", where the first '_' has two lowercase letters
    * before it and two uppercase letters after it. That line adds key "German" and file name
    * "de_DE.txt". The lists are never cleared, so repeated calls append. A stale run returns with
    * a partial list, and IOExceptions reach the caller after the connection is closed.
    */
   public final void loadMatrix(final StreamCallback streamCallback) throws IOException
   {
      int size;
      InputStream stream;
      InputStreamReader reader;
      final int requestCounter;

      synchronized (this)
      {
         requestCounter = ++this.requestCounter;
         size = 0;
         stream = null;
         reader = null;
      }

      HttpConnection connection = null;
      try
      {
         String url = baseUrl + "matrix.php" + query;
         connection = (HttpConnection) Connector.open(url);
         connection.setRequestMethod(HttpConnection.GET);
         stream = connection.openInputStream();

         for (int i = 0; i < ENCODINGS.length; i++)
         {
            try
            {
               reader = new InputStreamReader(stream, ENCODINGS[i]);
               break;
            }
            catch (UnsupportedEncodingException ignored)
            {
            }
         }
         if (reader == null)
            reader = new InputStreamReader(stream);

         size = (int) connection.getLength();
         if (size <= 0)
            size = 1024;

         int offset = 0;
         StringBuffer sb = new StringBuffer();
         boolean started = false;
         boolean found_ = false;
         boolean found_equal = false;
         int pos_ = 0;
         int ch;

         do
         {
            ch = reader.read();
            int chLength = utf8Length(ch);
            offset += chLength;
            streamCallback.onProgress(Math.min(100, (100 * offset) / size));

            // Once a " = xx_" value has been seen, a space ends the entry, so text after the file
            // name starts a new, unmatched entry.
            if (!started || (ch != '\n' && ch != '\r' && ch != -1) &&
                (!(ch == ' ' && found_equal && found_)))
            {
               if (!started)
               {
                  String parse = sb.toString();
                  int index = parse.indexOf("**start**");
                  if (index != -1)
                  {
                     sb.delete(0, sb.length());
                     started = true;
                  }
               }
               else
               {
                  if ((char) ch == '=')
                  {
                     if (sb.charAt(sb.length() - 1) == ' ')
                     {
                        found_equal = true;
                        // pos_ records where '=' sits, so found_ is set only when '_' lands four
                        // chars later, as in "= de_".
                        pos_ = sb.length();
                     }
                  }
                  else
                  {
                     if (found_equal)
                     {
                        if ((char) ch == '_' &&
                               (sb.charAt(sb.length() - 1) >= 'a' &&
                                sb.charAt(sb.length() - 1) <= 'z') &&
                            pos_ == sb.length() - 4)
                           found_ = true;
                     }
                  }
               }
               sb.append((char) ch);
            }
            else
            {
               if (isStale(requestCounter))
                  return;
               // end of line!
               String text = sb.toString();
               int pos_2 = text.indexOf('_');
               if (text.indexOf(" = ") != -1 &&
                   pos_2 != -1 &&
                   pos_2 - 2 > 0 &&
                   pos_2 + 2 < text.length() &&
                   (text.charAt(pos_2 - 1) >= 'a' &&
                    text.charAt(pos_2 - 2) >= 'a') &&
                   (text.charAt(pos_2 - 1) <= 'z' &&
                    text.charAt(pos_2 - 2) <= 'z') &&
                   (text.charAt(pos_2 + 1) >= 'A' &&
                    text.charAt(pos_2 + 2) >= 'A') &&
                   (text.charAt(pos_2 + 1) <= 'Z' &&
                    text.charAt(pos_2 + 2) <= 'Z'))
               {
                  int eqIndex = text.indexOf('=');
                  if (eqIndex >= 0)
                  {
                     String key = text.substring(0, eqIndex).trim();
                     String value = text.substring(eqIndex + 1).trim();
                     keys.addElement(key);
                     fileNames.addElement(value + ".txt");
                  }
               }
               sb.delete(0, sb.length());
               found_equal = found_ = false;
               pos_ = 0;
            }
         } while (ch != -1);
      }
      finally
      {
         Utils.closeQuietly(reader);
         Utils.closeQuietly(stream);
         Utils.closeQuietly(connection);
      }
   }

   private static int utf8Length(final int ch)
   {
      // Uses strict comparisons: 'A' gives 1, 0x7f gives 2, '€' (0x20AC) gives 3, and the
      // end-of-stream value -1 gives 1.
      if (ch < 0x7f) { return 1; }
      else if (ch < 0x7ff) { return 2; }
      else if (ch < 0xffff) { return 3; }
      else { return 4; }
   }

   public final boolean hasVersion()
   {
      // True once setVersion has been called, whatever the argument.
      return query != null && query.length() > 0;
   }
}
