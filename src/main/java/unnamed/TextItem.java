/*
 * A component showing wrapped text with an optional image centred below it, painting only the
 * lines within the band the form asks for. measureHeight wraps the text and adds a gap above and
 * below it, plus a gap and the image height when there is an image. relayoutIfWidthChanged
 * re-wraps when the form assigns another width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextItem extends Component
{
   private String text;
   private TextWrapper layout;
   private int extraSpacing = 0;
   private int styleIndex = 1;
   private int colorIndex = 1;
   private boolean highlighted = false;
   private boolean selected = false;
   private Image image;

   private TextItem(String text, Image image, boolean selectable, boolean focusable)
   {
      highlighted = false;
      selected = false;
      this.text = text;
      this.image = image;
   }

   public TextItem(String text, Image image)
   {
      this(text, image, false, false);
   }

   final int measureHeight(int width)
   {
      layoutText(width);
      int h = layout.getHeight() + 2 * form.getGap();

      if(image != null)
      {
         h += form.getGap() + image.getHeight();
      }

      return h;
   }

   final void paint(Graphics g, int top, int height)
   {
      int lineHeight = getFont().getLineHeight();
      int startLine = (top - form.getGap()) / lineHeight;
      int endLine = (top + height - form.getGap()) / lineHeight;

      if(endLine >= layout.lines.length)
      {
         endLine = layout.lines.length - 1;
      }

      layout.paintLines(g, 0, form.getGap(), (highlighted ? TextWrapper.ALIGN_LEFT : TextWrapper.ALIGN_CENTER),
                        (selected ? colorIndex : 0), styleIndex, startLine, endLine);

      if(image != null)
      {
         int x = (getWidth() - image.getWidth()) / 2;
         int y = (form.getGap() << 1) + layout.getHeight();

         // Drawn only if it overlaps the visible band.
         if(y <= top + height && y + image.getHeight() > top)
         {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
         }
      }

      if(isFocused() && highlighted)
      {
         g.setColor(0xAAAAAA);

         int radius = 3 * DeviceUtil.getFontPadding() / 2;
         g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, radius, radius);
      }

   }

   /**
    * The form scrolls through items where this is true a step at a time, and brings others into
    * view in one animated move.
    */
   final boolean isUnhighlighted()
   {
      return !highlighted;
   }

   private void layoutText(int width)
   {
      layout = new TextWrapper(text, form.getGap());
      layout.wrap(width, getFont(), true);
   }

   final void relayoutIfWidthChanged()
   {
      if (layout.getWidth() != getWidth())
      {
         layoutText(getWidth());
      }
   }
}
