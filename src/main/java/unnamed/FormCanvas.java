/*
 * Lays out a vertical stack of components under an optional title and logo, paints the visible
 * part inside a bordered viewport, and drives focus and scrolling from keys and the pointer.
 * refresh runs layout, which measures and positions every item and then sizes the background and
 * scrollbar borders. paint and run form a loop: paint queues run with callSerially, and run ends
 * with repaint. Up and down keys only set flags that run consumes on a later tick, while pointer
 * events act at once. Scrolling is kept as a negative pixel offset scrollPos plus a copy scaled by
 * 1000 for sub-pixel steps.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * J2ME UI Form
 */
public final class FormCanvas extends GameCanvas implements Runnable
{
   // Form context
   private Component[] items;

   // Layout data
   private boolean needsLayout = true;
   /**
    * Set when content is taller than the viewport; it enables the scrollbar and focus-driven
    * scrolling.
    */
   private boolean overflow = false;
   private boolean centerItems = true;
   private int headerHeight;
   private int footerHeight;
   private int contentWidth;
   private int contentHeight;
   /**
    * Screen height minus header, footer and the padding above and below the items.
    */
   private int viewportHeight;
   private int scrollbarX;
   private int scrollbarY;
   private int scrollbarWidth;
   /**
    * Scrollbar track length: the viewport plus both paddings.
    */
   private int totalScrollHeight;
   private int scrollbarThumbY;
   private int scrollbarThumbHeight;

   // State data
   private boolean draggingScrollbar = false;
   /**
    * Distance from the thumb top to the pointer when a drag starts, so the thumb does not jump to
    * the pointer.
    */
   private int dragOffset = 0;
   private int gap = DeviceUtil.getFontPadding();     // standard gap size
   /**
    * Item tops relative to the content origin, before scrolling; scrollPos is added when painting
    * and hit-testing.
    */
   private int[] itemY;
   private int[] itemX;
   /**
    * Pixel scroll offset, zero or negative; itemY plus this gives an item's top inside the
    * viewport.
    */
   private int scrollPos;
   /**
    * scrollPos times 1000, so per-tick steps smaller than a pixel add up.
    */
   private int scrollPosScaled;
   /**
    * Scaled destination that run moves scrollPosScaled towards while scrollingToTarget is set.
    */
   private int scrollTarget;
   private SoftKey softKey;
   private int focusedIndex = -1;

   // Device data
   private int frameTicks;     // frames counted in the current second
   /**
    * speed times 1000; adjusted once a second so speed tracks the measured ticks per second.
    */
   private int speedScaled;
   private int maxSpeed = 30;
   /**
    * Estimated ticks per second; scroll steps are multiplied by maxSpeed / speed so slower frame
    * rates take bigger steps.
    */
   private int speed = 2 * maxSpeed / 3;
   /**
    * Scaled scroll step per tick at full speed, in proportion to screen width: 9000 (9 pixels) at
    * 240 pixels wide.
    */
   private int maxScrollSpeed = 9000 * getWidth() / 240;
   private int keyRepeatDelay = 300;
   /**
    * 60 pixels at 240 wide, scaled with screen width.
    */
   private int minThumbHeight = 60 * getWidth() / 240;
   /**
    * Scaled step used when scrolling past an unhighlighted item at a viewport edge; 6000 (6
    * pixels) at 240 wide.
    */
   private int accel = 2 * maxScrollSpeed / 3;
   private long currentTime;
   private long lastSpeedUpdate;
   private long lastKeyTime;
   /**
    * Nonzero once a held key has scrolled at a viewport edge; run then re-arms moves every tick
    * instead of waiting keyRepeatDelay.
    */
   private int edgeHits = 0;

   // Screen metrics
   private BorderImage background;
   private BorderImage scrollTrack;
   private BorderImage scrollThumb;
   /**
    * Border width of the background image, used as the viewport inset on each side.
    */
   private int padding;

   // UI Styles
   private int backgroundColor = 0x788E93;
   private int labelColor = 1;

   private int spare = 0;
   private String title;       // the title of the screen
   private Image logo;       // the logo image of the screen

