/*
 * Holds one advert: a required URL plus either trimmed text, recorded as type 0, or an image,
 * recorded as type 1. Each public constructor chains to the private one, which rejects a null URL
 * and sets the type before the content is checked and stored.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Representation of a single advert item. The advert can contain text or a single image.
 */
public final class AdModel
{
    private int type = -1;
    private final String url;
    private String text;
    private Image image;

    public AdModel(final String url, final String text)
    {
        this(0, url);

        if (text == null)
        {
            throw new NullPointerException("AdModel text cannot be null");
        }

        // Leading and trailing whitespace is dropped, so "  Hi " is stored as "Hi".
        this.text = text.trim();
    }

    public AdModel(final String url, final Image image)
    {
        this(1, url);

        if (image == null)
        {
            throw new NullPointerException("AdModel image cannot be null");
        }

        this.image = image;
    }

    private AdModel(final int type, final String url)
    {
        if (url == null)
        {
            throw new NullPointerException("AdModel url cannot be null");
        }

        this.type = type;
        this.url = url;
    }

    public final int getType()
    {
        return type;
    }

    public final String getURL()
    {
        return url;
    }

    public final Image getImage()
    {
        return image;
    }

    public final String getText()
    {
        return text;
    }
}
