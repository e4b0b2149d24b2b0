package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An item of a FormCanvas, which sets its owner, font and size, moves the focus and hands it keys,
 * stylus events and ticks. The handlers do nothing by default.
 */
public abstract class Component
{
   /** The form that holds this item, set by FormCanvas. */
   FormCanvas form;

   private BitmapFont font;
   private int width;
   private int height;
   private boolean focused = false;
   private int style = 0;

   /**
    * Returns the height the item needs at the given width.
    */
   abstract int measureHeight(int width);

   /**
    * Runs after FormCanvas has set the width and height.
    */
   abstract void relayoutIfWidthChanged();

   /**
    * Paints the visible rows from top, height pixels tall, in item coordinates.
    */
   abstract void paint(Graphics g, int top, int height);

   /**
    * Runs once the form has sized every item.
    */
   void layoutChanged()
   {
   }

   /**
    * Paints above everything else, in screen coordinates.
    */
   void paintOverlay(Graphics g)
   {
   }

   void tick(long time)
   {
   }

   boolean handleKeyPress(int keyCode, long time)
   {
      return false;
   }

   boolean handleKeyRelease(int keyCode)
   {
      return false;
   }

   boolean canLoseFocus()
   {
      return true;
   }

   boolean isUnhighlighted()
   {
      return false;
   }

   /**
    * Every item hears of every stylus press, in screen coordinates.
    */
   void notifyPointerPress(int x, int y)
   {
   }

   /**
    * A stylus press on this item, in item coordinates.
    */
   void handlePointerPress(int x, int y, long time)
   {
   }

   void handlePointerDrag(int x)
   {
   }

   void handlePointerRelease()
   {
   }

   final void setOwner(FormCanvas form)
   {
      this.form = form;
   }

   final void setFont(BitmapFont font, boolean relayout)
   {
      this.font = font;
   }

   final BitmapFont getFont()
   {
      return font;
   }

   final void setWidth(int width)
   {
      this.width = width;
   }

   final void setHeight(int height)
   {
      this.height = height;
   }

   final int getWidth()
   {
      return width;
   }

   final int getHeight()
   {
      return height;
   }

   final void setFocused(boolean focused)
   {
      this.focused = focused;
   }

   final boolean isFocused()
   {
      return focused;
   }

   /**
    * Focuses this item and scrolls the form towards it.
    */
   final void requestFocus()
   {
      form.ensureItemVisible(this);
   }

   final void setStyle(int style)
   {
      this.style = style;
   }

   /**
    * The colour of the caret and the popup frame: the font's colour for the style, so they match
    * the text.
    */
   final int getForegroundColor()
   {
      return font.getColor(style);
   }
}