   private int imageBoxWidth;
   private int imageBoxHeight;
   private int imageBoxX;
   private int imageBoxY;
   private int titleWidth;
   private int titleY;
   private int titleX;
   private int titleOffsetY;

   // default font
   private BitmapFont font = DeviceUtil.getDefaultFont();

   private boolean showBackground = true;

   /**
    * Owners and fonts are set on every item before focusItem(0); layout waits for show or refresh,
    * since needsLayout starts true.
    */
   public FormCanvas(Component[] items, String title, Image logo, SoftKey softKey)
   {
      super(false);
      this.title = title;
      this.logo = logo;

      setFullScreenMode(true);

      this.softKey = softKey;

      if(this.softKey != null)
      {
         this.softKey.setCanvas(this);
      }

      this.items = items;

      for(int i = 0; i < items.length; ++i)
      {
         // Set before any measuring, because items query the form (for example getGap) while
         // laying out.
         items[i].setOwner(this);
      }

      applyFont(DeviceUtil.getFont(), false, true);

      if(items.length > 0)
      {
         // An empty form keeps focusedIndex at -1.
         focusItem(0);
      }
   }

   private String trackSpriteName = "wh_bord";
   private String thumbSpriteName = "wh_bord_sel";

   /**
    * Takes effect at the next layout, which rebuilds the border images from these names.
    */
   public final void setSprites(String background, String track, String thumb)
   {
      this.backgroundSpriteName = background;
      trackSpriteName = track;
      thumbSpriteName = thumb;
   }

   /**
    * Scrolls to the item with index target. Scroll offsets are stored negative and scaled by 1000.
    * The clamp keeps the target within the scrollable range of contentHeight - viewportHeight.
    */
   public final void scrollTo(int target)
   {
      // Does nothing while content fits. Example: contentHeight 500, viewport 300, an item at 400
      // is clipped to 200, giving a target of -200000.
      if(overflow)
      {
         int delta = itemY[target];

         // if we go over, clip the math back
         if(delta > contentHeight - viewportHeight)
         {
            delta = contentHeight - viewportHeight;
         }

         scrollTarget = -delta * 1000;
         // run animates towards the target and suspends key-driven focus moves until it arrives.
         scrollingToTarget = true;
      }
   }

   private String backgroundSpriteName = "wh_bord_1";

   private boolean alignSections = true;

   private void applyFont(BitmapFont font, boolean updateLayout, boolean paintItems)
   {
      for(int i = 0; i < items.length; ++i)
      {
         items[i].setFont(font, false);
      }
   }

   public final void refresh()
   {
      // May recurse into layout(true) on overflow, so background, scrollTrack and scrollThumb all
      // exist before they are resized below.
      layout(false);

      // reset background as it may have changed size bc of form sizing
      background.setSize(contentWidth + 2 * padding, viewportHeight + 2 * padding);

      // if we have enough items to scroll
      if(overflow)
      {
         // reset scroll bar sprites
         scrollTrack.setSize(scrollbarWidth, totalScrollHeight);
         scrollThumb.prepareSize(scrollbarWidth, scrollbarThumbHeight, backgroundColor);
      }

      for(int i = 0; i < items.length; ++i)
      {
         // Items are told only after all positions and sizes are final.
         items[i].layoutChanged();
      }
   }

   /**
    * Derives the thumb size and position from scrollPos without changing scrollPos; it needs
    * overflow set, since it divides by contentHeight - viewportHeight.
    */
   private void clampScroll()
   {
      // update thumb height
      scrollbarThumbHeight =
         DeviceUtil.divideRounded((totalScrollHeight * viewportHeight * 1000) / contentHeight);

      if(scrollbarThumbHeight < minThumbHeight)
      {
         scrollbarThumbHeight = minThumbHeight;
      }

      // update thumb position
      scrollbarThumbY = DeviceUtil.divideRounded((totalScrollHeight - scrollbarThumbHeight)
                                                 * (Math.abs(scrollPos) * 1000)
                                                 / (contentHeight - viewportHeight));

      if(scrollbarThumbY < 0)
      {
         scrollbarThumbY = 0;
      }

      if(scrollbarThumbY + scrollbarThumbHeight > totalScrollHeight)
      {
         scrollbarThumbY = totalScrollHeight - scrollbarThumbHeight;
      }
      else if(viewportHeight - scrollPos >= contentHeight)
      {
         scrollbarThumbY = totalScrollHeight - scrollbarThumbHeight;
      }
   }

