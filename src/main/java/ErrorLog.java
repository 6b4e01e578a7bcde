/*
 * Holds the first reported error until it is drawn. recordError keeps only the earliest pair;
 * drawError paints the version, message and exception at the top left and then clears both;
 * clearError drops them without drawing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ErrorLog
{
  private static Exception lastException = null;
  private static String lastErrorMessage = null;

  public static void recordError(Exception exception, String message)
  {
    if (lastException == null) {
      lastException = exception;
      lastErrorMessage = message;
    }
  }

  public static void clearError()
  {
    lastException = null;
    lastErrorMessage = null;
  }

  public static void drawError(Graphics graphics)
  {
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    graphics.setClip(0, 0, 176, 204);

    if ((lastErrorMessage != null) || (lastException != null)) {
      graphics.setFont(font);
      // -65536 is 0xFFFF0000; setColor uses the low 24 bits, which give red.
      graphics.setColor(-65536);

      graphics.drawString(new StringBuffer().append("v").append(GameCanvas.appVersion).toString(), 5, 5, 20);

      if (lastErrorMessage != null) {
        graphics.drawString(lastErrorMessage, 5, 20, 20);
      }

      // String concatenation prints "[null]" when only a message was recorded.
      graphics.drawString(new StringBuffer().append("[").append(lastException).append("]").toString(), 5, 35, 20);

      if (lastException != null) {
        lastException.printStackTrace();
      }

      lastException = null;
      lastErrorMessage = null;
    }
  }
}
