/*
 * Loads an image on first use from a packed resource, either a record store entry or a JAR
 * resource, starting at a byte offset. At that offset the resource holds a UTF name, an int
 * length, then the image bytes. Any failure leaves the image null, so getImage returns null and
 * tries again on the next call. clear drops the cached image so the next call reloads it.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import unnamed.RecordStoreUtil;
import unnamed.Utils;

public final class LazyImage
{
   private Image image;
   private final String resourcePath;
   private final int offset;
   private final boolean inStorage;

   public LazyImage(String resourcePath, boolean inStorage, int offset)
   {
      this.resourcePath = resourcePath;
      this.offset = offset;
      this.inStorage = inStorage;
   }

   private void loadImage()
   {
      InputStream inpStream = null;
      try
      {
         if (inStorage)
         {
            byte[] data = RecordStoreUtil.loadBytes(resourcePath);
            if (data != null)
               inpStream = new ByteArrayInputStream(data);
         }
         else
         {
            inpStream = AppMIDlet.getInstance().getClass().getResourceAsStream(
                  resourcePath);
         }
         if (inpStream == null)
            return;
         DataInputStream dataInput = new DataInputStream(inpStream);
         // Skips to this image's record; the UTF name is read only to move past it.
         dataInput.skip(offset);
         String path = dataInput.readUTF();
         int size = dataInput.readInt();
         byte[] data = new byte[size];
         int stored = 0;
         int unprocessed = size;
         // Keeps reading because read may deliver fewer bytes than requested.
         while (unprocessed > 0)
         {
            int recentBytes = dataInput.read(data, stored, unprocessed);
            unprocessed -= recentBytes;
            stored += recentBytes;
         }
         image = Image.createImage(data, 0, data.length);
      }
      catch (IOException iOE)
      {
      }
      finally
      {
         Utils.closeQuietly(inpStream);
      }
   }

   public final void clear()
   {
      image = null;
   }

   public final Image getImage()
   {
      if (image == null)
      {
         loadImage();
      }
      return image;
   }
}