   /**
    * The first pass (sb false) assumes no scrollbar; if content overflows it reruns with sb true
    * so items are measured at the narrower width that leaves room for the bar.
    */
   private void layout(boolean sb)
   {
      int availW = getWidth();
      int availH = getHeight();
      int size = items.length;

      itemY = new int[size];
      itemX = new int[size];

      // Running top of the next item; the content starts and ends with a gap.
      int sizeY = gap;

      // if the scroll bar hasn't been init'd yet, init with sprites
      if(sb)
      {
         scrollTrack = new BorderImage(trackSpriteName);
         scrollThumb = new BorderImage(thumbSpriteName);

         System.out.println("Scroller border width " + scrollThumb.getMinSize() + " " + scrollTrack.getMinSize());

         // init the border background for the scroll bar with our sprites
         scrollbarWidth = Math.max(scrollTrack.getMinSize(),
                                   scrollThumb.getMinSize());

         // size the border image for our indicator right
         scrollbarWidth <<= 1;

         if(DeviceUtil.wideScreen)
         {
            scrollbarWidth += (DeviceUtil.getFontPadding() * 3) / 2;
         }
      }
      else
      {
         // no scrollbar needed if we arent using overflow to tell us so
         scrollbarWidth = 0;
         scrollTrack = null;
         // Cleared so a layout whose content now fits drops the scrollbar.
         overflow = false;
      }

      background = new BorderImage(backgroundSpriteName);
      // Must come before contentWidth, which removes this padding from both sides.
      padding = background.getMinSize();

      // get the height of our items before we do any clip calc
      contentHeight = gap;

      // init our item area
      contentWidth = availW - scrollbarWidth - (padding << 1);

      // Each item's own height at contentWidth, kept for items that are not aligned Buttons.
      int[] ih = new int[size];

      int maxH = 0;

      for(int i = 0; i < size; ++i)
      {
         Component item = items[i];
         final int h = item.measureHeight(contentWidth);

         ih[i] = h;

         // With alignSections, every Button gets the largest Button height and preferred width, so
         // the buttons form a uniform column.
         if(alignSections)
         {
            if(item instanceof Button)
            {
               if(h > maxH)
               {
                  maxH = h;
               }
            }
         }
      }

      int maxW = 0;

      if(alignSections)
      {
         for(int i = 0; i < size; ++i)
         {
            Component item;

            if((item = items[i]) instanceof Button)
            {
               final int w = ((Button)item).getPreferredWidth();

               if(w > maxW)
               {
                  maxW = w;
               }
            }
         }
      }

      // size each item and stack the items vertically, centered horizontally
      for(int i = 0; i < size; ++i)
      {
         Component item = items[i];

         if(alignSections && item instanceof Button)
         {
            item.setWidth(maxW);
            item.setHeight(maxH);
         }
         else
         {
            item.setWidth(contentWidth);
            item.setHeight(ih[i]);
         }

         // Lets the item re-layout for the width just assigned, which for Buttons may differ from
         // contentWidth.
         item.relayoutIfWidthChanged();

         // Centred horizontally within the content width.
         itemX[i] = (contentWidth - item.getWidth()) / 2;
         itemY[i] = sizeY;

         sizeY += item.getHeight() + gap;
      }

      contentHeight = sizeY;

      // if we have a title to draw...re calc the locations n stuff
      if(title != null)
      {
         int titleH = font.getLineHeight();

         // Bottom of the title band, one gap plus one line; the logo box starts here.
         titleY = gap + titleH;
         titleWidth = font.measureString(title);
         titleX = (getWidth() - titleWidth) / 2;
         // The title is drawn half a gap below the top of the screen.
         titleOffsetY = gap / 2;
      }
      else
      {
         titleOffsetY = titleX = titleWidth = titleY = 0;
      }

      if(logo != null)
      {
         imageBoxWidth = logo.getWidth() + (gap << 1);
         imageBoxHeight = logo.getHeight() + gap;

         imageBoxX = (getWidth() - imageBoxWidth) / 2;
         imageBoxY = titleY;
      }

      // The header holds the title band and the logo box.
      headerHeight = titleY + imageBoxHeight;

      // account for the height of the soft key
      if(softKey != null)
      {
         softKey.layout(getWidth());
         footerHeight = softKey.getHeight();
      }
      else
      {
         footerHeight = 0;
      }

      viewportHeight = availH - headerHeight - footerHeight - (padding << 1);

      // On the first pass, overflow restarts the layout with a scrollbar; that call has already
      // done everything below, hence the return.
      if(viewportHeight < contentHeight)
      {
         if (!sb)
         {
            layout(true);
            return;
         }

         overflow = true;
      }
      else if(centerItems)
      {
         // Content that fits is not scrolled, and is centred vertically. A viewport of 300 with
         // content of 200 shifts every item down by 50.
         scrollPos = scrollPosScaled = 0;
         int ycenter = (viewportHeight - contentHeight) >> 1;

         for(int i = 0; i < size; ++i)
         {
            itemY[i] += ycenter;
         }
      }

      // init after viewport height is set
      totalScrollHeight = viewportHeight + (padding << 1);
      scrollbarX = getWidth() - scrollbarWidth;
      scrollbarY = headerHeight;
      if(overflow)
      {
         clampScroll();
      }

      draggingScrollbar = false;
      needsLayout = false;
   }

