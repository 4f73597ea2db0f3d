/*
 * Drawing facade over one Graphics object: each method forwards its arguments unchanged to the
 * graphics field. GameCanvas.paint assigns that field from each paint call, so drawing works only
 * once a paint has set it.
 */
package game3;

import javax.microedition.lcdui.Graphics;

public final class GraphicsContext
{
  /**
   * Package-visible so the canvas can swap in each paint's Graphics; it is null until then.
   */
  Graphics graphics;

  protected GraphicsContext()
  {
  }

  public final void drawImage(GameImage image, int x, int y, int anchor)
  {
    this.graphics.drawImage(image.image, x, y, anchor);
  }

  public final void drawRegion(GameImage image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
  {
    this.graphics.drawRegion(image.image, srcX, srcY, width, height, transform, x, y, anchor);
  }

  public final void setColor(int color)
  {
    this.graphics.setColor(color);
  }

  public final void drawLine(int x1, int y1, int x2, int y2)
  {
    this.graphics.drawLine(x1, y1, x2, y2);
  }

  public final void drawRect(int x, int y, int width, int height)
  {
    this.graphics.drawRect(x, y, width, height);
  }

  public final void fillRect(int x, int y, int width, int height)
  {
    this.graphics.fillRect(x, y, width, height);
  }

  public final void setClip(int x, int y, int width, int height)
  {
    this.graphics.setClip(x, y, width, height);
  }

  public final void translate(int x, int y)
  {
    this.graphics.translate(x, y);
  }
}
