/*
 * Multi-line text box: layout() splits the text at '\n', wraps each piece to the box width and
 * records, for each line, its start index, character count, pixel width and alignment offset.
 * Setters only mark the label dirty; paint re-runs layout when needed, then draws only the lines
 * that fall inside the box after vertical scrolling, clipped to the box.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLabel extends Widget {
    
    public int color;
    public Font font;
    public String text;
    /**
     * lineHeight * lineCount after layout; also used as the box height when requestedHeight is not
     * positive.
     */
    public int contentHeight;
    public int scrollY;
    public int lineHeight;
    public short[][] lines;				//[0]起始下标, [1]字符数, [2]像素宽度, [3]对齐偏移
    public int lineCount;
    public int textAlign;
    public boolean dirty;
    public int requestedHeight;			//0: 高度随内容
    
    public TextLabel(String text, Font font, int width, int height) {
        color = 0xffffff;
        contentHeight = 0;
        scrollY = 0;
        lines = new short[5][4];
        lineCount = 0;
        textAlign = 0;
        dirty = true;
        
        // Text and font are set before width and layout because layout measures with the font and
        // reads width.
        setText(text);
        setFont(font);
        setWidth(width);
        setHeight(height);
        layout();
    }
    
    public final void setWidth(int width) {
        this.width = width;
        dirty = true;
        setAlign(align);
    }
    
    public final void setHeight(int height) {
        requestedHeight = height;
        // A height of zero or less follows the content, which stays 0 until layout runs; layout
        // calls this again with requestedHeight.
        this.height = height > 0? height : contentHeight;
        setAlign(align);
    }
    
    public void setText(String text) {
        this.text = text;
        dirty = true;
    }
    
    public final void setFont(Font font) {
        this.font = font == null? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) : font;
        this.lineHeight = this.font.getHeight();
        dirty = true;
    }
    
    public final void scroll(int scrollDelta) {
        scrollY += scrollDelta;
        // Clamped to 0..contentHeight, not contentHeight minus the box height, so callers that
        // must stop at the last line limit scrolling themselves.
        if(scrollY > contentHeight) {
            scrollY = contentHeight;
        }
        if(scrollY < 0) {
            scrollY = 0;
        }
    }
    
    public final void setTextAlign(int align) {
        textAlign = align;
        // Align 1 centres and 2 right-aligns, any other value gives 0; e.g. width 100 and line
        // width 60 give offset 20 or 40.
        for(int i=lineCount;--i>=0;)
            lines[i][3] = (short) (align==1? (width - lines[i][2])/2 :(align==2? (width - lines[i][2]) : 0));
    }
    
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
    
    /**
     * Shared by all instances and recomputed by each layout as width / width of 'A' + 1, e.g. 120
     * / 6 + 1 = 21.
     */
    private static int maxChars = 32;
    
    public final void layout() {
        maxChars = width/font.charWidth('A') + 1;			//每行最多字符数
        lineCount = 0;
        int lineStarted = 0;
        int newLineIndex = text.indexOf('\n');
        
        char[] chars = text.toCharArray();
        int textLen = chars.length;
        // Each '\n' ends a piece. An empty piece yields no line because wrapLine does nothing when
        // start equals end. Text after the last '\n' is wrapped too.
        while(newLineIndex != -1) {
            wrapLine(chars, lineStarted, newLineIndex);
            lineStarted = newLineIndex + 1;
            newLineIndex = text.indexOf('\n', lineStarted);
        }
        if(lineStarted < textLen) {
            wrapLine(chars, lineStarted, textLen);
        }
        
        contentHeight = lineHeight*lineCount;
        setTextAlign(textAlign);		//align dependent
        setHeight(requestedHeight);
        dirty = false;
    }
    
    private void wrapLine(char[] chars, int start, int end) {
        int curLineAt = start;
        int targetWidth = width;
        int maxLineWidth = end;
        while(curLineAt < maxLineWidth) 
        {
            int trimEndLen = 0;				//跳过断行处空格
            int lineStart = curLineAt;
            // The first guess caps the line at half the width in characters, then at maxChars.
            int maxCache = end>(curLineAt + (targetWidth>>1))? (curLineAt + (targetWidth>>1)) : end;
            maxCache = maxCache - curLineAt > maxChars? (curLineAt + maxChars) : maxCache;
            int lineEnd = maxCache;
            while(lineStart < lineEnd && lineEnd <= maxCache)			//二分查找本行可容纳的字符数
            {
                int lineLength = font.charsWidth(chars, curLineAt, lineEnd - curLineAt);
                
                // lineStart holds the longest known fit and maxCache the shortest known overflow;
                // e.g. 10 chars where 6 fit tests 10, 5, 7, 6 and ends at 6.
                if(lineLength < targetWidth) {
                    lineStart = lineEnd;
                    lineEnd = (lineStart+maxCache)>>1;
                }
                else if(lineLength > targetWidth) {
                    maxCache = lineEnd;
                    lineEnd = (lineStart+maxCache)>>1;
                }
                else {
                    break;
                }
            }
            
            if(lineEnd < maxLineWidth) {
                // A space right at the break joins this line and trimEndLen drops it from the
                // stored count, so the next line starts after it.
                if(chars[lineEnd] == ' ') {
                    lineEnd++;
                    trimEndLen = -1;
                }
                else {
                    // Otherwise looks back only through the last third for a space, e.g. with 12
                    // chars bottomLimit is 8 and indices 11 to 9 are checked; with no space the
                    // line breaks mid-word.
                    int bottomLimit = lineEnd - ((lineEnd-curLineAt)/3);
                    
                    int spaceAt = lineEnd - 1;
                    while(spaceAt>bottomLimit)									//在空格处断词
                    {
                        if(chars[spaceAt] == ' ') {
                            lineEnd = spaceAt + 1;
                            trimEndLen = -1;
                            break;
                        }
                        spaceAt--;
                    }
                }
            }
            
            //checkLineSizes
            if(lines.length == lineCount) {
                // Doubles the line table when it is full.
                short[][] linesNew = new short[lineCount*2][4];
                System.arraycopy(lines, 0, linesNew, 0, lineCount);
                lines = linesNew;
            }
            lines[lineCount][0] = (short) curLineAt;
            lines[lineCount][1] = (short) (lineEnd - curLineAt + trimEndLen);
            lines[lineCount][2] = (short) font.charsWidth(chars, curLineAt, lines[lineCount][1]);	
            lineCount++;
            curLineAt = lineEnd;
        }
    }
    
    public void paint(Graphics g, int layer) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        
        if(dirty) {
            layout();
        }

        g.clipRect(x + offsetX, y + offsetY, width, height);
        int firstLine = scrollY/lineHeight;
        int lastLine = (scrollY + height + lineHeight - 1)/lineHeight;
        if(lastLine > lineCount) {
            lastLine = lineCount;
        }
        
        //Paint lines[firstLine]..lines[lastLine - 1]
        g.setColor(color);
        g.setFont(font);
        int lineX = x + offsetX;
        int lineY = y + offsetY - scrollY + firstLine*lineHeight;
        char[] chars = text.toCharArray();

        for(int i = firstLine; i < lastLine; i++) {
            short[] line = lines[i];
            
            g.drawChars(chars, line[0], line[1], lineX + line[3], lineY, Graphics.LEFT|Graphics.TOP);
            lineY += lineHeight;
        }
        
        // Restores the caller's clip, which clipRect above had narrowed.
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