   public final void show()
   {
      if (needsLayout)
      {
         refresh();
      }

      lastSpeedUpdate = currentTime = System.currentTimeMillis();
      // Starts the frame-rate estimate high at 150 ticks per second; run lowers it each second
      // towards the measured count.
      speed = maxSpeed * 5;
      speedScaled = speed * 1000;
      frameTicks = 0;
      // The paint and run loop starts with the first paint after this.
      Display.getDisplay(DeviceUtil.getMidlet()).setCurrent(this);
   }

   private int lastWidth = 0;
   private int lastHeight = 0;

   public final void paint(Graphics g)
   {
      try
      {
         int width = getWidth();
         int height = getHeight();

         // A size change after the first paint, such as a rotation, triggers a full re-layout; the
         // first size is only recorded, since show has laid out.
         if(width != lastWidth || height != lastHeight)
         {
            if(lastWidth > 0 && lastHeight > 0)
            {
               // if orientation changes, verify the keyboard size has also changed
               DeviceUtil.detectKeyboard();
               refresh();
            }

            lastWidth = width;
            lastHeight = height;
         }

         g.setColor(backgroundColor);
         g.fillRect(0, 0, width, height);

         // draw background if we have enough space for our items
         if(showBackground)
         {
            background.paint(g, 0, headerHeight, true);
         }

         // draw the title
         if(title != null)
         {
            // shadow, shifted by 1
            font.drawString(g, title, titleX + 1, titleOffsetY + 1, 0);

            font.drawString(g, title, titleX, titleOffsetY, labelColor);
         }

         // draw the image if we have one
         if(logo != null)
         {
            g.drawImage(logo, imageBoxX + (gap >> 1), imageBoxY + (gap >> 1), Graphics.TOP | Graphics.LEFT);
         }

         // translate for border
         g.translate(padding, headerHeight + padding);

         for(int i = 0; i < items.length; ++i)
         {
            Component item = items[i];

            int itemTop = itemY[i] + scrollPos;
            int itemLeft = itemX[i];

            // Only items overlapping the viewport are painted; each gets the viewport clip, is
            // translated to its own top-left and clipped to its own bounds.
            if(itemTop + item.getHeight() >= 0 && itemTop < viewportHeight)
            {
               g.setClip(0, 0, contentWidth, viewportHeight);
               g.translate(itemLeft, itemTop);
               g.clipRect(0, 0, item.getWidth(), item.getHeight());

               // Negative by the number of pixels hidden above the viewport. Example: top -30,
               // height 100 gives paint(g, 30, 70); top 250, height 100, viewport 300 gives
               // paint(g, 0, 50).
               int clipY = itemTop < 0 ? itemTop : 0;

               // full clip is height plus clip top
               int clipH = item.getHeight() + clipY;

               // clip bottom
               int clipBottom = itemTop + item.getHeight() - viewportHeight;

               if(clipBottom > 0)
               {
                  clipH -= clipBottom;
               }

               item.paint(g, -clipY, clipH);
               g.translate(-itemLeft, -itemTop);
            }
         }

         // Clears all translation, including any left by items.
         g.translate(-g.getTranslateX(), -g.getTranslateY());
         g.setClip(0, 0, width, height);

         // render scrollbar if necessary
         if(overflow)
         {
            scrollTrack.paint(g, scrollbarX, scrollbarY, true);
            scrollThumb.paint(g, scrollbarX, scrollbarY + scrollbarThumbY, true);
         }

         // render softkey
         if(softKey != null)
         {
            softKey.paint(g);
         }

         // draw the item overlays last so they are on top
         for(int i = 0; i < items.length; ++i)
         {
            items[i].paintOverlay(g);
         }
      }
      catch (Throwable t)
      {
         System.err.println("Form repaint thread error");
         t.printStackTrace();
      }

      // Outside the try so run is queued even after a paint error; run ends with repaint, which
      // keeps the loop going.
      Display.getDisplay(DeviceUtil.getMidlet()).callSerially(this);
   }

