/*
 * Reveals laid-out text one character at a time. setText resets the reveal, advance adds one
 * character per call, and render draws the finished lines in full and the current line up to
 * charIndex. renderLines instead draws whole lines from lineIndex, shifted by scrollY. readSegment
 * pulls one delimited text chunk out of a resource file. Each lines entry, as used here, holds a
 * start index at [0], a length at [1] and an x indent at [3].
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingText extends TextLabel
{
  /**
   * Number of characters revealed on the current line.
   */
  private int charIndex;
  
  private char[] chars;
  
  public boolean scrolling;
  
  public int lineIndex;
  
  private int lineY;
  
  public int shownLines;
  
  /**
   * Bytes consumed by earlier segment reads; it only grows until resetState sets it to 0.
   */
  private int readOffset;
  
  /**
   * The entry at segment - 1 is the byte count skipped before a segment's text.
   */
  private int[] segmentSizes;
  
  public ScrollingText(String text, 
    Font font, 
    int x, 
    int y, 
    int width, 
    int height)
  {
    super(text, font, width, height);
    this.x = x;
    this.y = y;
    this.color = 0;
    this.visible = false;
    this.segmentSizes = new int[6];
    resetState();
  }
  
  private void resetState()
  {
    this.scrolling = false;
    this.readOffset = 0;
  }
  
  public final void show()
  {
    this.visible = true;
  }
  
  public final void setText(String text)
  {
    super.setText(text);
    this.chars = text.toCharArray();
    this.charIndex = 0;
    this.lineIndex = 0;
    this.scrolling = true;
  }
  
  public final void setLayout(int x, int y, int width)
  {
    this.x = x;
    this.y = y;
    this.width = width;
  }
  
  public final void advance()
  {
    // Does nothing while the layout is dirty, because lines is only rebuilt in render.
    if ((this.visible) && (this.scrolling) && (!this.dirty))
    {
      this.charIndex += 1;
      if (this.charIndex == this.lines[this.lineIndex][1])
      {
        if ((this.lineIndex == this.shownLines - 1) && 
          (this.charIndex == this.lines[this.lineIndex][1]))
        {
          this.scrolling = false;
          return;
        }
        this.lineIndex += 1;
        this.charIndex = 0;
      }
    }
  }
  
  public final void skipToEnd()
  {
    if (!this.dirty)
    {
      this.lineIndex = this.shownLines - 1;
      // Reveals the last shown line in full, so render then draws every shown line completely.
      this.charIndex = this.lines[this.lineIndex][1];
      this.scrolling = false;
    }
  }
  
  public final void render(Graphics graphics)
  {
    int left = graphics.getClipX();
    int top = graphics.getClipY();
    int width = graphics.getClipWidth();
    int height = graphics.getClipHeight();
    if (this.dirty)
    {
      layout();
      // Rounds up, so a partly visible line counts: height 50 and lineHeight 16 give (50 + 15) /
      // 16 = 4 lines, capped at lineCount.
      this.shownLines = ((this.height + this.lineHeight - 1) / this.lineHeight);
      if (this.shownLines > this.lineCount) {
        this.shownLines = this.lineCount;
      }
      this.scrolling = true;
    }
    graphics.setFont(this.font);
    graphics.setColor(this.color);
    this.lineY = (this.offsetY + this.y);
    graphics.setClip(this.x + this.offsetX, this.y + this.offsetY, this.width, this.height);
    if (this.lineIndex > 0) {
      for (int i = 0; i < this.lineIndex; i++)
      {
        graphics.drawChars(this.chars, this.lines[i][0], this.lines[i][1], 
          this.x + this.offsetX, this.lineY, 20);
        this.lineY += this.lineHeight;
      }
    }
    graphics.drawChars(this.chars, this.lines[this.lineIndex][0], 
      this.charIndex, this.x + this.offsetX, this.lineY, 20);
    // Restores the caller's clip, which was replaced above for the text box.
    graphics.setClip(left, top, width, height);
  }
  
  public final void renderLines(Graphics graphics)
  {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipW = graphics.getClipWidth();
    int clipH = graphics.getClipHeight();
    graphics.setFont(this.font);
    if (this.dirty)
    {
      layout();
      // Here the count rounds down and is based on contentHeight rather than the box height.
      this.shownLines = (this.contentHeight / this.lineHeight);
      if (this.shownLines > this.lineCount) {
        this.shownLines = this.lineCount;
      }
    }
    // clipRect intersects with the current clip instead of replacing it.
    graphics.clipRect(this.x + this.offsetX, this.y + this.offsetY, this.width, this.height);
    graphics.setColor(this.color);
    int drawY = this.offsetY + this.scrollY;
    char[] textChars = this.text.toCharArray();
    for (int line = this.lineIndex; line < this.shownLines; line++)
    {
      short[] lineInfo = this.lines[line];
      graphics.drawChars(textChars, lineInfo[0], lineInfo[1], this.x + this.offsetX + lineInfo[3], 
        drawY, 20);
      drawY += this.lineHeight;
    }
    graphics.setClip(clipX, clipY, clipW, clipH);
  }
  
  /**
   * Segment 0 is read up to '#'. Any other segment skips its recorded size plus readOffset and
   * reads up to '*' or '#'. readOffset then grows by the bytes read plus 2, the terminator and one
   * more byte. The bytes are decoded as UTF-8 and the first character is dropped. On an
   * IOException the trace is printed and "" is returned unless the string was already built.
   */
  public final String readSegment(String path, int segment)
  {
    String result = "";
    InputStream in = getClass().getResourceAsStream(path);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int read = 0;
    try
    {
      if (segment == 0)
      {
        while ((char)(read = in.read()) != '#') {
          out.write(read);
        }
      }
      else
      {
        in.skip(this.segmentSizes[(segment - 1)]);
        in.skip(this.readOffset);
        while (((char)(read = in.read()) != '*') && ((char)read != '#'))
        {
          out.write(read);
          this.readOffset += 1;
        }
        this.readOffset += 2;
      }
      byte[] bytes = out.toByteArray();
      result = new String(bytes, "UTF-8");
      result = result.substring(1);
      out.close();
      in.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return result;
  }
}
