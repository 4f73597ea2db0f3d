/*
 * Runs the game on its own thread inside a canvas and forwards key events and paints to the
 * current screen handler. startGame starts the thread, which shows the canvas, records its size,
 * initialises fonts and creates the menu screen. The thread then loops until stopGame sets the
 * state to 1. After the canvas has been hidden, the loop waits until it is shown again and calls
 * onShow. requestRepaint blocks its caller until paint has run the handler's onPaint.
 */
package game3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import wrapper.WrapperMIDlet;

final class GameCanvas extends Canvas implements Runnable
{
  public static GameCanvas instance = null;

  /**
   * 0 while running, 1 once stopGame has asked the loop to end.
   */
  private static volatile int screenState;

  private static Thread gameThread;

  public static int screenWidth;

  public static int screenHeight;

  private volatile boolean shown;

  private volatile boolean paused;

  private static EventHandler game;

  private static volatile boolean repaintPending;

  public GameCanvas()
  {
    instance = this;
  }

  public final void startGame()
  {
    screenState = 0;
    (gameThread = new Thread(this)).start();
  }

  public static void stopGame()
  {
    screenState = 1;
    UpdateNode.releaseAll();
  }

  protected final void sizeChanged(int width, int height)
  {
  }

  public final void showNotify()
  {
    shown = true;
  }

  public final void hideNotify()
  {
    // Makes the game loop wait for the next showNotify before continuing.
    paused = true;
    shown = false;
    UpdateNode.releaseAll();
  }

  public final void run()
  {
    try
    {
      GameCanvas canvas = this;
      if (PlatformMIDlet.display.getCurrent() != canvas)
      {
        PlatformMIDlet.display.setCurrent(canvas);
      }

      screenWidth = canvas.getWidth();
      screenHeight = canvas.getHeight();
      MenuUtils.initFonts();
      game = new GameMenuScreen();

      while (screenState != 1)
      {
        GameCanvas current;
        if ((current = canvas).paused)
        {
          // wait until the canvas is visible again
          while (current.paused)
          {
            // Clearing the flag before the wait means a hide during the wait sets it again and
            // repeats the wait.
            current.paused = false;
            do
            {
              MenuUtils.sleepMillis(100);
            }
            while (!current.shown);
          }

          game.onShow();
        }

        // Called once per loop pass, including right after onShow.
        game.onHide();
      }
    }
    catch (Exception e)
    {
    }

    PlatformMIDlet midlet = PlatformMIDlet.instance;
    // Reached after the loop ends or after any exception escapes it; the wrapper is then told the
    // MIDlet is being destroyed.
    WrapperMIDlet.getInstance().handleNotifyDestroyed();
  }

  public final void keyPressed(int keyCode)
  {
    keyCode = mapKeyCode(keyCode);
    game.onKeyPressed(keyCode);
  }

  public final void keyReleased(int keyCode)
  {
    keyCode = mapKeyCode(keyCode);
    game.onKeyReleased(keyCode);
  }

  /**
   * Maps platform key codes to game codes: the negative codes to 13..20, pound to 12, star to 11,
   * and digits to 1..10. KEY_NUM0 is 48, so the 0 key gives 1 and the 9 key gives 10; anything
   * else gives -1.
   */
  private static int mapKeyCode(int keyCode)
  {
    switch (keyCode)
    {
      case -8:
        return 13;
      case -7:
        return 15;
      case -6:
        return 14;
      case -5:
        return 16;
      case -4:
        return 20;
      case -3:
        return 19;
      case -2:
        return 18;
      case -1:
        return 17;
      case KEY_POUND:
        return 12;
      case KEY_STAR:
        return 11;
      case KEY_NUM0:
      case KEY_NUM1:
      case KEY_NUM2:
      case KEY_NUM3:
      case KEY_NUM4:
      case KEY_NUM5:
      case KEY_NUM6:
      case KEY_NUM7:
      case KEY_NUM8:
      case KEY_NUM9:
        return 1 + (keyCode - 48);
      default:
        return -1;
    }
  }

  public final void paint(Graphics g)
  {
    // Draws only for requestRepaint, resetting the translation to the origin first. The flag is
    // cleared even when onPaint throws, which releases the waiting caller.
    if (repaintPending)
    {
      MenuUtils.graphics = g;
      MenuUtils.graphicsContext.graphics = g;
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();

      try
      {
        Graphics graphics = MenuUtils.graphics;
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        game.onPaint();
      }
      catch (Exception e)
      {
      }

      repaintPending = false;
    }
  }

  /**
   * Blocks the caller, polling every 10 ms, until paint clears the flag; if paint never runs, the
   * caller keeps waiting.
   */
  public static void requestRepaint()
  {
    repaintPending = true;
    Canvas canvas;
    (canvas = instance).repaint();
    canvas.serviceRepaints();

    while (repaintPending)
    {
      MenuUtils.sleepMillis(10);
    }
  }
}