   private boolean scrollingToTarget;

   private boolean upKeyHeld = false;
   private boolean downKeyHeld = false;

   private boolean scrollUpPending = false;
   private boolean scrollDownPending = false;

   public final void run()
   {
      try
      {
         currentTime = System.currentTimeMillis();

         // update delta speed
         if(currentTime - lastSpeedUpdate >= 1000L)
         {
            lastSpeedUpdate = currentTime;

            if(frameTicks < 1)
            {
               frameTicks = 1;
            }

            // tick time is a fixed factor of the max speed
            // scaled to the percentage of the target frame time
            int divFactor = speed - frameTicks;

            if(Math.abs(divFactor) < 2)
            {
               // snap to current frame time
               speedScaled = speed = frameTicks;
               speedScaled *= 1000;
            }
            else
            {
               // Correction proportional to the relative error: speed 150 and frameTicks 30 give
               // 120 * 6000 / 30 = 24000, so speed drops to 126.
               int dFactor = (divFactor * (10 * 600)) / frameTicks;

               // fix truncation
               if(dFactor == 0)
               {
                  dFactor = (divFactor > 0 ? 100 : -100);
               }
               speedScaled -= dFactor;
               speed = DeviceUtil.divideRounded(speedScaled);
            }

            // The floor of 8 keeps the maxSpeed / speed step multiplier at most 3.75.
            if(speed <= 8)
            {
               speed = 8;
               speedScaled = speed * 1000;
            }

            // reset counter for next second
            frameTicks = 0;
         }
         else
         {
            frameTicks++;
         }

         if(scrollingToTarget)
         {
            int dist = scrollTarget - scrollPosScaled; // scaled distance

            // At speed 30 the step is 9000 (9 pixels) per tick at 240 wide; at speed 15 it doubles
            // to 18000.
            int scrollSpeed = (maxScrollSpeed * maxSpeed) / speed;

            if(scrollSpeed == 0)
            {
               scrollSpeed = 10;
            }

            if(dist == 0)
            {
               scrollingToTarget = false;
               scrollUpPending = false;
               scrollDownPending = false;
            }
            else if(dist > 0)
            {
               scrollPosScaled += scrollSpeed;

               // Clamped so the animation stops on the target instead of overshooting it.
               if(scrollPosScaled > scrollTarget)
               {
                  scrollPosScaled = scrollTarget;
               }
            }
            else
            {
               scrollPosScaled -= scrollSpeed;

               if(scrollPosScaled < scrollTarget)
               {
                  scrollPosScaled = scrollTarget;
               }
            }

            scrollPos = scrollPosScaled / 1000;
         }
         else
         {
            if(overflow)
            {
               // A pending move goes through moveFocusUp or moveFocusDown, which may scroll within
               // the focused item or move focus; nothing happens while both flags are set.
               if(focusedIndex >= 0 && (scrollUpPending ^ scrollDownPending))
               {
                  if(scrollUpPending)
                  {
                     moveFocusUp(false);
                  }
                  else
                  {
                     moveFocusDown(false);
                  }
               }
            }
            else
            {
               // With no scrolling, a move just shifts focus, and only if the current item allows
               // it.
               if(scrollUpPending ^ scrollDownPending)
               {
                  if(scrollUpPending)
                  {
                     lastKeyTime = currentTime;

                     if(focusedIndex > 0 && items[focusedIndex].canLoseFocus())
                     {
                        focusItem(focusedIndex - 1);
                     }

                     scrollUpPending = false;
                  }
                  else if(scrollDownPending)
                  {
                     lastKeyTime = currentTime;

                     if(focusedIndex < items.length - 1 && items[focusedIndex].canLoseFocus())
                     {
                        focusItem(focusedIndex + 1);
                     }

                     scrollDownPending = false;
                  }
               }
            }

            // A held key re-arms a move keyRepeatDelay ms after the last one, or on every tick
            // once an edge scroll is under way.
            long delta = currentTime - lastKeyTime;
            if(upKeyHeld && (delta >= keyRepeatDelay || edgeHits > 0))
            {
               scrollUpPending = true;
            }
            else if(downKeyHeld && (delta >= keyRepeatDelay || edgeHits > 0))
            {
               scrollDownPending = true;
            }
         }

         // Keeps the thumb in step with any scroll made above.
         if (overflow)
         {
            clampScroll();
         }

         for(int i = 0; i < items.length; ++i)
         {
            items[i].tick(currentTime);
         }

         if(softKey != null)
         {
            softKey.tick(currentTime);
         }
      }
      catch (Throwable t)
      {
         System.err.println("Form run thread error");
         t.printStackTrace();
      }

      repaint();
   }

