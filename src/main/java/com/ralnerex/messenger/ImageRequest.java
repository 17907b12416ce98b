/*
 * Describes one image to load: type, URI, optional target size and extra value, plus a mutable
 * active flag. Identity comes from an id built from type and URI, and equals and hashCode use only
 * that id. Hashtables and Vectors in the loader therefore treat requests with the same id as one,
 * whatever their size or extra value.
 */
package com.ralnerex.messenger;

public final class ImageRequest
{
   private final String id;
   private final String type;
   private final String uri;
   private final boolean master;
   private final int width;
   private final int height;
   private final String extra;
   /**
    * Volatile and outside equality, so toggling it never changes how the request matches in
    * queues.
    */
   private volatile boolean active;

   private ImageRequest(String type, String uri,
                        int width, int height)
   {
      this(type, uri, width, height, null);
   }

   public ImageRequest(String type, String uri,
                       int width, int height,
                       String extra)
   {
      this.uri = uri;
      this.type = type;
      this.width = width;
      this.height = height;
      // Master requests ignore the URI in their id, so every "_mydp" request becomes
      // "_mydp_mydisplaypicture" and they all compare equal.
      this.master = "_mydp".equals(type);

      final String suffix = master ? "mydisplaypicture" : uri;
      // For example type "_dp" with uri "u1" gives "_dp_u1"; a null type leaves just the URI,
      // which may itself be null.
      this.id = type != null ? type + "_" + suffix : suffix;
      this.extra = extra;
   }

   public ImageRequest(String type, String uri)
   {
      // Width and height of -1 mean no size is requested.
      this(type, uri, -1, -1);
   }

   public final void setActive(boolean active)
   {
      this.active = active;
   }

   public final boolean isActive()
   {
      return active;
   }

   public final String getExtra()
   {
      return extra;
   }

   public final String getType()
   {
      return type;
   }

   public final String getUri()
   {
      return uri;
   }

   public final String getId()
   {
      return id;
   }

   public final boolean isMaster()
   {
      return master;
   }

   public final int getWidth()
   {
      return width;
   }

   public final int getHeight()
   {
      return height;
   }

   public final String toString()
   {
      return "ImageID{uri=" + uri + ", type=" + type + ", master=" + master +
             '}';
   }

   public final int hashCode()
   {
      // Uses only the id, which keeps it consistent with equals.
      final int prime = 31;
      int result = 1;
      result = prime * result + ((id == null) ? 0 : id.hashCode());
      return result;
   }

   /**
    * Two requests with the same id are equal even when their size, extra value or active flag
    * differ.
    */
   public final boolean equals(final Object other)
   {
      if (this == other) { return true; }
      else if (other == null) { return false; }
      else if (getClass() != other.getClass()) { return false; }

      final ImageRequest request = (ImageRequest) other;
      if (id == null)
      {
         if (request.id != null)
         {
            return false;
         }
      }
      else if (!id.equals(request.id))
      {
         return false;
      }
      return true;
   }

   public final boolean isDisplayPicture()
   {
      return "_dp".equals(getType()) || "_mydp".equals(getType());
   }

   public final boolean isNotPhoto()
   {
      return !("_photos".equals(type));
   }
}
