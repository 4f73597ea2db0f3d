/*
 * Wraps a platform image so that drawing goes through GraphicsContext.
 */
package game3;

import javax.microedition.lcdui.Image;

public final class GameImage
{
  Image image;

  protected GameImage(Image image)
  {
    this.image = image;
  }
}