   protected final void keyPressed(int keycode)
   {
      // The pound key re-detects the keyboard and re-lays out the form.
      if(DeviceUtil.isPoundKey(keycode))
      {
         // if orientation changes, verify the keyboard size has also changed
         DeviceUtil.detectKeyboard();

         refresh();
      }
      else if(DeviceUtil.isUpKey(keycode))
      {
         // Handled by run, not here, so moves follow the tick rate.
         upKeyHeld = true;
         scrollUpPending = true;
      }
      else if(DeviceUtil.isDownKey(keycode))
      {
         downKeyHeld = true;
         scrollDownPending = true;
      }
      else
      {
         // handle softkey press
         if(softKey != null && softKey.handleKeyPress(keycode, currentTime))
         {
            return;
         }

         // delegate key press to focused item if one exists
         if(focusedIndex >= 0 && focusedIndex < items.length &&
            items[focusedIndex].handleKeyPress(keycode, currentTime))
         {
            // key press handled by component
            return;
         }
      }
   }

   protected final void keyReleased(int keycode)
   {
      // Only clears the held flag; a move already pending still runs once.
      if(DeviceUtil.isUpKey(keycode))
      {
         upKeyHeld = false;
      }
      else if(DeviceUtil.isDownKey(keycode))
      {
         downKeyHeld = false;
      }
      else
      {
         if(focusedIndex >= 0 && focusedIndex < items.length &&
            items[focusedIndex].handleKeyRelease(keycode))
         {
            // key release handled by component
            return;
         }
      }
   }

   /**
    * Passing -1 leaves no item focused.
    */
   public final void focusItem(int newFocusedIndex)
   {
      if(newFocusedIndex == focusedIndex)
      {
         return;
      }

      if(focusedIndex >= 0)
      {
         items[focusedIndex].setFocused(false);
      }

      focusedIndex = newFocusedIndex;

      if(focusedIndex >= 0)
      {
         items[focusedIndex].setFocused(true);
      }
   }

   /**
    * One up step. An unhighlighted item whose top gap is above the viewport is scrolled by a step;
    * a highlighted one is brought into view by an animated scroll. Otherwise focus moves to the
    * previous item and, with inside true, the check runs once more for it without moving focus
    * again.
    */
   private void moveFocusUp(boolean inside)
   {
      lastKeyTime = currentTime;

      Component item = items[focusedIndex];
      int itemY1 = itemY[focusedIndex];
      int y1 = itemY1 - gap;
      // Top of the item's leading gap inside the viewport; negative means hidden above.
      int localY = y1 + scrollPos;

      if(item.isUnhighlighted())
      {
         if(localY < 0)
         {
            if(edgeHits == 0)
            {
               edgeHits = 1;
            }

            // Scrolling up makes scrollPos less negative; accel 6000 at speed 30 adds 6 pixels.
            scrollPosScaled += accel * maxSpeed / speed;
            scrollPos = scrollPosScaled / 1000;
            scrollUpPending = false;

            // Stops exactly where the item's top gap reaches the viewport top.
            if(y1 + scrollPos >= 0)
            {
               scrollPos = -y1;
               scrollPosScaled = scrollPos * 1000;
            }

            return;
         }

         // The item's top is visible, so the edge-scroll state ends.
         edgeHits = 0;
      }
      else if(localY < 0)
      {
         // Shifts the target by -localY pixels: localY -40 moves the content down 40.
         scrollTarget = scrollPosScaled - localY * 1000;
         scrollingToTarget = true;
         return;
      }

      if(!inside)
      {
         if(focusedIndex > 0 && items[focusedIndex].canLoseFocus())
         {
            focusItem(focusedIndex - 1);
            moveFocusUp(true);
         }
      }

      scrollUpPending = false;
   }

   /**
    * Mirror of moveFocusUp for the bottom edge: localY is how far the item's trailing gap extends
    * below the viewport.
    */
   private void moveFocusDown(boolean inside)
   {
      lastKeyTime = currentTime;

      Component item = items[focusedIndex];
      int itemY1 = itemY[focusedIndex];
      int y2 = itemY1 + item.getHeight() + gap;
      int localY = y2 - viewportHeight + scrollPos;

      if(item.isUnhighlighted())
      {
         if(localY > 0)
         {
            if(edgeHits == 0)
            {
               edgeHits = 1;
            }

            // Scrolling down makes scrollPos more negative.
            scrollPosScaled -= accel * maxSpeed / speed;
            scrollPos = scrollPosScaled / 1000;
            scrollDownPending = false;

            // Stops exactly where the item's bottom gap reaches the viewport bottom.
            if(y2 + scrollPos <= viewportHeight)
            {
               scrollPos = -y2 + viewportHeight;
               scrollPosScaled = scrollPos * 1000;
            }

            return;
         }

         edgeHits = 0;
      }
      else if(localY > 0)
      {
         scrollTarget = scrollPosScaled - localY * 1000;
         scrollingToTarget = true;
         return;
      }

      if(!inside)
      {
         if(items[focusedIndex].canLoseFocus())
         {
            if(focusedIndex < items.length - 1)
            {
               focusItem(focusedIndex + 1);
               moveFocusDown(true);
            }
         }
      }

      scrollDownPending = false;
   }

   public final int getGap()
   {
      return gap;
   }

   protected final void pointerPressed(int x, int y)
   {
      boolean ds = false;
      // Touch tolerance around the thumb, two font paddings on each side.
      int s = 2 * DeviceUtil.getFontPadding();

      if(overflow)
      {
         // check for scrollbar press
         int sbx = scrollbarX;
         int sby = scrollbarY + scrollbarThumbY;

         // scrollbar press
         if(x > sbx - s && x < x + scrollbarWidth + s && y > sby - s && y < sby + scrollbarThumbHeight + s)
         {
            ds = true;
            // Grab point inside the thumb, so dragging moves the thumb by the pointer's movement.
            dragOffset = y - sby;
         }
      }

      // not on scrollbar, could be any other item
      if(!ds)
      {
         // SoftKey handles the press if applicable
         if(softKey != null && y > getHeight() - footerHeight)
         {
            softKey.handlePointerPress(x, currentTime);
         }
         else
         {
            // tell all items to handle a stylus press
            for(int i = 0; i < items.length; ++i)
            {
               // Every item sees the press in screen coordinates before the hit item gets it in
               // its own.
               items[i].notifyPointerPress(x, y);
            }

            int index;

            // we probably missed all items if -1
            if((index = itemIndexAt(x, y)) >= 0)
            {
               // Converts to item-local coordinates by removing the item position, scroll, header
               // and padding.
               items[index].handlePointerPress(x - itemX[index] - padding, y - (itemY[index] + scrollPos
                                                               + headerHeight + padding), currentTime);
            }
         }
      }
      else
      {
         draggingScrollbar = true;
      }
   }

   protected final void pointerDragged(int x, int y)
   {
      if(draggingScrollbar)
      {
         // The thumb top follows the pointer minus the grab offset, clamped to the track.
         scrollbarThumbY = y - scrollbarY - dragOffset;

         if(scrollbarThumbY < 0)
         {
            scrollbarThumbY = 0;
         }
         else if(scrollbarThumbY >= totalScrollHeight - scrollbarThumbHeight)
         {
            scrollbarThumbY = totalScrollHeight - scrollbarThumbHeight;
         }

         // Inverse of clampScroll's mapping: thumb 80 of 160 travel with 300 pixels of overflow
         // gives -150000.
         scrollPosScaled = (-scrollbarThumbY * (contentHeight - viewportHeight) * 1000
                            / ((totalScrollHeight - scrollbarThumbHeight)));
         scrollPos = scrollPosScaled / 1000;

         // Recomputes the thumb from the new scrollPos, absorbing rounding.
         clampScroll();
      }
      else
      {
         // SoftKey area is ignored
         if(softKey != null && y > getHeight() - footerHeight)
         {
            return;
         }

         int index;

         // we probably missed all items if -1
         if((index = itemIndexAt(x, y)) >= 0)
         {
            items[index].handlePointerDrag(x - itemX[index] - padding);
         }
      }
   }

   protected final void pointerReleased(int x, int y)
   {
      if(draggingScrollbar)
      {
         draggingScrollbar = false;
      }
      else
      {
         // SoftKey area is ignored
         if(softKey != null && y > getHeight() - footerHeight)
         {
            return;
         }

         int index;

         // we probably missed all items if -1
         if((index = itemIndexAt(x, y)) >= 0)
         {
            items[index].handlePointerRelease();
         }
      }
   }

   /**
    * Index of the item under a screen point, or -1. Points outside the viewport band miss; the
    * first item whose vertical span holds y decides, and a horizontal miss there returns -1
    * without checking later items.
    */
   private int itemIndexAt(int x, int y)
   {
      int borderY = headerHeight + padding;

      // make sure we were inside the clip area
      if(y >= borderY && y < borderY + viewportHeight)
      {
         // get values relative to our item space and not our graphics space
         y -= borderY;
         x -= padding;

         for(int i = 0; i < items.length; ++i)
         {
            Component item = items[i];

            int itemY1 = itemY[i] + scrollPos;
            int itemX1 = itemX[i];
            int h = item.getHeight();
            int w = item.getWidth();

            if(itemY1 <= y && itemY1 + h > y)
            {
               if(itemX1 <= x && itemX1 + w > x)
               {
                  return i;
               }
               else
               {
                  return -1;
               }
            }
         }
      }

      return -1;
   }

   /**
    * Focuses the given item and, if it is not fully inside the viewport, runs one up or down step
    * with inside true, so the view scrolls without focus moving on; items not in this form are
    * ignored.
    */
   final void ensureItemVisible(Component item)
   {
      int id = -1;

      for(int i = 0; i < items.length; ++i)
      {
         if(items[i] == item)
         {
            id = i;
            break;
         }
      }

      if(id >= 0)
      {
         focusItem(id);

         item = items[id];
         int y = itemY[id];
         int yh = y + item.getHeight();

         // check if we're visible
         int onscreen = 0;

         // The top is at or above the viewport top.
         if(y <= -scrollPos)
         {
            onscreen = -1;
         }
         else if(yh >= -scrollPos + viewportHeight)
         {
            onscreen = 1;
         }

         // if not, scroll until we are
         if(onscreen < 0)
         {
            // offscreen up
            moveFocusUp(true);
         }
         else if(onscreen > 0)
         {
            // offscreen down
            moveFocusDown(true);
         }
      }
   }
}
